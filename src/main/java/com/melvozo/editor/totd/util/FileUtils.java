/*
 * File helpers for human-readable sizes, directory creation, length lookup and timestamp names
 * with a random suffix, used for generated file names.
 */
package com.melvozo.editor.totd.util;

import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class FileUtils {
    public static String formatSize(long fileSize) {
        // Two decimals, with units stepping in powers of 1024. For example, 1536 gives 1.50KB and
        // 500 gives 500.00B.
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize == 0) {
            return "0B";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format(fileSize / 1024d) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format(fileSize / 1048576d) + "MB";
        } else {
            fileSizeString = df.format(fileSize / 1073741824d) + "GB";
        }
        return fileSizeString;
    }

    public static boolean makeDirs(String dirPath) {
        File folder = new File(dirPath);
        // Returns true only when mkdirs creates the path; an existing directory gives false.
        if (!folder.exists()) {
            // 目录不存在的情况下，创建目录！
            return folder.mkdirs();
        } else if (folder.isFile()) {
            // 路径是文件时，尝试创建目录
            return folder.mkdirs();
        }
        return false;
    }

    /**
     * 取得文件大小
     */
    public static long fileSize(File f) {
        // Missing files and any exception give 0, which the media loaders treat as a row to skip.
        long s = 0;
        try {
            if (f.exists()) {
                s = f.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String createTimestampName() {
        return formatTimestampName("yyyyMMdd_HHmmss");
    }

    public static String formatTimestampName(String pattern) {
        // A null or empty pattern falls back to the date alone.
        String dataPattern = TextUtils.isEmpty(pattern) ? "yyyyMMdd" : pattern;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataPattern, Locale.CHINA);
        String timestamp = simpleDateFormat.format(Calendar.getInstance().getTime());
        Random random = new Random();
        // nextDouble is in [0,1), so the value spans 10000 to 99999 and always has five digits.
        int midInt = (int) (random.nextDouble() * 90000 + 10000);
        return timestamp + "_" + midInt;
    }
}
