/*
 * Abstraction that produces string identifiers, implemented here by random UUIDs.
 */
package io.almetro.runtime

internal interface IdGenerator {
    fun generate(): String
}
