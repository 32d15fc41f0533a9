/*
 * Room access to app_state; writing with REPLACE overwrites any row that has the same id.
 */
package io.almetro.internal.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Reads and writes the app_state rows; row 1 is the current state. */
@Dao
internal interface StateDao {
    @Query("SELECT * FROM app_state WHERE id = :id")
    suspend fun getAppState(id: Int): AppStateEntity?

    /** The newest registered row with a non-blank client id. */
    @Query("SELECT * FROM app_state WHERE isAlreadyRegistered = 1 AND TRIM(clientId) != '' ORDER BY id DESC LIMIT 1")
    suspend fun getLatestRegisteredAppState(): AppStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setAppState(appStateEntity: AppStateEntity)

    /**
     * Removes every row, older registered ones included, so no registration can be recovered
     * afterwards.
     */
    @Query("DELETE FROM app_state")
    suspend fun clearAll()
}
