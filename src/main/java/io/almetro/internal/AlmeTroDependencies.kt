package io.almetro.internal

import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import io.almetro.runtime.MetadataProvider
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.AlmeTroLogger

/**
 * Internal wiring bundle that assembles runtime, storage, and platform collaborators.
 *
 * @property clock Clock used for timestamping operations.
 * @property logger Optional logger for diagnostic output.
 * @property hooks Optional lifecycle hooks.
 * @property idGenerator Identifier generator.
 * @property localLogDataSource Optional queue for log records.
 * @property stateLocalDataSource Optional store for app state (registration, clientId).
 * @property platformRuntimeConfig Platform-specific runtime configuration.
 * @property metadataProvider Optional provider for runtime metadata.
 */
internal data class AlmeTroDependencies(
    val clock: Clock,
    val logger: AlmeTroLogger?,
    val hooks: AlmeTroHooks?,
    val idGenerator: IdGenerator,
    val localLogDataSource: LocalLogDataSource?,
    val stateLocalDataSource: StateLocalDataSource?,
    val platformRuntimeConfig: PlatformRuntimeConfig,
    val metadataProvider: MetadataProvider? = null
)
