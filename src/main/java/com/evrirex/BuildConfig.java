package com.evrirex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
