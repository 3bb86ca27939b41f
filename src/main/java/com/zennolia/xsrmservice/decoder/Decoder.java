/*
 * Defines a pull-style audio source: query frequency and channels, call readSamples while hasNext
 * is true, then close.
 */
package com.zennolia.xsrmservice.decoder;

import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.DecoderException;

public interface Decoder {

	public int getFrequency();

	public int getChannels();

	public float getTimeAt(long sampleIndex);

	public short[] readSamples() throws BitstreamException, DecoderException;

	public boolean hasNext();

	public void close() throws BitstreamException;

}
