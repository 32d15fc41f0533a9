/*
 * Generates random UUID strings through the experimental kotlin.uuid API, with the opt-in placed
 * on the method.
 */
package io.almetro.runtime

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal class UuidGenerator : IdGenerator {
    @OptIn(ExperimentalUuidApi::class)
    override fun generate(): String = Uuid.random().toString()
}
