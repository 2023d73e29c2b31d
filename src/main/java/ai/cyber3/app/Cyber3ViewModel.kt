/*
 * Drives every screen from one view model: input lands in an immutable UiState held in Compose
 * state, and each check swaps in a CheckState marked checking, works in viewModelScope, then
 * writes the finished verdict back. Scam and malware scans share runCheck, which pulls URLs and
 * domains from the text, asks the ThreatEngine about each, merges that with ScamAnalyzer's
 * heuristics and may later add an EdgeClient explanation. Breach, password and phone checks use
 * their own remote or engine lookups, and reportFrom sends a shown indicator back through
 * EdgeClient. At start-up the engine loads from BundleCache first and is then refreshed, and the
 * engine-based checks return early until the status is READY.
 */
package ai.cyber3.app

import ai.cyber3.engine.IndicatorType
import ai.cyber3.engine.ThreatEngine
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Holds the UI state for all screens. */
class Cyber3ViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal visibility lets other code in the module use the same engine; its load state,
     * copied into ui.status, gates the scam, malware and phone-number checks.
     */
    internal val engine = ThreatEngine(edge = AndroidEdgeApi())
    private val statsStore = ProtectionStats(app)
    private val phoneScan = PhoneScan(app)
    private val analyzer = ScamAnalyzer(app)
    private val bundleCache = BundleCache(app)
    private val edgeClient = EdgeClient()
    /**
     * Internal so other code in the module can share the watched-email store that this class lists
     * into ui.watched.
     */
    internal val monitorStore = MonitorStore(app)

    /**
     * Every screen reads this single snapshot, and each update replaces it with a copy so Compose
     * sees a new value; stats are read from storage immediately so the dashboard has numbers
     * before the engine is ready.
     */
    var ui by mutableStateOf(UiState(statusText = str(R.string.status_loading), stats = statsStore.snapshot()))
        private set

    var screen by mutableStateOf(Screen.HOME)
        private set

    /**
     * Takes an http or https link up to the first whitespace, quote or angle bracket; trailing
     * punctuation is trimmed later in extractIndicators.
     */
    private val urlRegex = Regex("""https?://[^\s"'<>]+""", RegexOption.IGNORE_CASE)
    /**
     * Matches host names made of labels of at most 63 characters that neither start nor end with a
     * hyphen, followed by a letters-only ending of two or more characters, so a plain dotted IP
     * address never matches.
     */
    private val domainRegex =
        Regex("""\b(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,}\b""", RegexOption.IGNORE_CASE)

    /**
     * Resolves and formats a string resource through the application context held by
     * AndroidViewModel.
     */
    private fun str(id: Int, vararg args: Any) = getApplication<Application>().getString(id, *args)

    init {
        // Load saved monitored emails, and re-schedule the breach-monitor worker.
        ui = ui.copy(watched = monitorStore.list())
        // The worker is rescheduled only when at least one email is saved, so an empty watch list
        // starts no background work.
        if (monitorStore.emails().isNotEmpty()) BreachMonitorWorker.schedule(app)

        // Start from the cached bundle, if any, then refresh in the background.
        bundleCache.read()?.let { cached ->
            runCatching { engine.loadBundle(cached.bytes, cached.version) }
            // loadBundle failures are swallowed by runCatching, so isReady decides whether the
            // cached copy is usable; otherwise the status stays on loading until the refresh below
            // ends.
            if (engine.isReady) ui = ui.copy(status = EngineStatus.READY,
                statusText = str(R.string.status_ready), indicatorCount = engine.indicatorCount)
        }
        viewModelScope.launch {
            try {
                // A null result leaves the cache untouched, and the status below becomes READY
                // either way as long as this call does not throw.
                val fresh = engine.refreshIfNewer(knownVersion = engine.version)
                fresh?.let { bundleCache.write(it.bytes, it.version) } // persist new bundle offline
                ui = ui.copy(status = EngineStatus.READY, statusText = str(R.string.status_ready),
                    indicatorCount = engine.indicatorCount)
                // The share may have loaded a scan target before the engine was ready.
                if (ui.scam.input.isNotBlank() && ui.scam.verdict == Verdict.NONE) scanScam()
            } catch (t: Throwable) {
                // Keep whatever the cached engine has. Only flag an error if we have
                // no engine loaded at all.
                if (!engine.isReady) ui = ui.copy(status = EngineStatus.ERROR, statusText = str(R.string.status_error))
            }
        }
    }

    /**
     * Returning home reloads the counters, since scans on other screens may have changed them in
     * storage.
     */
    fun go(s: Screen) { screen = s; if (s == Screen.HOME) refreshStats() }
    fun back() { screen = Screen.HOME; refreshStats() }
    /**
     * Both the persisted counters and the VpnState.blocked value are read fresh on every call
     * rather than kept.
     */
    fun refreshStats() { ui = ui.copy(stats = statsStore.snapshot(), vpnBlocked = VpnState.blocked(getApplication())) }

    // ---- scam ----
    fun onScamInput(v: String) { ui = ui.copy(scam = ui.scam.copy(input = v)) }

    /** Called when the user shares text into the app from another app. */
    fun shareIn(text: String) {
        // While the engine is still loading, the text just waits in the field; the start-up
        // refresh coroutine runs scanScam once it succeeds, provided no verdict was set in
        // between.
        screen = Screen.SCAM
        ui = ui.copy(scam = ui.scam.copy(input = text))
        // Scan right away only if the engine is ready.
        if (ui.status == EngineStatus.READY) scanScam()
    }

    /**
     * Scam and malware scans differ only in which part of ui they read and write and in which
     * stats counter a danger verdict bumps.
     */
    fun scanScam() = runCheck(ui.scam.input, isScam = true,
        get = { ui.scam },
        set = { ui = ui.copy(scam = it) })

    fun reportScam() = reportFrom({ ui.scam }, { ui = ui.copy(scam = it) })

    // ---- malware ----
    fun onMalwareInput(v: String) { ui = ui.copy(malware = ui.malware.copy(input = v)) }
    fun scanMalware() = runCheck(ui.malware.input, isScam = false,
        get = { ui.malware },
        set = { ui = ui.copy(malware = it) })

    fun reportMalware() = reportFrom({ ui.malware }, { ui = ui.copy(malware = it) })

    // ---- breach monitor ----
    var monitorInput by mutableStateOf("")
        private set

    fun onMonitorInput(v: String) { monitorInput = v }

    /** Re-read the watched list from storage (e.g. after the background worker ran). */
    fun refreshMonitor() {
        ui = ui.copy(watched = monitorStore.list())
    }

    fun addMonitor() {
        val email = monitorInput.trim().lowercase()
        // The pattern only asks for one @ with no spaces and a dot somewhere after it; input that
        // fails is ignored without a message and the field keeps its text.
        if (email.isBlank() || !email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) return
        monitorStore.add(email)
        monitorInput = ""
        refreshMonitor()
        // Scheduling after each add covers the case where the list was empty at start-up, so init
        // set up no worker.
        BreachMonitorWorker.schedule(getApplication())
        // Store the current breach count for this email.
        viewModelScope.launch {
            // A null count leaves nothing stored and the list is not refreshed a second time.
            val n = BreachApi.count(email)
            if (n != null) { monitorStore.setCount(email, n); refreshMonitor() }
        }
    }

    fun removeMonitor(email: String) {
        monitorStore.remove(email)
        refreshMonitor()
    }

    // ---- breach ----
    fun onBreachInput(v: String) { ui = ui.copy(breach = ui.breach.copy(input = v)) }

    fun checkBreach() {
        // Unlike the engine-based checks this does not wait for READY, since it only talks to the
        // remote endpoint.
        val email = ui.breach.input.trim()
        if (email.isBlank()) return
        // Replacing the whole state clears any earlier verdict while the lookup runs and shows the
        // trimmed email back in the field.
        ui = ui.copy(breach = CheckState(input = email, checking = true))
        viewModelScope.launch {
            val result = breachLookup(email)
            ui = ui.copy(breach = result)
        }
    }

    /** Looks up the email at the breach endpoint. */
    private suspend fun breachLookup(email: String): CheckState = withContext(Dispatchers.IO) {
        try {
            // The email is URL-encoded so characters such as + and @ survive as a query parameter.
            val url = "https://edge.breachwatch.example/v1/breach?email=" +
                URLEncoder.encode(email, "UTF-8")
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000; conn.readTimeout = 25_000
            // Non-2xx replies are still read, from the error stream, because the endpoint reports
            // problems as JSON with an error field that the branches below turn into messages.
            val body = try {
                val code = conn.responseCode
                (if (code in 200..299) conn.inputStream else conn.errorStream)
                    .bufferedReader().use { it.readText() }
            } finally { conn.disconnect() }
            val json = JSONObject(body)
            // Order matters: the two known error codes are tested before the generic error check,
            // and a reply with no error whose found is not true counts as clean.
            when {
                json.optString("error") == "not_configured" -> CheckState(email,
                    verdict = Verdict.SUSPECT,
                    lead = str(R.string.breach_soon_title),
                    detail = str(R.string.breach_soon_detail))
                json.optString("error") == "bad_email" -> CheckState(email,
                    verdict = Verdict.SUSPECT,
                    lead = str(R.string.breach_invalid_title),
                    detail = str(R.string.breach_invalid_detail))
                json.has("error") -> CheckState(email,
                    verdict = Verdict.SUSPECT,
                    lead = str(R.string.breach_error_title),
                    detail = str(R.string.breach_error_detail))
                json.optBoolean("found", false) -> {
                    val count = json.optInt("count")
                    val arr = json.optJSONArray("breaches")
                    // At most ten breaches are listed, one bullet per line, each followed in
                    // parentheses by the first four characters of its date when that is not blank.
                    val names = if (arr != null) (0 until minOf(arr.length(), 10)).joinToString("\n") { i ->
                        val b = arr.getJSONObject(i)
                        val name = b.optString("name"); val date = b.optString("date").take(4)
                        "•  $name" + if (date.isNotBlank()) " ($date)" else ""
                    } else ""
                    // The number shown comes from the count field, not the array length, so the
                    // message can mention more breaches than the list shows.
                    CheckState(email,
                        verdict = Verdict.DANGER,
                        lead = str(R.string.breach_found_title),
                        detail = str(R.string.breach_found_detail, count) + if (names.isNotEmpty()) "\n\n$names" else "")
                }
                else -> CheckState(email,
                    verdict = Verdict.SAFE,
                    lead = str(R.string.breach_clean_title),
                    detail = str(R.string.breach_clean_detail))
            }
        } catch (t: Throwable) {
            // Connection, parse and stream failures all land here and show the same error text as
            // an error reply from the server.
            CheckState(email,
                verdict = Verdict.SUSPECT,
                lead = str(R.string.breach_error_title),
                detail = str(R.string.breach_error_detail))
        }
    }

    // ---- phone number ----
    fun onNumInput(v: String) { ui = ui.copy(num = ui.num.copy(input = v)) }

    fun reportNum() = reportFrom({ ui.num }, { ui = ui.copy(num = it) })

    fun checkNumber() {
        val raw = ui.num.input
        // Needs the engine, since both normalising and looking up the number go through
        // engine.check.
        if (raw.isBlank() || ui.status != EngineStatus.READY) return
        ui = ui.copy(num = CheckState(input = raw, checking = true))
        viewModelScope.launch {
            // An engine exception becomes null, which falls into the invalid branch below because
            // its normalized text is then empty.
            val v = runCatching { engine.check(IndicatorType.PHONE, raw) }.getOrNull()
            val number = v?.normalized.orEmpty()
            val state = when {
                number.isEmpty() -> CheckState(input = raw, verdict = Verdict.SUSPECT,
                    lead = str(R.string.num_invalid_title),
                    detail = str(R.string.num_invalid_detail))
                // Only a clean number gets reportType and reportValue, so reportNum does nothing
                // after an invalid or scam result.
                v != null && v.malicious -> CheckState(input = raw, verdict = Verdict.DANGER,
                    lead = str(R.string.num_scam_title),
                    detail = str(R.string.num_scam_detail, number))
                else -> CheckState(input = raw, verdict = Verdict.SAFE,
                    lead = str(R.string.num_clean_title),
                    detail = str(R.string.num_clean_detail, number),
                    reportType = "phone", reportValue = number)
            }
            ui = ui.copy(num = state)
        }
    }

    // ---- password ----
    fun onPwdInput(v: String) { ui = ui.copy(pwd = ui.pwd.copy(input = v)) }

    fun checkPwd() {
        val pw = ui.pwd.input
        if (pw.isBlank()) return
        ui = ui.copy(pwd = CheckState(input = pw, checking = true))
        viewModelScope.launch {
            val n = pwnedCount(pw)                       // -1 = lookup failed, 0 = safe, >0 = pwned
            // Strength is judged apart from the lookup: 12 or more characters with three kinds is
            // strong, 8 or more with two is medium, else weak; "Abc12345!" has all four kinds but
            // only nine characters, so it is medium.
            val strengthWord = str(when {
                pw.length >= 12 && pwdClasses(pw) >= 3 -> R.string.pwd_strong
                pw.length >= 8 && pwdClasses(pw) >= 2 -> R.string.pwd_medium
                else -> R.string.pwd_weak
            })
            val state = when {
                // A failed lookup (-1) ends in the error branch, so a network problem is never
                // reported as safe.
                n > 0 -> CheckState(input = pw, verdict = Verdict.DANGER,
                    lead = str(R.string.pwd_compromised_title),
                    detail = str(R.string.pwd_compromised_detail, formatCount(n), strengthWord))
                n == 0 -> CheckState(input = pw, verdict = Verdict.SAFE,
                    lead = str(R.string.pwd_safe_title),
                    detail = str(R.string.pwd_safe_detail, strengthWord))
                else -> CheckState(input = pw, verdict = Verdict.SUSPECT,
                    lead = str(R.string.pwd_error_title),
                    detail = str(R.string.pwd_error_detail))
            }
            ui = ui.copy(pwd = state)
        }
    }

    /**
     * Counts which of four character kinds appear (lowercase, uppercase, digits, and anything
     * neither letter nor digit, such as spaces or symbols), giving 0 to 4.
     */
    private fun pwdClasses(p: String): Int {
        var c = 0
        if (p.any { it.isLowerCase() }) c++
        if (p.any { it.isUpperCase() }) c++
        if (p.any { it.isDigit() }) c++
        if (p.any { !it.isLetterOrDigit() }) c++
        return c
    }

    /**
     * Puts a dot every three digits from the right: 1234567 reversed is 7654321, chunks 765, 432
     * and 1 join to 765.432.1, and reversing gives 1.234.567.
     */
    private fun formatCount(n: Int) = n.toString().reversed().chunked(3).joinToString(".").reversed()

    /** Pwned Passwords k-anonymity lookup. Only the first 5 SHA-1 chars leave the
     *  device; the password never does. Returns the occurrence count (0 = not found), -1 on error. */
    private suspend fun pwnedCount(password: String): Int = withContext(Dispatchers.IO) {
        val sha1 = MessageDigest.getInstance("SHA-1")
            .digest(password.toByteArray(Charsets.UTF_8)).joinToString("") { "%02X".format(it) }
        // The SHA-1 hex string has 40 characters, so the prefix is 5 long and the suffix 35.
        val prefix = sha1.substring(0, 5)
        val suffix = sha1.substring(5)
        val conn = URL("https://api.pwnedpasswords.com/range/$prefix")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 20_000
        try {
            // Any failure here, including an HTTP error status that makes inputStream throw, is
            // turned into -1 by the catch below.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // Each reply line has the form SUFFIX:COUNT; no matching line, or a count that does
            // not parse, gives 0.
            body.lineSequence().firstOrNull { it.startsWith(suffix, true) }
                ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        } catch (t: Throwable) { -1 } finally { conn.disconnect() }
    }

    /** Shared scan pipeline for scam-message + malware-link checks. */
    private fun runCheck(
        text: String,
        isScam: Boolean,
        get: () -> CheckState,
        set: (CheckState) -> Unit,
    ) {
        // Returns before touching state when there is nothing to scan or the engine is not ready.
        if (text.isBlank() || ui.status != EngineStatus.READY) return
        set(CheckState(input = text, checking = true))
        viewModelScope.launch {
            val indicators = extractIndicators(text)
            var malIoc: String? = null
            try {
                // Stops at the first malicious hit, so later indicators go unchecked; an exception
                // keeps whatever malIoc was found before it.
                for ((t, value) in indicators) {
                    val v = engine.check(t, value)
                    if (v.malicious) { malIoc = v.normalized; break }
                }
            } catch (_: Throwable) { /* engine hiccup must not crash the scan */ }

            // Combine the IOC hit with the analyzer's heuristics.
            val analysis = analyzer.analyze(text, indicators, malIoc)
            val reasonsBlock = analysis.reasons.joinToString("\n") { "•  $it" }
            // Subject of the AI explanation: the malicious IOC, else the first indicator.
            val target = malIoc ?: indicators.firstOrNull()?.second
            // URLs are extracted before bare domains, so this first entry is a URL whenever the
            // text contains one.
            val firstIndicator = indicators.firstOrNull()
            // Only an indicator the engine did not flag is offered for reporting.
            val report = if (malIoc == null && firstIndicator != null)
                typeStr(firstIndicator.first) to firstIndicator.second else null
            val isDanger = analysis.verdict == Verdict.DANGER
            val isSuspect = analysis.verdict == Verdict.SUSPECT
            // Branch order is analyzer danger, then suspect, then a safe result split on whether
            // any indicator was found; the engine hit affects the outcome only through what the
            // analyzer returns.
            val state = when {
                isDanger -> {
                    // Only danger verdicts update the persisted counters; suspect and safe results
                    // leave them unchanged.
                    if (isScam) statsStore.onPhishing() else statsStore.onMaliciousSite()
                    refreshStats()
                    val lead = if (malIoc != null) str(R.string.scam_lead_danger_ioc, malIoc)
                    else str(R.string.scam_lead_danger)
                    CheckState(input = text, verdict = Verdict.DANGER,
                        lead = str(R.string.verdict_danger_title),
                        detail = if (reasonsBlock.isNotEmpty()) "$lead\n\n$reasonsBlock" else lead,
                        aiPending = target != null,
                        reportType = report?.first, reportValue = report?.second)
                }
                isSuspect -> CheckState(input = text, verdict = Verdict.SUSPECT,
                    lead = str(R.string.verdict_suspect_title),
                    detail = str(R.string.scam_lead_suspect) + "\n\n" + reasonsBlock,
                    aiPending = target != null,
                    reportType = report?.first, reportValue = report?.second)
                indicators.isEmpty() -> CheckState(input = text, verdict = Verdict.SAFE,
                    lead = str(R.string.verdict_nolink_title),
                    detail = str(R.string.verdict_nolink_detail))
                else -> CheckState(input = text, verdict = Verdict.SAFE,
                    lead = str(R.string.verdict_safe_title),
                    detail = str(R.string.verdict_safe_detail, indicators.size))
            }
            set(state)

            // Safe results, and findings with no indicator as subject, never call the edge
            // service.
            val needsAi = isDanger || isSuspect
            if (needsAi && target != null) {
                val ai = edgeClient.explain(target, analysis.tags)
                // The explanation may arrive late, so it is applied only if the same text and
                // verdict are still shown; after an edit or a rescan with another outcome the
                // answer is dropped.
                if (get().input == text && get().verdict == state.verdict) {
                    set(get().copy(aiExplanation = ai, aiPending = false))
                }
            }
        }
    }

    // ---- phone scan ----
    fun startPhoneScan() {
        // Ignores new requests while a scan is running, so two runs never write progress at once.
        if (ui.scanning) return
        ui = ui.copy(scanning = true, scanProgress = 0f, scanPhase = str(R.string.scan_start), scanResults = null)
        viewModelScope.launch {
            // Each hash the scan hands over is looked up as a HASH indicator, and an engine error
            // counts as not malicious rather than stopping the scan.
            val res = phoneScan.run(
                hashCheck = { sha ->
                    runCatching { engine.check(IndicatorType.HASH, sha).malicious }.getOrDefault(false)
                },
                onProgress = { f, text -> ui = ui.copy(scanProgress = f, scanPhase = text) },
            )
            // Persist the outcome so the home dashboard shows the protection status.
            statsStore.onRiskyApps(res.appIssues)
            statsStore.onDeviceIssues(res.deviceIssues)
            refreshStats()
            // Scanning is cleared last, so the button works again only after results and counters
            // are stored.
            ui = ui.copy(scanning = false, scanPhase = "", scanResults = res)
        }
    }

    // ---- shared report ----
    private fun reportFrom(get: () -> CheckState, set: (CheckState) -> Unit) {
        val s = get()
        // Nothing happens unless the check stored both a report type and a value.
        val type = s.reportType ?: return
        val value = s.reportValue ?: return
        // Setting reported before the request makes repeated taps do nothing while it runs.
        if (s.reported) return
        set(s.copy(reported = true))
        viewModelScope.launch {
            val ok = edgeClient.report(type, value, "user report")
            // On failure, allow reporting again if the same input is still shown.
            if (!ok && get().input == s.input) set(get().copy(reported = false))
        }
    }

    /**
     * Maps each engine type to the lower-case name sent with a report.
     */
    private fun typeStr(t: IndicatorType) = when (t) {
        IndicatorType.DOMAIN -> "domain"; IndicatorType.URL -> "url"
        IndicatorType.IP -> "ip"; IndicatorType.HASH -> "hash"; IndicatorType.PHONE -> "phone"
    }

    // ---- indicator extraction ----
    private fun extractIndicators(text: String): List<Pair<IndicatorType, String>> {
        // LinkedHashSet drops repeats, such as a domain found both as a URL host and by
        // domainRegex, while keeping first-seen order.
        val out = LinkedHashSet<Pair<IndicatorType, String>>()
        for (m in urlRegex.findAll(text)) {
            // Strips punctuation glued to the end of a link in prose, so a link followed by ")."
            // loses those characters.
            val u = m.value.trimEnd('.', ',', ')', '"', '\'')
            out.add(IndicatorType.URL to u)
            hostOf(u)?.let { out.add(IndicatorType.DOMAIN to it) }
        }
        // Scans the whole text, so hosts inside URLs are found again here and deduplicated; case
        // is kept as written, so copies differing only in case stay separate.
        for (m in domainRegex.findAll(text)) out.add(IndicatorType.DOMAIN to m.value)
        return out.toList()
    }

    /**
     * Returns null when the text does not parse as a URI or has no host, so that link adds no
     * domain entry.
     */
    private fun hostOf(url: String): String? =
        runCatching { URI(url).host }.getOrNull()
}
