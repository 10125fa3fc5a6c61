package com.obrimex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
