package com.lorraro.clouddrive;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
