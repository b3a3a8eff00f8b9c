package com.elsazo.safewatch_kiddo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDetails extends Exception {

    /**
     * Matches trailing anonymous-class suffixes such as "$1" or "$1$2" so they are removed.
     */
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");


    //  Must:invoke the method "getDetails(String)" from within the custom method "Utils.logData(String)"
    //       in order for the syntax "(" + getDetails(3) + ") -> " + message
    //       to work to provide the exact class, method and line number
    //  Provide caller file and line number when debugging
    String getDetails(String message) {
        return "(" + getDetails(LogDetails.CALL_STACK_INDEX) + ") -> " + message;
    }

    /**
     * Frame 0 is getDetails(int), frame 1 getDetails(String), frame 2 Utils.logData, frame 3 its caller.
     */
    private static final int CALL_STACK_INDEX = 3;

    //  Must:invoke the method "getDetails(String)" from within the custom method "Utils.logData(String)"
    //       in order for the syntax "(" + getDetails(3) + ") -> " + message
    //       to work to provide the exact class, method and line number
    String getDetails(int callStackIndex) {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        if (ste.length <= callStackIndex) {
            // Should never happen in normal operation
            // might depend on JVM implementation
            return "UNKNOWN:0";
        }
        StackTraceElement e = ste[callStackIndex];
        String source = extractClassName(e);
        // Drops any remaining inner-class part, e.g. "Outer$Inner" becomes "Outer", giving a
        // result like "CustomToast.java:237".
        if (source.contains("$")) {
            source = source.split("\\$")[0];
        }
        return source + ".java:" + e.getLineNumber();
    }

    private String extractClassName(final StackTraceElement element) {
        String fullClassName = element.getClassName();
        final Matcher matcher = ANONYMOUS_CLASS.matcher(fullClassName);
        if (matcher.find()) {
            fullClassName = matcher.replaceAll("");
        }
        return fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
    }
}
