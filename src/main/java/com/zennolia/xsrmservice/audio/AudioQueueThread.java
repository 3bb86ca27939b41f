/*
 * Runs a consumer thread that takes audio frames off a blocking queue and passes each to
 * processFrame. It stops when requestStop is called, or once a frame marked by setEndFrame has
 * been processed. After a normal stop with an end frame marked, it posts message 2 to the handler
 * with that frame as its object. Producers call enqueue. In debug mode enqueue also records each
 * frame, as a copy when copyFrames is set. In synchronous mode it handles the frame on the
 * caller's thread instead of queueing it.
 */
package com.zennolia.xsrmservice.audio;

import android.os.Handler;
import android.util.Log;

import com.zennolia.xsrmservice.AppConfig;
import com.zennolia.xsrmservice.FrameListener;
import com.zennolia.xsrmservice.score.AudioFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioQueueThread extends Thread implements ProcessingHandler.Callback2, FrameListener {
	protected volatile AudioFrame endFrame;
	protected AudioFrame lastFrame;
	protected volatile boolean endMarked;

	protected Handler handler = null;
	protected BlockingQueue<AudioFrame> queue = new LinkedBlockingQueue<AudioFrame>();
	/**
	 * Volatile so that a requestStop from another thread is seen by the polling loop.
	 */
	protected volatile boolean stopped = false;

	protected boolean copyFrames;
	protected List<AudioFrame> recordedFrames;
	protected boolean synchronous;

	public AudioQueueThread() {
		stopped = false;
		endMarked = false;

		recordedFrames = new ArrayList<AudioFrame>();
	}

	@Override
	public void run() {
		super.run();
		try {
			while (!stopped) {
				AudioFrame frame;
				// The 100 ms timeout makes the loop recheck the stopped flag even when no frames
				// arrive.
				frame = queue.poll(100, TimeUnit.MILLISECONDS);
				while (frame != null && !stopped) {
					processFrame(frame);
					lastFrame = frame;
					// This is an identity check, so only the exact marked frame object ends
					// processing.
					if (endMarked && frame == endFrame)
						stopped = true;
					frame = queue.poll(100, TimeUnit.MILLISECONDS);
				}
				// Catches the case where setEndFrame named a frame that had already been
				// processed, which the check inside the loop missed.
				if (endMarked && lastFrame == endFrame)
					stopped = true;
			}
			// This also runs after requestStop if an end frame was marked, so setHandler must have
			// been called by then.
			if (endMarked)
				handler.sendMessage(handler.obtainMessage(2, endFrame));
		} catch (Exception e) {
			Log.e("XSRMService", String.valueOf(e.getMessage()));
			e.printStackTrace();
			stopped = true;
			// The onStop hook runs only on this exception path, not on a normal stop.
			onStop();
		}
		stopped = true;
	}

	protected void onStop() {
	}

	protected void processFrame(AudioFrame frame) {
		handleFrame(frame);
	}

	public List<AudioFrame> getRecordedFrames() {
		return recordedFrames;
	}

	protected void handleFrame(AudioFrame frame) {
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void requestStop() {
		stopped = true;
	}

	@Override
	public void enqueue(AudioFrame frame) {
		if (AppConfig.debugMode) {
			if (copyFrames) {
				short[] newAudio = frame.samples;
				short[] audio = new short[newAudio.length];
				System.arraycopy(newAudio, 0, audio, 0, newAudio.length);
				AudioFrame newFrame = new AudioFrame(audio, frame.timestamp);
				recordedFrames.add(newFrame);
			} else
				recordedFrames.add(frame);
		}
		// In synchronous mode the frame goes to handleFrame on the caller's thread and never
		// reaches the queue or processFrame.
		if (synchronous)
			handleFrame(frame);
		else
			queue.add(frame);
	}

	@Override
	public void setEndFrame(AudioFrame frame) {
		endFrame = frame;
		endMarked = true;
	}

	public boolean isStopped() {
		return stopped;
	}
}
