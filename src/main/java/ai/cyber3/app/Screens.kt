package ai.cyber3.app

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ScamScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.hero_scam_title, R.string.scam_desc) {
    Input(vm.ui.scam.input, vm::onScamInput, R.string.scam_placeholder, singleLine = false)
    Action(R.string.scam_btn, !vm.ui.scam.checking, vm::scanScam)
    CheckResult(vm.ui.scam, vm::reportScam)
}

@Composable
internal fun MalwareScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.hero_malware_title, R.string.malware_desc) {
    Input(vm.ui.malware.input, vm::onMalwareInput, R.string.malware_placeholder)
    Action(R.string.malware_btn, !vm.ui.malware.checking, vm::scanMalware)
    CheckResult(vm.ui.malware, vm::reportMalware)
}

@Composable
internal fun PhoneScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.hero_phone_title, R.string.phone_desc) {
    val ui = vm.ui
    val context = LocalContext.current
    Action(R.string.phone_btn_scan, !ui.scanning, vm::startPhoneScan)
    if (ui.scanning) {
        LinearProgressIndicator(progress = { ui.scanProgress }, Modifier.fillMaxWidth(), color = C3.Red)
        Text(ui.scanPhase, color = C3.Muted)
    }
    val res = ui.scanResults ?: return@ScreenFrame
    ScoreRing(res.score, Modifier.align(Alignment.CenterHorizontally), label = stringResource(R.string.scan_score_of))
    Text(if (res.issues.isEmpty()) stringResource(R.string.scan_secure) else stringResource(R.string.scan_issues, res.issues.size),
        color = C3.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    for (issue in res.issues) {
        val color = when (issue.severity) { Severity.HIGH -> C3.Danger; Severity.MEDIUM -> C3.Warn; Severity.LOW -> C3.Gold }
        Column(Modifier.fillMaxWidth().background(C3.Card, C3.CardShape).border(1.dp, color, C3.CardShape).padding(14.dp)) {
            Text(issue.title, color = color, fontWeight = FontWeight.Bold)
            Text(issue.detail, color = C3.White, fontSize = 13.sp)
            issue.fixIntent?.let { fix ->
                OutlinedButton({ runCatching { context.startActivity(Intent(fix).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = C3.White)) {
                    IssueFixLabel(issue)(this)
                }
            }
        }
    }
}

@Composable
internal fun PwdScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.pwd_title, R.string.pwd_desc) {
    Input(vm.ui.pwd.input, vm::onPwdInput, R.string.pwd_placeholder, hidden = true)
    Action(R.string.pwd_btn, !vm.ui.pwd.checking, vm::checkPwd)
    CheckResult(vm.ui.pwd)
}

@Composable
internal fun NumScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.num_title, R.string.num_desc) {
    Input(vm.ui.num.input, vm::onNumInput, R.string.num_placeholder)
    Action(R.string.num_btn, !vm.ui.num.checking, vm::checkNumber)
    CheckResult(vm.ui.num, vm::reportNum)
}

@Composable
internal fun BreachScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.breach_title, R.string.breach_desc) {
    Input(vm.ui.breach.input, vm::onBreachInput, R.string.breach_placeholder)
    Action(R.string.breach_btn, !vm.ui.breach.checking, vm::checkBreach)
    CheckResult(vm.ui.breach)
    Column(Modifier.fillMaxWidth().background(C3.CardSoft, C3.CardShape).clickable { vm.go(Screen.MONITOR) }.padding(14.dp)) {
        Text(stringResource(R.string.mon_banner_title), color = C3.Gold, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.mon_banner_sub), color = C3.Muted, fontSize = 13.sp)
    }
}

@Composable
internal fun MonitorScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.mon_title, R.string.mon_desc) {
    Input(vm.monitorInput, vm::onMonitorInput, R.string.mon_add_placeholder)
    Action(R.string.mon_add_btn, onClick = vm::addMonitor)
    val watched = vm.ui.watched
    Text(stringResource(R.string.mon_count_active, watched.size), color = C3.White, fontWeight = FontWeight.Bold)
    if (watched.isEmpty()) Text(stringResource(R.string.mon_empty), color = C3.Muted)
    for (e in watched) {
        Row(Modifier.fillMaxWidth().background(C3.Card, C3.CardShape).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.email, color = C3.White)
                when {
                    e.count < 0 -> Text(stringResource(R.string.mon_checking), color = C3.Muted, fontSize = 12.sp)
                    e.count == 0 -> Text(stringResource(R.string.mon_clean), color = C3.Safe, fontSize = 12.sp)
                    else -> Text(stringResource(R.string.mon_breached, e.count), color = C3.Danger, fontSize = 12.sp)
                }
            }
            TextButton({ vm.removeMonitor(e.email) }) { Text(stringResource(R.string.mon_remove), color = C3.Muted) }
        }
    }
}

