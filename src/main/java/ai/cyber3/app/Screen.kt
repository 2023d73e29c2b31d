/*
 * Names the app screens as enum constants, with HOME first at ordinal zero.
 */
package ai.cyber3.app

enum class Screen { HOME, SCAM, MALWARE, PHONE, PWD, NUM, BREACH, MONITOR, VPN }
