package com.eltevia.db.query;

/**
 * Set while the database is being closed; DbExecutor then runs no operation.
 */
public class QueryGuard {
    private static volatile boolean closing;

    public static void setClosing(boolean value) {
        closing = value;
    }

    public static boolean isClosing() {
        return closing;
    }
}
