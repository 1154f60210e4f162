package ru.raltezo.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Записывает голос через MediaRecorder в AAC (m4a). */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    val recording: Boolean get() = rec != null

    fun start(): Boolean {
        // Fixed cache file name: a new recording overwrites the last one.
        val out = File(ctx.cacheDir, "voice.m4a")
        // MediaRecorder(Context) requires API 31; older releases use the deprecated constructor.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // Source, then format, then encoder: MediaRecorder throws IllegalStateException for
            // other orders.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare(); r.start()
            rec = r; file = out; true
        } catch (e: Exception) {
            runCatching { r.release() }; false
        }
    }

    /** Останавливает запись и возвращает байты файла (null, если не писалось). */
    fun stop(): ByteArray? {
        val r = rec ?: return null
        // Cleared before stopping, so recording turns false even if stop throws.
        rec = null
        // A failed stop (as right after start, before any audio was written) leaves no usable file.
        val stopped = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        val bytes = if (stopped) runCatching { file?.readBytes() }.getOrNull() else null
        runCatching { file?.delete() }
        return bytes
    }
}
