/*
 * Callbacks for log, flush, heartbeat, data-clear and error events. Every method defaults to a
 * no-op, so an implementer overrides only the events it needs.
 */
package io.almetro.runtime

import io.almetro.domain.AlmeTroLogRecord
import kotlin.time.Instant

public interface AlmeTroHooks {
    public fun onTechnicalLogRecorded(log: AlmeTroLogRecord) = Unit

    public fun onBusinessLogRecorded(log: AlmeTroLogRecord) = Unit

    public fun onFlushStarted() = Unit

    public fun onFlushCompleted(flushedLogCount: Int) = Unit

    public fun onHeartbeat(serverTime: Instant) = Unit

    public fun onDataCleared() = Unit

    public fun onError(throwable: Throwable) = Unit
}
