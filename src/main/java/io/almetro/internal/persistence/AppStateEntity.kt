/*
 * Stores the registration flag and client id as rows of the app_state table.
 */
package io.almetro.internal.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "app_state",
)
internal data class AppStateEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 1,
    val isAlreadyRegistered: Boolean,
    val clientId: String,
)
