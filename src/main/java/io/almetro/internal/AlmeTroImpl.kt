/*
 * Implements the SDK. A log call builds a record with an id, time, metadata and process id, queues
 * it under queueMutex while keeping to maxQueueSize, and starts a flush when the sync mode calls
 * for one. A flush takes a batch, marks its ids as in flight and registers the device if needed.
 * It then uploads the technical and business records as separate requests, deleting each part only
 * once the server accepts it. Registration, rename, context updates and heartbeats all go through
 * ensureRegistered. Failures pass through reported to the logger and onError rather than to
 * callers; instances come from create, so start schedules the timers that shutdown later cancels.
 */
package io.almetro.internal

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import io.almetro.api.AlmeTro
import io.almetro.config.AlmeTroConfig
import io.almetro.config.AlmeTroLogLevel
import io.almetro.config.HeartbeatMode
import io.almetro.config.SyncMode
import io.almetro.domain.AlmeTroLogRecord
import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.datasource.local.InMemoryLocalLogDataSource
import io.almetro.internal.datasource.local.InMemoryStateLocalDataSource
import io.almetro.internal.datasource.local.LocalLogDataSource
import io.almetro.internal.datasource.local.QueuedLogRecord
import io.almetro.internal.datasource.local.RoomLocalLogDataSource
import io.almetro.internal.datasource.local.RoomStateLocalDataSource
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.KtorRemoteDataSource
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.DeviceRenameRequestDto
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.internal.persistence.AlmeTroRoomDatabase
import io.almetro.runtime.AlmeTroCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The SDK behind [AlmeTro]. The queue is used under [queueMutex] only; flushes run one at a time. */
internal class AlmeTroImpl private constructor(
    override val config: AlmeTroConfig,
    private val dependencies: AlmeTroDependencies,
    private val localLogDataSource: LocalLogDataSource,
    private val stateLocalDataSource: StateLocalDataSource,
    private val remote: KtorRemoteDataSource,
    private val database: AlmeTroRoomDatabase?,
) : AlmeTro {
    private val hooks = dependencies.hooks
    private val metadataProvider = dependencies.metadataProvider
    /**
     * Guards every data source call and every write of inFlightIds. It is held only briefly and
     * never across a network call, so logging goes on while an upload retries.
     */
    private val queueMutex = Mutex()
    /**
     * Held for a whole flush, retries included, so a flush launched meanwhile waits and then takes
     * whatever is queued by then.
     */
    private val flushMutex = Mutex()
    /**
     * Serializes reading and saving the registration state, so concurrent flushes, heartbeats and
     * renames share one client id; clearing the data takes this lock too.
     */
    private val registrationMutex = Mutex()
    private val timers = mutableListOf<Job>()

    /** Ids of the records being uploaded, which the queue bound must not drop. */
    private var inFlightIds = emptySet<String>()

    /**
     * Written on caller threads and read inside coroutines on the SDK scope, so a write must be
     * visible across threads.
     */
    @Volatile
    private var globalProcessId: String? = null

    override fun logTechnical(message: String, eventLogTypeName: String?, processId: String?, throwable: Throwable?) =
        launchReported { recordTechnical(message, eventLogTypeName, processId, throwable) }

    override fun logBusiness(message: String, eventLogTypeName: String?, processId: String?) = launchReported {
        // An explicit processId wins. Null takes globalProcessId as it is when these arguments are
        // evaluated, which with the undispatched launch happens during this call.
        record(BusinessLogRecord(newId(), now(), message, eventLogTypeName, processId ?: globalProcessId, logMetadata()))
    }

    /** Queues a technical record and returns once it is stored; the crash handler waits on it. */
    suspend fun recordTechnical(message: String, eventLogTypeName: String?, processId: String?, throwable: Throwable?) = record(
        TechnicalLogRecord(newId(), now(), message, eventLogTypeName, processId ?: globalProcessId, logMetadata(), throwable?.stackTraceToString())
    )

    private fun newId() = dependencies.idGenerator.generate()

    private fun now() = dependencies.clock.now()

    private fun logMetadata() = metadataProvider?.provideLogMetadata().orEmpty()

    private suspend fun record(logRecord: AlmeTroLogRecord) {
        val queued = queueMutex.withLock {
            // Frees room before the append. With maxQueueSize 1000 and 1000 queued, overflow is 1
            // and the oldest record not in flight goes; with 500 queued it is negative and nothing
            // is dropped. When every candidate is in flight, the queue can grow past the bound.
            val overflow = localLogDataSource.count() + 1 - config.maxQueueSize
            if (overflow > 0) localLogDataSource.deleteOldest(overflow, inFlightIds)
            localLogDataSource.append(logRecord)
            // Counted under the same lock, so the count includes this record and no concurrent
            // append.
            localLogDataSource.count()
        }
        // Hooks run after the lock is released, so a slow hook does not hold up other log calls.
        when (logRecord) {
            is TechnicalLogRecord -> hooks?.onTechnicalLogRecorded(logRecord)
            is BusinessLogRecord -> hooks?.onBusinessLogRecorded(logRecord)
        }
        val syncMode = config.syncMode
        // && binds tighter than ||. Immediate always flushes, BatchedBySize(50) flushes once 50 or
        // more are queued, and BatchedByTime leaves the upload to its timer.
        if (syncMode == SyncMode.Immediate || syncMode is SyncMode.BatchedBySize && queued >= syncMode.logCount) flush()
    }

    /**
     * Returns at once; the launched flushBlocking queues behind flushMutex.
     */
    override fun flush() = launchReported { flushBlocking() }

    override suspend fun flushBlocking(): Unit = flushMutex.withLock {
        // Fires even when the batch is empty, and registration still happens in that case.
        hooks?.onFlushStarted()
        val batch = queueMutex.withLock {
            // The in-flight ids are set under the queue lock, so a later record call cannot evict
            // a record that this flush is sending.
            localLogDataSource.getBatch().also { queued -> inFlightIds = queued.map { it.id }.toSet() }
        }
        var flushed = 0
        try {
            // A failure here, such as a refused registration, ends the attempt. flushed keeps what
            // was accepted so far, and onFlushCompleted still reports it.
            reported {
                val appState = ensureRegistered()
                // partition keeps queue order within each kind; technical records are sent before
                // business ones.
                val (technical, business) = batch.partition { it.record is TechnicalLogRecord }
                flushed += upload(technical) { remote.sendTechnicalLogs(it.filterIsInstance<TechnicalLogRecord>(), appState) }
                flushed += upload(business) { remote.sendBusinessLogs(it.filterIsInstance<BusinessLogRecord>(), appState) }
            }
        } finally {
            // Released even on failure or cancellation, so records still queued can be evicted by
            // the bound again.
            inFlightIds = emptySet()
        }
        dependencies.logger?.log(AlmeTroLogLevel.DEBUG, "Flushed $flushed of ${batch.size} records")
        hooks?.onFlushCompleted(flushed)
    }

    /** Sends [part], deleting it once accepted; returns how many were accepted. */
    private suspend fun upload(part: List<QueuedLogRecord>, send: suspend (List<AlmeTroLogRecord>) -> Unit): Int {
        if (part.isEmpty()) return 0
        // A failed part is reported and counts 0. Its records stay queued for a later flush, while
        // the other kind still gets its turn.
        reported { withRetry { send(part.map { it.record }) } } ?: return 0
        // Deletes by queue id, not record id, and only after the server has accepted the part.
        queueMutex.withLock { localLogDataSource.deleteBatchByIds(part.map { it.id }) }
        return part.size
    }

    /** Registers under a new client id unless the stored state is registered. */
    private suspend fun ensureRegistered(): AppState = registrationMutex.withLock {
        val appState = stateLocalDataSource.getAppState()
        // A blank client id counts as unregistered even when the flag is set.
        if (appState.isAlreadyRegistered && appState.clientId.isNotBlank()) return@withLock appState
        // Each registration attempt gets a fresh id from the same generator as record ids.
        val clientId = newId()
        val request = DeviceRegistrationRequestDto(
            clientId, config.applicationVersion,
            metadataProvider?.provideDeviceMetadata().orEmpty(), metadataProvider?.provideGeolocationData(),
        )
        // If this finally throws, nothing is saved, and the next call registers again under
        // another new id.
        withRetry { remote.deviceRegistration(request) }
        AppState(isAlreadyRegistered = true, clientId = clientId).also { stateLocalDataSource.setAppState(it) }
    }

    private suspend fun withRetry(call: suspend () -> Unit) {
        // With retryCountOnError 3 and a delay of 1000, up to three failed attempts are each
        // followed by a one-second delay, and then a fourth call's failure propagates; 0 means a
        // single call.
        repeat(config.deliveryPolicy.retryCountOnError) { attempt ->
            try {
                // repeat is inline, so this return leaves withRetry itself on the first success.
                return call()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a shut-down or cancelled caller is not retried.
                throw e
            } catch (e: Exception) {
                dependencies.logger?.log(AlmeTroLogLevel.WARN, "Attempt ${attempt + 1} failed; retrying", e)
                delay(config.deliveryPolicy.retryDelayMillis)
            }
        }
        call()
    }

    override suspend fun renameDevice(name: String) {
        // Not wrapped in reported, so a registration or rename failure reaches the caller once the
        // retries are used up.
        val clientId = ensureRegistered().clientId
        withRetry { remote.renameDevice(DeviceRenameRequestDto(clientId, name)) }
    }

    override suspend fun sendDeviceContext() {
        // Metadata and geolocation are read once, so every retry sends the same body.
        val request = DeviceContextUpdateRequestDto(
            ensureRegistered().clientId,
            metadataProvider?.provideDeviceMetadata().orEmpty(), metadataProvider?.provideGeolocationData(),
        )
        withRetry { remote.updateDeviceContext(request) }
    }

    override fun clearAllData() = launchReported { clearAllDataBlocking() }

    override suspend fun clearAllDataBlocking() {
        queueMutex.withLock { localLogDataSource.clear() }
        // With the state cleared, the next flush, rename or heartbeat registers under a new client
        // id.
        registrationMutex.withLock { stateLocalDataSource.clear() }
        hooks?.onDataCleared()
    }

    /**
     * Blocks the calling thread until the queue lock is free.
     */
    override fun exportData(limit: Int?): List<AlmeTroLogRecord> =
        runBlocking { queueMutex.withLock { localLogDataSource.export(limit) } }

    override val queueSize: Int
        get() = runBlocking { queueMutex.withLock { localLogDataSource.count() } }

    /** Accepted records leave the queue, so all queued ones are unsynced. */
    override val unsyncedLogCount: Int
        get() = queueSize

    override fun notifyAppBackgrounded() = flush()

    override fun shutdown() {
        // Timers stop first, so no heartbeat or timed flush starts on the client closed below.
        timers.forEach { it.cancel() }
        dependencies.platformRuntimeConfig.crashHandlerRegistration?.uninstall()
        remote.close()
        // Under the queue lock, so records logged before shutdown are written before the close.
        runBlocking { queueMutex.withLock { database?.close() } }
    }

    override fun setGlobalProcessId(processId: String?) {
        globalProcessId = processId
    }

    override fun clearGlobalProcessId() {
        globalProcessId = null
    }

    /**
     * Called once by create. BatchedByTime gets a timer that runs flushBlocking, and an enabled
     * heartbeat gets another.
     */
    private fun start() {
        (config.syncMode as? SyncMode.BatchedByTime)?.let { timers += repeatEvery(it.syncIntervalMillis) { flushBlocking() } }
        (config.heartbeatMode as? HeartbeatMode.Enabled)?.let {
            timers += repeatEvery(it.intervalMillis) {
                // Registers first if needed; onHeartbeat runs only when the response carries a
                // server time.
                remote.heartbeat(HeartbeatRequestDto(ensureRegistered().clientId, now()))?.let { time -> hooks?.onHeartbeat(time) }
            }
        }
    }

    private fun repeatEvery(intervalMillis: Long, action: suspend () -> Unit) = AlmeTroCoroutineScope.scope.launch {
        while (true) {
            // The delay comes first: with an interval of 1000, the first run is about one second
            // after start.
            delay(intervalMillis)
            // reported keeps the loop alive after a failure; only cancellation ends it.
            reported(action)
        }
    }

    /** Starts [action] in the caller's thread, so it reaches the queue lock before this returns. */
    private fun launchReported(action: suspend () -> Unit) {
        AlmeTroCoroutineScope.scope.launch(start = CoroutineStart.UNDISPATCHED) { reported(action) }
    }

    /** Runs [action]; a failure goes to the logger and onError, and gives null. */
    private suspend fun <T> reported(action: suspend () -> T): T? = try {
        // The generic result lets callers tell a success, even one returning Unit, from a reported
        // failure, which gives null.
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        dependencies.logger?.log(AlmeTroLogLevel.ERROR, "SDK call failed", e)
        hooks?.onError(e)
        null
    }

    companion object {
        /** With a database path, a queue or state store not handed in lives in Room; else in memory. */
        fun create(config: AlmeTroConfig, dependencies: AlmeTroDependencies): AlmeTroImpl {
            // A path with both stores handed in opens no database, so database stays null and
            // shutdown has nothing to close. A null path always leaves missing stores in memory.
            val database = config.databasePath
                ?.takeIf { dependencies.localLogDataSource == null || dependencies.stateLocalDataSource == null }
                ?.let { Room.databaseBuilder<AlmeTroRoomDatabase>(name = it).setDriver(BundledSQLiteDriver()).build() }
            // start runs only after construction, so the timers never see a partly built instance.
            return AlmeTroImpl(
                config,
                dependencies,
                dependencies.localLogDataSource
                    ?: database?.let { RoomLocalLogDataSource(it.logRecordDao()) } ?: InMemoryLocalLogDataSource(),
                dependencies.stateLocalDataSource
                    ?: database?.let { RoomStateLocalDataSource(it.stateDao()) } ?: InMemoryStateLocalDataSource(),
                KtorRemoteDataSource(config, dependencies.clock),
                database,
            ).also { it.start() }
        }
    }
}
