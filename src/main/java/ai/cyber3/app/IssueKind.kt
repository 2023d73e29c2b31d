/*
 * Enumerates three issue kinds, one device-level and two app-level.
 */
package ai.cyber3.app

enum class IssueKind { DEVICE, APP_MALWARE, APP_RISK }
