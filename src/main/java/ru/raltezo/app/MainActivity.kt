/*
 * Builds the Compose UI of a voice-and-text chat client. AppRoot shows SetupScreen while the view
 * model's token is blank, and ChatScreen once it is not. ChatScreen keeps the recording flag and
 * the input text in MutableState holders and hands those same holders to startVoice, stopVoice and
 * handleRecordResult (through RecordCallback), so plain functions outside composition change what
 * the screen shows. A voice turn goes mic tap, permission check, startVoice, then a second tap or
 * the 25-second timer, then stopVoice, which transcribes in a coroutine and appends the text to
 * the input.
 */
package ru.raltezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry activity: colors both system bars, then hands the window to AppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status and navigation bars get the same fixed dark color, so they blend into the dark
        // gradient drawn by Background.
        window.statusBarColor = android.graphics.Color.parseColor("#0A1018")
        window.navigationBarColor = android.graphics.Color.parseColor("#0A1018")
        setContent { AppRoot() }
    }
}

// The key screen until a key is saved, the chat after that.
@Composable
fun AppRoot() {
    // viewModel() returns the instance scoped to the activity, so both screens and every
    // recomposition share one ChatViewModel that survives configuration changes.
    val vm: ChatViewModel = viewModel()
    // The choice is re-evaluated on every recomposition of AppRoot; an empty or whitespace-only
    // token keeps the user on the key screen.
    if (vm.token.isBlank()) SetupScreen(vm) else ChatScreen(vm)
}

private const val BASE = "https://app.assistant.example"
private val BgTop = Color(0xFF143038)
/**
 * Shared palette; these colors are public so composables in other files can match the theme.
 */
val BgBottom = Color(0xFF060A10)
val CardBg = Color(0xFF0C141C)
val Coral = Color(0xFFF06050)
val TextMain = Color(0xFFE9EFF3)
val TextDim = Color(0xFF8FA6B2)
val TextMute = Color(0xFF4D6470)

@Composable
private fun Background(content: @Composable () -> Unit) {
    // Fills the screen with a top-to-bottom gradient through three stops and draws the given
    // content over it.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(BgTop, BgBottom, Color(0xFF05080D)),
                ),
            ),
    ) { content() }
}

// ---------- экран настройки токена ----------
@Composable
fun SetupScreen(vm: ChatViewModel) {
    // Held with remember rather than rememberSaveable, so the typed key is lost if the activity is
    // recreated.
    var token by remember { mutableStateOf("") }
    Background {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.avatar),
                contentDescription = null,
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape),
            )
            Spacer(Modifier.height(18.dp))
            Text("Клешня", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Введи ключ доступа — он лежит на сервере в файле app_bridge/token.txt",
                color = TextDim,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(22.dp))
            // Masked single-line field; PasswordVisualTransformation only changes how the text is
            // drawn, and the real characters stay in token.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp),
                placeholder = { Text("Ключ доступа") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                ),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextMain, unfocusedTextColor = TextMain,
                    cursorColor = Coral,
                    focusedBorderColor = Coral, unfocusedBorderColor = Color(0xFF1D2A33),
                ),
            )
            Spacer(Modifier.height(14.dp))
            // A blank key is ignored; any other value is passed to saveToken exactly as typed,
            // surrounding spaces included.
            Button(
                onClick = { if (token.isNotBlank()) vm.saveToken(token) },
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
            ) { Text("Войти", color = Color.White, fontWeight = FontWeight.Medium) }
        }
    }
}

