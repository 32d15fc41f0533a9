package io.almetro.api

import io.almetro.domain.AlmeTroLogRecord

/**
 * flushBlocking, renameDevice and clearAllDataBlocking have empty default bodies. An
 * implementation that doesn't override them returns at once without doing the work. exportData
 * with a null limit returns every record.
 */
interface AlmeTroControlApi {
    /** Starts an asynchronous flush for eligible queued logs. */
    fun flush()

    /**
     * Suspending variant of [flush] that waits for the flush to finish.
     */
    suspend fun flushBlocking() {}

    /**
     * Rename the device label.
     */
    suspend fun renameDevice(name: String) {}

    /** Clears all SDK-owned persisted data. */
    fun clearAllData()

    /**
     * Suspending variant of [clearAllData].
     */
    suspend fun clearAllDataBlocking() {}

    /**
     * Reads persisted log records for debugging/inspection.
     * Returns at most [limit] records. Pass null to return all records.
     */
    fun exportData(limit: Int? = null): List<AlmeTroLogRecord>

    /** Returns the current number of records in the local SDK queue. */
    val queueSize: Int

    /** Returns the number of locally queued logs that have not been confirmed by the server. */
    val unsyncedLogCount: Int

    /**
     * Notify the SDK that the application moved to the background.
     */
    fun notifyAppBackgrounded()

    /**
     * Tears down the SDK.
     */
    fun shutdown()

    /**
     * Sets a default process ID applied to log calls that don't pass an explicit process ID.
     */
    fun setGlobalProcessId(processId: String?)

    /** Clears the global process ID set by [setGlobalProcessId]. */
    fun clearGlobalProcessId()
}
