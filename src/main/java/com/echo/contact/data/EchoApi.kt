/*
 * The desktop server's HTTP API (Retrofit). Paths, relative to the paired base address; every one
 * but health and api/pair/ needs "Authorization: Bearer <token>" (401 without it):
 *   GET  api/health                                   -> 200 when up (any body)
 *   POST api/pair/claim        {code, name}           -> {ok, token, baseUrl?, name, note?}; wrong code: 4xx {detail}
 *   POST api/pair/claim-v2     claim JSON (PairViewModel.buildClaim) -> sealed envelope (see E2E)
 *   GET  api/meetings?limit=N                         -> {items: [{id, title, name, status, startedAt, durationSeconds}]}
 *   GET  api/transcribe/status                        -> {"<meetingId>": {percent}} for meetings being transcribed
 *   GET  api/meetings/{id}                            -> MeetingDetail JSON + segments [{index, start, end, duration}]
 *   GET  api/meetings/{id}/files/{kind}               -> text of summary | topics | transcript; 404 when absent
 *   GET  api/meetings/{mid}/segments/{seg}/audio      -> the segment's audio bytes as uploaded; 404 when absent
 *   GET  api/meeting/status                           -> {active, meetingId, source, folder, clientId, segmentSeqs, segmentCount}
 *   POST api/meeting/start-phone?source=&clientId=&startedAt=&endedAt=   -> {ok, meetingId, duplicate, code?, detail?}
 *   POST api/meeting/segment?clientId=&seq=&startedAt=&source=  body: audio -> {ok, meetingId, segmentCount, duplicate, code?, detail?}
 *   POST api/meeting/stop?clientId=                   -> {ok, message?, code?, detail?}
 *   POST api/meeting/pauses    {clientId, pauses: [{from, to}]} -> {ok, message?}
 *   POST api/e2e               envelope (E2E / E2EInterceptor; not called through this interface)
 */
package com.echo.contact.data

import com.echo.contact.data.dto.CommandResponse
import com.echo.contact.data.dto.MeetingPausesRequest
import com.echo.contact.data.dto.MeetingSegmentResponse
import com.echo.contact.data.dto.MeetingStartPhoneResponse
import com.echo.contact.data.dto.MeetingsResponse
import com.echo.contact.data.dto.PairClaimRequest
import com.echo.contact.data.dto.PairClaimResponse
import com.echo.contact.data.dto.TranscribeProgress
import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface EchoApi {
    @GET("api/health")
    suspend fun health(): Response<ResponseBody>

    @POST("api/pair/claim")
    suspend fun pairClaim(@Body req: PairClaimRequest): Response<PairClaimResponse>

    @POST("api/pair/claim-v2")
    suspend fun pairClaimV2(@Body claim: JsonObject): Response<JsonObject>

    @GET("api/meetings")
    suspend fun meetings(@Query("limit") limit: Int): Response<MeetingsResponse>

    @GET("api/transcribe/status")
    suspend fun transcribeStatus(): Response<Map<String, TranscribeProgress>>

    @GET("api/meetings/{id}")
    suspend fun meetingDetail(@Path("id") id: Int): Response<ResponseBody>

    @GET("api/meetings/{id}/files/{kind}")
    suspend fun meetingFile(@Path("id") id: Int, @Path("kind") kind: String): Response<ResponseBody>

    @Streaming
    @GET("api/meetings/{mid}/segments/{seg}/audio")
    suspend fun meetingAudio(@Path("mid") mid: Int, @Path("seg") seg: Int): Response<ResponseBody>

    @GET("api/meeting/status")
    suspend fun meetingStatusJson(): Response<ResponseBody>

    @POST("api/meeting/start-phone")
    suspend fun meetingStartPhoneWithId(
        @Query("source") source: String,
        @Query("clientId") clientId: String,
        @Query("startedAt") startedAt: String,
        @Query("endedAt") endedAt: String?,
    ): Response<MeetingStartPhoneResponse>

    @POST("api/meeting/segment")
    suspend fun meetingSegmentWithId(
        @Query("clientId") clientId: String,
        @Query("seq") seq: Int,
        @Query("startedAt") startedAt: String,
        @Query("source") source: String,
        @Body body: RequestBody,
    ): Response<MeetingSegmentResponse>

    @POST("api/meeting/stop")
    suspend fun meetingStop(@Query("clientId") clientId: String?): Response<CommandResponse>

    @POST("api/meeting/pauses")
    suspend fun meetingPauses(@Body req: MeetingPausesRequest): Response<CommandResponse>
}
