/*
 * Wraps each AiApi endpoint in apiCall, which runs it on the IO dispatcher and turns the Retrofit
 * Response into a Result; the trailing lambda picks the one field or the raw bytes the screens
 * need out of a successful body. Calls whose response type is handed back whole use the
 * one-argument apiCall overload, which reads the body as it is. Scoring calls go through score,
 * which keeps only a success's data and turns every error, HTTP or transport, into null, so its
 * callers never see a message or a status code.
 */
package eu.lanlaren.app.data.repository

import eu.lanlaren.app.data.model.ai.AllergyScoreRequest
import eu.lanlaren.app.data.model.ai.AssociatedSymptomsScoreRequest
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.EmailPdfRequest
import eu.lanlaren.app.data.model.ai.ExtractRequest
import eu.lanlaren.app.data.model.ai.InterviewRequest
import eu.lanlaren.app.data.model.ai.InterviewResponse
import eu.lanlaren.app.data.model.ai.InvestigationScoreRequest
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.data.model.ai.MedicationScoreRequest
import eu.lanlaren.app.data.model.ai.PastMedicalHistoryScoreRequest
import eu.lanlaren.app.data.model.ai.PhysicalExaminationScoreRequest
import eu.lanlaren.app.data.model.ai.PortRecord
import eu.lanlaren.app.data.model.ai.ProblemScoreRequest
import eu.lanlaren.app.data.model.ai.ReviseFieldRequest
import eu.lanlaren.app.data.model.ai.ReviseFieldResponse
import eu.lanlaren.app.data.model.ai.ReviseVitalsRequest
import eu.lanlaren.app.data.model.ai.ReviseVitalsResponse
import eu.lanlaren.app.data.model.ai.SectionScoreResponse
import eu.lanlaren.app.data.model.ai.TranslateRequest
import eu.lanlaren.app.data.model.ai.TtsRequest
import eu.lanlaren.app.data.model.ai.UserProfileForExtract
import eu.lanlaren.app.data.model.ai.VitalSignsScoreRequest
import eu.lanlaren.app.data.remote.AiApi
import eu.lanlaren.app.util.Result
import java.io.File
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The AI, speech, port and PDF calls as [Result]s, unwrapped to what the screens use. Scoring calls
 * return the response or null, since the score engine only retries on a miss.
 */
class AiRepository(private val api: AiApi) {

    /** A null [patientMessage] and null [state] ask for the opening question. */
    suspend fun interviewChat(
        patientMessage: String?,
        state: JsonObject?,
        patientLanguage: String,
        officerLanguage: String,
        skipStage: Boolean = false,
    ): Result<InterviewResponse> = apiCall {
        // The arguments go to InterviewRequest by position, so their order must follow its
        // constructor; skipStage defaults to false, so ordinary turns need not pass it.
        api.interviewChat(InterviewRequest(patientMessage, state, patientLanguage, officerLanguage, skipStage))
    }

    /**
     * Only the translated text leaves this method; a failure keeps the server's "detail" message
     * and the HTTP status from apiCall.
     */
    suspend fun translate(text: String, from: String, to: String): Result<String> =
        apiCall({ api.translate(TranslateRequest(text, from, to)) }) { it.translation }

    /** Sends [file] as the "audio" part; the "language" part only when [language] is given. */
    suspend fun transcribe(file: File, language: String? = null): Result<String> = apiCall({
        // The audio part is always labelled audio/wav whatever the file holds, and the part's file
        // name is the local file's name.
        api.transcribe(
            MultipartBody.Part.createFormData("audio", file.name, file.asRequestBody("audio/wav".toMediaType())),
            language?.toRequestBody("text/plain".toMediaType()),
        )
    }) { it.transcription }

    /** The WAV bytes of [text] read aloud in [lang]. */
    suspend fun synthesizeSpeech(text: String, lang: String): Result<ByteArray> =
        apiCall({ api.textToSpeech(TtsRequest(text, lang)) }) { it.bytes() }

    /**
     * userProfile is passed by name, so ExtractRequest's other parameters keep their defaults;
     * with no profile the AI gets null and fills no vessel or contact fields from it.
     */
    suspend fun extract(
        messages: List<ChatMessage>,
        userProfile: UserProfileForExtract? = null,
    ): Result<MedicalSummary> =
        apiCall({ api.extract(ExtractRequest(messages, userProfile = userProfile)) }) { it.summary }

    /**
     * The query goes to the server as typed, with no trimming or length check; only the ports list
     * is returned.
     */
    suspend fun searchPorts(q: String): Result<List<PortRecord>> =
        apiCall({ api.searchPorts(q) }) { it.ports }

    /**
     * Coordinates go through as raw doubles in degrees; the server picks and orders the ports
     * returned.
     */
    suspend fun nearestPorts(lat: Double, lon: Double): Result<List<PortRecord>> =
        apiCall({ api.nearestPort(lat, lon) }) { it.ports }

    /** The PDF bytes. */
    suspend fun generatePdf(summary: MedicalSummary, template: String): Result<ByteArray> =
        apiCall({ api.generatePdf(EmailPdfRequest(summary, template)) }) { it.bytes() }

    /** The server's message, e.g. whom the report went to. */
    suspend fun emailPdf(summary: MedicalSummary, template: String): Result<String> =
        apiCall({ api.emailPdf(EmailPdfRequest(summary, template)) }) { it.message }

    /**
     * The caller builds the whole request, and the whole response body comes back as the Success
     * data.
     */
    suspend fun reviseField(request: ReviseFieldRequest): Result<ReviseFieldResponse> =
        apiCall { api.reviseField(request) }

    /**
     * Same shape as reviseField: the prebuilt request goes through and the response comes back
     * whole.
     */
    suspend fun reviseVitals(request: ReviseVitalsRequest): Result<ReviseVitalsResponse> =
        apiCall { api.reviseVitals(request) }

    /**
     * Each score method returns SectionScoreResponse? through score, not a Result.
     */
    suspend fun scoreProblem(request: ProblemScoreRequest) = score { api.scoreProblem(request) }

    suspend fun scoreAssociatedSymptoms(request: AssociatedSymptomsScoreRequest) =
        score { api.scoreAssociatedSymptoms(request) }

    suspend fun scorePastMedicalHistory(request: PastMedicalHistoryScoreRequest) =
        score { api.scorePastMedicalHistory(request) }

    suspend fun scoreAllergies(request: AllergyScoreRequest) = score { api.scoreAllergies(request) }

    suspend fun scoreMedications(request: MedicationScoreRequest) = score { api.scoreMedications(request) }

    suspend fun scoreInvestigations(request: InvestigationScoreRequest) =
        score { api.scoreInvestigations(request) }

    suspend fun scorePhysicalExamination(request: PhysicalExaminationScoreRequest) =
        score { api.scorePhysicalExamination(request) }

    suspend fun scoreVitalSigns(request: VitalSignsScoreRequest) = score { api.scoreVitalSigns(request) }

    /**
     * Example: an HTTP 500 gives Result.Error("…", 500), the safe cast yields null and the method
     * returns null; a 200 with a body gives Result.Success(r) and returns r.
     */
    private suspend fun score(call: suspend () -> Response<SectionScoreResponse>): SectionScoreResponse? =
        (apiCall(call) as? Result.Success)?.data
}
