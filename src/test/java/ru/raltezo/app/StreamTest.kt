/*
 * Feeds the chat answers the bridge process never gives, from an HTTPS server on the same port.
 * That server hands each request under /api/ the next canned status and body in order. A latch
 * holds the first reply open so the test can see the busy state. The test then checks how an error
 * event, an empty stream and an HTTP failure appear, and that a failing reset still clears the
 * history.
 */
package ru.raltezo.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// What the bridge stand-in never answers, answered in turn by a small server of the test's own.
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * «раз», «два» and «три» take the first three entries; the fourth answers the reset sent by
     * «новый диалог».
     */
    private val answers = ArrayDeque(listOf(
        200 to "data: {\"type\":\"error\",\"value\":\"мост упал\"}\n",
        200 to "data: {\"type\":\"text\",\"value\":\" \"}\ndata: not json\n",
        500 to "",
        500 to "",
    ))
    private val looked = CountDownLatch(1) // the first reply streams on once the test has looked at the screen
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("target/bridge.p12").use { load(it, "bridge".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "bridge".toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/api/") { x ->
            x.requestBody.readAllBytes()
            val (status, body) = answers.removeFirst()
            // A length of -1 sends no body; 0 streams the body chunked.
            x.sendResponseHeaders(status, if (body.isEmpty()) -1 else 0)
            // Only during the first request is one answer gone and three left. The handler then
            // holds the body, with headers already sent, until the test counts down or 10 s pass.
            if (answers.size == 3) looked.await(10, TimeUnit.SECONDS)
            x.responseBody.write(body.toByteArray())
            x.close()
        }
        start()
    }

    @After fun stopServer() = server.stop(0)

    @Test
    fun errorEventEmptyStreamAndFailureAreShownAndNewDialogClearsAnyway() {
        prefs.edit().putString("token", "k1").commit()
        launch().use {
            // For «два», a blank text event and a data line that is not JSON end up as the
            // empty-reply notice.
            for ((text, reply) in listOf("раз" to "\n⚠️ мост упал", "два" to " Пустой ответ — попробуй ещё раз.",
                    "три" to "⚠️ Server returned HTTP response code: 500 for URL: https://app.chat.example/api/send")) {
                rule.send(text)
                if (text == "раз") {
                    rule.waitForText("думаю")
                    rule.onNode(hasSetTextAction()).performTextInput("ещё")
                    // While a reply streams, «↑» stays disabled even with text typed.
                    rule.onNodeWithText("↑").assertIsNotEnabled()
                    // Clearing the field keeps «ещё» out of the next send.
                    rule.onNode(hasSetTextAction()).performTextClearance()
                    looked.countDown()
                }
                rule.waitForReply(reply)
            }
            rule.onNodeWithText("новый диалог").performClick()
            rule.waitForText("Пиши или зажми микрофон и проговори — отвечу сюда.")
            assertEquals("[]", prefs.getString("history", null))
        }
    }
}
