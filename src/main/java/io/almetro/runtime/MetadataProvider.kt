package io.almetro.runtime

import io.almetro.domain.DeviceGeolocationData

/**
 * Provides log metadata contributions and geolocation data.
 */
interface MetadataProvider {
    /**
     * Returns metadata for log records. Empty by default.
     */
    fun provideLogMetadata(): Map<String, String> = emptyMap()

    /**
     * Returns geolocation data for the current device, or `null` by default.
     */
    suspend fun provideGeolocationData(): DeviceGeolocationData? = null

    /**
     * Returns device metadata. Empty by default.
     */
    suspend fun provideDeviceMetadata(): Map<String, String> = emptyMap()
}
