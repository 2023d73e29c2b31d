/*
 * A four-level outcome, declared in order from no result through safe and suspect to danger.
 */
package ai.cyber3.app

enum class Verdict { NONE, SAFE, SUSPECT, DANGER }
