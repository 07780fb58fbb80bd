package com.telrero.spellcaster;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
