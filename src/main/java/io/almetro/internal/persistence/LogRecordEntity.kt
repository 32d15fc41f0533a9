package io.almetro.internal.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued log record of either kind, stored as its JSON; ids grow in insertion order. */
@Entity(
    tableName = "log_records",
)
internal data class LogRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val payload: String,
)
