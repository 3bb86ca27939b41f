/*
 * Holds process-wide settings as mutable public static fields that other code reads and changes
 * directly, with no synchronisation.
 */
package com.zennolia.xsrmservice;

public class AppConfig {
    // 服务地址
    public static String serverUrl = "http://file.example";
    // 远程数据目录
    public static String remoteDir = "hbjpt/data";
    /**
     * The flags below are only starting defaults and may be overwritten at runtime.
     */
    public static boolean debugMode = false;
    public static boolean cacheEnabled = true;
    public static boolean testMode = false;
    public static boolean offlineMode = false;
    public static boolean logEnabled = false;
    public static String deviceId = null;
    // 日志标签
    public static String logTag = "XSRMService";
    public static boolean strictMode = true;
    public static boolean traceEnabled = false;
    // 日志开关：音频、事件、评分 (XSRMService.setLogFlags)
    public static boolean logAudio = false;
    public static boolean logEvents = false;
    public static boolean logScores = false;
    /** Set while a performance take is being recognised and scored (MusicPerformPractice clears it). */
    public static boolean recognizing = false;
}
