package io.almetro.api

import io.almetro.config.AlmeTroConfig

/**
 * Built by AlmeTroBuilder.build after the config has passed validation.
 */
interface AlmeTro : AlmeTroLoggingApi, AlmeTroControlApi, AlmeTroDeviceContextApi {
    /** Returns the configuration used to build this SDK instance. */
    val config: AlmeTroConfig
}
