/*
 * Stage that decided a verdict: the local Bloom filter or the edge bucket lookup.
 */
package ai.cyber3.engine

enum class VerdictSource { LOCAL_BLOOM, EDGE_LOOKUP }
