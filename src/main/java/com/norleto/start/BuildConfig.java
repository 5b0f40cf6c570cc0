package com.norleto.start;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
