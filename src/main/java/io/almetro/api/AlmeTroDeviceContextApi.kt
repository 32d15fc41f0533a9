/*
 * Declares the device context upload that the SDK offers to applications.
 */
package io.almetro.api

interface AlmeTroDeviceContextApi {
    /** Sends the MetadataProvider's device metadata and geolocation, registering first if needed. */
    suspend fun sendDeviceContext()
}
