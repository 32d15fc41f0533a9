package io.almetro.api

/**
 * Both timeouts are in milliseconds and default to 1,500. The upload timeout applies only when
 * attemptImmediateUpload is true.
 */
data class AlmeTroCrashHandlerConfig(
    /**
     * Optional event log type name used for the crash record.
     */
    val eventLogTypeName: String? = null,
    /** Message stored for the uncaught exception. */
    val message: String = "Uncaught exception",
    /** Maximum wait for persisting the crash event inside the uncaught-exception handler. */
    val timeoutMillis: Long = 1_500L,
    /**
     * Whether to attempt an immediate upload of the crash record.
     */
    val attemptImmediateUpload: Boolean = false,
    /** Maximum wait for the optional immediate upload attempt. */
    val immediateUploadTimeoutMillis: Long = 1_500L,
)
