/*
 * Turns Linux errno numbers into "number:text" strings; neither class can be instantiated.
 */
package com.ralvivan.support.serialport.util;

public final class Config {

    private Config() {
    }

    public static final class Errno {

        /**
         * Slot n holds the text for errno n, so the entries must stay in order; there are 26 of
         * them, covering 0 to 25.
         */
        private static final String[] TEXTS = {
                "Success", "Operation not permitted", "No such file or directory", "No such process",
                "Interrupted system call", "I/O error", "No such device or address", "Argument list too long",
                "Exec format error", "Bad file number", "No child processes", "Try again", "Out of memory",
                "Permission denied", "Bad address", "Block device required", "Device or resource busy",
                "File exists", "Cross-device link", "No such device", "Not a directory", "Is a directory",
                "Invalid argument", "File table overflow", "Too many open files", "Not a typewriter",
        };

        private Errno() {
        }

        /**
         * The text of a Linux errno number, such as "25:Not a typewriter".
         */
        public static String discriptionOfErrorNumber(int errno) {
            // Anything outside the table, negative or 26 and up, falls through: 13 gives
            // "13:Permission denied", while -1 gives "-1:Unknown error".
            if (errno >= 0 && errno < TEXTS.length) {
                return errno + ":" + TEXTS[errno];
            }
            return errno + ":Unknown error";
        }
    }
}
