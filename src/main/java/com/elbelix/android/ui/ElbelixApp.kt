/*
 * Compose UI for the whole app. `ElbelixApp` shows one screen at a time, chosen from three
 * remembered states, and each screen's callbacks set or clear those states. Screens fetch through
 * `ElbelixApi` via `load`, which runs a block in a coroutine and writes Loading, Ready or Failed
 * into a `MutableState`. `Shown` then renders that state. The terminal screen builds one
 * `GatewayWebSocket` per target, connects it in a `DisposableEffect`, and turns its events into
 * output, size and status text.
 */
package com.elbelix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.elbelix.android.data.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One spacing shared by every row and column of these screens.
 */
private val gap = Arrangement.spacedBy(8.dp)

@Composable
fun ElbelixApp(api: ElbelixApi, settingsStore: SettingsStore) {
    // This is read once from the token store, so a restart with a saved token opens on the host
    // list rather than sign-in.
    var signedIn by remember { mutableStateOf(api.tokenStore.accessToken != null) }
    var host by remember { mutableStateOf<Host?>(null) }
    var target by remember { mutableStateOf<TerminalTarget?>(null) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = gap) {
            // `target` is tested before `host`, so leaving a terminal clears only `target` and
            // lands back on that host's sessions.
            when {
                !signedIn -> SignIn(api, settingsStore) { signedIn = true }
                target != null -> Terminal(api, target!!) { target = null }
                host != null -> Sessions(api, settingsStore, host!!, { target = it }) { host = null }
                else -> Hosts(api, { host = it }) { api.tokenStore.clear(); signedIn = false }
            }
        }
    }
}

