/*
 * Plays 16-bit mono PCM chunks through an Android AudioTrack in streaming mode. write() starts the
 * track and queues chunks, and a thread started in the constructor drains the queue in batches
 * into one buffer and writes that to the track. The queue and the empty-round counter are shared
 * under the lock array. The thread waits after three empty rounds and write() wakes it. destroy()
 * ends the thread, stop() only halts playback, and init() builds the track once.
 */
package com.dallatia.rxcam.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;

public class AudioPlayer {
	private AudioTrack audioTrack = null;
	private String TAG = "audio";
	int bufferOffset = 0;
	private boolean isinit = false;
	private boolean isLooping = true;
	/**
	 * Counts empty polls since the last wait; it is reset only after a wait, and write notifies
	 * only once it reaches 3.
	 */
	private int count;
	/**
	 * Zero-length array used only as the monitor for the queue, the counter and wait/notify.
	 */
	private byte[] lock = new byte[0];
	/**
	 * The copy loop runs only while total < limitLen, so it relies on each queued chunk being at
	 * most oneFrameLen (960) bytes to fit in maxDataBuf.
	 */
	private int limitLen;
	private LinkedList<byte[]> audioDataList = new LinkedList<byte[]>();
	private byte[] maxDataBuf;
	private int maxDataLen;
	private int oneFrameLen = 960;

	public AudioPlayer() {
		// Passing zeros makes init fall back to 8000 Hz, so the track exists before any write;
		// later init calls only log while isinit is true.
		init(0, 0, 0);
		Log.v(TAG, "audio init");

		new Thread() {
			public void run() {
				boolean needPlay;
				int total = 0;
				int dataLength;
				byte[] buf;
				while (isLooping) {
					needPlay = false;
					synchronized (lock) {
						dataLength = audioDataList.size();
						if (dataLength == 0) {
							count = count + 1;
							// wait for new data after several empty rounds
							// destroy clears isLooping before its notify, under this lock.
							if (count >= 3 && isLooping) {
								// isLooping is checked under the lock, so a destroy that already
								// ran does not leave the thread waiting forever.
								try {
									lock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								count = 0;
							}
						}
						// With one or two queued chunks neither branch acts: the chunks stay
						// queued and the loop runs again until a third arrives.
						if (dataLength >= 3) {
							while (total < limitLen && !audioDataList.isEmpty()) {
								buf = audioDataList.poll();
								System.arraycopy(buf, 0, maxDataBuf, total,
										buf.length);
								total = total + buf.length;
							}

							// When more than 20 chunks were queued at the start of the round,
							// chunks that did not fit in maxDataBuf are discarded; in both
							// branches the copied batch is played.
							if (dataLength > 20) {
								audioDataList.clear();
								needPlay = true;
							} else {
								needPlay = true;
							}
						}
					}
					// The track write happens outside the lock, so write() callers can keep
					// queuing while AudioTrack.write blocks in stream mode.
					if (needPlay) {
						audioTrack.write(maxDataBuf, 0, total);

						total = 0;
					}

				}
			}
		}.start();

	}

	/**
	 * Flushing after pause discards audio the track has not played yet.
	 */
	private void pause() {
		if (audioTrack != null)
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
				audioTrack.pause();
				audioTrack.flush();
			}
	}

	private void play() {
		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
	}

	/**
	 * Clearing isLooping, then notifying under the lock, wakes a waiting thread, which sees the
	 * flag and exits. Exceptions from stopping the track are ignored.
	 */
	public void destroy() {
		if (audioTrack != null) {
			try {
				isLooping = false;
				synchronized (lock) {
					audioDataList.clear();
					lock.notify();
				}
				this.isinit = false;
				audioTrack.stop();
			} catch (Exception ex) {
			}
		}
	}

	public void init(int samplerate, int channel, int bit) {
		// A zero rate or bit depth selects 8000 Hz; the channel and bit arguments are otherwise
		// not read, so output is always mono 16-bit.
		if (samplerate == 0 || bit == 0) {
			Log.v(TAG, "AudioTrack param is error");
			samplerate = 8000;
		}
		if (!isinit) {
			int minBufferSize = 0;
			minBufferSize = AudioTrack.getMinBufferSize(samplerate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// Batch buffer is four times the track's minimum buffer; e.g. a 1280-byte minimum
			// gives maxDataLen 5120 and limitLen 5120 - 960 = 4160.
			maxDataLen = minBufferSize << 2;
			maxDataBuf = new byte[maxDataLen];
			limitLen = maxDataLen - oneFrameLen;
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize, AudioTrack.MODE_STREAM);
			isinit = true;
		} else {
			Log.v(TAG, "audioTrack is inited");
		}
	}

	public boolean isAudioPlayerInit() {
		return this.isinit;
	}

	/**
	 * Runs only if the track is not already stopped; queued chunks are dropped and pause plus
	 * flush discards buffered audio before stop.
	 */
	public void stop() {
		if (audioTrack != null)
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				synchronized (lock) {
					audioDataList.clear();
				}
				audioTrack.pause();
				audioTrack.flush();
				audioTrack.stop();
			}
	}

	/**
	 * The array is queued by reference, so the caller must not refill it after passing it in.
	 * Nothing is queued before the track exists.
	 */
	public void write(byte[] data) {
		if (audioTrack != null) {
			play();
			synchronized (lock) {
				audioDataList.add(data);
				if (count >= 3) {
					lock.notify();
				}
			}
		}
	}
}
