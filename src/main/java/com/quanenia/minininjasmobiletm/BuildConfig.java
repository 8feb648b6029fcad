package com.quanenia.minininjasmobiletm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
