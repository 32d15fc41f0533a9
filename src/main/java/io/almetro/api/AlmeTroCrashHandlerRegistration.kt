package io.almetro.api

/**
 * Handle for an installed crash handler.
 */
interface AlmeTroCrashHandlerRegistration {
    /** Restores the previous handler if this installer added the current one. */
    fun uninstall()
}
