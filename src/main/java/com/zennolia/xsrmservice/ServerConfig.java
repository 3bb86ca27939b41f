/*
 * Where the practice screens' lesson files come from: a base URL and the data path under it.
 * PracticeView's constructor sets both; the download tasks build their URLs from AppConfig.
 */
package com.zennolia.xsrmservice;

public class ServerConfig {
    public static String baseUrl;
    public static String dataPath;
}
