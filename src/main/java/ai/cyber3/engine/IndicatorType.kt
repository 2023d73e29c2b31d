/*
 * Kinds of indicators, each normalized differently before hashing.
 */
package ai.cyber3.engine

enum class IndicatorType { DOMAIN, URL, IP, HASH, PHONE }
