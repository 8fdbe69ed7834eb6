package com.github.javiersantos.appupdater.enums;

/** Part of the AppUpdater stand-in (see AppUpdater): the store asked for a newer version. */
public enum UpdateFrom {
    GOOGLE_PLAY
}
