/*
 * Declares one suspending heartbeat call whose result is an Instant or null.
 */
package io.almetro.internal.datasource.remote

import io.almetro.internal.network.dto.HeartbeatRequestDto
import kotlin.time.Instant

internal interface RemoteHeartbeatDataSource {
    suspend fun heartbeat(
        heartbeatRequestDto: HeartbeatRequestDto,
    ): Instant?
}
