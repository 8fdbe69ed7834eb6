package com.github.javiersantos.appupdater.enums;

/** Part of the AppUpdater stand-in (see AppUpdater): how a newer version is announced. */
public enum Display {
    DIALOG,
    NOTIFICATION
}
