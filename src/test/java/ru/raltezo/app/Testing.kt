package ru.raltezo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files

val prefs: SharedPreferences
    get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("raltezo", Context.MODE_PRIVATE)

// Starts the app as the launcher would, after forgetting the Application that lifecycle keeps in a
// static factory: on a phone there is one per process, but Robolectric makes one per test.
fun launch(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

// Types text and taps «↑», as a person sends a message.
fun ComposeTestRule.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithText("↑").performClick()
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

// Waits for a reply and for its stream to end, when the history is saved and «↑» works again.
fun ComposeTestRule.waitForReply(text: String) {
    waitForText(text)
    waitForText("на связи")
}

// Starts the bridge stand-in (stubs/Bridge.java) in a folder of its own whose app_bridge/token.txt holds key.
fun startBridge(key: String): Process {
    val dir = Files.createTempDirectory("bridge").toFile()
    File(dir, "app_bridge").mkdir()
    File(dir, "app_bridge/token.txt").writeText(key)
    val java = File(System.getProperty("java.home"), "bin/java").path
    val bridge = ProcessBuilder(java, File("stubs/Bridge.java").absolutePath, File("target/bridge.p12").absolutePath, "bridge")
        .directory(dir).redirectErrorStream(true).start()
    bridge.inputStream.bufferedReader().readLine() // its first line says it listens
    return bridge
}
