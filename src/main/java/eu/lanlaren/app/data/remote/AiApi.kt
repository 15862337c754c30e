/*
 * Declares the Retrofit service for the backend's AI and maritime endpoints, and Retrofit
 * generates the implementation from these annotations. Every method is a suspend call returning
 * Response<T>, so an HTTP error status does not throw: callers must check isSuccessful and read
 * body or errorBody themselves, while network failures still surface as exceptions. Request and
 * response objects are converted by whatever converter the Retrofit instance is built with. Paths
 * have no leading slash, so each resolves relative to the base URL's path.
 */
package eu.lanlaren.app.data.remote

import eu.lanlaren.app.data.model.ai.AllergyScoreRequest
import eu.lanlaren.app.data.model.ai.AssociatedSymptomsScoreRequest
import eu.lanlaren.app.data.model.ai.EmailPdfRequest
import eu.lanlaren.app.data.model.ai.ExtractRequest
import eu.lanlaren.app.data.model.ai.ExtractResponse
import eu.lanlaren.app.data.model.ai.InterviewRequest
import eu.lanlaren.app.data.model.ai.InterviewResponse
import eu.lanlaren.app.data.model.ai.InvestigationScoreRequest
import eu.lanlaren.app.data.model.ai.MedicationScoreRequest
import eu.lanlaren.app.data.model.ai.PastMedicalHistoryScoreRequest
import eu.lanlaren.app.data.model.ai.PhysicalExaminationScoreRequest
import eu.lanlaren.app.data.model.ai.PortsResponse
import eu.lanlaren.app.data.model.ai.ProblemScoreRequest
import eu.lanlaren.app.data.model.ai.ReviseFieldRequest
import eu.lanlaren.app.data.model.ai.ReviseFieldResponse
import eu.lanlaren.app.data.model.ai.ReviseVitalsRequest
import eu.lanlaren.app.data.model.ai.ReviseVitalsResponse
import eu.lanlaren.app.data.model.ai.SectionScoreResponse
import eu.lanlaren.app.data.model.ai.SummarizeRequest
import eu.lanlaren.app.data.model.ai.SummarizeResponse
import eu.lanlaren.app.data.model.ai.TranscribeResponse
import eu.lanlaren.app.data.model.ai.TranslateRequest
import eu.lanlaren.app.data.model.ai.TranslateResponse
import eu.lanlaren.app.data.model.ai.TtsRequest
import eu.lanlaren.app.data.model.ai.VitalSignsScoreRequest
import eu.lanlaren.app.data.model.auth.MessageResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AiApi {

    /**
     * Lives under the v2/ prefix, as do reviseField and reviseVitals, while the other AI calls use
     * unversioned paths.
     */
    @POST("v2/ai/extract")
    suspend fun extract(@Body request: ExtractRequest): Response<ExtractResponse>

    @POST("ai/interview/chat")
    suspend fun interviewChat(@Body request: InterviewRequest): Response<InterviewResponse>

    @POST("ai/summarize")
    suspend fun summarize(@Body request: SummarizeRequest): Response<SummarizeResponse>

    @POST("ai/translate")
    suspend fun translate(@Body request: TranslateRequest): Response<TranslateResponse>

    @POST("v2/ai/revise-field")
    suspend fun reviseField(@Body request: ReviseFieldRequest): Response<ReviseFieldResponse>

    /**
     * Returns its own ReviseVitalsResponse rather than ReviseFieldResponse, so callers handle
     * vitals revisions separately from single-field ones.
     */
    @POST("v2/ai/revise-vitals")
    suspend fun reviseVitals(@Body request: ReviseVitalsRequest): Response<ReviseVitalsResponse>

    // Text-to-speech; the audio body is streamed.
    @POST("ai/tts")
    @Streaming
    suspend fun textToSpeech(@Body request: TtsRequest): Response<ResponseBody>

    @POST("ai/email-pdf")
    suspend fun emailPdf(@Body request: EmailPdfRequest): Response<MessageResponse>

    @POST("ai/generate-pdf")
    @Streaming
    suspend fun generatePdf(@Body request: EmailPdfRequest): Response<ResponseBody>

    /**
     * Sent as multipart/form-data. The audio part carries its own form name and content type, and
     * a null language is left out of the request entirely.
     */
    @Multipart
    @POST("ai/transcribe")
    suspend fun transcribe(
        @Part audio: MultipartBody.Part,
        @Part("language") language: RequestBody? = null,
    ): Response<TranscribeResponse>

    // Per-section scoring; each call returns the score for that section only.
    @POST("ai/report/problem-score")
    suspend fun scoreProblem(@Body request: ProblemScoreRequest): Response<SectionScoreResponse>

    /**
     * Like every score call here, this returns the shared SectionScoreResponse, and only the path
     * and request type change per section.
     */
    @POST("ai/report/allergy-score")
    suspend fun scoreAllergies(
        @Body request: AllergyScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/physical-examination-score")
    suspend fun scorePhysicalExamination(
        @Body request: PhysicalExaminationScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/medication-score")
    suspend fun scoreMedications(
        @Body request: MedicationScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/investigation-score")
    suspend fun scoreInvestigations(
        @Body request: InvestigationScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/associated-symptoms-score")
    suspend fun scoreAssociatedSymptoms(
        @Body request: AssociatedSymptomsScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/vital-signs-score")
    suspend fun scoreVitalSigns(
        @Body request: VitalSignsScoreRequest,
    ): Response<SectionScoreResponse>

    @POST("ai/report/past-medical-history-score")
    suspend fun scorePastMedicalHistory(
        @Body request: PastMedicalHistoryScoreRequest,
    ): Response<SectionScoreResponse>

    // ── Maritime endpoints ──────────────────────────────

    @GET("maritime/nearest-port")
    suspend fun nearestPort(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("limit") limit: Int = 3,
    ): Response<PortsResponse>

    /**
     * Free-text port lookup. Its limit defaults to 8, against 3 for nearestPort, and both defaults
     * apply only to Kotlin callers that leave the argument out.
     */
    @GET("maritime/search-ports")
    suspend fun searchPorts(
        @Query("q") q: String,
        @Query("limit") limit: Int = 8,
    ): Response<PortsResponse>
}