// ---------- экран чата ----------
@Composable
fun ChatScreen(vm: ChatViewModel) {
    val ctx = LocalContext.current
    // Remembered so the same recorder, which holds the MediaRecorder between start and stop,
    // survives recompositions between the two taps.
    val recorder = remember { VoiceRecorder(ctx) }
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects instead of delegated locals so the helpers and RecordCallback
    // can write the very state this screen reads.
    val recordingState = remember { mutableStateOf(false) }
    val inputState = remember { mutableStateOf("") }
    val recording by recordingState
    var input by inputState
    // Shared by the LazyColumn and the auto-scroll effect at the end of ChatScreen.
    val listState = rememberLazyListState()

    // запрос разрешения на микрофон
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        RecordCallback(vm, recorder, scope, recordingState, inputState),
    )

    Background {
        // The status bar, navigation bar and keyboard insets keep the header and the input row
        // visible; imePadding lifts the input row above the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // шапка
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.avatar),
                    contentDescription = null,
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape),
                )
                Spacer(Modifier.width(11.dp))
                Column {
                    Text("Клешня", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Recording takes precedence over busy: while both are true the header shows
                    // the recording status.
                    Text(
                        when {
                            recording -> "слушаю"
                            vm.busy -> "думаю"
                            else -> "на связи"
                        },
                        color = if (recording || vm.busy) Coral else TextMute,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Starts a new dialog through the view model; nothing is cleared here.
                TextButton(onClick = { vm.newSession() }) {
                    Text("новый диалог", color = TextMute, fontSize = 12.sp)
                }
            }

            // лента сообщений
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The hint row appears only while there are no messages and has no key, so it
                // never collides with message ids.
                if (vm.messages.isEmpty()) {
                    item {
                        Text(
                            "Пиши или зажми микрофон и проговори — отвечу сюда.",
                            color = TextMute,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 24.dp),
                        )
                    }
                }
                // Rows are keyed by ChatMessage.id, so ids must be unique within the list:
                // LazyColumn throws on a duplicate key.
                items(vm.messages, key = { it.id }) { m -> MessageRow(m) }
            }

            // сноска-уведомление
            if (vm.notice.isNotBlank()) {
                // Shown only while vm.notice is non-blank.
                Text(
                    vm.notice,
                    color = Coral,
                    fontSize = 11.5.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 2.dp),
                )
            }

            // нижняя панель ввода
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // кнопка микрофона: нажать — начать запись, нажать ещё раз — остановить
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(if (recording) Coral else Color(0xFF101A22)),
                    contentAlignment = Alignment.Center,
                ) {
                    // One button toggles recording: tapping while recording stops it, otherwise
                    // recording starts, or the permission request opens first.
                    TextButton(
                        onClick = {
                            if (recording) stopVoice(vm, recorder, scope, recordingState, inputState)
                            else {
                                // Checks RECORD_AUDIO at every tap, because the user can revoke it
                                // in settings between taps.
                                val granted = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                                    android.content.pm.PackageManager.PERMISSION_GRANTED
                                // Without the permission, the launcher's result goes to
                                // RecordCallback and then to handleRecordResult, which starts
                                // recording only if access was granted.
                                if (granted) startVoice(vm, recorder, scope, recordingState, inputState)
                                else permLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                            }
                        },
                    ) {
                        Text("🎙", color = Color.White, fontSize = 18.sp)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Grows up to five lines; ImeAction.Default adds no send action, so messages go
                // out only through the button.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение…") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    maxLines = 5,
                    shape = RoundedCornerShape(20.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextMain, unfocusedTextColor = TextMain,
                        focusedContainerColor = Color(0xFF0E171F), unfocusedContainerColor = Color(0xFF0E171F),
                        cursorColor = Coral,
                        focusedBorderColor = Coral, unfocusedBorderColor = Color(0xFF17242D),
                    ),
                )
                Spacer(Modifier.width(8.dp))
                // Disabled while vm.busy or while the input is blank. The input is cleared right
                // after vm.send returns, without waiting for any reply.
                Button(
                    onClick = { vm.send(input); input = "" },
                    enabled = !vm.busy && input.isNotBlank(),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Coral,
                        disabledContainerColor = Color(0xFF17242D),
                    ),
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.size(46.dp),
                    content = { Text("↑", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                )
            }
        }
    }

    // авто-скролл к последнему
    LaunchedEffect(vm.messages.size, vm.messages.lastOrNull()?.text?.length) {
        // The effect restarts when a message is added or the last message's text changes length.
        // Because the hint row exists only when the list is empty, the last message sits at index
        // size - 1. runCatching absorbs the cancellation thrown when a restart interrupts a
        // running animation.
        if (vm.messages.isNotEmpty()) runCatching { listState.animateScrollToItem(vm.messages.size - 1) }
    }
}

