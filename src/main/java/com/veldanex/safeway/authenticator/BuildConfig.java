package com.veldanex.safeway.authenticator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
