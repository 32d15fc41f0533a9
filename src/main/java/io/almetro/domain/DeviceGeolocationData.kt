package io.almetro.domain

import kotlinx.serialization.Serializable

/** Position of the device, in degrees. */
@Serializable
data class DeviceGeolocationData(
    val latitude: Double,
    val longitude: Double,
)
