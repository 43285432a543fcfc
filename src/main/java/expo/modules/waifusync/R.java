package expo.modules.waifusync;

public final class R {
    private R() {}
}
