/*
 * Mutable holder shared by the builder and the SDK; shutdown uninstalls through a safe call, so a
 * null registration skips the uninstall.
 */
package io.almetro.internal.platform

import io.almetro.api.AlmeTro
import io.almetro.api.AlmeTroCrashHandlerRegistration

/** The crash handler installer that build runs, and its registration, which shutdown uninstalls. */
internal class PlatformRuntimeConfig {
    var crashHandlerInstaller: ((AlmeTro) -> AlmeTroCrashHandlerRegistration)? = null
    var crashHandlerRegistration: AlmeTroCrashHandlerRegistration? = null
}
