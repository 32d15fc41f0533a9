/*
 * Levels the SDK logs at: DEBUG after flushes, WARN on retries, ERROR on failed calls.
 */
package io.almetro.config

/** Severity of the SDK's own diagnostic messages. */
enum class AlmeTroLogLevel {
    DEBUG,
    WARN,
    ERROR,
}
