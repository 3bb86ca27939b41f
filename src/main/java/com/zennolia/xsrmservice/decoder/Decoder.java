package com.zennolia.xsrmservice.decoder;

import a.a.a.c;
import a.a.a.f;

public interface Decoder {

	public int getFrequency();

	public int getChannels();

	public float getTimeAt(long sampleIndex);

	public short[] readSamples() throws c, f;

	public boolean hasNext();

	public void close() throws c;

}