@Composable
internal fun VpnScreen(vm: Cyber3ViewModel) = ScreenFrame(vm, R.string.vpn_title, R.string.vpn_desc) {
    val context = LocalContext.current
    var active by remember { mutableStateOf(VpnState.isActive(context)) }
    // The service writes VpnState from its own thread; read it again whenever it changes.
    DisposableEffect(context) {
        val prefs = VpnState.sp(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            active = VpnState.isActive(context); vm.refreshStats()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val start = { context.startService(Intent(context, DnsFilterVpnService::class.java)) }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) start()
    }
    Text(stringResource(if (active) R.string.vpn_active else R.string.vpn_inactive),
        color = if (active) C3.Gold else C3.Muted, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(stringResource(R.string.vpn_blocked, vm.ui.vpnBlocked), color = C3.White)
    Action(if (active) R.string.vpn_off else R.string.vpn_on) {
        if (active) context.startService(Intent(context, DnsFilterVpnService::class.java).setAction(DnsFilterVpnService.ACTION_STOP))
        else VpnService.prepare(context)?.let(consent::launch) ?: start()
    }
    Text(stringResource(R.string.vpn_note), color = C3.Muted, fontSize = 12.sp)
}

@Composable
private fun ScreenFrame(vm: Cyber3ViewModel, title: Int, desc: Int, content: @Composable ColumnScope.() -> Unit) {
    Cyber3Background {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(vm::back) { Text("‹ " + stringResource(R.string.back), color = C3.Muted) }
            Text(stringResource(title), color = C3.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(stringResource(desc), color = C3.Muted, fontSize = 14.sp)
            content()
        }
    }
}

@Composable
private fun Input(value: String, onChange: (String) -> Unit, placeholder: Int, hidden: Boolean = false, singleLine: Boolean = true) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = singleLine, minLines = if (singleLine) 1 else 4,
        placeholder = { Text(stringResource(placeholder)) },
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = C3.White, unfocusedTextColor = C3.White,
            focusedBorderColor = C3.Red, unfocusedBorderColor = C3.CardLine,
            focusedPlaceholderColor = C3.Muted, unfocusedPlaceholderColor = C3.Muted))

@Composable
private fun Action(text: Int, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled, shape = C3.CardShape,
        colors = ButtonDefaults.buttonColors(containerColor = C3.Red, contentColor = C3.White,
            disabledContainerColor = C3.CardLine, disabledContentColor = C3.Muted)) {
        Text(stringResource(text), fontWeight = FontWeight.Bold)
    }

/** Verdict, reasons, the AI explanation and the report button of a check. */
@Composable
private fun CheckResult(s: CheckState, onReport: (() -> Unit)? = null) {
    if (s.checking) { LinearProgressIndicator(Modifier.fillMaxWidth(), color = C3.Red); return }
    if (s.verdict == Verdict.NONE) return
    val color = when (s.verdict) { Verdict.DANGER -> C3.Danger; Verdict.SUSPECT -> C3.Warn; else -> C3.Safe }
    Column(Modifier.fillMaxWidth().background(C3.Card, C3.CardShape).border(2.dp, color, C3.CardShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(s.lead, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(s.detail, color = C3.White)
        if (s.aiPending) Text(stringResource(R.string.ai_loading), color = C3.Muted)
        s.aiExplanation?.let {
            Text(stringResource(R.string.ai_explanation_label), color = C3.Gold, fontWeight = FontWeight.Bold)
            Text(it, color = C3.White)
        }
        if (onReport != null && s.reportType != null) {
            if (s.reported) Text(stringResource(R.string.reported_done), color = C3.Muted)
            else OutlinedButton(onReport) { Text(stringResource(R.string.report_btn), color = C3.White) }
        }
    }
}
