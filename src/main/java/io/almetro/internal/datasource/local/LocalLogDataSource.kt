package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord

/**
 * Queue for [AlmeTroLogRecord] entries waiting to be uploaded.
 */
internal interface LocalLogDataSource {

    /**
     * Enqueues a single log record.
     *
     * @param logRecord Record to persist.
     */
    suspend fun append(logRecord: AlmeTroLogRecord)

    /**
     * Enqueues multiple log records.
     *
     * @param logRecords Records to persist.
     */
    suspend fun appendAll(logRecords: List<AlmeTroLogRecord>) {
        // Appends in list order, so queue order matches the input. This default is not atomic: if
        // one append throws, earlier records stay queued and the rest are skipped. An empty list
        // does nothing.
        logRecords.forEach { append(it) }
    }

    /**
     * Returns FIFO batch of queued records.
     *
     * @param limit Maximum number of entries to return.
     * @return List of [QueuedLogRecord] entries oldest-first.
     */
    suspend fun getBatch(limit: Int? = null): List<QueuedLogRecord>

    /**
     * Deletes records using implementation-specific identifiers returned by [getBatch].
     *
     * @param ids Implementation identifiers belonging to this store.
     */
    suspend fun deleteBatchByIds(ids: List<String>)

    /**
     * Deletes the oldest [count] records from the queue.
     *
     * @param count Number of items to remove.
     * @param excludedIds Identifiers of records that must not be removed.
     */
    suspend fun deleteOldest(count: Int, excludedIds: Set<String> = emptySet())

    /**
     * Clears all entries from the queue.
     */
    suspend fun clear()

    /**
     * Exports entries without removing them.
     *
     * @param limit Maximum number of entries to export.
     * @return List of [AlmeTroLogRecord] in FIFO order.
     */
    suspend fun export(limit: Int? = null): List<AlmeTroLogRecord>

    /**
     * Returns the current number of stored entries.
     */
    suspend fun count(): Int
}
