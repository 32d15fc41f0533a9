package io.almetro.config

/** [publicId] goes with every request, [secretKey] signs it; a null [databasePath] keeps data in memory. */
data class AlmeTroConfig(
    val applicationVersion: String,
    val baseUrl: String,
    val publicId: String,
    val secretKey: String,
    val maxQueueSize: Int = 1_000,
    val syncMode: SyncMode = SyncMode.Immediate,
    val heartbeatMode: HeartbeatMode = HeartbeatMode.Disabled,
    val deliveryPolicy: DeliveryPolicy = DeliveryPolicy(),
    val databasePath: String? = null,
)
