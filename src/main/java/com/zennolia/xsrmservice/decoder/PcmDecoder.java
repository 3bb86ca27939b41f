/*
 * Replays already decoded PCM frames held in a list as a Decoder. It walks them with an index that
 * readSamples advances and close resets to zero.
 */
package com.zennolia.xsrmservice.decoder;

import com.zennolia.xsrmservice.score.AudioFrame;

import java.util.List;

public class PcmDecoder implements Decoder {
	protected int channels;
	protected int frequency;
	protected List<AudioFrame> frames;

	protected int frameIndex;

	public PcmDecoder(int frequency, int channelCount, List<AudioFrame> frames) {
		this.frequency = frequency;
		channels = channelCount;
		this.frames = frames;
	}

	/**
	 * Ignores sampleIndex and returns the length of all frames in milliseconds. For example, 8820
	 * shorts in stereo at 44100 Hz give 4410 samples, which is 100 ms.
	 */
	public float getTimeAt(long sampleIndex) {
		int size = this.frames.size();
		long sampleCount = 0;
		for (int i = 0; i < size; i++) {
			AudioFrame frame = this.frames.get(i);
			sampleCount += frame.samples.length;
		}

		sampleCount /= this.channels;
		return sampleCount * 1000.0F / this.frequency;
	}

	@Override
	public boolean hasNext() {
		return frameIndex < frames.size();
	}

	@Override
	public int getFrequency() {
		return frequency;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public void close() {
		frameIndex = 0;
	}

	@Override
	public short[] readSamples() {
		AudioFrame frame = frames.get(frameIndex);
		frameIndex++;
		return frame.samples;
	}

}
