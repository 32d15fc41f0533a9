/*
 * Loads, saves and clears the registration state; AlmeTroImpl picks a Room or in-memory
 * implementation.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AppState

/** Store for the device's registration state. */
internal interface StateLocalDataSource {
    suspend fun getAppState(): AppState

    suspend fun setAppState(appState: AppState)

    suspend fun clear()
}
