/*
 * Check result: malicious flag, deciding stage, and normalized indicator.
 */
package ai.cyber3.engine

data class Verdict(val malicious: Boolean, val source: VerdictSource, val normalized: String)
