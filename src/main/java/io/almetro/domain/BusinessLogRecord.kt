package io.almetro.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** A business record. */
@Serializable
@SerialName("business")
data class BusinessLogRecord(
    override val id: String,
    override val timestamp: Instant,
    override val message: String,
    override val eventLogTypeName: String? = null,
    override val processId: String? = null,
    override val metadata: Map<String, String> = emptyMap(),
) : AlmeTroLogRecord()
