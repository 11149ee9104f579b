package calrovex.fm15;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
