package ai.cyber3.app

/**
 * Defaults describe an idle screen: empty input, no scan running and no verdict.
 */
data class CheckState(
    val input: String = "",
    val checking: Boolean = false,
    val verdict: Verdict = Verdict.NONE,
    val lead: String = "",
    val detail: String = "",
    // Optional AI explanation of the verdict and its loading flag.
    val aiExplanation: String? = null,
    val aiPending: Boolean = false,
    // What gets reported, and whether it has been reported.
    val reportType: String? = null,
    val reportValue: String? = null,
    val reported: Boolean = false,
)
