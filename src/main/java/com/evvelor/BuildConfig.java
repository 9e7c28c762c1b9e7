package com.evvelor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
