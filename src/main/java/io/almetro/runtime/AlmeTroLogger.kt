/*
 * Sink for library diagnostics at a given level, with an optional throwable.
 */
package io.almetro.runtime

import io.almetro.config.AlmeTroLogLevel

public interface AlmeTroLogger {
    public fun log(
        level: AlmeTroLogLevel,
        message: String,
        throwable: Throwable? = null
    )
}
