/*
 * Downloads either pageCount PNG pages or one file of the task's extension from the server into a
 * directory named by pageNumber, while reporting progress and turning failures into an error
 * message. doInBackground builds matching lists of local names and URLs. It then either appends
 * each downloaded body to the inherited fileName string (separateFiles) or passes each URL to the
 * overload that takes a directory and file name. Any failure or cancellation calls cancel(true),
 * so onCancelled runs: it deletes the expected local files and reports errorMessage, extension and
 * suffix to the listener.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;
import com.zennolia.xsrmservice.score.FileSuffixes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Background task that downloads one or more resources (PNG pages or a
 * single file of the given extension). PNG page numbers start at 1.
 */
public class ResourceDownloadTask extends DownloadTask {

    /**
     * Optional suffix, joined to the file name with an underscore.
     * Defaults to empty.
     */
    public String suffix = "";

    /** Resource number used in the file names. */
    public int index = 0;

    /**
     * Number used for the local directory and the remote path.
     */
    public int pageNumber = 0;

    /**
     * If true, downloads are appended to {@code fileName} instead of being
     * written to files. Default false.
     */
    public boolean separateFiles = false;

    /** Number of pages for PNG extension. Default 0. */
    public int pageCount = 0;

    /**
     * Download one asset. Splits progress between {@code start} and {@code end}
     * fractions of the overall task (range [0,1]).
     *
     * @return true on success, false if cancelled.
     */
    private boolean downloadFile(String urlStr, double start, double end) throws IOException {
        // Status text and progress are only published when the task is not silent.
        if (!silent) {
            publishProgress("desc", "正在获取所需资源...");
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // The connect timeout is 3 s and the read timeout is 30 s; a stall past either raises
        // SocketTimeoutException, which doInBackground maps to its own message.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(30000);

        // Cancellation is checked before and after opening the stream, and false makes the caller
        // stop its loop.
        if (isCancelled()) return false;

        InputStream in = conn.getInputStream();
        if (isCancelled()) return false;

        int totalLen = conn.getContentLength();
        // getContentLength returns -1 when the server sends no length; clamping to 1 avoids a
        // division by zero, but the percentage is then no longer bounded by end.
        if (totalLen <= 0) totalLen = 1;

        byte[] buf = new byte[2048];
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        String lastProgress = "";
        long downloaded = 0;
        int n;

        while ((n = in.read(buf)) != -1) {
            if (isCancelled()) return false;
            downloaded += n;
            text.write(buf, 0, n);
            if (!silent) {
                double fraction = 0.0;
                if (downloaded > 0 && totalLen > 0) {
                    fraction = (double) downloaded / totalLen;
                }
                // Maps this item's fraction into its slice of the whole task: for item 1 of 3
                // (start 0.333, end 0.667), half downloaded gives 0.5 * 0.333 + 0.333 = 0.5,
                // published as "50".
                String cur = String.valueOf((int) ((fraction * (end - start) + start) * 100.0));
                // Progress is published only when the integer percent changes, not once per
                // 2048-byte chunk.
                if (!cur.equals(lastProgress)) {
                    publishProgress("prog", cur);
                    lastProgress = cur;
                }
            }
        }
        in.close();
        // The body is decoded as UTF-8 and appended, so in separateFiles mode fileName ends up
        // holding every body in URL order.
        fileName = fileName + text.toString("UTF-8");
        return true;
    }

    /**
     * Ensure target directory exists. Returns the path of the directory.
     */
    private String prepareDirectory() {
        String path = PathUtils.getRootDir()
                + '/'
                + String.format("", pageNumber);
        // A non-empty subDirectory adds a level between the root directory and the page directory;
        // the result of mkdirs is not checked here.
        if ((subDirectory != null) && !subDirectory.isEmpty()) {
            path = PathUtils.getRootDir()
                    + '/'
                    + subDirectory
                    + '/'
                    + String.format("", pageNumber);
        }
        File d = new File(path);
        if (!d.exists()) d.mkdirs();
        return path;
    }

    @Override
    protected Long doInBackground(Void... params) {
        long successful = 0;
        try {
            String path = prepareDirectory();
            File dir = new File(path);
            // doInBackground checks the directory again and fails the task if it still cannot be
            // created.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    errorMessage = "无法创建待下载资源目录";
                    cancel(true);
                    return 0L;
                }
            }

            List<String> fileNames = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            // PNG pages are numbered i + 1, so the remote names for index 4 and pageCount 2 are
            // "4-1.png" and "4-2.png"; with pageCount 0 nothing is downloaded and 0 is returned.
            if (extension.equals("png")) {
                for (int i = 0; i < pageCount; i++) {
                    fileNames.add(String.format(
                            "",
                            index, i + 1,
                            FileSuffixes.suffixOf("")));
                    String fileName = String.format("%d-%d.png", index, i + 1);
                    urls.add(String.format(
                            AppConfig.serverUrl + "",
                            AppConfig.remoteDir, pageNumber, fileName));
                }
            } else {
                // A non-empty suffix gets a leading underscore ("slow" becomes "_slow"); an empty
                // one adds nothing.
                String sfx = suffix.isEmpty() ? "" : "_" + suffix;
                fileNames.add(String.format(
                        "",
                        index, sfx,
                        FileSuffixes.suffixOf(extension)));
                String fileName = String.format(
                        "",
                        index, sfx, extension);
                urls.add(String.format(
                        AppConfig.serverUrl + "",
                        AppConfig.remoteDir, pageNumber, fileName));
            }

            if (separateFiles) {
                // fileName is cleared first, so the appended bodies don't follow earlier text.
                fileName = "";
                for (int i = 0; i < urls.size(); i++) {
                    // Each of the n items gets an equal progress slice from i/n to (i+1)/n.
                    boolean ok = downloadFile(urls.get(i),
                            (double) i / urls.size(),
                            ((double) i + 1) / urls.size());
                    // A false result means the task was cancelled mid-download; the count of items
                    // finished so far is returned.
                    if (!ok) {
                        errorMessage = "相关资源下载失败";
                        cancel(true);
                        return successful;
                    }
                    successful++;
                }
            } else {
                for (int i = 0; i < urls.size(); i++) {
                    boolean ok = downloadFile(dir,
                            fileNames.get(i), urls.get(i),
                            (double) i / urls.size(),
                            ((double) i + 1) / urls.size());
                    if (!ok) {
                        errorMessage = "相关资源下载失败";
                        cancel(true);
                        return successful;
                    }
                    successful++;
                }
            }
            return successful;
        } catch (FileNotFoundException e) {
            errorMessage = "相关资源不存在";
            e.printStackTrace();
        } catch (UnknownHostException e) {
            errorMessage = "无法连接到服务器";
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            errorMessage = "网络连接超时";
            e.printStackTrace();
        } catch (Exception e) {
            errorMessage = "下载过程中出现问题啦";
            e.printStackTrace();
        }
        // Every caught exception falls through to here, so onCancelled still cleans up and
        // notifies the listener.
        cancel(true);
        return successful;
    }

    @Override
    protected void onCancelled(Long result) {
        loading = false;
        // This rebuilds the same path that doInBackground used, so the deleted names match the
        // ones downloaded.
        String path = prepareDirectory();
        File dir = new File(path);

        // Every expected file is deleted, including any that finished before the failure.
        if (extension.equals("png")) {
            for (int i = 0; i < pageCount; i++) {
                String name = String.format(
                        "",
                        index, i + 1,
                        FileSuffixes.suffixOf(""));
                File target = new File(dir, name);
                if (target.exists()) target.delete();
            }
        } else {
            String sfx = suffix.isEmpty() ? "" : "_" + suffix;
            String name = String.format(
                    "",
                    index, sfx,
                    FileSuffixes.suffixOf(extension));
            File target = new File(dir, name);
            if (target.exists()) target.delete();
        }

        DownloadTask.DownloadListener lis = getListener();
        // With no listener registered, the error is not reported anywhere.
        if (lis == null) return;
        lis.onError(errorMessage, extension, suffix);
    }
}
