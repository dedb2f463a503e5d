/*
 * Keeps each meeting draft as JSON on disk, next to its audio files. Every read and write of
 * draft.json runs under the companion's LOCK, and save merges the copy on disk into the incoming
 * draft so that concurrent writers keep each other's progress. markAcknowledged and markUploaded
 * only return copies, so a caller must pass the result to save to keep it.
 */
package com.echo.contact.service

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 会议草稿的磁盘存储：每场一个目录（filesDir/meeting-drafts/<clientId>），里面是 draft.json 和各段音频。
 * 录音和补传会同时写同一份草稿，所以 [save] 把磁盘上已有的进度并进来：确认水位只增不减、段只增不丢、
 * 结束了的不会再变回在录。
 */
class MeetingDraftStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "meeting-drafts")

    /** 全部草稿，按开始时间排。 */
    fun list(): List<MeetingDraft> = synchronized(LOCK) {
        // listFiles gives null when the root folder does not exist yet, and orEmpty turns that
        // into an empty list. Folders whose draft.json is missing or unreadable are dropped. The
        // fixed-width ISO text sorts in time order.
        root.listFiles().orEmpty().filter { it.isDirectory }.mapNotNull { read(it.name) }.sortedBy { it.startedAt }
    }

    /** 还没被服务端确认收尾的草稿。 */
    fun pending(): List<MeetingDraft> = list().filter { !it.uploaded }

    fun load(clientId: String): MeetingDraft? = synchronized(LOCK) { read(clientId) }

    fun save(draft: MeetingDraft) = synchronized(LOCK) {
        val disk = read(draft.clientId)
        // Example: incoming ack 2 with segments 1 to 3, disk ack 4 with segments 1 to 4, gives ack
        // 4 and segments 1 to 4, keeping the incoming copies of 1 to 3. recording stays true only
        // if both copies say so. A serverMeetingId of 0 takes the value on disk.
        val merged = if (disk == null) draft else draft.copy(
            acknowledgedSegments = maxOf(draft.acknowledgedSegments, disk.acknowledgedSegments),
            segments = (draft.segments + disk.segments.filter { s -> draft.segments.none { it.seq == s.seq } }).sortedBy { it.seq },
            serverMeetingId = draft.serverMeetingId.takeIf { it > 0 } ?: disk.serverMeetingId,
            recording = draft.recording && disk.recording,
            endedAt = draft.endedAt ?: disk.endedAt,
            durationSeconds = maxOf(draft.durationSeconds, disk.durationSeconds),
            pauses = if (disk.pauses.size > draft.pauses.size) disk.pauses else draft.pauses,
        )
        val dir = dirOf(draft.clientId).apply { mkdirs() }
        // Writing to a temp file and then renaming keeps a crash during the write from leaving a
        // half-written draft.json.
        val tmp = File(dir, "draft.json.tmp")
        tmp.writeText(gson.toJson(merged))
        tmp.renameTo(File(dir, "draft.json"))
        // Makes save return Unit rather than the Boolean from renameTo.
        Unit
    }

    /** 确认水位推到 [acknowledged]（不回退）；不存盘。 */
    fun markAcknowledged(draft: MeetingDraft, acknowledged: Int): MeetingDraft =
        draft.copy(acknowledgedSegments = maxOf(draft.acknowledgedSegments, acknowledged))

    /** 服务端确认收尾后：标成已上传并记下时间；不存盘。 */
    fun markUploaded(draft: MeetingDraft): MeetingDraft =
        draft.copy(uploaded = true, uploadedAt = LocalDateTime.now().format(ISO))

    fun audioFileOf(clientId: String, segment: DraftSegment): File = File(dirOf(clientId), segment.file)

    /** 删掉这场的音频和草稿（只给保留期到期清理用）。 */
    fun purge(draft: MeetingDraft) = synchronized(LOCK) { dirOf(draft.clientId).deleteRecursively() }

    private fun dirOf(clientId: String) = File(root, clientId)

    /**
     * A missing file or a parse error gives null, and save then treats the draft as new.
     */
    private fun read(clientId: String): MeetingDraft? =
        runCatching { gson.fromJson(File(dirOf(clientId), "draft.json").readText(), MeetingDraft::class.java) }.getOrNull()

    companion object {
        /** 草稿、病历里的时间格式（本地时间，到秒）。 */
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        // LOCK lives in the companion, so it is shared by every store instance in the process.
        private val LOCK = Any()
        private val gson = Gson()
    }
}
