package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** Body of a heartbeat, with the device's time of sending. */
@Serializable
internal data class HeartbeatRequestDto(
    val clientId: String,
    val sentAt: Instant,
)
