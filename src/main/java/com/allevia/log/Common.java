/*
 * Static helper that returns a throwable's stack trace as printStackTrace prints it, as one
 * string.
 */
package com.allevia.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Common {

    private Common() {
    }

    public static String convertStackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
