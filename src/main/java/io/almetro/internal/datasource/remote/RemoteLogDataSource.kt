/*
 * Declares suspending calls that send a batch of technical or business log records along with the
 * current app state.
 */
package io.almetro.internal.datasource.remote

import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord

internal interface RemoteLogDataSource {
    suspend fun sendTechnicalLogs(
        logs: List<TechnicalLogRecord>,
        appState: AppState,
    )

    suspend fun sendBusinessLogs(
        logs: List<BusinessLogRecord>,
        appState: AppState,
    )
}
