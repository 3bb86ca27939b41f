/*
 * Parses a RIFF/WAVE header and loads every PCM sample into a short array, reading from a file
 * path or from a stream. All work happens in the constructor, which closes the streams when done.
 * Errors are printed rather than thrown, so callers must check isLoaded(), which is set only when
 * parsing completes. Only 8-bit and 16-bit samples are filled in; other widths leave the array
 * zeroed. The static writeHeader emits a fixed 44-byte PCM header for output files.
 */
package com.zennolia.xsrmservice.audio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WaveReader {

	private String path = null;
	private short[] samples = null;
	private int frameCount = 0;

	private String riffId = null;
	private String waveId = null;
	private String fmtId = null;

	private long fmtSize = 0;
	private int channels = 0;
	private long sampleRate = 0;
	private int bitsPerSample = 0;

	private String dataId = null;
	private long dataSize = 0;

	private InputStream input = null;
	private BufferedInputStream buffered = null;
	private boolean loaded = false;

	public WaveReader(String path) {
		openFile(path);
	}

	public WaveReader(InputStream input) {
		parseStream(input);
	}

	/**
	 * A short read is printed and ignored, and the result is built from whatever was read into the
	 * zero-filled array.
	 */
	private String readString(int len) {
		byte[] array = new byte[len];

		try {
			int readSize = buffered.read(array);
			if (readSize != len)
				throw new IOException("no more data!!!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(array);
	}

	private void skipBytes(long n) throws IOException {
		for (long i = 0; i < n; ++i) {
			if (buffered.read() == -1)
				throw new IOException("no more data!!!");
		}
		buffered.mark(1);
		if (buffered.read() == -1)
			throw new IOException("no more data!!!");
		buffered.reset();
	}

	private void parseStream(InputStream stream) {
		try {
			input = stream;

			buffered = new BufferedInputStream(input);

			riffId = readString(4);
			// Uses endsWith on the 4-byte id, so only an exact "RIFF" passes.
			if (!riffId.endsWith("RIFF"))
				throw new IllegalArgumentException("RIFF miss, " + path + " is not a wave file.");

			@SuppressWarnings("unused")
			long fileSize = readUint32();

			waveId = readString(4);
			if (!waveId.endsWith("WAVE"))
				throw new IllegalArgumentException("WAVE miss, " + path + " is not a wave file.");

			fmtId = readString(4);
			if (!fmtId.endsWith("fmt "))
				throw new IllegalArgumentException("fmt miss, " + path + " is not a wave file.");

			// Any fmt bytes past the first 16 are skipped, as are other chunks before the data
			// chunk.
			fmtSize = readUint32();

			readInt16(); // audio format

			channels = readInt16();
			sampleRate = readUint32();

			@SuppressWarnings("unused")
			long avgBytesPerSec = readUint32();

			@SuppressWarnings("unused")
			int bytesPerSample = (int) readInt16();

			bitsPerSample = (int) readInt16();

			if (fmtSize > 16) {
				skipBytes(fmtSize - 16 + (fmtSize & 1)); // ignore the extension
			}

			dataId = readString(4);
			while (!dataId.endsWith("data")) {
				long chunkSize = readUint32();
				skipBytes(chunkSize + (chunkSize & 1));
				dataId = readString(4);
			}

			if (!dataId.endsWith("data"))
				throw new IllegalArgumentException("data miss, " + path + " is not a wave file.");

			dataSize = readUint32();

			// Example: dataSize 88200 with 16 bits gives 44100 samples, and with 2 channels
			// frameCount is 22050. A sample width under 8 bits divides by zero here; the exception
			// is caught, and loaded stays false.
			long sampleCount = dataSize / (long) (bitsPerSample / 8);
			frameCount = (int) (sampleCount / channels);
			// Rounding down to whole frames drops any trailing partial frame.
			samples = new short[frameCount * channels];

			if (bitsPerSample == 8) {
				for (int i = 0; i < samples.length; ++i) {
					// The raw unsigned byte value (0..255) is stored without recentring, and -1 is
					// stored at end of stream.
					samples[i] = (short) (buffered.read());
				}
			}
			if (bitsPerSample == 16) {
				for (int i = 0; i < samples.length; ++i) {
					// Each sample is signed 16-bit little-endian, read through readInt16.
					samples[i] = readInt16();
				}
			}
			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether or not parsing succeeded.
			try {
				if (buffered != null)
					buffered.close();

				if (input != null)
					input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes chunkSize, sampleRate, byteRate and dataSize as little-endian 32-bit values; for
	 * example, sampleRate 44100 (0xAC44) becomes the bytes 0x44, 0xAC, 0, 0. Format 1 and 16 bits
	 * per sample are fixed, block align is twice the channel count, and channels is written as one
	 * byte. The caller computes both sizes and the byte rate.
	 */
	public static void writeHeader(OutputStream stream, long dataSize, long chunkSize, long sampleRate,
			int numOfChannels, long byteRate) throws IOException {
		byte[] header = {
				// RIFF WAVE Header
				'R', 'I', 'F', 'F', // Chunk ID
				(byte) (chunkSize & 0xFF), (byte) ((chunkSize >> 8) & 0xFF), // Chunk
																				// Size
				(byte) ((chunkSize >> 16) & 0xFF), (byte) ((chunkSize >> 24) & 0xFF),

				'W', 'A', 'V', 'E', // Format
				// fmt subchunk
				'f', 'm', 't', ' ', // Subchunk1 ID
				16, 0, 0, 0, // Subchunk1 Size
				(byte) 1, 0, // AudioFormat (pcm)
				(byte) numOfChannels, 0, (byte) (sampleRate & 0xFF), (byte) ((sampleRate >> 8) & 0xFF), // SampleRate
				(byte) ((sampleRate >> 16) & 0xFF), (byte) ((sampleRate >> 24) & 0xFF),

				(byte) (byteRate & 0xFF), // Byte Rate
				(byte) ((byteRate >> 8) & 0xFF), (byte) ((byteRate >> 16) & 0xFF), (byte) ((byteRate >> 24) & 0xFF),

				(byte) (numOfChannels * 2), 0, // Block Align
				16, 0, // Bits per Sample
				// data subchunk
				'd', 'a', 't', 'a', // Subchunk0 ID
				(byte) (dataSize & 0xFF), (byte) ((dataSize >> 8) & 0xFF), // Subchunk0
																			// Size
				(byte) ((dataSize >> 16) & 0xFF), (byte) ((dataSize >> 24) & 0xFF), };

		stream.write(header, 0, header.length);
	}

	/**
	 * The path is kept only for use in error messages; a missing file is printed, and loaded stays
	 * false.
	 */
	private void openFile(String path) {
		this.path = path;

		try {
			FileInputStream input = new FileInputStream(this.path);

			parseStream(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assembles four bytes little-endian into a non-negative long; for example, the bytes 0x10, 0,
	 * 0, 0 give 16. Returns 0 at end of stream.
	 */
	private long readUint32() {
		try {
			long[] b = new long[4];
			for (int i = 0; i < 4; ++i) {
				b[i] = buffered.read();
				if (b[i] == -1) {
					throw new IOException("no more data!!!");
				}
			}
			return (b[0] | (b[1] << 8) | (b[2] << 16) | (b[3] << 24));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private short readInt16() {
		byte tmp[] = new byte[2];

		try {
			int retLen = buffered.read(tmp);
			if (retLen != 2)
				throw new IOException("no more data!!!");
			// The low byte is masked to unsigned and the high byte keeps its sign, so the bytes
			// 0xFF, 0xFF give -1. A short read throws an unchecked exception.
			return (short) ((tmp[0] & 0xFF) | (tmp[1] << 8));
		} catch (IOException e) {
			e.printStackTrace();
		}

		throw new IllegalStateException("no more data!!!");
	}

	public short[] getSamples() {
		return samples;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
