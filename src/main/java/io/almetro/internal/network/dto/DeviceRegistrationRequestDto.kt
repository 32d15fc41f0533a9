package io.almetro.internal.network.dto

import io.almetro.domain.DeviceGeolocationData
import kotlinx.serialization.Serializable

/** Body of a device registration under a new client id. */
@Serializable
internal data class DeviceRegistrationRequestDto(
    val clientId: String,
    val applicationVersion: String,
    val deviceMetadata: Map<String, String>,
    val geolocation: DeviceGeolocationData?,
)
