package com.raltenex.ring;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
