package com.zennolia.xsrmservice.decoder;

import a.a.a.c;
import a.a.a.f;
import a.a.a.i;
import a.a.a.p;

import java.io.InputStream;

public class Mp3Decoder implements Decoder {

	protected a.a.a.b bitstream;
	protected a.a.a.e synthesizer;
	protected i header;

	public Mp3Decoder(InputStream in) throws c {
		this.bitstream = new a.a.a.b(in);
		this.synthesizer = new a.a.a.e();
		this.header = bitstream.d();
		if (header.s == 0) {
			throw new c(261, null);
		}
	}

	@Override
	public float getTimeAt(long sampleIndex) {
		return header.a((int) sampleIndex);
	}

	@Override
	public boolean hasNext() {
		return header != null;
	}

	@Override
	public int getFrequency() {
		return header.c();
	}

	@Override
	public int getChannels() {
		int j = header.f();
		if (j == 3)
			return 1;
		if (j == 1 || j == 0 || j == 2)
			return 2;
		return 1;
	}

	@Override
	public void close() throws c {
		bitstream.a();
	}

	@Override
	public short[] readSamples() throws c, f {
		p output = synthesizer.a(header, bitstream);
		short[] rawSamples = null;
		if (output instanceof p) {
			short[] buf = output.b();
			int len = output.c();
			rawSamples = new short[len];
			System.arraycopy(buf, 0, rawSamples, 0, len);
		}
		bitstream.b();
		header = bitstream.d();
		return rawSamples;
	}
}
