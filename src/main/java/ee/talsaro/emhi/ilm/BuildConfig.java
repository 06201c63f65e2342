package ee.talsaro.emhi.ilm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
