package io.almetro.api

import io.almetro.internal.AlmeTroImpl
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sets a JVM default handler that stores an uncaught exception as a technical record, uploads it
 * when the config asks, then hands it to the handler it displaced.
 */
internal fun installCrashHandler(
    almeTro: AlmeTro,
    config: AlmeTroCrashHandlerConfig,
): AlmeTroCrashHandlerRegistration {
    val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    val installedHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
        runCatching {
            runBlocking {
                withTimeoutOrNull(config.timeoutMillis) {
                    (almeTro as AlmeTroImpl).recordTechnical(config.message, config.eventLogTypeName, null, throwable)
                }
                if (config.attemptImmediateUpload) {
                    withTimeoutOrNull(config.immediateUploadTimeoutMillis) { almeTro.flushBlocking() }
                }
            }
        }
        previousHandler?.uncaughtException(thread, throwable)
    }
    Thread.setDefaultUncaughtExceptionHandler(installedHandler)
    return DesktopCrashHandlerRegistration(installedHandler, previousHandler)
}

/**
 * Holds the handler it installed and the one it displaced, so uninstall can hand control back.
 */
private class DesktopCrashHandlerRegistration(
    private val installedHandler: Thread.UncaughtExceptionHandler,
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : AlmeTroCrashHandlerRegistration {
    override fun uninstall() {
        // Only restore when no other handler has replaced ours since installation.
        if (Thread.getDefaultUncaughtExceptionHandler() == installedHandler) {
            // A null previous handler clears the JVM-wide default handler.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }
}
