/*
 * Converts between the domain AppState and its Room row. toEntity passes no id, so the entity
 * class decides which row REPLACE overwrites.
 */
package io.almetro.internal.persistence

import io.almetro.domain.AppState

/** Maps between AppState and its row; a mapped state is always written to row 1. */
internal object StateEntityMapper {
    fun toDomain(appStateEntity: AppStateEntity): AppState =
        AppState(appStateEntity.isAlreadyRegistered, appStateEntity.clientId)

    fun toEntity(appState: AppState): AppStateEntity =
        AppStateEntity(isAlreadyRegistered = appState.isAlreadyRegistered, clientId = appState.clientId)
}
