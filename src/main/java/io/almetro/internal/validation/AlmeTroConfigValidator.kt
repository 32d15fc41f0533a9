/*
 * Checks an AlmeTroConfig before use and throws IllegalArgumentException, through require, at the
 * first rule it breaks. validate runs the checks in a fixed order, so the message names the
 * earliest bad field. The mode checks branch on the variant and only test the fields that variant
 * carries.
 */
package io.almetro.internal.validation

import io.almetro.config.DeliveryPolicy
import io.almetro.config.HeartbeatMode
import io.almetro.config.AlmeTroConfig
import io.almetro.config.SyncMode

internal object AlmeTroConfigValidator {
    private const val MIN_HEARTBEAT_INTERVAL_MILLIS = 1_000L

    /**
     * The call order decides which error is thrown when several fields are bad: a blank baseUrl
     * together with maxQueueSize 0 reports baseUrl.
     */
    fun validate(config: AlmeTroConfig) {
        validateApplicationVersion(config)
        validateBaseUrl(config)
        validateMaxQueueSize(config)
        validateSyncMode(config.syncMode)
        validateHeartbeatMode(config.heartbeatMode)
        validateDeliveryPolicy(config.deliveryPolicy)
    }

    private fun validateApplicationVersion(config: AlmeTroConfig) {
        require(config.applicationVersion.isNotBlank()) {
            "applicationVersion must not be blank"
        }
    }

    private fun validateBaseUrl(config: AlmeTroConfig) {
        require(config.baseUrl.isNotBlank()) {
            "baseUrl must not be blank"
        }
    }

    private fun validateMaxQueueSize(config: AlmeTroConfig) {
        require(config.maxQueueSize > 0) {
            "maxQueueSize must be greater than 0"
        }
    }

    private fun validateSyncMode(syncMode: SyncMode) {
        // Immediate has nothing to check. Each batched variant needs a positive trigger, so
        // logCount 0 or an interval of 0 ms is rejected.
        when (syncMode) {
            is SyncMode.Immediate -> Unit

            is SyncMode.BatchedBySize -> {
                require(syncMode.logCount > 0) {
                    "syncMode.logCount must be greater than 0"
                }
            }

            is SyncMode.BatchedByTime -> {
                require(syncMode.syncIntervalMillis > 0) {
                    "syncMode.syncIntervalMillis must be greater than 0"
                }
            }
        }
    }

    private fun validateHeartbeatMode(heartbeatMode: HeartbeatMode) {
        when (heartbeatMode) {
            is HeartbeatMode.Disabled -> Unit

            is HeartbeatMode.Enabled -> {
                // An enabled heartbeat needs at least one second between beats, so 999 ms fails
                // and 1000 ms passes.
                require(heartbeatMode.intervalMillis >= MIN_HEARTBEAT_INTERVAL_MILLIS) {
                    "heartbeatMode.intervalMillis must be greater than or equal to $MIN_HEARTBEAT_INTERVAL_MILLIS"
                }
            }
        }
    }

    /**
     * Zero retries and zero delay are allowed, and only negative values fail.
     */
    private fun validateDeliveryPolicy(deliveryPolicy: DeliveryPolicy) {
        require(deliveryPolicy.retryCountOnError >= 0) {
            "deliveryPolicy.retryCountOnError must be greater than or equal to 0"
        }

        require(deliveryPolicy.retryDelayMillis >= 0) {
            "deliveryPolicy.retryDelayMillis must be greater than or equal to 0"
        }
    }
}
