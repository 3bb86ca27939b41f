/*
 * Decodes an MP3 stream frame by frame through JLayer, always holding the next frame's header. The
 * constructor reads the first header, so frequency and channels are known before decoding, and
 * throws if there is none. Each readSamples call decodes the held frame and then reads the next
 * header. hasNext turns false once that header is null.
 */
package com.zennolia.xsrmservice.decoder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamErrors;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.InputStream;

public class Mp3Decoder implements Decoder {

	protected Bitstream bitstream;
	protected javazoom.jl.decoder.Decoder synthesizer;
	protected Header header;

	public Mp3Decoder(InputStream in) throws BitstreamException {
		this.bitstream = new Bitstream(in);
		this.synthesizer = new javazoom.jl.decoder.Decoder();
		this.header = bitstream.readFrame();
		if (header == null) {
			throw new BitstreamException(BitstreamErrors.INVALIDFRAME, null);
		}
	}

	@Override
	public float getTimeAt(long sampleIndex) {
		return header.total_ms((int) sampleIndex);
	}

	@Override
	public boolean hasNext() {
		return header != null;
	}

	@Override
	public int getFrequency() {
		return header.frequency();
	}

	@Override
	public int getChannels() {
		int j = header.mode();
		// Mode 3 is the MPEG single-channel mode, and modes 0 to 2 carry two channels.
		if (j == 3)
			return 1;
		if (j == 1 || j == 0 || j == 2)
			return 2;
		return 1;
	}

	@Override
	public void close() throws BitstreamException {
		bitstream.close();
	}

	@Override
	public short[] readSamples() throws BitstreamException, DecoderException {
		javazoom.jl.decoder.Obuffer output = synthesizer.decodeFrame(header, bitstream);
		short[] rawSamples = null;
		if (output instanceof SampleBuffer) {
			short[] buf = ((SampleBuffer) output).getBuffer();
			int len = ((SampleBuffer) output).getBufferLength();
			// Copies only the filled length, so the array matches this frame's sample count. Null
			// is returned when the output is not a SampleBuffer.
			rawSamples = new short[len];
			System.arraycopy(buf, 0, rawSamples, 0, len);
		}
		bitstream.closeFrame();
		header = bitstream.readFrame();
		return rawSamples;
	}
}
