/*
 * Declares the suspending remote calls for device registration, renaming and context updates; only
 * registration must be implemented, while the other two default to doing nothing.
 */
package io.almetro.internal.datasource.remote

import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.DeviceRenameRequestDto

internal interface RemoteDeviceRegistrationDataSource {
    suspend fun deviceRegistration(
        deviceRegistrationRequestDto: DeviceRegistrationRequestDto,
    )

    /**
     * An implementation that does not override this drops the request without any error.
     */
    suspend fun renameDevice(
        deviceRenameRequestDto: DeviceRenameRequestDto,
    ) {
        // No-op by default.
    }

    suspend fun updateDeviceContext(
        deviceContextUpdateRequestDto: DeviceContextUpdateRequestDto,
    ) {
        // No-op by default.
    }
}
