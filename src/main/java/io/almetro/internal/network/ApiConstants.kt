/*
 * Holds the relative endpoint paths and custom request header names used by the network layer.
 */
package io.almetro.internal.network

internal object ApiConstants {
    /**
     * The paths have no leading slash, so they resolve under a base URL's path only when that base
     * ends in a slash.
     */
    const val DEVICE_REGISTRATION_PATH: String = "api/client/devices/registration"
    const val DEVICE_RENAME_PATH: String = "api/client/devices/rename"
    const val DEVICE_CONTEXT_PATH: String = "api/client/devices/context"
    const val TECHNICAL_LOGS_PATH: String = "api/client/event-logs/technical"
    const val BUSINESS_LOGS_PATH: String = "api/client/event-logs/business"
    const val HEARTBEAT_PATH: String = "api/client/systems/heartbeat"

    /**
     * Header names for a public id, a signature and a request time.
     */
    const val PUBLIC_ID_HEADER: String = "X-Public-Id"
    const val SIGNATURE_HEADER: String = "X-Signature"
    const val REQUEST_TIME_HEADER: String = "X-Request-Time"
}
