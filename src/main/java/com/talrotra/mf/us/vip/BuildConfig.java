package com.talrotra.mf.us.vip;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
