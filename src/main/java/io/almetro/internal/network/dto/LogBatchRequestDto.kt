package io.almetro.internal.network.dto

import io.almetro.domain.AlmeTroLogRecord
import kotlinx.serialization.Serializable

/** Body of an upload of log records of one kind. */
@Serializable
internal data class LogBatchRequestDto(
    val clientId: String,
    val logs: List<AlmeTroLogRecord>,
)
