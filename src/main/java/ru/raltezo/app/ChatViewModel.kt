/*
 * Keeps a chat transcript and an access token for a remote chat service, stored in private shared
 * preferences and exposed as Compose state. On start the saved history is parsed back into
 * messages, and send and newSession write at most the last 200 back. Sending adds the user message
 * and an empty reply, then reads the server stream line by line and appends each text event to
 * that reply through patch. Every request goes through open, which sends the bearer token and
 * turns a 401 into Unauthorized, after which send drops the stored token.
 */
package ru.raltezo.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Thrown by open for a 401 answer so send can tell a rejected key apart from other failures.
     */
    class Unauthorized : Exception("401")

    private val prefs = app.getSharedPreferences("raltezo", Context.MODE_PRIVATE)

    var token by mutableStateOf(prefs.getString("token", "") ?: "")
        private set

    /**
     * Ids are unique only within this view model, and restored history is numbered again from 1 on
     * each start. This is enough for patch to find one message by id.
     */
    private var nextId = 1L
    val messages = mutableStateListOf<ChatMessage>()

    var busy by mutableStateOf(false)
        private set

    // Текущий статус: «на связи» или «думаю».
    var state by mutableStateOf("на связи")
        private set

    // Разовое уведомление; пустая строка — уведомления нет.
    var notice by mutableStateOf("")
        private set

    init {
        // If the saved history is malformed, runCatching drops the error, and any messages parsed
        // before the failure stay in the list.
        prefs.getString("history", null)?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    messages.add(
                        ChatMessage(
                            id = nextId++,
                            mine = o.optBoolean("mine"),
                            text = o.optString("text"),
                        ),
                    )
                }
            }
        }
    }

    fun saveToken(value: String) {
        token = value.trim()
        prefs.edit().putString("token", token).apply()
    }

    fun notify(text: String) { notice = text }

    private fun persist() {
        val arr = JSONArray()
        // Only the newest 200 messages are written, so 250 messages in memory come back as 200
        // after a restart.
        messages.takeLast(200).forEach { m ->
            arr.put(JSONObject().put("mine", m.mine).put("text", m.text))
        }
        prefs.edit().putString("history", arr.toString()).apply()
    }

    fun newSession() {
        viewModelScope.launch {
            // A failed or rejected reset is swallowed here and in call, so the local transcript is
            // cleared anyway.
            withContext(Dispatchers.IO) { runCatching { call("/api/reset", "POST", null, null) } }
            messages.clear()
            persist()
        }
    }

    fun send(text: String) {
        // Blank text, or a request already running, is ignored, so only one reply streams at a
        // time.
        if (text.isBlank() || busy) return
        // Ответ получает id раньше, чем сообщение пользователя.
        val replyId = nextId++
        messages.add(ChatMessage(nextId++, true, text))
        messages.add(ChatMessage(replyId, false, ""))
        persist()
        busy = true
        state = "думаю"
        notice = ""
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val body = JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8)
                    val conn = open("/api/send", "POST", body, "application/json")
                    // Ответ приходит потоком строк вида «data: {json}».
                    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            val raw = line.trim()
                            if (raw.startsWith("data:")) {
                                // A data line that is not valid JSON gives null and is skipped,
                                // and event types other than text and error are ignored.
                                val ev = runCatching { JSONObject(raw.substring(5).trim()) }.getOrNull()
                                if (ev != null) {
                                    when (ev.optString("type")) {
                                        "text" -> withContext(Dispatchers.Main) {
                                            patch(replyId, ev.optString("value"))
                                        }
                                        "error" -> withContext(Dispatchers.Main) {
                                            patch(replyId, "\n⚠️ ${ev.optString("value")}")
                                        }
                                    }
                                }
                            }
                            line = reader.readLine()
                        }
                    }
                }
                // Если ответ так и не пришёл, пишем об этом в сообщение.
                val got = messages.firstOrNull { it.id == replyId }
                if (got == null || got.text.isBlank()) {
                    patch(replyId, "Пустой ответ — попробуй ещё раз.")
                }
                // History is saved only on this path, and the catch branches change the reply
                // without writing it.
                persist()
            } catch (e: Unauthorized) {
                // The next request then goes out with an empty key until saveToken sets a new one.
                token = ""
                prefs.edit().remove("token").apply()
                patch(replyId, "⚠️ ключ не подошёл")
            } catch (e: Exception) {
                patch(replyId, "⚠️ ${e.message ?: e.javaClass.simpleName}")
            } finally {
                busy = false
                state = "на связи"
            }
        }
    }

    private fun patch(id: Long, add: String) {
        val i = messages.indexOfFirst { it.id == id }
        // If the id is no longer in the list, for example after newSession cleared it, the call
        // does nothing.
        if (i < 0) return
        messages[i] = messages[i].copy(text = messages[i].text + add)
    }

    suspend fun transcribe(bytes: ByteArray): String? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = open("/api/asr", "POST", bytes, "audio/mp4")
            // The stream is closed and the connection let go, whether or not the answer could be read.
            val txt = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            // Returns null for a blank transcript, and runCatching also turns network, 401 or JSON
            // errors into null.
            JSONObject(txt).optString("text").ifBlank { null }
        }.getOrNull()
    }

    private fun open(path: String, method: String, body: ByteArray?, ctype: String?): HttpURLConnection {
        val conn = URL("https://app.chat.example$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The connect timeout is 15 seconds, but the gap allowed between reads is 900000 ms, which
        // is 15 minutes, so a slow reply stream is not cut off.
        conn.connectTimeout = 15000
        conn.readTimeout = 900000
        conn.setRequestProperty("Authorization", "Bearer $token")
        if (ctype != null) conn.setRequestProperty("Content-Type", ctype)
        if (body != null) {
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request and waits for the status. A 401 disconnects and
        // throws before any body is read.
        if (conn.responseCode == 401) {
            conn.disconnect()
            throw Unauthorized()
        }
        return conn
    }

    private fun call(path: String, method: String, body: ByteArray?, ctype: String?) {
        // Only the status matters here: the body is closed unread, and any error, Unauthorized
        // included, is discarded.
        runCatching { open(path, method, body, ctype).inputStream.close() }
    }
}
