// Example of an application using the SDK. Arguments: <baseUrl> <public id> <shared secret>.
package example

import io.almetro.api.AlmeTroBuilder
import io.almetro.config.AlmeTroConfig
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.MetadataProvider
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    // Needs at least three arguments; with fewer, the destructuring throws before the SDK is
    // built.
    val (baseUrl, publicId, secret) = args
    // The other config fields keep their defaults, so sync mode is Immediate and each log call
    // below starts its own flush.
    val almeTro = AlmeTroBuilder(AlmeTroConfig("1.0.0", baseUrl, publicId, secret))
        .withHooks(object : AlmeTroHooks {
            override fun onFlushCompleted(flushedLogCount: Int) = println("Flushed $flushedLogCount records")
            override fun onError(throwable: Throwable) = println("Error: $throwable")
        })
        .withMetadataProvider(object : MetadataProvider {
            override suspend fun provideDeviceMetadata() = mapOf("os" to System.getProperty("os.name"))
        })
        .build()
    almeTro.logTechnical("Application started", eventLogTypeName = "startup")
    almeTro.logBusiness("Order placed", processId = "order-42")
    // The suspend calls need a coroutine. flushBlocking waits for any flush the log calls already
    // started, then uploads whatever is left.
    runBlocking {
        almeTro.flushBlocking()
        almeTro.renameDevice("Example desktop")
        almeTro.sendDeviceContext()
    }
    println("Exported: ${almeTro.exportData()}; queue size: ${almeTro.queueSize}")
    almeTro.shutdown()
}
