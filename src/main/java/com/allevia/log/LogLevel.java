package com.allevia.log;

/** Levels of the app's log. */
public enum LogLevel {
    INFO,
    ERROR
}
