/*
 * Writes the samples of a list of AudioFrame items to a file as raw 16-bit big-endian values,
 * frame after frame, with no header. Output goes to a sibling path with ".xs_" in place of ".xss"
 * and is renamed to the target once written. Any exception is printed and swallowed, so the caller
 * gets no failure signal.
 */
package com.zennolia.xsrmservice.practice;

import com.zennolia.xsrmservice.score.AudioFrame;
import com.zennolia.xsrmservice.score.Defaults;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

class SaveFileRunnable implements Runnable {
    final String path;
    /**
     * Raw list, so every element must be an AudioFrame; any other element causes a
     * ClassCastException, which the catch below absorbs.
     */
    final List items;

    @Override
    public void run() {
        String filePath = path;
        List items = this.items;

        Date now = new Date();
        FileOutputStream outputStream = null;
        try {
            // Write to a temporary ".xs_" file first, then rename it to the target path
            String nextFileName = filePath.replace(".xss", ".xs_");
            File next = new File(nextFileName);
            outputStream = new FileOutputStream(next);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);

            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Each frame contributes its full samples array. For example, two frames of 1024
                // samples give 4096 bytes.
                AudioFrame item = (AudioFrame)items.get(i);

                for (int j = 0; j < item.samples.length; j++) {
                    dataOutputStream.writeShort(item.samples[j]);
                }
            }
            // Closing the buffered stream flushes it and closes the streams it wraps, so the
            // rename sees complete data.
            bufferedOutputStream.close();
            next.renameTo(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    SaveFileRunnable(MusicPerformPractice activity, String targetPath, List list) {
        this.path = targetPath;
        items = list;
    }
}
