/*
 * A single shared log sink: write appends a non-empty detail on its own line to the message and
 * logs ERROR as SEVERE and every other level as INFO.
 */
package com.allevia.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The app's log, written to java.util.logging (logger "com.allevia"). */
public final class AppLogManager {

    private static final AppLogManager INSTANCE = new AppLogManager();
    private final Logger logger = Logger.getLogger("com.allevia");

    private AppLogManager() {
    }

    public static AppLogManager getInstance() {
        return INSTANCE;
    }

    public void write(LogLevel level, String message, String detail) {
        String text = detail == null || detail.isEmpty() ? message : message + "\n" + detail;
        logger.log(level == LogLevel.ERROR ? Level.SEVERE : Level.INFO, text);
    }
}
