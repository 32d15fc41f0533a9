/*
 * Defines the Room database for log records and app state at schema version 2, with an automatic
 * migration from version 1, and bridges Room's Class-based overrides to the KClass-based methods
 * the runtime calls.
 */
package io.almetro.internal.persistence

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import kotlin.reflect.KClass

/**
 * Room needs the exported schema files for both versions to work out the 1-to-2 auto-migration.
 */
@Database(
    entities = [
        LogRecordEntity::class,
        AppStateEntity::class,
    ],
    version = 2,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
    ],
)
internal abstract class AlmeTroRoomDatabase : RoomDatabase() {
    abstract fun logRecordDao(): LogRecordDao

    abstract fun stateDao(): StateDao

    // Room's kapt output overrides the Android names of the three methods below; the JVM runtime
    // calls the KClass ones, which hand on to them.
    protected open fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> = emptyMap()

    open fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> = emptySet()

    open fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, @JvmSuppressWildcards AutoMigrationSpec>): List<Migration> =
        emptyList()

    /**
     * Turns each Java class key and each converter class into a KClass, keeping the same pairs.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> =
        getRequiredTypeConverters().entries.associate { (dao, converters) -> dao.kotlin to converters.map { it.kotlin } }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
        getRequiredAutoMigrationSpecs().mapTo(HashSet()) { it.kotlin }

    /**
     * Maps the KClass keys back to Java classes before delegating, so a Class-based override sees
     * the keys it expects; the base version returns no migrations.
     */
    override fun createAutoMigrations(
        autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>,
    ): List<Migration> = getAutoMigrations(autoMigrationSpecs.mapKeys { it.key.java })
}
