/*
 * Checks start-up routing and key entry. Which screen opens depends on whether the «token»
 * preference holds a key. No bridge runs here, so these tests show only that a key is stored and
 * the chat opens, not that the key works.
 */
package ru.raltezo.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startShowsKeyScreenWithoutKeyAndChatWithOne() {
        launch().use { rule.onNodeWithText("Войти").assertExists() }
        // commit() writes synchronously, so the next launch already reads the key.
        prefs.edit().putString("token", "k1").commit()
        launch().use { rule.onNodeWithText("новый диалог").assertExists() }
    }

    @Test
    fun keyEntrySavesTrimmedKeyAndOpensChatButNotBlankOne() {
        launch().use {
            rule.onNode(hasSetTextAction()).performTextInput("  ")
            rule.onNodeWithText("Войти").performClick()
            rule.onNodeWithText("Войти").assertExists()
            rule.onNode(hasSetTextAction()).performTextInput("k1  ")
            rule.onNodeWithText("Войти").performClick()
            rule.onNodeWithText("новый диалог").assertExists()
        }
        // The trailing spaces typed with the key were trimmed before saving.
        assertEquals("k1", prefs.getString("token", null))
        launch().use { rule.onNodeWithText("новый диалог").assertExists() }
    }
}
