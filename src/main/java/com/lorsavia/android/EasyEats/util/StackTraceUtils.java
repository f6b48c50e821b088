/*
 * Returns the text that printStackTrace would print for e, captured through a PrintWriter over a
 * StringWriter; e must not be null.
 */
package com.lorsavia.android.EasyEats.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtils {

    private StackTraceUtils() {

    }

    public static String getStackTraceString(Throwable e) {

        StringWriter writer = new StringWriter();

        PrintWriter printWriter = new PrintWriter(writer, true);

        e.printStackTrace(printWriter);

        printWriter.flush();

        writer.flush();

        return writer.toString();
    }
}
