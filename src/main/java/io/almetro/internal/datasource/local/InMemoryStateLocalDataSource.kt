package io.almetro.internal.datasource.local

import io.almetro.domain.AppState

/**
 * In-memory state implementation.
 *
 * Stores state in memory without persistence. Data is lost on process restart.
 */
internal class InMemoryStateLocalDataSource : StateLocalDataSource {
    private var isAlreadyRegistered = false
    private var clientId = ""

    override suspend fun getAppState(): AppState {
        return AppState(isAlreadyRegistered, clientId)
    }

    /**
     * Both fields are replaced together, so getAppState reflects only the last state set.
     */
    override suspend fun setAppState(appState: AppState) {
        isAlreadyRegistered = appState.isAlreadyRegistered
        clientId = appState.clientId
    }

    /**
     * Restores the same values a new instance starts with.
     */
    override suspend fun clear() {
        isAlreadyRegistered = false
        clientId = ""
    }
}
