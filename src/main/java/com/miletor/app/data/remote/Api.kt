/*
 * Declares the app's HTTP endpoints as a Retrofit interface, covering auth, settings, stats,
 * words, review, classes, word packs and battles. Every method is a suspend function, so it must
 * be called from a coroutine, and every response is decoded into an Envelope wrapping either a
 * typed DTO or a raw JsonObject. No path has a leading slash, so Retrofit resolves each one
 * against the base URL, keeping any path the base URL has. Kotlin default arguments let callers
 * omit query parameters, and a nullable one left null is dropped from the URL.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {

    // auth
    @POST("api/v1/auth/register") suspend fun register(@Body body: RegisterBody): Envelope<UserAuthData>
    @POST("api/v1/auth/login") suspend fun login(@Body body: LoginBody): Envelope<UserAuthData>
    /**
     * The body defaults to an empty map, so logout can be called with no arguments and the POST
     * still carries a body.
     */
    @POST("api/v1/auth/logout") suspend fun logout(@Body body: Map<String, String> = emptyMap()): Envelope<LogoutData>
    @POST("api/v1/auth/email-code") suspend fun sendEmailCode(@Body body: MailCodeBody): Envelope<MailCodeData>
    @POST("api/v1/auth/reset-password") suspend fun resetPassword(@Body body: ResetBody): Envelope<ResetData>
    @POST("api/v1/auth/pair") suspend fun pair(@Body body: PairBody): Envelope<PairData>
    @GET("api/v1/auth/me") suspend fun me(): Envelope<MeData>
    @GET("api/v1/health") suspend fun health(): Envelope<HealthData>
    @GET("api/v1/version") suspend fun version(): Envelope<VersionInfoData>
    @GET("api/v1/settings") suspend fun settings(): Envelope<JsonObject>
    /**
     * Settings go both ways as an untyped JsonObject, so which fields are sent and read is set
     * only by callers, not by this interface.
     */
    @POST("api/v1/settings") suspend fun updateSettings(@Body body: JsonObject): Envelope<JsonObject>
    @GET("api/v1/agent/status") suspend fun agentStatus(): Envelope<AgentStatusData>
    /**
     * Enrichment is a POST on one word's id and returns the same WordDetailDto type that word(id)
     * returns.
     */
    @POST("api/v1/words/{id}/enrich") suspend fun enrichOne(@Path("id") id: Long): Envelope<WordDetailDto>

    // stats
    @GET("api/v1/stats/dashboard") suspend fun dashboard(@Query("date") date: String? = null): Envelope<DashboardData>

    // words
    @GET("api/v1/words")
    suspend fun words(
        @Query("initial") initial: String? = null,
        @Query("q") q: String? = null,
        @Query("stage") stage: Int? = null,
        @Query("mastered") mastered: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): Envelope<WordListData>

    @POST("api/v1/words") suspend fun createWords(@Body body: CreateBody): Envelope<CreateWordsData>
    @GET("api/v1/words/{id}") suspend fun word(@Path("id") id: Long): Envelope<WordDetailDto>
    /**
     * The patch body is a free-form JsonObject, so only the keys the caller puts in it are sent;
     * the reply is the plainer WordDto, not the WordDetailDto that word(id) returns.
     */
    @PATCH("api/v1/words/{id}") suspend fun patchWord(@Path("id") id: Long, @Body body: JsonObject): Envelope<WordDto>
    @DELETE("api/v1/words/{id}") suspend fun deleteWord(@Path("id") id: Long): Envelope<JsonObject>
    @GET("api/v1/words/{id}/reveal") suspend fun reveal(@Path("id") id: Long): Envelope<RevealData>

    // review
    @GET("api/v1/review/queue")
    suspend fun queue(
        @Query("mode") mode: String? = "mixed",
        @Query("initials") initials: String? = null,
        @Query("newLimit") newLimit: Int? = null,
        @Query("limit") limit: Int? = null,
    ): Envelope<QueueData>

    /**
     * For the queue above, mode defaults to "mixed" but an explicit null drops it from the URL,
     * and newLimit and limit are sent only when set.
     */
    @POST("api/v1/review/judge") suspend fun judge(@Body body: JudgeBody): Envelope<JudgeData>
    @POST("api/v1/review/grade") suspend fun grade(@Body body: GradeBody): Envelope<GradeData>

    // classes
    @GET("api/v1/classes") suspend fun listClasses(): Envelope<List<ClassItemDto>>
    @POST("api/v1/classes") suspend fun createClass(@Body body: CreateClassBody): Envelope<ClassItemDto>
    @DELETE("api/v1/classes/{id}") suspend fun deleteClass(@Path("id") id: Long): Envelope<JsonObject>
    @PATCH("api/v1/classes/{id}") suspend fun updateClass(@Path("id") id: Long, @Body body: UpdateClassBody): Envelope<ClassItemDto>
    @GET("api/v1/classes/{id}/students") suspend fun listStudents(@Path("id") classId: Long): Envelope<List<ClassStudentDto>>
    /**
     * Both path segments are filled: id takes classId and sid takes studentId.
     */
    @POST("api/v1/classes/{id}/students/{sid}/bind") suspend fun bindStudent(@Path("id") classId: Long, @Path("sid") studentId: Long, @Body body: BindStudentBody): Envelope<JsonObject>
    @DELETE("api/v1/classes/{id}/students/{sid}") suspend fun deleteStudent(@Path("id") classId: Long, @Path("sid") studentId: Long): Envelope<JsonObject>
    @GET("api/v1/classes/{id}/students/import/template") suspend fun getImportTemplate(@Path("id") classId: Long): Envelope<JsonObject>
    @POST("api/v1/classes/{id}/students/import") suspend fun importStudents(@Path("id") classId: Long, @Body body: ImportStudentsBody): Envelope<ImportStudentsResultDto>

    // word packs
    @GET("api/v1/word-packs") suspend fun listWordPacks(): Envelope<WordPackListDto>
    @POST("api/v1/word-packs") suspend fun createWordPack(@Body body: CreateWordPackBody): Envelope<WordPackDto>
    @DELETE("api/v1/word-packs/{id}") suspend fun deleteWordPack(@Path("id") id: Long): Envelope<JsonObject>
    @GET("api/v1/word-packs/{id}/items") suspend fun listWordPackItems(@Path("id") packId: Long): Envelope<WordPackItemListDto>
    @POST("api/v1/word-packs/{id}/items") suspend fun addWordPackItems(@Path("id") packId: Long, @Body body: AddPackItemsBody): Envelope<AddItemsResult>
    @DELETE("api/v1/word-packs/{id}/items/{itemId}") suspend fun deleteWordPackItem(@Path("id") packId: Long, @Path("itemId") itemId: Long): Envelope<JsonObject>
    /**
     * Candidates page by limit and offset, defaulting to 50 items from offset 0, whereas words
     * pages by page and pageSize, defaulting to page 1 with 20 items. Because these paging ints
     * are non-null, they are always sent.
     */
    @GET("api/v1/word-packs/{id}/candidates") suspend fun wordPackCandidates(
        @Path("id") packId: Long,
        @Query("q") q: String? = null,
        @Query("initial") initial: String? = null,
        @Query("stage") stage: Int? = null,
        @Query("mastered") mastered: Int? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0,
    ): Envelope<WordPackCandidatesData>

    // battles
    @GET("api/v1/battles") suspend fun listBattles(@Query("classId") classId: Long? = null): Envelope<List<BattleDto>>
    /**
     * Called with no argument, listBattles leaves classId null, so the classId parameter is left
     * out of the request.
     */
    @POST("api/v1/battles") suspend fun createBattle(@Body body: CreateBattleBody): Envelope<CreateBattleResultDto>
    @GET("api/v1/battles/{id}") suspend fun getBattle(@Path("id") id: Long): Envelope<BattleDetailDto>
    @POST("api/v1/battles/{id}/answer") suspend fun submitBattleAnswer(@Path("id") battleId: Long, @Body body: BattleAnswerBody): Envelope<BattleAnswerResultDto>
    /**
     * The finish call sends no body, only the battle id in the path, and its reply is read as a
     * raw JsonObject.
     */
    @POST("api/v1/battles/{id}/finish") suspend fun finishBattle(@Path("id") battleId: Long): Envelope<JsonObject>
}
