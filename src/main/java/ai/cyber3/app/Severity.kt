/*
 * Ranks issue severity; the declaration order gives HIGH the lowest ordinal, so sorting by ordinal
 * puts the most severe first.
 */
package ai.cyber3.app

enum class Severity { HIGH, MEDIUM, LOW }
