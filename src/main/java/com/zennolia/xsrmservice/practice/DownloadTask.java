/*
 * Downloads a URL in the background into a cache subdirectory and reports to a weakly held
 * listener. The file is named by the MD5 of the URL plus an optional suffix. doInBackground
 * prepares the directory and calls downloadFile. downloadFile reuses an existing non-empty file;
 * otherwise it streams into a .tmp file and renames it on success. Progress travels through
 * publishProgress as a pair of tag ("desc" or "prog") and text. Any failure stores errorMessage
 * and cancels the task, so onCancelled reports the error instead of onPostExecute reporting
 * success.
 */
package com.zennolia.xsrmservice.practice;

import android.os.AsyncTask;

import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.util.PathUtils;
import com.zennolia.xsrmservice.network.HttpUtil;
import com.zennolia.xsrmservice.score.FileSuffixes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class DownloadTask extends AsyncTask<Void, String, Long> {
    public String extension;
    public String filePath;
    public String subDirectory;
    public String url;
    public boolean silent;
    protected boolean loading;
    /**
     * Set just before each cancel call and handed to onError by onCancelled.
     */
    protected String errorMessage = "";
    protected String fileName = "";
    /**
     * Held weakly so the task does not keep the listener alive. Every callback skips its work once
     * the reference has been cleared or collected.
     */
    protected WeakReference<DownloadListener> listenerRef;

    @Override
    protected void onProgressUpdate(String[] values) {
        DownloadListener listener = getListener();
        if (listener == null) return;

        // values[0] is the operation tag and values[1] its text, matching the two-argument
        // publishProgress calls in downloadFile.
        String operation = values[0];
        String text = values[1];
        if (operation.equals("desc")) {
            listener.setDescription(text);
        } else if (operation.equals("prog")) {
            // "prog" text is a whole percentage such as "25", produced by downloadFile.
            int progress = Integer.valueOf(text);
            listener.setProgress(progress);
        }
    }

    protected DownloadListener getListener() {
        WeakReference<DownloadListener> ref = listenerRef;
        return ref != null ? ref.get() : null;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            String rootPath = PathUtils.getRootDir();

            String localSamplePath = rootPath;
            if (subDirectory != null) {
                localSamplePath += ("/" + subDirectory);
            }

            File localSamplePathFile = new File(localSamplePath);
            // Proceeds when the directory already exists or mkdirs creates it; otherwise the task
            // cancels with the directory error.
            if (localSamplePathFile.exists()
                    || localSamplePathFile.mkdirs()) {
                // Hashing the URL gives a stable name, so the same URL always maps to the same
                // cached file and a repeat download is skipped.
                String md5 = HttpUtil.md5(url);
                fileName = md5;
                if (extension != null) {
                    fileName += ("." + FileSuffixes.suffixOf(extension));
                }

                // The range 0 to 1 maps this single file's progress onto the whole 0 to 100
                // percent scale.
                if (!downloadFile(localSamplePathFile, fileName, url, 0D, 1D)) {
                    errorMessage = "相关资源下载失败";
                    cancel(true);
                    return 0L;
                }
                // filePath is only set after downloadFile has renamed the temporary file
                // successfully.
                this.filePath = localSamplePathFile.getAbsolutePath() + "/" + fileName;
            } else {
                errorMessage = "无法创建待下载资源目录";
                cancel(true);
                return 0L;
            }
        } catch (FileNotFoundException e) {
            errorMessage = "相关资源不存在";
            e.printStackTrace();
            cancel(true);
        } catch (UnknownHostException e) {
            errorMessage = "无法连接到服务器";
            e.printStackTrace();
            cancel(true);
        } catch (SocketTimeoutException e) {
            errorMessage = "网络连接超时";
            e.printStackTrace();
            cancel(true);
        } catch (Exception e) {
            errorMessage = "下载过程中出现问题啦";
            e.printStackTrace();
            cancel(true);
        }

        // The return value carries no status; whether the task was cancelled decides between
        // onCancelled and onPostExecute.
        return 0L;
    }

    public void setListener(DownloadListener listener) {
        if (listener == null) {
            // Null clears the reference, so getListener returns null and all callbacks do nothing.
            this.listenerRef = null;
        } else {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    @Override
    protected void onCancelled(Long result) {
        // loading is cleared before the listener check, so it drops even when no listener remains.
        loading = false;
        DownloadListener listener = getListener();
        if (listener == null) return;

        listener.onError(errorMessage, extension, "");
    }

    protected boolean downloadFile(File storageDir, String fileName, String url, double start, double end) throws IOException {
        File localFile = new File(storageDir, fileName);
        // An existing non-empty file counts as already downloaded, but the result is still false
        // if the task was cancelled meanwhile.
        if (localFile.exists() && localFile.length() != 0) {
            return !isCancelled();
        }

        // 先下载到临时文件，成功之后重命名为最终文件
        String tmpFileName = fileName + ".tmp";
        File tmpFile = new File(storageDir, tmpFileName);

        String message = "正在下载所需资源...";
        if (!silent)
            publishProgress("desc", message);

        URL sourceUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
        // Connect timeout is 3 s and read timeout 30 s. Expiry raises SocketTimeoutException,
        // which doInBackground maps to its timeout message.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(30000);

        // 任务已撤销
        if (isCancelled()) {
            return false;
        }

        FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
        InputStream inputStream = null;
        try {
            // For an HTTP 404 response, getInputStream throws FileNotFoundException, which
            // doInBackground reports as a missing resource.
            inputStream = conn.getInputStream();

            // 任务已撤销
            if (isCancelled()) {
                return false;
            }

            // An unknown length (-1) or 0 publishes no progress, and so never divides by zero.
            int totalSize = conn.getContentLength();

            byte data[] = new byte[2048];
            int count;
            long totalRead = 0;
            String lastPercent = "";
            while ((count = inputStream.read(data)) != -1) {
                // 任务已撤销
                if (isCancelled()) {
                    return false;
                }

                totalRead += count;
                fileOutputStream.write(data, 0, count);

                if (!silent && totalSize > 0) {
                    double currentProgress = (double) totalRead / totalSize;
                    // Example: with start 0, end 1 and 512 of 2048 bytes read, progress is 0.25 and
                    // "25" is published.
                    double progress = start + (currentProgress * (end - start));
                    String percent = String.valueOf((int) (progress * 100));
                    // Publishing only when the whole percent changes limits UI updates to one per
                    // percent step.
                    if (!percent.equals(lastPercent)) {
                        lastPercent = percent;
                        publishProgress("prog", percent);
                    }
                }
            }
        } finally {
            fileOutputStream.close();
            if (inputStream != null) inputStream.close();
        }

        // Both streams are closed before the rename. The result is true only if the rename
        // succeeds and the task was not cancelled.
        return tmpFile.renameTo(localFile) && !isCancelled();
    }

    @Override
    protected void onPreExecute() {
        this.loading = true;
    }

    @Override
    protected void onPostExecute(Long result) {
        this.loading = false;
        DownloadListener listener = getListener();
        if (listener == null) return;

        listener.onSuccess(extension, fileName, "");
    }

    /**
     * Its methods are called on the UI thread from onProgressUpdate, onCancelled and
     * onPostExecute.
     */
    public interface DownloadListener {
        void setProgress(int percent);
        void setDescription(String description);
        void onSuccess(String extension, String fileName, String url);
        void onError(String errorMessage, String extension, String url);
    }
}
