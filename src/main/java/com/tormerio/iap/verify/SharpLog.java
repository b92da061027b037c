/*
 * Writes debug lines tagged with the calling file, method and line, both to logcat under one tag
 * and appended to iap.log in external storage. log and printBanner read the caller from the stack
 * and share lastFileName, so a run of lines from the same file shows the name only once. Both do
 * nothing while enabled is false.
 */
package com.tormerio.iap.verify;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SharpLog {
    public static boolean enabled = true;

    static String tag = "SharpLog_IHS_IAP";
    static long startNanos = System.nanoTime();
    /**
     * File name of the previous caller, shared by log and printBanner.
     */
    static String lastFileName = "";

    private static String indent(int indentSize) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < indentSize; i++)
            builder.append(" ");
        return builder.toString();
    }

    public static void printBanner() {
        try {
            if (enabled) {
                // Element 0 is this method, so element 1 is its direct caller.
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
                String fileName = stackTraceElement.getFileName();
                // repeated file names are replaced by blanks of the same width
                if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase(lastFileName)) {
                    // Example: after a line from GooglePlayBilling.java, the next line from that
                    // file starts with 22 spaces.
                    fileName = indent(lastFileName.length());
                } else
                    lastFileName = fileName;

                printLine(" ");
                printLine(" ");
                printLine(" ");
                printLine(" ");
                printLine(String.format("-----------------------------===========[%s][%s]%s==========----------------------------------",
                        fileName, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber()));
                printLine(" ");
                printLine(" ");
                printLine(" ");
            }
        } catch (Exception e) {
            // A plain marker without caller details replaces the banner when reading the stack or
            // formatting fails.
            printLine(" ");
            printLine(" ");
            printLine(" ");
            printLine(" ");
            printLine("-----------------------------=====================----------------------------------");
            printLine(" ");
            printLine(" ");
            printLine(" ");
        }
    }

    public static void log(String text) {
        try {
            if (enabled) {
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
                String fileName = stackTraceElement.getFileName();
                if (!TextUtils.isEmpty(fileName) && fileName.equalsIgnoreCase(lastFileName)) {
                    fileName = indent(lastFileName.length());
                } else
                    lastFileName = fileName;

                // Output is six dashes, the file, the method in brackets, the line number, then
                // the text in brackets.
                printLine(String.format("------%s[%s]%s[%s]",
                        fileName, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), text));
            }
        } catch (Exception e) {
            // The fallback keeps the text but drops the caller location.
            printLine(String.format("------[%s]", text));
        }
    }

    private static void printLine(String s) {
        Log.d(tag, s);
        appendToFile(s);
    }

    private static void appendToFile(String string) {
        File sdcard = Environment.getExternalStorageDirectory();
        // The file is opened, written and closed for each line; a write error is only printed, so
        // logcat still gets the line.
        File file = new File(sdcard + "/iap.log");
        try {
            FileWriter fileWritter = new FileWriter(file, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            bufferWritter.write(string);
            bufferWritter.newLine();
            bufferWritter.close();
            fileWritter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
