package ru.lanvivan.reader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
