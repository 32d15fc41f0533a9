package io.almetro.api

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
