/*
 * Disabled sends none; Enabled sends one heartbeat per interval, the first after one interval.
 */
package io.almetro.config

/** Whether the SDK sends heartbeats, and how often. */
sealed interface HeartbeatMode {
    data object Disabled : HeartbeatMode

    data class Enabled(val intervalMillis: Long) : HeartbeatMode
}
