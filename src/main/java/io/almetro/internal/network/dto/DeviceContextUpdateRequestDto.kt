package io.almetro.internal.network.dto

import io.almetro.domain.DeviceGeolocationData
import kotlinx.serialization.Serializable

/** Body of a device context update. */
@Serializable
internal data class DeviceContextUpdateRequestDto(
    val clientId: String,
    val deviceMetadata: Map<String, String>,
    val geolocation: DeviceGeolocationData?,
)
