/*
 * Receives the microphone permission result from the launcher in ChatScreen and forwards it, with
 * the captured model, recorder, scope and shared states, to handleRecordResult.
 */
package ru.raltezo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RecordCallback(
    private val model: ChatViewModel,
    private val recorder: VoiceRecorder,
    private val scope: CoroutineScope,
    private val recordingState: MutableState<Boolean>,
    private val inputState: MutableState<String>
) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        handleRecordResult(model, recorder, scope, recordingState, inputState, granted)
    }
}
