package io.almetro.config

/** When queued records are uploaded. */
sealed interface SyncMode {
    /** After each log call. */
    data object Immediate : SyncMode

    /** Once [logCount] records are queued. */
    data class BatchedBySize(val logCount: Int) : SyncMode

    /** Every [syncIntervalMillis]. */
    data class BatchedByTime(val syncIntervalMillis: Long) : SyncMode
}
