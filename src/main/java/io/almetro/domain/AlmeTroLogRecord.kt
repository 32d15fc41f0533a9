/*
 * Common fields of both record kinds. kotlinx serializes the sealed hierarchy with a type
 * discriminator, so queued JSON and uploads decode to the right subclass.
 */
package io.almetro.domain

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** A queued log record; [TechnicalLogRecord] and [BusinessLogRecord] are its two kinds. */
@Serializable
sealed class AlmeTroLogRecord {
    abstract val id: String
    abstract val timestamp: Instant
    abstract val message: String
    abstract val eventLogTypeName: String?
    abstract val processId: String?
    abstract val metadata: Map<String, String>
}
