package io.almetro.internal.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** Reads and writes the queued log records, oldest first. A negative limit means no limit. */
@Dao
internal interface LogRecordDao {
    @Insert
    suspend fun insert(logRecordEntity: LogRecordEntity)

    @Query("SELECT * FROM log_records ORDER BY id LIMIT :limit")
    suspend fun getBatch(limit: Int): List<LogRecordEntity>

    @Query("DELETE FROM log_records WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query(
        "DELETE FROM log_records WHERE id IN " +
            "(SELECT id FROM log_records WHERE id NOT IN (:excludedIds) ORDER BY id LIMIT :count)"
    )
    /**
     * Picks the count oldest rows whose ids are not excluded: with count 1 and the oldest row in
     * flight, the next-oldest row goes.
     */
    suspend fun deleteOldest(count: Int, excludedIds: List<Long>)

    @Query("DELETE FROM log_records")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM log_records")
    suspend fun count(): Int
}
