package ai.cyber3.engine;

public final class R {
    private R() {}
}
