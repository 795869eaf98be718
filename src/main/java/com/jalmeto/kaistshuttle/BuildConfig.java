package com.jalmeto.kaistshuttle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
