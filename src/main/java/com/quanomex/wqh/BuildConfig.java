package com.quanomex.wqh;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
