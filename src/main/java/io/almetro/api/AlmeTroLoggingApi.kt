package io.almetro.api

/** Queues log records for upload; a null process id falls back to the global one. */
interface AlmeTroLoggingApi {
    /** Queues a technical record, with the stack trace of [throwable] when one is given. */
    fun logTechnical(
        message: String,
        eventLogTypeName: String? = null,
        processId: String? = null,
        throwable: Throwable? = null,
    )

    /** Queues a business record. */
    fun logBusiness(
        message: String,
        eventLogTypeName: String? = null,
        processId: String? = null,
    )
}
