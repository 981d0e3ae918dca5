package com.lanrenia.jysq;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
