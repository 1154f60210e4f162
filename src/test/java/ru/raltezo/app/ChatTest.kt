/*
 * Drives the chat end to end against a local bridge process that accepts only the key k1 and
 * numbers each reply by the messages sent in its session. Each test seeds the preferences,
 * launches the activity, sends through the UI and waits for the streamed reply.
 */
package ru.raltezo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The chat against the bridge stand-in, which knows the key "k1".
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh bridge whose message
     * count starts at zero.
     */
    private val bridge = startBridge("k1")

    /**
     * Waiting for the process to exit frees port 443 before the next test binds it.
     */
    @After fun stopBridge() { bridge.destroy(); bridge.waitFor() }

    @Test
    fun sendStreamsEachReplyIn() {
        prefs.edit().putString("token", "k1").commit()
        launch().use {
            rule.send("раз")
            rule.waitForReply("1: раз")
            rule.send("два три")
            rule.waitForReply("2: два три")
        }
    }

    @Test
    fun rejectedKeyIsForgottenAndKeyScreenIsBack() {
        prefs.edit().putString("token", "k2").commit()
        launch().use {
            rule.send("раз")
            rule.waitForText("Войти")
            // The 401 made the app drop the stored key.
            assertNull(prefs.getString("token", null))
            rule.onNode(hasSetTextAction()).performTextInput("k1")
            rule.onNodeWithText("Войти").performClick()
            rule.onNodeWithText("⚠️ ключ не подошёл").assertExists()
        }
    }

    @Test
    fun newDialogClearsTheListAndTheSession() {
        prefs.edit().putString("token", "k1").commit()
        launch().use {
            rule.send("раз")
            rule.waitForReply("1: раз")
            rule.onNodeWithText("новый диалог").performClick()
            rule.waitForText("Пиши или зажми микрофон и проговори — отвечу сюда.")
            assertEquals("[]", prefs.getString("history", null))
            rule.send("два")
            // The count starting over at 1 shows the app also reset the bridge session.
            rule.waitForText("1: два")
        }
    }

    @Test
    fun historyKeepsTheLast200MessagesAcrossRestart() {
        // 199 seeded messages plus the sent «раз» and its reply make 201, one over the cap, so m0
        // is dropped and m1 comes first.
        val seeded = JSONArray()
        for (i in 0 until 199) seeded.put(JSONObject().put("mine", true).put("text", "m$i"))
        prefs.edit().putString("token", "k1").putString("history", seeded.toString()).commit()
        launch().use {
            rule.send("раз")
            rule.waitForReply("1: раз")
        }
        val saved = JSONArray(prefs.getString("history", null))
        assertEquals(200, saved.length())
        assertEquals("m1", saved.getJSONObject(0).getString("text"))
        launch().use { rule.waitForText("1: раз") }
    }
}