// Stops the recording and sends what was heard for transcription; the text lands in the input.
private fun stopVoice(vm: ChatViewModel, recorder: VoiceRecorder, scope: CoroutineScope, recordingState: MutableState<Boolean>, inputState: MutableState<String>) {
    // Delegates over the passed holders, so every write here updates ChatScreen's state.
    var recording by recordingState
    var input by inputState
    // Null when nothing was recording or when the recorder's stop failed.
    val bytes = recorder.stop()
    // Cleared before the size check, so the mic button resets even when the recording turns out
    // empty.
    recording = false
    // Recordings under 1200 bytes count as silence: an 800-byte file shows the not-heard notice
    // and is never sent for transcription.
    if (bytes == null || bytes.size < 1200) { vm.notify("не расслышал"); return }
    vm.notify("разбираю речь…")
    // Runs in ChatScreen's composition scope, so it is cancelled if the screen leaves composition.
    scope.launch {
        val t = vm.transcribe(bytes)
        // Both a null and a blank transcript fall through to the not-heard notice.
        if (!t.isNullOrBlank()) {
            // The transcript is appended with one space: input "hi" and transcript "there" give
            // "hi there"; an empty input takes the transcript alone.
            input = if (input.isNotBlank()) input + " " + t else t
            vm.notify("")
        } else vm.notify("не расслышал")
    }
}

/**
 * Starts recording and arms an automatic stop.
 */
private fun startVoice(vm: ChatViewModel, recorder: VoiceRecorder, scope: CoroutineScope, recordingState: MutableState<Boolean>, inputState: MutableState<String>) {
    var recording by recordingState
    // Returns at once if a recording is already running, so a second start never replaces the
    // running one.
    if (recording) return
    // The flag follows the result of recorder.start, so a failed start leaves the button idle.
    recording = recorder.start()
    if (!recording) { vm.notify("не удалось начать запись"); return }
    // авто-стоп через 25 секунд
    scope.launch {
        // 25 000 ms, that is 25 seconds.
        delay(25_000)
        // Stops only if the flag is still set, so a recording already stopped by hand is not
        // stopped twice.
        if (recording) stopVoice(vm, recorder, scope, recordingState, inputState)
    }
}

// Result of the microphone permission request, called through RecordCallback.
fun handleRecordResult(vm: ChatViewModel, recorder: VoiceRecorder, scope: CoroutineScope, recordingState: MutableState<Boolean>, inputState: MutableState<String>, granted: Boolean) {
    // Granted starts recording at once; denied only posts a notice asking the user to allow the
    // microphone in the app settings.
    if (granted) startVoice(vm, recorder, scope, recordingState, inputState)
    else vm.notify("микрофон запрещён — разреши в настройках приложения")
}

@Composable
fun MessageRow(message: ChatMessage) {
    // The user's messages are aligned to the end, others to the start.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = if (message.mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only other senders' messages get the small avatar and a gap.
        if (!message.mine) {
            Image(
                painter = painterResource(R.drawable.avatar), contentDescription = null,
                modifier = Modifier.size(24.dp).clip(CircleShape),
            )
            Spacer(Modifier.width(8.dp))
        }
        // The corner at the bottom on the sender's side is 5 dp while the others are 16 dp, which
        // points the bubble toward its side.
        Surface(
            shape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomEnd = if (message.mine) 5.dp else 16.dp,
                bottomStart = if (message.mine) 16.dp else 5.dp,
            ),
            color = Color(if (message.mine) 0x24F06050 else 0x0DFFFFFF),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            // A blank message from another sender shows an ellipsis; the user's own blank message
            // stays empty.
            Text(
                message.text.ifBlank { if (message.mine) "" else "…" },
                color = TextMain, fontSize = 14.5.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
        // A 4 dp gap after the user's bubble stands in for the avatar space on the other side.
        if (message.mine) Spacer(Modifier.width(4.dp))
    }
}
