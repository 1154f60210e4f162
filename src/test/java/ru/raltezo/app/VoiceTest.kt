/*
 * Tests voice input: tapping 🎙 asks for the microphone and starts recording, and a second tap
 * stops it. The recorded file goes to the bridge process for a transcript that is appended to the
 * typed text. Robolectric's recorder writes nothing, so the tests write voice.m4a in the cache
 * folder themselves between taps. A shadow whose stop throws covers a failed recording.
 */
package ru.raltezo.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

// MediaRecorder as a phone's when it is stopped before any audio was written: stop throws.
@Implements(MediaRecorder::class)
class StopFailsMediaRecorder : ShadowMediaRecorder() {
    /**
     * Replaces only stop; the other recorder calls keep ShadowMediaRecorder's behaviour.
     */
    @Implementation override fun stop(): Unit = throw RuntimeException("stop failed")
}

// Under Robolectric MediaRecorder writes no file: where a recording needs bytes, the test writes them
// itself, standing in for the microphone.
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun saveKey() { prefs.edit().putString("token", "k1").commit() }

    /**
     * Feeds the last permission request Robolectric recorded back to the activity with the given
     * result, as the system dialog would.
     */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, result: Int) = scenario.onActivity {
        val request = shadowOf(it).lastRequestedPermission
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun microphoneIsAskedForThenRecordsUntilSecondTap() {
        launch().use {
            rule.onNodeWithText("🎙").performClick()
            answerPermission(it, PackageManager.PERMISSION_DENIED)
            rule.onNodeWithText("микрофон запрещён — разреши в настройках приложения").assertExists()
        }
        launch().use {
            rule.onNodeWithText("🎙").performClick()
            answerPermission(it, PackageManager.PERMISSION_GRANTED)
            rule.onNodeWithText("слушаю").assertExists()
            rule.onNodeWithText("🎙").performClick()
            rule.onNodeWithText("не расслышал").assertExists()
            rule.onNodeWithText("на связи").assertExists()
        }
    }

    // Runs the steps on the app with the microphone allowed and the bridge stand-in up.
    private fun withBridge(steps: (ActivityScenario<MainActivity>) -> Unit) {
        val bridge = startBridge("k1")
        // Granting up front means 🎙 starts recording without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        try {
            launch().use(steps)
        } finally {
            // Stopped in finally so a failed step still frees port 443 for the next test.
            bridge.destroy(); bridge.waitFor()
        }
    }

    // Taps 🎙, "records" bytes into the recorder's file and taps 🎙 again.
    private fun record(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        rule.onNodeWithText("🎙").performClick()
        // The app reads the recording from cacheDir/voice.m4a, so bytes written between the taps
        // are what it sends.
        scenario.onActivity { File(it.cacheDir, "voice.m4a").writeBytes(bytes) }
        rule.onNodeWithText("🎙").performClick()
    }

    @Test
    fun transcriptIsAppendedToWhatIsTyped() = withBridge {
        rule.onNode(hasSetTextAction()).performTextInput("привет")
        // The bridge turns the run of zero bytes into one space and trims it, so it hears just
        // «как дела».
        record(it, "как дела".toByteArray() + ByteArray(1200))
        rule.waitForText("привет как дела")
        rule.onNodeWithText("🎙").performClick()
        // Only zero bytes this time, so the bridge's transcript comes out empty.
        it.onActivity { a -> File(a.cacheDir, "voice.m4a").writeBytes(ByteArray(1200)) }
        rule.mainClock.advanceTimeBy(25_000) // the recording stops by itself
        rule.waitForText("не расслышал")
    }

    @Test @Config(shadows = [StopFailsMediaRecorder::class])
    fun aRecordingWhoseStopFailsIsNotSent() = withBridge {
        record(it, "как дела".toByteArray() + ByteArray(1200))
        // Had the file been sent, the bridge would have heard «как дела»; «не расслышал» shows it
        // was dropped once stop threw.
        rule.waitForText("не расслышал")
    }
}
