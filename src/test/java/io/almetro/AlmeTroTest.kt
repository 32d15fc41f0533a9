/*
 * Exercises the SDK end to end against BackendStandIn, whose registered devices and received logs
 * the tests inspect directly. It covers logging, flushing, registration, heartbeats, queue bounds,
 * sync modes, crash handling and database migration. Every instance shares one recorder, which
 * acts as both hooks and logger and appends short tags to events, so the tests can assert on the
 * order and count of callbacks. Asynchronous effects are awaited by polling with eventually, while
 * flushBlocking and the other suspend calls give fixed points. Each test calls shutdown, and the
 * backend is closed after every test.
 */
package io.almetro

import backend.BackendStandIn
import io.almetro.api.AlmeTroBuilder
import io.almetro.api.AlmeTroCrashHandlerConfig
import io.almetro.config.AlmeTroConfig
import io.almetro.config.AlmeTroLogLevel
import io.almetro.config.DeliveryPolicy
import io.almetro.config.HeartbeatMode
import io.almetro.config.SyncMode
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.DeviceGeolocationData
import io.almetro.domain.TechnicalLogRecord
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.AlmeTroLogger
import io.almetro.runtime.MetadataProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.DriverManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Instant

class AlmeTroTest {
    /**
     * Uses the same public id and secret as config, so requests are accepted unless a test changes
     * the key.
     */
    private val backend = BackendStandIn("test-id", "test-secret")

    /** What the SDK reported, such as "flushCompleted:2" or "retry". */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Acts as hooks and logger at once. The SDK logs WARN for each failed attempt it retries, so
     * each retry adds one "retry" event.
     */
    private val recorder = object : AlmeTroHooks, AlmeTroLogger {
        override fun onTechnicalLogRecorded(log: AlmeTroLogRecord) { events += "technical:${log.message}" }
        override fun onBusinessLogRecorded(log: AlmeTroLogRecord) { events += "business:${log.message}" }
        override fun onFlushStarted() { events += "flushStarted" }
        override fun onFlushCompleted(flushedLogCount: Int) { events += "flushCompleted:$flushedLogCount" }
        override fun onHeartbeat(serverTime: Instant) { events += "heartbeat" }
        override fun onDataCleared() { events += "cleared" }
        override fun onError(throwable: Throwable) { events += "error" }
        override fun log(level: AlmeTroLogLevel, message: String, throwable: Throwable?) {
            if (level == AlmeTroLogLevel.WARN) events += "retry"
        }
    }

    @TempDir
    lateinit var directory: File

    @AfterEach
    fun stop() = backend.close()

    /** Uploads only on flush and does not retry. */
    private fun config() =
        AlmeTroConfig("1.0", backend.baseUrl, "test-id", "test-secret", syncMode = SyncMode.BatchedBySize(100), deliveryPolicy = DeliveryPolicy(0, 0))

    /**
     * Every instance reports to the shared recorder, adds screen metadata to each record, and
     * sends a fixed geolocation with registration and context.
     */
    private fun build(config: AlmeTroConfig = config()) = AlmeTroBuilder(config)
        .withHooks(recorder).withLogger(recorder)
        .withMetadataProvider(object : MetadataProvider {
            override fun provideLogMetadata() = mapOf("screen" to "main")
            override suspend fun provideGeolocationData() = DeviceGeolocationData(1.5, 2.5)
        }).build()

    private fun eventually(condition: () -> Boolean) {
        // 250 tries, 20 ms apart, give about five seconds before failing.
        repeat(250) { if (condition()) return else Thread.sleep(20) }
        error("condition not met in five seconds")
    }

    @Test
    fun `build rejects an invalid config with the validator's message`() {
        val config = config()
        // 999 is one below the smallest interval the test expects to pass; the line below builds
        // with 1000.
        val invalid = config.copy(heartbeatMode = HeartbeatMode.Enabled(999))
        val message = assertThrows<IllegalArgumentException> { build(invalid) }.message
        assertEquals("heartbeatMode.intervalMillis must be greater than or equal to 1000", message)
        build(config.copy(heartbeatMode = HeartbeatMode.Enabled(1000))).shutdown()
    }

