/*
 * Collects optional collaborators for an SDK instance through chainable setters. build then
 * validates the config, hands the collected values to AlmeTroImpl.create as one dependency bundle,
 * and runs any pending crash-handler installer against the new instance. Setters only store values
 * and nothing is checked or created until build, so they may be called in any order before it. The
 * PlatformRuntimeConfig is shared state: withCrashHandler writes an installer into it, build
 * writes the resulting registration back, and the same object goes into the dependencies.
 */
package io.almetro.api

import io.almetro.config.AlmeTroConfig
import io.almetro.internal.AlmeTroDependencies
import io.almetro.internal.AlmeTroImpl
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.platform.PlatformRuntimeConfig
import io.almetro.internal.validation.AlmeTroConfigValidator
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import io.almetro.runtime.MetadataProvider
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.AlmeTroLogger
import io.almetro.runtime.SystemClock
import io.almetro.runtime.UuidGenerator

class AlmeTroBuilder(
    private val config: AlmeTroConfig,
) {
    /**
     * Clock and id generator have defaults; the other collaborators stay null unless set, and
     * AlmeTroDependencies receives those nulls as they are.
     */
    private var clock: Clock = SystemClock()
    private var logger: AlmeTroLogger? = null
    private var hooks: AlmeTroHooks? = null
    private var idGenerator: IdGenerator = UuidGenerator()
    private var localLogDataSource: LocalLogDataSource? = null
    private var stateLocalDataSource: StateLocalDataSource? = null
    private var metadataProvider: MetadataProvider? = null
    internal val platformRuntimeConfig = PlatformRuntimeConfig()

    fun withClock(clock: Clock): AlmeTroBuilder = apply {
        this.clock = clock
    }

    fun withLogger(logger: AlmeTroLogger): AlmeTroBuilder = apply {
        this.logger = logger
    }

    fun withHooks(hooks: AlmeTroHooks): AlmeTroBuilder = apply {
        this.hooks = hooks
    }

    internal fun withIdGenerator(idGenerator: IdGenerator): AlmeTroBuilder = apply {
        this.idGenerator = idGenerator
    }

    internal fun withLocalLogDataSource(localLogDataSource: LocalLogDataSource): AlmeTroBuilder = apply {
        this.localLogDataSource = localLogDataSource
    }

    internal fun withIdentityLocalDataSource(stateLocalDataSource: StateLocalDataSource): AlmeTroBuilder = apply {
        this.stateLocalDataSource = stateLocalDataSource
    }

    fun withMetadataProvider(metadataProvider: MetadataProvider): AlmeTroBuilder = apply {
        this.metadataProvider = metadataProvider
    }

    /**
     * Installs an uncaught exception logger after [build] succeeds.
     */
    fun withCrashHandler(
        config: AlmeTroCrashHandlerConfig = AlmeTroCrashHandlerConfig()
    ): AlmeTroBuilder = apply {
        // Stores a lambda instead of installing now, because the handler needs a built instance;
        // calling this twice keeps only the last config.
        platformRuntimeConfig.crashHandlerInstaller = { almeTro ->
            installCrashHandler(
                almeTro = almeTro,
                config = config,
            )
        }
    }

    fun build(): AlmeTro {
        // Validation runs first, so an invalid config throws before any instance or handler
        // exists.
        AlmeTroConfigValidator.validate(config)
        val almeTro = AlmeTroImpl.create(config, buildDependencies())
        // When withCrashHandler was never called the installer is null, so the registration
        // becomes null too.
        platformRuntimeConfig.crashHandlerRegistration = platformRuntimeConfig.crashHandlerInstaller?.invoke(almeTro)
        return almeTro
    }

    /**
     * Each call makes a new bundle from the current fields, but every bundle shares the one
     * platformRuntimeConfig.
     */
    internal fun buildDependencies(): AlmeTroDependencies = AlmeTroDependencies(
        clock = clock,
        logger = logger,
        hooks = hooks,
        idGenerator = idGenerator,
        localLogDataSource = localLogDataSource,
        stateLocalDataSource = stateLocalDataSource,
        platformRuntimeConfig = platformRuntimeConfig,
        metadataProvider = metadataProvider,
    )
}
