/*
 * Background worker that finds recordings in the service's record directory, encodes them to MP3
 * through JNIMp3Encode, and drives their upload state kept in the "rec_map" shared preferences.
 * The run loop rescans the directory on request, queues recordings that still need encoding, and
 * drains the queue one task at a time. The preferences map res_<taskId> to a record id and
 * rem_<recordId> to an upload status. handleTask reads these to delete finished files or to post
 * message 28 to the handler. The queue and pendingIds are used only on this thread, while the
 * volatile flags are set from others.
 */
package com.zennolia.xsrmservice.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.zennolia.xsrmservice.JNIMp3Encode;
import com.zennolia.xsrmservice.PlaybackThread;
import com.zennolia.xsrmservice.XSRMService;
import com.zennolia.xsrmservice.score.FileSuffixes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConvertThread extends Thread {

	/**
	 * Weak so the thread does not keep the context alive. It is null when the thread is built
	 * without a context, and then handleTask does nothing.
	 */
	protected WeakReference<Context> contextRef;
	/**
	 * Must be set before any recording reaches a status that sends a message, because handleTask
	 * calls it without a null check.
	 */
	protected Handler handler = null;

	/**
	 * Holds recordings still to be encoded. scanCacheDir fills it and run drains it.
	 */
	protected BlockingQueue<ConvertTask> queue = new LinkedBlockingQueue<ConvertTask>();

	protected volatile boolean stopped = false;
	/**
	 * Starts true so the first loop pass scans the directory.
	 */
	protected volatile boolean scanRequested = true;
	/**
	 * Lets entries already at upload status 1 be sent again. scanCacheDir clears it at the end of
	 * each scan.
	 */
	protected volatile boolean paused;

	/**
	 * Task ids that are queued but not yet converted, so repeated scans never queue the same id
	 * twice.
	 */
	protected Set<Long> pendingIds = new HashSet<Long>();

	public ConvertThread(Context context) {
		if (context != null) {
			contextRef = new WeakReference<Context>(context);
		}
		this.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Returns the Context if the weak reference is still valid, else null.
	 */
	protected Context getContext() {
		if (contextRef == null)
			return null;
		return contextRef.get();
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	public void setPaused(boolean pause){
		this.paused = pause;
	}
	public void requestScan(){
		this.scanRequested = true;
	}
	public void quit(){
		this.stopped = true;
	}

	@Override
	public void run() {
		try{
			// The stop flag is seen only between tasks or after a poll times out, so a task in
			// progress always finishes.
			while (!stopped) {
				// A requested scan runs only after the queue has stayed empty for a full poll
				// timeout, because the inner loop keeps draining while tasks arrive.
				if (scanRequested) {
					scanCacheDir();
				}

				// poll with a timeout so the stop flag and scan requests are rechecked
				ConvertTask task = queue.poll(5000, TimeUnit.MILLISECONDS);
				while (task != null && !stopped) {
					// a file that fails to convert stops neither the thread nor the others
					try {
						convertTask(task);
					} catch (IOException e) {
						Log.e("XSRMService", String.valueOf(e.getMessage()));
					}
					task = queue.poll(5000, TimeUnit.MILLISECONDS);
				}
			}
		}catch (Exception e) {
			// Any other exception, including InterruptedException from poll, ends the loop and the
			// thread.
			Log.e("XSRMService", e.getMessage());
			e.printStackTrace();
			stopped = true;
		}
		stopped = true;
	}
	
	protected void scanCacheDir(){

		final String recordDir = XSRMService.getRecDir();
		File dir = new File(recordDir);
		if(!dir.exists()){
			dir.mkdir();
		}

		String[] pcm_files = dir.list(
				new FilenameFilter() {
					File f;
					public boolean accept(File dir, String filename) {
						f = new File(dir.getAbsolutePath()+"/"+filename);
						if(filename.endsWith("")&&!f.isDirectory())
							return true;
						return false;
					}
				}
		);
		if(pcm_files!=null&&pcm_files.length>0) {
			for (int i = 0; i < pcm_files.length; i++) {
				String fileName = pcm_files[i];
				String cacheFilePath = recordDir + "/" + fileName;

				// The task id is the text before the first underscore, for example 42 for a name
				// starting with "42_". A name without a numeric prefix keeps -1.
				long taskId = -1;
				try {
					String[] temps = pcm_files[i].split("_");
					taskId = Long.parseLong(temps[0]);
				} catch (Exception e) {
				}

				File mp3File = new File(cacheFilePath.replace("",
						"." + FileSuffixes.get("")));

				// If the derived output file already exists, encoding is done and the upload state
				// is handled directly. Otherwise the recording is queued once, and only when its
				// id is positive.
				if (mp3File.exists()) {
					ConvertTask task = new ConvertTask(taskId);
					task.fileName = fileName;
					task.filePath = cacheFilePath;
					handleTask(task);
				} else {
					if (taskId > 0 && !pendingIds.contains(taskId)) {
						pendingIds.add(taskId);
						ConvertTask task = new ConvertTask(taskId);
						task.fileName = fileName;
						task.filePath = cacheFilePath;
						this.queue.add(task);
					}
				}
			}
		}

		String[] mid_files = dir.list(
				new FilenameFilter() {
					File f;
					public boolean accept(File dir, String filename) {
						f = new File(dir.getAbsolutePath()+"/"+filename);
						if(filename.endsWith(".mid")&&!f.isDirectory())
							return true;
						return false;
					}
				}
		);
		if(mid_files!=null&&mid_files.length>0) {
			for (int i = 0; i < mid_files.length; i++) {
				String fileName = mid_files[i];
				String cacheFilePath = recordDir + "/" + fileName;

				long taskId = -1;
				try {
					String[] temps = mid_files[i].split("_");
					taskId = Long.parseLong(temps[0]);
				} catch (Exception e) {
				}

				// This checks the listed file itself, so each .mid file found goes straight to
				// handleTask without encoding.
				File mp3File = new File(cacheFilePath);

				if (mp3File.exists()) {
					ConvertTask task = new ConvertTask(taskId);
					task.kind = "mid";
					task.fileName = fileName;
					task.filePath = cacheFilePath;
					handleTask(task);
				}
			}
		}

		// Both flags are reset only after both passes, so a pause affects the status-1 entries of
		// a single scan.
		this.scanRequested = false;
		this.paused = false;
	}

	/**
	 * Acts on the upload status of one recording. Nothing happens without a context, without both
	 * the res_ and rem_ entries, or for statuses other than 0, 1 and 2.
	 */
	protected void handleTask(ConvertTask task) {

		if(task.kind.equals("mid")) {
			Context context = getContext();
			if (context == null) {
				return;
			}

			SharedPreferences pref = context.getSharedPreferences("rec_map", Context.MODE_PRIVATE);

			String res_key = "res_" + task.taskId;
			if (pref.contains(res_key)) {
				long record_id = pref.getLong(res_key, 0);

				String rem_key = "rem_" + record_id;
				if (pref.contains(rem_key)) {
					int upload_status = pref.getInt(rem_key, 0);
					// status 2: done, the local file and its entries are dropped
					if (upload_status == 2) {
						new File(task.filePath).delete();
						SharedPreferences.Editor edit = pref.edit();
						edit.remove(res_key);
						edit.remove(rem_key);
						edit.apply();
					} else if (upload_status == 0
							|| (upload_status == 1 && paused)) {

						// Status 0, or status 1 while paused, is marked 1 before the message goes
						// out, so a later scan without a pause will not send it again.
						SharedPreferences.Editor edit = pref.edit();
						edit.putInt(rem_key, 1);
						edit.apply();

						// Message 28 carries taskId, record id, file name and file path, in that
						// order, as an Object array.
						Object[] uploadParams = new Object[4];
						uploadParams[0] = task.taskId;
						uploadParams[1] = record_id;
						String file = task.fileName;
						uploadParams[2] = file;
						uploadParams[3] = task.filePath;
						handler.sendMessage(handler.obtainMessage(28, uploadParams));
					}
				}
			}
		}else {

			// Same status handling as the mid branch; only the file name and path sent with the
			// message differ.
			Context context = getContext();
			if (context == null) {
				return;
			}

			SharedPreferences pref = context.getSharedPreferences("rec_map", Context.MODE_PRIVATE);

			String res_key = "res_" + task.taskId;
			if (pref.contains(res_key)) {
				long record_id = pref.getLong(res_key, 0);

				String rem_key = "rem_" + record_id;
				if (pref.contains(rem_key)) {
					int upload_status = pref.getInt(rem_key, 0);
					// status 2: done, the local file and its entries are dropped
					if (upload_status == 2) {
						new File(task.filePath).delete();
						SharedPreferences.Editor edit = pref.edit();
						edit.remove(res_key);
						edit.remove(rem_key);
						edit.apply();
					} else if (upload_status == 0
							|| (upload_status == 1 && paused)) {

						SharedPreferences.Editor edit = pref.edit();
						edit.putInt(rem_key, 1);
						edit.apply();

						Object[] uploadParams = new Object[4];
						uploadParams[0] = task.taskId;
						uploadParams[1] = record_id;
						String file = task.fileName.replace("", "." + FileSuffixes.get(""));
						uploadParams[2] = file;
						file = task.filePath.replace("", "." + FileSuffixes.get(""));
						uploadParams[3] = file;
						handler.sendMessage(handler.obtainMessage(28, uploadParams));
					}
				}
			}
		}
	}

	/**
	 * Mid tasks skip encoding, while other tasks encode the source file and then run the upload
	 * step. If encoding throws, the id stays in pendingIds, so later scans do not queue it again.
	 */
	protected void convertTask(ConvertTask task) throws IOException {
		if(task.kind.equals("mid")){
			this.pendingIds.remove(task.taskId);
			handleTask(task);
		}else {

			File pcmFile = new File(task.filePath);

			// When the source file is gone, its mapping entries are removed so the recording is
			// forgotten.
			if (!pcmFile.exists()) {
				Context context = getContext();
				if (context == null) {
					return;
				}
				SharedPreferences pref = context.getSharedPreferences("rec_map", Context.MODE_PRIVATE);

				String res_key = "res_" + task.taskId;
				if (pref.contains(res_key)) {
					long record_id = pref.getLong(res_key, 0);

					String rem_key = "rem_" + record_id;
					if (pref.contains(rem_key)) {
						SharedPreferences.Editor edit = pref.edit();
						edit.remove(res_key);
						edit.remove(rem_key);
						edit.apply();
					}
				}

				this.pendingIds.remove(task.taskId);
				return;
			}

			String mp3FilePath = task.filePath.replace("", "");

			final int BUFFER_SIZE = PlaybackThread.bufferSize / 2;
			short[] lBuffer = new short[BUFFER_SIZE];

			File file = new File(mp3FilePath);

			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			FileInputStream fis = new FileInputStream(pcmFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);

			int pos = 0;
			// readShort reads big-endian 16-bit samples. Requiring more than one available byte
			// stops before a trailing odd byte.
			while (dis.available() > 1) {
				lBuffer[pos] = dis.readShort();
				pos++;
				// A full block goes to the encoder and the block restarts. For example, if
				// BUFFER_SIZE were 1024, 2500 samples would give two full blocks and a final block
				// of 452.
				if (pos == BUFFER_SIZE) {
					byte[] bytes = JNIMp3Encode.encode(lBuffer, BUFFER_SIZE);
					if (bytes != null && bytes.length > 0) {
						bos.write(bytes);
					}
					pos = 0;
				}
			}
			if (pos > 0) {
				byte[] bytes = JNIMp3Encode.encode(lBuffer, pos);
				if (bytes != null && bytes.length > 0) {
					bos.write(bytes);
				}
			}
			// flush emits whatever the encoder still buffers after the last block.
			byte[] bytes = JNIMp3Encode.flush();
			if (bytes != null && bytes.length > 0) {
				bos.write(bytes);
			}
			dis.close();
			bis.close();
			fis.close();

			bos.close();
			fos.close();

			String tempPath = mp3FilePath.replace("", "." + FileSuffixes.get(""));
			File tempFile = new File(tempPath);
			// The encoded output gets its final name only after it is fully written and closed.
			file.renameTo(tempFile);

			this.pendingIds.remove(task.taskId);

			// Runs the upload step right away, which sends the recording if its status is 0.
			handleTask(task);
		}
	}

	/**
	 * kind stays empty for recordings that need encoding and is "mid" for files handled without
	 * it. taskId is -1 when the name has no numeric prefix.
	 */
	public static class ConvertTask{
		public ConvertTask(long taskId) {
			this.taskId = taskId;
		}
		public long taskId;
		public String kind = "";
		public String fileName;
		public String filePath;
	}
}