    @Test
    fun `records are queued and flushed under one registration, then renamed, described and cleared`() = runBlocking {
        val almeTro = build(config().copy(heartbeatMode = HeartbeatMode.Enabled(1_000)))
        // The global id applies to t1, b1 overrides it, and b2 comes after clearing, giving
        // global, explicit and null.
        almeTro.setGlobalProcessId("global")
        almeTro.logTechnical("t1", throwable = IllegalStateException("boom"))
        almeTro.logBusiness("b1", processId = "explicit")
        almeTro.clearGlobalProcessId()
        almeTro.logBusiness("b2")
        // Read right after the log calls, which must have queued their records before returning.
        val queued = almeTro.exportData()
        assertEquals(listOf("global", "explicit", null), queued.map { it.processId })
        assertTrue(queued.all { it.metadata == mapOf("screen" to "main") })
        assertTrue((queued[0] as TechnicalLogRecord).exception!!.contains("boom"))
        assertEquals(1, almeTro.exportData(1).size)

        // The second flush reuses the registration, so all records land on one device.
        almeTro.flushBlocking()
        almeTro.logTechnical("t2")
        almeTro.flushBlocking()
        val device = backend.devices.values.single()
        assertEquals("""["t1", "t2"] ["b1", "b2"]""", "${device.technicalLogs.map { it["message"] }} ${device.businessLogs.map { it["message"] }}")
        // Heartbeats arrive at unpredictable points. The first five remaining events show each
        // record's hook, then one flush of three.
        val reported = events.filter { it != "heartbeat" }.take(5)
        assertEquals(listOf("technical:t1", "business:b1", "business:b2", "flushStarted", "flushCompleted:3"), reported)

        almeTro.renameDevice("Front desk")
        almeTro.sendDeviceContext()
        assertEquals("Front desk", device.name)
        assertEquals("""{"latitude":1.5,"longitude":2.5}""", device.context!!["geolocation"].toString())
        // The first heartbeat comes about a second after build, so the test waits for it instead
        // of asserting it at once.
        eventually { "heartbeat" in events }

        // The clear drops gone, and the following flush registers a second device because the
        // state was cleared too, even with nothing to upload.
        almeTro.logBusiness("gone")
        almeTro.clearAllDataBlocking()
        assertEquals(0, almeTro.queueSize)
        almeTro.flushBlocking()
        assertTrue("cleared" in events && backend.devices.size == 2)
        almeTro.shutdown()
    }

    @Test
    fun `queue bound drops the oldest records, but not those in a failing upload, which are kept`() {
        // With room for two, logging c evicts a.
        val config = config().copy(maxQueueSize = 2)
        val almeTro = build(config)
        listOf("a", "b", "c").forEach { almeTro.logBusiness(it) }
        assertEquals(listOf("b", "c"), almeTro.exportData().map { it.message })
        almeTro.shutdown()

        // The wrong key makes the backend refuse registration, so each flush fails after two
        // retries 500 ms apart.
        val refused = build(config.copy(secretKey = "wrong", deliveryPolicy = DeliveryPolicy(2, 500)))
        listOf("a", "b").forEach { refused.logBusiness(it) }
        refused.flush()
        // Waiting for the first retry makes sure a and b are in flight when c is logged.
        eventually { "retry" in events }
        // Both older records are in flight and cannot be evicted, so the queue holds three despite
        // the bound of two.
        refused.logBusiness("c")
        eventually { "flushCompleted:0" in events }
        // Two failed attempts are retried, and the third fails for good and is reported once as an
        // error.
        assertEquals(listOf("retry", "retry", "error"), events.filter { it == "retry" || it == "error" })
        assertEquals(listOf("a", "b", "c"), refused.exportData().map { it.message })
        assertTrue(backend.devices.isEmpty())
        refused.shutdown()
    }

