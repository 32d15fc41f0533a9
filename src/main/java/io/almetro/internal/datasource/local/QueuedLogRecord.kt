/*
 * Pairs a log record with a string id as one immutable value.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AlmeTroLogRecord

internal data class QueuedLogRecord(
    val id: String,
    val record: AlmeTroLogRecord,
)
