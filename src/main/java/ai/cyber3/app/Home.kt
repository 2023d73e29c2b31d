package ai.cyber3.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SplashScreen() {
    Cyber3Background {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Cyber3Mark(markSize = 96.dp)
            Spacer(Modifier.size(16.dp))
            Cyber3Wordmark(fontSize = 36.sp)
            Text(stringResource(R.string.app_tagline), color = C3.Muted, fontSize = 15.sp)
        }
    }
}

/** One composable per Screen; the system back key returns home. */
@Composable
fun ScreensHost(vm: Cyber3ViewModel) {
    BackHandler(enabled = vm.screen != Screen.HOME) { vm.back() }
    when (vm.screen) {
        Screen.HOME -> HomeScreen(vm)
        Screen.SCAM -> ScamScreen(vm)
        Screen.MALWARE -> MalwareScreen(vm)
        Screen.PHONE -> PhoneScreen(vm)
        Screen.PWD -> PwdScreen(vm)
        Screen.NUM -> NumScreen(vm)
        Screen.BREACH -> BreachScreen(vm)
        Screen.MONITOR -> MonitorScreen(vm)
        Screen.VPN -> VpnScreen(vm)
    }
}

@Composable
private fun HomeScreen(vm: Cyber3ViewModel) {
    val ui = vm.ui
    Cyber3Background {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.cyber3_logo), contentDescription = null, Modifier.size(32.dp))
                Spacer(Modifier.size(10.dp))
                Cyber3Wordmark(fontSize = 24.sp)
            }
            Row(Modifier.fillMaxWidth().background(C3.Card, C3.CardShape).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Cyber3Mark(markSize = 56.dp)
                Spacer(Modifier.size(14.dp))
                Column {
                    Text(stringResource(if (ui.status == EngineStatus.READY) R.string.home_protected else R.string.home_activating),
                        color = C3.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(ui.statusText, color = C3.Muted, fontSize = 13.sp)
                    Text(stringResource(R.string.home_today_blocked, ui.stats.todayBlocked), color = C3.Gold, fontSize = 13.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(R.string.daily_report); Chip(R.string.realtime_report)
            }
            Column(Modifier.fillMaxWidth().background(C3.CardSoft, C3.CardShape).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.dash_title), color = C3.White, fontWeight = FontWeight.Bold)
                Stat(R.string.dash_total, ui.stats.totalBlocked)
                Stat(R.string.dash_malicious_sites, ui.stats.maliciousSites)
                Stat(R.string.dash_phishing, ui.stats.phishing)
                Stat(R.string.dash_risky_apps, ui.stats.riskyApps)
                Stat(R.string.dash_device_issues, ui.stats.deviceIssues)
                Stat(R.string.dash_web, ui.vpnBlocked)
            }
            Hero(R.string.hero_phone_title, R.string.hero_phone_sub) { vm.go(Screen.PHONE) }
            Hero(R.string.hero_scam_title, R.string.hero_scam_sub) { vm.go(Screen.SCAM) }
            Hero(R.string.hero_malware_title, R.string.hero_malware_sub) { vm.go(Screen.MALWARE) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Tile(R.string.num_title, R.string.num_sub) { vm.go(Screen.NUM) }
                Tile(R.string.pwd_title, R.string.pwd_sub) { vm.go(Screen.PWD) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Tile(R.string.breach_title, R.string.breach_sub) { vm.go(Screen.BREACH) }
                Tile(R.string.mon_title, R.string.mon_sub) { vm.go(Screen.MONITOR) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Tile(R.string.vpn_title, R.string.vpn_sub) { vm.go(Screen.VPN) }
                Box(Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton({ vm.go(Screen.PHONE) }, Modifier.weight(1f)) { Text(stringResource(R.string.clean_secure), color = C3.White) }
                OutlinedButton({ vm.go(Screen.PHONE) }, Modifier.weight(1f)) { Text(stringResource(R.string.optimize_secure), color = C3.White) }
            }
            Text(stringResource(R.string.ioc_footer, ui.indicatorCount), color = C3.Muted, fontSize = 12.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun Chip(text: Int) =
    Text(stringResource(text), color = C3.White, fontSize = 12.sp,
        modifier = Modifier.background(C3.CardLine, C3.CardShape).padding(horizontal = 12.dp, vertical = 6.dp))

@Composable
private fun Stat(label: Int, value: Int) = Row(Modifier.fillMaxWidth()) {
    Text(stringResource(label), color = C3.Muted, modifier = Modifier.weight(1f))
    Text("$value", color = C3.White, fontWeight = FontWeight.Bold)
}

@Composable
private fun Hero(title: Int, sub: Int, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().background(C3.Card, C3.CardShape).clickable(onClick = onClick).padding(18.dp)) {
        Text(stringResource(title), color = C3.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(sub), color = C3.Muted, fontSize = 13.sp)
    }

@Composable
private fun RowScope.Tile(title: Int, sub: Int, onClick: () -> Unit) =
    Column(Modifier.weight(1f).background(C3.CardSoft, C3.CardShape).clickable(onClick = onClick).padding(14.dp)) {
        Text(stringResource(title), color = C3.White, fontWeight = FontWeight.Bold)
        Text(stringResource(sub), color = C3.Muted, fontSize = 12.sp)
    }
