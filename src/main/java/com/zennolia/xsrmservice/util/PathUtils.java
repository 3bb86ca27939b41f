/*
 * Storage root of the recognition service and its age-based purge. The root is
 * <AppConfig.deviceId>/<AppConfig.logTag> (the documents folder chosen in XSRMService.create and the
 * cache folder named by setCacheDir); XSRMService keeps data/ and rec/ below it and, at start,
 * purges files older than retentionMillis (or retentionDays when no millisecond limit is set).
 */
package com.zennolia.xsrmservice.util;

import com.zennolia.xsrmservice.AppConfig;

import java.io.File;

public class PathUtils {
    public static int retentionDays = 30;
    public static long retentionMillis = 0;

    public static String getRootDir() {
        return AppConfig.deviceId + "/" + AppConfig.logTag;
    }

    /**
     * Deletes the files below dir (recursively) last modified before the retention limit.
     */
    public static void cleanupDir(String dir) {
        long limit = retentionMillis > 0 ? retentionMillis : retentionDays * 24L * 60 * 60 * 1000;
        purge(new File(dir), System.currentTimeMillis() - limit);
    }

    private static void purge(File dir, long before) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) purge(f, before);
            else if (f.lastModified() < before) f.delete();
        }
    }
}
