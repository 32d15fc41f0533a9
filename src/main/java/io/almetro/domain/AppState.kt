package io.almetro.domain

/** Whether this device is registered with the back end, and under which client id. */
internal data class AppState(
    val isAlreadyRegistered: Boolean,
    val clientId: String,
)
