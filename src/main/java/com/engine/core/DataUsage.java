/*
 * Tracks a data allowance in bytes against upload and download totals given in mebibytes, and
 * formats the figures with Android's file-size formatter. updateUsage recomputes the remainder
 * from the starting limit each time, so the totals it gets must be cumulative, not deltas.
 */
package com.engine.core;

import android.content.Context;
import android.text.format.Formatter;

public class DataUsage {

    private double bytesUnit = 1;
    private double kiloBytesUnit = 1024;
    private double megaBytesUnit = 1024 * 1024;
    private double gigaBytesUnit = 1024 * 1024 * 1024;

    private double initialLimit = 0.0;
    private double dataLeft = 0.0;
    private double downloadUsed = 0.0;
    private double uploadUsed = 0.0;

    private Context context;


    public DataUsage() {
        dataLeft = 0.0;
    }

    public DataUsage(double dataLimit, Context context) {
        dataLeft = dataLimit;
        initialLimit = dataLimit;
        downloadUsed = 0.0;
        uploadUsed = 0.0;

        this.context = context;
    }

    public double getDataLeft() {
        return dataLeft;
    }

    public enum UsageType {
        DATALEFT,
        DOWNLOAD,
        UPLOAD,
    }

    public String formatUsage(UsageType t) {
        String str = "";
        switch (t) {
            case DATALEFT:
                str = formatSize(dataLeft, bytesUnit);
                break;
            case DOWNLOAD:
                str = formatSize(downloadUsed, megaBytesUnit);
                break;
            case UPLOAD:
                str = formatSize(uploadUsed, megaBytesUnit);
                break;
        }

        return str;
    }

    public void updateUsage(double upload, double download) {
        uploadUsed = upload;
        downloadUsed = download;

        // Example: a 100 MiB limit (104857600) with upload 10 and download 20 leaves 104857600 -
        // 30 * 1048576 = 73400320 bytes.
        dataLeft = initialLimit - ((upload + download) * 1048576);
    }

    private String formatSize(double usage, double unit) {
        return Formatter.formatFileSize(context, (long) (usage * unit));
    }

    public void deductPeriodUsage() {
        // Raises both the remaining and the starting amount by 5 * 1048576 = 5242880 bytes, so
        // later updateUsage calls keep the extra.
        dataLeft += (5 * megaBytesUnit);
        initialLimit += (5 * megaBytesUnit);
    }
}