@Composable
private fun SignIn(api: ElbelixApi, settingsStore: SettingsStore, onSignedIn: () -> Unit) {
    // The field is prefilled from settings, which is how a saved server URL survives restarts.
    var server by remember { mutableStateOf(settingsStore.serverUrl) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val state = remember { mutableStateOf<LoadState<Unit>>(LoadState.Idle) }
    val scope = rememberCoroutineScope()
    OutlinedTextField(server, { server = it }, label = { Text("Server URL") }, singleLine = true)
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true)
    OutlinedTextField(
        password, { password = it }, label = { Text("Password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    // The URL is saved before `login` because `ElbelixApi` reads it from settings at each call.
    // Disabling the button while Loading stops a second tap from starting a parallel login.
    Button(enabled = state.value != LoadState.Loading, onClick = {
        settingsStore.serverUrl = server
        scope.load(state) { api.login(email, password); onSignedIn() }
    }) { Text("Sign in") }
    // Shows only "Loading…" or the error; a Ready state renders nothing because `onSignedIn` has
    // already switched screens.
    Shown(state.value) {}
}

@Composable
private fun Hosts(api: ElbelixApi, onOpen: (Host) -> Unit, onSignOut: () -> Unit) {
    val hosts = remember { mutableStateOf<LoadState<List<Host>>>(LoadState.Idle) }
    val scope = rememberCoroutineScope()
    // The first load runs once when the screen enters composition, in the effect's scope, so it is
    // cancelled if the screen leaves.
    LaunchedEffect(Unit) { load(hosts) { api.hosts() } }
    Row(horizontalArrangement = gap) {
        // Refresh writes to the same state, so the list is replaced by "Loading…" until the new
        // answer arrives.
        Button(onClick = { scope.load(hosts) { api.hosts() } }) { Text("Refresh") }
        Button(onClick = onSignOut) { Text("Sign out") }
    }
    Shown(hosts.value) { list ->
        Column(Modifier.verticalScroll(rememberScrollState())) {
            list.forEach { host ->
                Column(Modifier.fillMaxWidth().clickable { onOpen(host) }.padding(vertical = 8.dp)) {
                    Text(host.name, style = MaterialTheme.typography.titleMedium)
                    Text("${host.hostname} · ${host.os}/${host.arch}")
                    Text(if (host.online) "Online" else "Last seen ${host.lastSeenAt}")
                }
            }
        }
    }
}

@Composable
private fun Sessions(
    api: ElbelixApi, settingsStore: SettingsStore, host: Host, onOpen: (TerminalTarget) -> Unit, onBack: () -> Unit,
) {
    val sessions = remember { mutableStateOf<LoadState<List<RemoteSession>>>(LoadState.Idle) }
    val created = remember { mutableStateOf<LoadState<Unit>>(LoadState.Idle) }
    val scope = rememberCoroutineScope()
    fun open(session: RemoteSession) = onOpen(
        TerminalTarget(host.id, host.name, session.id, session.gatewayUrl ?: host.gatewayUrl ?: settingsStore.serverUrl),
    )
    // The effect is keyed on `host`, so a different host reloads the list.
    LaunchedEffect(host) { load(sessions) { api.sessions(host.id) } }
    Text(host.name, style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = gap) {
        Button(onClick = onBack) { Text("Back") }
        // The session is created at a fixed 80×24, and the terminal screen later sends the
        // measured size. Opening happens inside `load`, so a creation failure shows through
        // `created` instead of navigating.
        Button(onClick = { scope.load(created) { open(api.createSession(host.id, 80, 24)) } }) { Text("New session") }
    }
    Shown(created.value) {}
    Shown(sessions.value) { list ->
        list.forEach { session ->
            Text(
                "${session.id} · ${session.shell.orEmpty()} · ${session.cols}×${session.rows} · ${session.subscribers} subscribers",
                Modifier.fillMaxWidth().clickable { open(session) }.padding(vertical = 8.dp),
            )
        }
    }
}

/**
 * The `ColumnScope` receiver is what allows `Modifier.weight(1f)` on the input field and the
 * output.
 */
@Composable
private fun ColumnScope.Terminal(api: ElbelixApi, target: TerminalTarget, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf("") }
    var output by remember { mutableStateOf("") }
    var size by remember { mutableStateOf("") }
    var input by remember { mutableStateOf("") }
    var cells by remember { mutableStateOf(IntSize.Zero) }
    // Keyed on `target`, so each terminal target gets its own gateway, which runs in this
    // composable's coroutine scope.
    val gateway = remember(target) {
        GatewayWebSocket(scope, object : GatewayEvents {
            override fun onReady() = showReadyMessage(message)
            override fun onResumed() = showResumedMessage(message)
            // Each chunk is decoded on its own and appended; a null chunk adds nothing.
            override fun onOutput(data: ByteArray?) { output += data?.decodeToString().orEmpty() }
            override fun onEffectiveSize(cols: Int, rows: Int) { size = "Size ${cols}×$rows" }
            // A missing exit code is shown as "none".
            override fun onClosed(exitCode: Int?) { message.value = "Closed, exit code ${exitCode ?: "none"}" }
            override fun onError(messageText: String) { message.value = messageText }
        })
    }
    val status by gateway.status.collectAsState()
    // Connects with the stored token (or "" if none) at the 80×24 the session was created with.
    // Compose calls the returned `GatewayDisposable` when `target` changes or the screen leaves.
    DisposableEffect(target) {
        val token = api.tokenStore.accessToken.orEmpty()
        gateway.connect(GatewayConnectOptions(target.gatewayUrl, token, target.hostId, target.sessionId, 80, 24))
        GatewayDisposable(gateway)
    }
    // This re-runs whenever the measured grid or the status changes. A size measured before the
    // socket is ready is therefore sent as soon as it is Connected.
    LaunchedEffect(cells, status) {
        if (status == GatewayStatus.Connected) gateway.sendResize(target.sessionId, cells.width, cells.height)
    }
    Text("${target.hostName} · ${target.sessionId} · $status $size ${message.value}")
    Row(horizontalArrangement = gap) {
        Button(onClick = onBack) { Text("Back") }
        Button(onClick = { gateway.sendClose(target.sessionId) }) { Text("Close session") }
    }
    Row {
        OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("Input") }, singleLine = true)
        // The newline submits the typed line to the remote shell, and the field is then cleared.
        Button(onClick = { gateway.sendData(target.sessionId, "$input\n".toByteArray()); input = "" }) { Text("Send") }
    }
    val style = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace)
    val measurer = rememberTextMeasurer()
    // One "M" in the monospace style is taken as a cell; it is measured again only when the style
    // changes.
    val cell = remember(style) { measurer.measure("M", style).size }
    // The grid is the pixel size divided by the cell size, with each cell dimension at least 1 to
    // avoid dividing by zero. For example, 800×480 px with 10×20 cells gives 80×24. Reverse
    // scrolling keeps the newest output in view.
    Text(
        output, style = style,
        modifier = Modifier.weight(1f).fillMaxWidth()
            .onSizeChanged { cells = IntSize(it.width / cell.width.coerceAtLeast(1), it.height / cell.height.coerceAtLeast(1)) }
            .verticalScroll(rememberScrollState(), reverseScrolling = true),
    )
}

/** Runs [block] with its progress and outcome in [state]. */
private fun <T> CoroutineScope.load(state: MutableState<LoadState<T>>, block: suspend () -> T) = launch {
    // Setting Loading first shows "Loading…" and disables the sign-in button before the block
    // starts.
    state.value = LoadState.Loading
    state.value = try {
        LoadState.Ready(block())
    } catch (e: Exception) {
        // Every `Exception`, including `ApiException`, becomes Failed with its message, or its
        // `toString()` when the message is null.
        LoadState.Failed(e.message ?: e.toString())
    }
}

@Composable
private fun <T> Shown(state: LoadState<T>, content: @Composable (T) -> Unit) = when (state) {
    LoadState.Idle -> Unit
    LoadState.Loading -> Text("Loading…")
    is LoadState.Ready -> content(state.value)
    is LoadState.Failed -> Text(state.message, color = MaterialTheme.colorScheme.error)
}
