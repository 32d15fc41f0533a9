/*
 * Reads, writes and clears registration state through StateDao, mapping entities to domain
 * AppState, and on read repairs an unusable row 1 from the latest registered row.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AppState
import io.almetro.internal.persistence.StateDao
import io.almetro.internal.persistence.StateEntityMapper

internal class RoomStateLocalDataSource(
    private val stateDao: StateDao,
) : StateLocalDataSource {
    override suspend fun getAppState(): AppState {
        val singletonState = stateDao.getAppState(1)
        // Only a registered row with a non-blank client id is returned directly; a missing,
        // unregistered or blank-id row falls through to recovery.
        if (singletonState?.isAlreadyRegistered == true && singletonState.clientId.isNotBlank()) {
            return StateEntityMapper.toDomain(singletonState)
        }

        // Fall back to the most recent registered row and persist it as the current state.
        val recoveredState = stateDao.getLatestRegisteredAppState()?.let(StateEntityMapper::toDomain)
        if (recoveredState != null) {
            // The recovered state is written back before returning, so it becomes the stored
            // current state.
            setAppState(recoveredState)
            return recoveredState
        }

        // With no registered row anywhere, an unregistered row 1 is returned as is, or, when no
        // row exists, an unregistered state with an empty client id.
        return singletonState?.let { entity ->
            StateEntityMapper.toDomain(entity)
        } ?: AppState(
            isAlreadyRegistered = false,
            clientId = "",
        )
    }

    override suspend fun setAppState(appState: AppState) {
        stateDao.setAppState(StateEntityMapper.toEntity(appState))
    }

    override suspend fun clear() {
        stateDao.clearAll()
    }
}
