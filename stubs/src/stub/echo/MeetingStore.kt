/*
 * Stand-in for the desktop server (not the real one): its meeting store on disk. One folder per
 * meeting in the data folder, named by the meeting id (1, 2, ...), holding
 *   meeting.json   {id, clientId, title, name, source, startedAt, endedAt, status, durationSeconds,
 *                   pauses: [{from, to}], segments: [{seq, file, contentType, bytes, duration}]}
 *   seg-0001.wav   the segments' bytes as received (.flac for FLAC), numbered by seq
 *   summary.*, topics.*, transcript.*   put there by a person; served as they are found
 *   transcribe.json {"percent": N}     put there while a meeting is being transcribed
 * Folders a person adds (with or without meeting.json) are listed as they are; nothing is cached,
 * every request reads the folder again. Phone meetings (start-phone / segment / stop / pauses) are
 * keyed by the phone's clientId; only one of them is being recorded at a time.
 */
package stub.echo

import com.google.gson.GsonBuilder
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class MeetingStore(val root: File) {
    class Pause(var from: Double = 0.0, var to: Double = 0.0)
    class Segment(var seq: Int = 0, var file: String = "", var contentType: String = "", var bytes: Long = 0, var duration: Double = 0.0)
    class Meeting(
        var id: Int = 0,
        var clientId: String? = null,
        var title: String? = null,
        var name: String? = null,
        var source: String? = null,
        var startedAt: String? = null,
        var endedAt: String? = null,
        var status: String? = null,
        var durationSeconds: Double? = null,
        var pauses: MutableList<Pause>? = null,
        var segments: MutableList<Segment>? = null,
    ) {
        fun segs(): MutableList<Segment> = segments ?: mutableListOf<Segment>().also { segments = it }
        /** Segments 1..n all present: what the phone may count as received. */
        fun contiguous(): Int { val have = segs().map { it.seq }.toSet(); var n = 0; while (n + 1 in have) n++; return n }
    }

    /** A reply of the phone-meeting calls: HTTP status plus the JSON fields. */
    class Answer(val status: Int, val fields: Map<String, Any?>)

    private val gson = GsonBuilder().serializeNulls().setPrettyPrinting().create()
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    /** clientId of the phone meeting being recorded, or null. */
    @Volatile var activeClientId: String? = null
        private set

    init { root.mkdirs() }

    fun folder(id: Int) = File(root, id.toString())

    @Synchronized
    fun all(): List<Meeting> =
        (root.listFiles { f -> f.isDirectory && f.name.toIntOrNull()?.toString() == f.name } ?: emptyArray())
            .map { read(it.name.toInt())!! }

    @Synchronized
    fun read(id: Int): Meeting? {
        val dir = folder(id)
        if (!dir.isDirectory) return null
        val f = File(dir, "meeting.json")
        val m = if (f.isFile) runCatching { gson.fromJson(f.readText(), Meeting::class.java) }.getOrNull() ?: Meeting() else Meeting()
        m.id = id
        if (m.name.isNullOrBlank() && m.title.isNullOrBlank()) m.name = "会议 $id"
        m.segs().sortBy { it.seq }
        return m
    }

    private fun write(m: Meeting) {
        val dir = folder(m.id).also { it.mkdirs() }
        val tmp = File(dir, "meeting.json.tmp")
        tmp.writeText(gson.toJson(m))
        if (!tmp.renameTo(File(dir, "meeting.json"))) { File(dir, "meeting.json").delete(); tmp.renameTo(File(dir, "meeting.json")) }
    }

    private fun byClient(clientId: String): Meeting? = all().firstOrNull { it.clientId == clientId }

    /** The file of a summary / topics / transcript: any file named kind.<ext> in the folder. */
    fun file(id: Int, kind: String): File? =
        folder(id).listFiles { f -> f.isFile && f.name.substringBeforeLast('.') == kind }?.minByOrNull { it.name }

    fun segmentFile(id: Int, seq: Int): Pair<File, String>? {
        val s = read(id)?.segs()?.firstOrNull { it.seq == seq } ?: return null
        val f = File(folder(id), s.file)
        return if (f.isFile) f to s.contentType else null
    }

    /** Meeting ids with a transcribe.json, mapped to its JSON text. */
    fun transcribing(): Map<Int, String> =
        all().mapNotNull { m -> File(folder(m.id), "transcribe.json").takeIf { it.isFile }?.let { m.id to it.readText() } }.toMap()

    @Synchronized
    fun active(): Meeting? = activeClientId?.let { byClient(it) }

    @Synchronized
    fun start(clientId: String, source: String, startedAt: String, endedAt: String?): Answer {
        if (clientId.isBlank()) return Answer(400, mapOf("ok" to false, "code" to "bad_request", "detail" to "缺少 clientId"))
        byClient(clientId)?.let { m ->
            if (!endedAt.isNullOrBlank() && m.endedAt.isNullOrBlank()) { m.endedAt = endedAt; write(m) }
            if (activeClientId == null && m.status == "recording") activeClientId = clientId
            return Answer(200, mapOf("ok" to true, "meetingId" to m.id, "duplicate" to true))
        }
        active()?.let { other ->
            return Answer(200, mapOf("ok" to false, "message" to "电脑正在录另一场（会议 ${other.id}），等它录完再开始"))
        }
        val id = (all().maxOfOrNull { it.id } ?: 0) + 1
        val name = runCatching { "手机录音 " + LocalDateTime.parse(startedAt, iso).format(DateTimeFormatter.ofPattern("MM-dd HH:mm")) }
            .getOrDefault("手机录音 $id")
        val m = Meeting(id, clientId, null, name, source, startedAt.ifBlank { LocalDateTime.now().format(iso) },
            endedAt?.ifBlank { null }, "recording", 0.0, mutableListOf(), mutableListOf())
        write(m)
        activeClientId = clientId
        return Answer(200, mapOf("ok" to true, "meetingId" to id, "duplicate" to false))
    }

    @Synchronized
    fun segment(clientId: String, seq: Int, contentType: String?, body: ByteArray): Answer {
        val m = byClient(clientId)
            ?: return Answer(200, mapOf("ok" to false, "message" to "不是 clientId 为 $clientId 的会议：先开始这场会（start-phone）"))
        if (seq < 1) return Answer(400, mapOf("ok" to false, "code" to "bad_seq", "detail" to "seq 要从 1 开始"))
        val reply = { dup: Boolean -> mapOf("ok" to true, "meetingId" to m.id, "segmentIndex" to seq, "segmentCount" to m.contiguous(), "duplicate" to dup) }
        if (m.segs().any { it.seq == seq }) return Answer(200, reply(true))
        if (m.status != "recording") return Answer(200, mapOf("ok" to false, "meetingId" to m.id, "message" to "这场会已经收尾，不能再加段"))
        if (body.isEmpty()) return Answer(200, mapOf("ok" to false, "meetingId" to m.id, "message" to "空的音频段"))
        val (ext, seconds) = Audio.inspect(body)
            ?: return Answer(200, mapOf("ok" to false, "meetingId" to m.id, "message" to "第 $seq 段不是音频（认不出 WAV/FLAC 头）"))
        val name = "seg-%04d.%s".format(seq, ext)
        val tmp = File(folder(m.id), "$name.part")
        tmp.writeBytes(body)
        tmp.renameTo(File(folder(m.id), name))
        m.segs().add(Segment(seq, name, contentType?.ifBlank { null } ?: "audio/$ext", body.size.toLong(), seconds))
        m.segs().sortBy { it.seq }
        m.durationSeconds = m.segs().sumOf { it.duration }
        write(m)
        return Answer(200, reply(false))
    }

    @Synchronized
    fun stop(clientId: String?): Answer {
        val active = active()
        if (!clientId.isNullOrBlank() && active?.clientId != clientId) {
            val m = byClient(clientId)
            return when {
                m != null && m.status != "recording" -> Answer(200, mapOf("ok" to true, "message" to "这场会之前已经收尾"))
                active != null -> Answer(200, mapOf("ok" to false, "code" to "wrong_client", "message" to "电脑上正在录另一场（会议 ${active.id}）"))
                m == null -> Answer(200, mapOf("ok" to false, "message" to "不是 clientId 为 $clientId 的会议"))
                else -> { activeClientId = clientId; stop(clientId) }
            }
        }
        val m = active ?: return Answer(200, mapOf("ok" to false, "message" to "现在没有在录音"))
        m.status = "stopped"
        if (m.endedAt.isNullOrBlank()) m.endedAt = LocalDateTime.now().format(iso)
        write(m)
        activeClientId = null
        return Answer(200, mapOf("ok" to true, "message" to "已收尾：会议 ${m.id}，${m.segs().size} 段"))
    }

    @Synchronized
    fun pauses(clientId: String, pauses: List<Pause>): Answer {
        val m = byClient(clientId) ?: return Answer(200, mapOf("ok" to false, "message" to "不是 clientId 为 $clientId 的会议"))
        m.pauses = pauses.toMutableList()
        write(m)
        return Answer(200, mapOf("ok" to true, "message" to "记下 ${pauses.size} 段暂停"))
    }
}

