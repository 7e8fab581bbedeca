package br.com.fendenor.mkmanager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
