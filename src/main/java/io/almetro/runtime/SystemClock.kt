/*
 * Reads the kotlin.time system clock. Each method reads it separately, so two calls may return
 * different times.
 */
package io.almetro.runtime

import kotlin.time.Instant

internal class SystemClock : Clock {
    override fun currentTimeMillis(): Long = kotlin.time.Clock.System.now().toEpochMilliseconds()

    override fun now(): Instant = kotlin.time.Clock.System.now()
}
