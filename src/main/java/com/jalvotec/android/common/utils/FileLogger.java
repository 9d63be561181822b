/*
 * Appends tab-separated lines of date, level, tag and text to a per-day file in a "SCiO" folder on
 * external storage. The constructor fixes the file name and creates the folder and file if needed.
 * Each log call then opens the file for appending, writes one line plus any stack trace, and
 * closes it.
 */
package com.jalvotec.android.common.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String FILE_DATE_TIME_FORMAT = "yyyyMMdd";

    private String route;
    private File logFile;

    public enum Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    public FileLogger(String filename) {
        SimpleDateFormat sdf = new SimpleDateFormat(FILE_DATE_TIME_FORMAT);
        String date = sdf.format(new Date());

        if(filename != null) {
            // For example, filename "scan" gives "log_scan_<yyyyMMdd>.txt", and a null filename
            // gives "log_<yyyyMMdd>.txt".
            route = "log_"+filename+"_"+date+".txt";
        } else {
            route = "log_"+date+".txt";
        }

        // The date is read only once, so an instance kept past midnight keeps writing to the
        // earlier day's file.
        logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator + route);
        if(!logFile.exists()) {
            try {
                File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "SCiO" + File.separator);
                if(! directory.exists()){
                    directory.mkdirs();
                }
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void log(Level level, String tag, String text) {
        log(level, tag, text, null);
    }

    public void log(Level level, String tag, String text, Throwable exception) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(LOG_DATE_TIME_FORMAT);
            String date = sdf.format(new Date());
            // The true flag appends instead of truncating. Opening and closing on every call means
            // no handle stays open between calls.
            PrintWriter buf = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            buf.println(date + "\t" + level.name() + "\t" + tag + "\t" + text);

            if(exception != null) {
                exception.printStackTrace(buf);
            }

            buf.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
