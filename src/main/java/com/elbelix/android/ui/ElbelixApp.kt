package com.elbelix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elbelix.android.data.ElbelixApi
import com.elbelix.android.data.Host
import com.elbelix.android.data.LoadState
import com.elbelix.android.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The screens and the moves between them: sign-in, or the host list when a token is stored. */
@Composable
fun ElbelixApp(api: ElbelixApi, settingsStore: SettingsStore) {
    var signedIn by remember { mutableStateOf(api.tokenStore.accessToken != null) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                !signedIn -> SignIn(api, settingsStore) { signedIn = true }
                else -> Hosts(api) { api.tokenStore.clear(); signedIn = false }
            }
        }
    }
}

@Composable
private fun SignIn(api: ElbelixApi, settingsStore: SettingsStore, onSignedIn: () -> Unit) {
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
    Button(enabled = state.value != LoadState.Loading, onClick = {
        settingsStore.serverUrl = server
        scope.load(state) { api.login(email, password); onSignedIn() }
    }) { Text("Sign in") }
    Shown(state.value) {}
}

@Composable
private fun Hosts(api: ElbelixApi, onSignOut: () -> Unit) {
    val hosts = remember { mutableStateOf<LoadState<List<Host>>>(LoadState.Idle) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { load(hosts) { api.hosts() } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { scope.load(hosts) { api.hosts() } }) { Text("Refresh") }
        Button(onClick = onSignOut) { Text("Sign out") }
    }
    Shown(hosts.value) { list ->
        Column(Modifier.verticalScroll(rememberScrollState())) {
            list.forEach { host ->
                Column(Modifier.fillMaxWidth().clickable {}.padding(vertical = 8.dp)) {
                    Text(host.name, style = MaterialTheme.typography.titleMedium)
                    Text("${host.hostname} · ${host.os}/${host.arch}")
                    Text(if (host.online) "Online" else "Last seen ${host.lastSeenAt}")
                }
            }
        }
    }
}

/** Runs [block] with its progress and outcome in [state]. */
private fun <T> CoroutineScope.load(state: MutableState<LoadState<T>>, block: suspend () -> T) = launch {
    state.value = LoadState.Loading
    state.value = try {
        LoadState.Ready(block())
    } catch (e: Exception) {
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
