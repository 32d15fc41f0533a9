package io.almetro.config

/** A failed request is retried [retryCountOnError] times, [retryDelayMillis] apart. */
data class DeliveryPolicy(
    val retryCountOnError: Int = 3,
    val retryDelayMillis: Long = 1_000L,
)