    @Test
    fun `each sync mode uploads without an explicit flush`() {
        // The backend outlives the loop, so each mode compares against its own before count.
        fun uploaded() = backend.devices.values.sumOf { it.businessLogs.size }
        // Immediate uploads on the single log, BatchedBySize(2) on the second, and
        // BatchedByTime(100) on the next tick; logs is how many records each mode must upload.
        for ((syncMode, logs) in listOf(SyncMode.Immediate to 1, SyncMode.BatchedBySize(2) to 2, SyncMode.BatchedByTime(100) to 1)) {
            val before = uploaded()
            val almeTro = build(config().copy(syncMode = syncMode))
            repeat(logs - 1) { almeTro.logBusiness("early") }
            // 300 ms without an upload shows the earlier logs triggered none; under BatchedByTime
            // the timer only flushes an empty queue here.
            Thread.sleep(300)
            assertEquals(before, uploaded())
            almeTro.logBusiness("last")
            eventually { uploaded() == before + logs }
            almeTro.shutdown()
        }
    }

    @Test
    fun `an uncaught exception is recorded, uploaded and handed on until shutdown`() {
        val handedOn = mutableListOf<Throwable>()
        // Installed before build, so the SDK's handler has a previous handler to pass the crash on
        // to.
        val previous = Thread.UncaughtExceptionHandler { _, throwable -> handedOn += throwable }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        val almeTro = AlmeTroBuilder(config())
            .withCrashHandler(AlmeTroCrashHandlerConfig("crash", "Crashed", attemptImmediateUpload = true)).build()
        // The record is checked right after join without eventually, so it must be uploaded before
        // the crashing thread ends.
        Thread { throw IllegalStateException("boom") }.apply { start() }.join()

        val record = backend.devices.values.single().technicalLogs.single()
        assertEquals("\"Crashed\" \"crash\"", "${record["message"]} ${record["eventLogTypeName"]}")
        assertTrue("boom" in "${record["exception"]}" && handedOn.single().message == "boom")
        almeTro.shutdown()
        // shutdown restores the handler that was set before build.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    @Test
    fun `a version 1 database is migrated, and its queue and registration outlive the instance`() = runBlocking {
        val path = File(directory, "almetro.db").path
        // Builds a version 1 database by hand: only log_records, holding one business record in
        // its serialized form, and user_version 1.
        sql(path, "CREATE TABLE log_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, payload TEXT NOT NULL)")
        sql(path, "INSERT INTO log_records (payload) VALUES (?)", """{"type":"business","id":"1","timestamp":"2026-01-01T00:00:00Z","message":"old"}""")
        sql(path, "PRAGMA user_version = 1")
        // Opening the database must migrate the schema and keep the old row.
        val first = build(config().copy(databasePath = path))
        assertEquals(listOf("old"), first.exportData().map { it.message })
        // This flush registers the device and uploads old. new is only queued, and shutdown writes
        // it before closing.
        first.flushBlocking()
        first.logBusiness("new")
        first.shutdown()

        // Row 1 no longer counts as registered, so the registration must be recovered from row 2.
        sql(path, "UPDATE app_state SET isAlreadyRegistered = 0 WHERE id = 1")
        sql(path, "INSERT INTO app_state VALUES (2, 1, ?)", backend.devices.keys.single())
        // The second instance must find new still queued and reuse the client id from row 2, so
        // both uploads reach a single device.
        val second = build(config().copy(databasePath = path))
        assertEquals(listOf("new"), second.exportData().map { it.message })
        second.flushBlocking()
        assertEquals(2, backend.devices.values.single().businessLogs.size)
        second.shutdown()
    }

    /**
     * Opens a fresh JDBC connection per statement and binds the values to parameters starting at
     * 1; use closes the connection.
     */
    private fun sql(path: String, statement: String, vararg values: Any) = DriverManager.getConnection("jdbc:sqlite:$path").use {
        it.prepareStatement(statement).apply { values.forEachIndexed { i, value -> setObject(i + 1, value) } }.executeUpdate()
    }
}
