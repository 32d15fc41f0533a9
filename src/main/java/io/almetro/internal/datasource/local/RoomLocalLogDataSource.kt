/*
 * Keeps the log queue in Room. Each record is serialized to JSON with its type discriminator and
 * inserted as a row, and reads decode the rows back in id order. Queue ids are row ids turned into
 * strings, so deletes parse them back to Long.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord
import io.almetro.internal.persistence.LogRecordDao
import io.almetro.internal.persistence.LogRecordEntity
import kotlinx.serialization.json.Json

/** Queue kept in the Room database; a record's id is its row id. */
internal class RoomLocalLogDataSource(
    private val logRecordDao: LogRecordDao,
) : LocalLogDataSource {
    override suspend fun append(logRecord: AlmeTroLogRecord) {
        logRecordDao.insert(LogRecordEntity(payload = Json.encodeToString(logRecord)))
    }

    /**
     * A null limit becomes -1, which the DAO query reads as no limit.
     */
    override suspend fun getBatch(limit: Int?): List<QueuedLogRecord> =
        logRecordDao.getBatch(limit ?: -1).map {
            QueuedLogRecord(it.id.toString(), Json.decodeFromString<AlmeTroLogRecord>(it.payload))
        }

    override suspend fun deleteBatchByIds(ids: List<String>) {
        logRecordDao.deleteByIds(ids.map(String::toLong))
    }

    override suspend fun deleteOldest(count: Int, excludedIds: Set<String>) {
        // SQLite reads a negative LIMIT as no limit.
        if (count > 0) logRecordDao.deleteOldest(count, excludedIds.map(String::toLong))
    }

    override suspend fun clear() {
        logRecordDao.clear()
    }

    /**
     * Same rows and order as getBatch, without the queue ids.
     */
    override suspend fun export(limit: Int?): List<AlmeTroLogRecord> = getBatch(limit).map { it.record }

    override suspend fun count(): Int = logRecordDao.count()
}
