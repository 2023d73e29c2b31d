package ai.cyber3.app

/**
 * State of the engine.
 */
enum class EngineStatus { LOADING, READY, ERROR }