/** Recognises the uploaded audio and reads its length from the header. */
object Audio {
    /** (extension, seconds) of a WAV or FLAC file, or null when it is neither. */
    fun inspect(b: ByteArray): Pair<String, Double>? = when {
        tag(b, 0) == "RIFF" && tag(b, 8) == "WAVE" -> "wav" to wavSeconds(b)
        tag(b, 0) == "fLaC" -> "flac" to flacSeconds(b)
        else -> null
    }

    private fun tag(b: ByteArray, at: Int) = if (b.size >= at + 4) String(b, at, 4, Charsets.US_ASCII) else ""
    private fun le32(b: ByteArray, at: Int): Long = (0..3).sumOf { (b[at + it].toLong() and 0xff) shl (8 * it) }
    private fun u(b: ByteArray, at: Int): Long = b[at].toLong() and 0xff

    private fun wavSeconds(b: ByteArray): Double {
        var p = 12
        var byteRate = 0L
        while (p + 8 <= b.size) {
            val size = le32(b, p + 4)
            when (tag(b, p)) {
                "fmt " -> if (p + 20 <= b.size) byteRate = le32(b, p + 16)
                // A streamed header may leave the size open: then the data runs to the end.
                "data" -> {
                    val avail = (b.size - p - 8).toLong()
                    return if (byteRate > 0) minOf(size, avail).let { if (it == 0L) avail else it }.toDouble() / byteRate else 0.0
                }
            }
            p += 8 + size.toInt() + (size.toInt() and 1)
        }
        return 0.0
    }

    /** STREAMINFO: 20-bit sample rate at byte 18, 36-bit total samples from byte 21. */
    private fun flacSeconds(b: ByteArray): Double {
        if (b.size < 26) return 0.0
        val rate = (u(b, 18) shl 12) or (u(b, 19) shl 4) or (u(b, 20) shr 4)
        val total = ((u(b, 21) and 0x0f) shl 32) or (u(b, 22) shl 24) or (u(b, 23) shl 16) or (u(b, 24) shl 8) or u(b, 25)
        return if (rate > 0) total.toDouble() / rate else 0.0
    }
}
