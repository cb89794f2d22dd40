/*
 * Stand-in for the Logan log library (its Logan facade), which no registry serves. It keeps one
 * plain-text file a day in the configured folder, named by the day's first millisecond (as the
 * app's getLoganFileName expects), and uploads a day's file by HTTP POST. Only the members the app
 * calls.
 */
package com.dianping.logan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike Logan, which writes its own compressed, encrypted format through a background thread, w
 * writes each line synchronously on the caller's thread and flushes it at once. That leaves f
 * nothing further to write. s posts the day's file exactly as written.
 */
public class Logan {
    private static LoganConfig config;
    private static Writer writer;
    private static long writerDay;

    public static synchronized void init(LoganConfig c) {
        config = c;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
        new File(c.logDir).mkdirs();
    }

    /** write one line of the given type through to the day's file */
    public static synchronized void w(String log, int type) {
        if (config == null) {
            return;
        }
        try {
            long day = dayStart(new Date());
            if (writer == null || day != writerDay) {
                if (writer != null) {
                    writer.close();
                }
                writer = new FileWriter(new File(config.logDir, String.valueOf(day)), true);
                writerDay = day;
            }
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date());
            writer.write(time + " [" + type + "] " + log + "\n");
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    public static synchronized void f() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /** upload the file of one day (yyyy-MM-dd) to url, on a background thread */
    public static void s(String url, String date, String appId, String unionId, String deviceId,
                         String buildVersion, String appVersion, SendLogCallback callback) {
        new Thread(() -> {
            int code = -1;
            byte[] body = null;
            try {
                Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);
                File file = new File(config.logDir, String.valueOf(dayStart(day)));
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "binary/octet-stream");
                conn.setRequestProperty("fileDate", date);
                conn.setRequestProperty("appId", appId);
                conn.setRequestProperty("unionId", unionId);
                conn.setRequestProperty("deviceId", deviceId);
                conn.setRequestProperty("buildVersion", buildVersion);
                conn.setRequestProperty("appVersion", appVersion);
                conn.setRequestProperty("platform", "1");
                try (OutputStream out = conn.getOutputStream()) {
                    if (file.exists()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                code = conn.getResponseCode();
                try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    if (in != null) {
                        in.transferTo(buf);
                    }
                    body = buf.toByteArray();
                }
            } catch (Exception ignored) {
            }
            callback.onLogSendCompleted(code, body);
        }).start();
    }

    private static long dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
