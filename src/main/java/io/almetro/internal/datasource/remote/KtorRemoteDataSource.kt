/*
 * Sends every SDK request as an HTTP POST. Each method serializes its DTO with kotlinx Json, and
 * post attaches the public id, the current clock time and a signature over the body bytes. A
 * status outside the success range makes check throw IllegalStateException with the path, status
 * and body, which the caller's retry loop catches like any other failure. Log batches carry the
 * client id from the AppState that registration produced, and each log gets a type field from the
 * sealed record class. Only heartbeat reads the response, and close releases the client shared by
 * all requests.
 */
package io.almetro.internal.datasource.remote

import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AppState
import io.almetro.domain.BusinessLogRecord
import io.almetro.domain.TechnicalLogRecord
import io.almetro.internal.crypto.HmacSha384RequestSigner
import io.almetro.internal.network.ApiConstants
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.DeviceRenameRequestDto
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.internal.network.dto.LogBatchRequestDto
import io.almetro.runtime.Clock
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Instant

/** Signed JSON POSTs to the ApiConstants paths under baseUrl; a response that is not a success throws. */
internal class KtorRemoteDataSource(
    private val config: AlmeTroConfig,
    private val clock: Clock,
) : RemoteLogDataSource, RemoteDeviceRegistrationDataSource, RemoteHeartbeatDataSource, AutoCloseable {
    /**
     * One CIO client serves every request made by this instance.
     */
    private val client = HttpClient(CIO)
    /**
     * The signing key is the secret's UTF-8 bytes.
     */
    private val signer = HmacSha384RequestSigner(config.secretKey.encodeToByteArray())

    override suspend fun sendTechnicalLogs(logs: List<TechnicalLogRecord>, appState: AppState) {
        post(ApiConstants.TECHNICAL_LOGS_PATH, Json.encodeToString(LogBatchRequestDto(appState.clientId, logs)))
    }

    override suspend fun sendBusinessLogs(logs: List<BusinessLogRecord>, appState: AppState) {
        post(ApiConstants.BUSINESS_LOGS_PATH, Json.encodeToString(LogBatchRequestDto(appState.clientId, logs)))
    }

    override suspend fun deviceRegistration(deviceRegistrationRequestDto: DeviceRegistrationRequestDto) {
        post(ApiConstants.DEVICE_REGISTRATION_PATH, Json.encodeToString(deviceRegistrationRequestDto))
    }

    override suspend fun renameDevice(deviceRenameRequestDto: DeviceRenameRequestDto) {
        post(ApiConstants.DEVICE_RENAME_PATH, Json.encodeToString(deviceRenameRequestDto))
    }

    override suspend fun updateDeviceContext(deviceContextUpdateRequestDto: DeviceContextUpdateRequestDto) {
        post(ApiConstants.DEVICE_CONTEXT_PATH, Json.encodeToString(deviceContextUpdateRequestDto))
    }

    /** Returns the response's serverTime, or null when it has none. */
    override suspend fun heartbeat(heartbeatRequestDto: HeartbeatRequestDto): Instant? {
        val response = post(ApiConstants.HEARTBEAT_PATH, Json.encodeToString(heartbeatRequestDto))
        // A body that is not a JSON object throws. A missing or JSON null serverTime gives null,
        // and an ISO-8601 string becomes an Instant.
        return Json.parseToJsonElement(response).jsonObject["serverTime"]?.jsonPrimitive?.contentOrNull
            ?.let(Instant::parse)
    }

    /** Posts [body], signed as the exact bytes sent, and returns the response text. */
    private suspend fun post(path: String, body: String): String {
        val bytes = body.encodeToByteArray()
        // Trailing slashes are trimmed first, so a base of "x/" and a base of "x" both give "x/" +
        // path, with no doubled slash.
        val response = client.post(config.baseUrl.trimEnd('/') + "/" + path) {
            header(ApiConstants.PUBLIC_ID_HEADER, config.publicId)
            // The time is read on each request, so every retry carries its own time.
            header(ApiConstants.REQUEST_TIME_HEADER, clock.now().toString())
            header(ApiConstants.SIGNATURE_HEADER, signer.sign(bytes))
            contentType(ContentType.Application.Json)
            setBody(bytes)
        }
        val text = response.bodyAsText()
        // The body is read before the check, so a refusal's message includes what the server said.
        check(response.status.isSuccess()) { "$path answered ${response.status}: $text" }
        return text
    }

    override fun close() = client.close()
}
