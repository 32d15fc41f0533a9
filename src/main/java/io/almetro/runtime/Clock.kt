/*
 * Time source that gives the current time as epoch milliseconds or an Instant.
 */
package io.almetro.runtime

import kotlin.time.Instant

interface Clock {
    fun currentTimeMillis(): Long

    fun now(): Instant
}
