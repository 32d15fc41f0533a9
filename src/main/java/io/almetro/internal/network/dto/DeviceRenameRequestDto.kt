package io.almetro.internal.network.dto

import kotlinx.serialization.Serializable

/** Body of a device rename. */
@Serializable
internal data class DeviceRenameRequestDto(
    val clientId: String,
    val name: String,
)
