/*
 * Stand-in for the app's native MP3 encoder binding (a JNI library that is not available here).
 * It hands the PCM on to jump3r (de.sciss:jump3r, a pure-Java LAME port): recordings are 16-bit
 * mono at 48 kHz, encoded at 128 kbit/s. encode returns the MP3 bytes ready so far, flush the rest
 * and ends the stream (the next encode starts a new one). Called by recorder.ConvertThread.
 */
package com.zennolia.xsrmservice;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;

public class JNIMp3Encode {
    private static LameEncoder encoder;

    private static LameEncoder encoder() {
        if (encoder == null) {
            AudioFormat format = new AudioFormat(48000f, 16, 1, true, false);
            encoder = new LameEncoder(format, 128, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        }
        return encoder;
    }

    public static synchronized byte[] encode(short[] pcm, int count) {
        LameEncoder lame = encoder();
        byte[] in = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            in[2 * i] = (byte) pcm[i];
            in[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[lame.getMP3BufferSize()];
        int chunk = lame.getPCMBufferSize();
        for (int off = 0; off < in.length; off += chunk) {
            int n = lame.encodeBuffer(in, off, Math.min(chunk, in.length - off), buffer);
            if (n > 0) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static synchronized byte[] flush() {
        LameEncoder lame = encoder();
        byte[] buffer = new byte[lame.getMP3BufferSize()];
        int n = lame.encodeFinish(buffer);
        lame.close();
        encoder = null;
        byte[] out = new byte[Math.max(n, 0)];
        System.arraycopy(buffer, 0, out, 0, out.length);
        return out;
    }
}
