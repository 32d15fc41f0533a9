/*
 * Holds queued log records in one in-memory list in append order, with ids taken from a counter.
 * Batches, exports and deletions all read that list, so ids returned by getBatch are the ones
 * deleteBatchByIds matches.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord

/**
 * In-memory queue implementation.
 *
 * Stores records in a simple list without persistence.
 */
internal class InMemoryLocalLogDataSource : LocalLogDataSource {
    private val records = mutableListOf<QueuedLogRecord>()
    /**
     * Only ever increments, so ids such as "memory-0" and "memory-1" are not reused after deletes
     * or clear.
     */
    private var nextId = 0L

    override suspend fun append(logRecord: AlmeTroLogRecord) {
        records += QueuedLogRecord(
            id = "memory-${nextId++}",
            record = logRecord
        )
    }

    override suspend fun getBatch(limit: Int?): List<QueuedLogRecord> =
        if (limit == null) records.toList() else records.take(limit)

    override suspend fun deleteBatchByIds(ids: List<String>) {
        val idsToDelete = ids.toSet()
        records.removeAll { idsToDelete.contains(it.id) }
    }

    override suspend fun deleteOldest(count: Int, excludedIds: Set<String>) {
        if (count <= 0) {
            return
        }

        var remaining = count
        val iterator = records.iterator()
        // Walks oldest-first, skipping excluded ids. With count 2 and the first record excluded,
        // the second and third records are removed.
        while (iterator.hasNext() && remaining > 0) {
            val record = iterator.next()
            if (record.id !in excludedIds) {
                iterator.remove()
                remaining--
            }
        }
    }

    override suspend fun clear() {
        records.clear()
    }

    override suspend fun export(limit: Int?): List<AlmeTroLogRecord> =
        if (limit == null) {
            records.map { it.record }
        } else {
            records.take(limit).map { it.record }
        }

    override suspend fun count(): Int = records.size
}
