package io.almetro.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** [exception] holds the stack trace of the Throwable the record was logged with. */
@Serializable
@SerialName("technical")
data class TechnicalLogRecord(
    override val id: String,
    override val timestamp: Instant,
    override val message: String,
    override val eventLogTypeName: String? = null,
    override val processId: String? = null,
    override val metadata: Map<String, String> = emptyMap(),
    val exception: String? = null,
) : AlmeTroLogRecord()
