/*
 * Plays three short feedback sounds through a SoundPool and pairs the two contactless tones with
 * vibration. initSounds must run first. It builds the pool, maps each raw resource id to the
 * sample id that SoundPool.load returns, and fetches the vibrator, while a load listener sets
 * initialized once the successful loads equal the map size. playSound chooses the resource and
 * vibration for a tone, and playSingleSound waits briefly for loading and then tries to start a
 * stream.
 */
package com.velderia.cellfie.entry.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.velderia.cellfie.entry.R;

import java.util.HashMap;
import java.util.Iterator;

public class SoundManager {

	protected Log                   log;

	public    Context               context;
	public    SoundPool             soundPool;
	public    AudioManager          audioManager;
	public boolean                  initialized               = false;
	/**
	 * Holds the stream id from the latest play attempt, and stays 0 when every attempt fails,
	 * because SoundPool.play returns 0 on failure.
	 */
	public int streamId;
	public Vibrator vibrator;

	public final String             tag                       = "SoundManager";
	public final HashMap<Integer,  Integer>    soundIds              = new HashMap<>();

	public enum CellfieTones {
		ContactlessSuccess,
		ContactlessError,
		Camera
	}

	public SoundManager() {}
	public SoundManager(Log log) {
		this.log = log;
	}

	public void setInitialized(boolean b) {
		initialized = b;
	}

	public void clearSounds() {
		soundIds.clear();
	}

	public void close() {
		soundPool.release();
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public void playSound(CellfieTones tone) {
		switch(tone) {
			case ContactlessSuccess:
				playSingleSound(R.raw.approval, false);
				vibrator.vibrate(    VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
				break;
			case ContactlessError:
				playSingleSound(R.raw.decline, false);
				// Timings and amplitudes pair up as 60 ms off, 100 ms at 150, 100 ms off and 100
				// ms at 150, about 360 ms in all; repeat index -1 plays the pattern once.
				vibrator.vibrate(VibrationEffect.createWaveform(new long[]{60, 100, 100, 100},
						new int[]{0, 150, 0, 150}, -1));
				break;
			case Camera:
				playSingleSound(R.raw.camera, false);
				break;
		}
	}

	public void playSingleSound(int soundIndex, boolean bRepeat) {
		// This is the SoundPool loop value: 0 plays once and -1 repeats until the stream is
		// stopped.
		int loop = 0;
		if(bRepeat){
			loop = -1;
		}

		int init = 0;
		// Polls every 100 ms for at most 10 rounds, so playback waits about one second for loading
		// and then goes ahead even if loading has not finished.
		while(!isInitialized()) {
			if(init >= 10) {
				break;
			}
			Utils.sleep(100);
			init += 1;
		}

		if(!isInitialized() && log == null) {
			System.err.println("SoundPool NOT initialized");
		}

		// up to three attempts to start playback
		for(int i = 0; i < 3; i++) {
			// soundIndex must be a resource loaded by initSounds; for any other value, or after
			// clearSounds, get returns null and unboxing throws NullPointerException.
			int id = soundIds.get(soundIndex);
			streamId = soundPool.play(id, 1.0F, 1.0F, 1, loop, 1.0F);
			if(streamId > 0) {
				break;
			}
			Utils.sleep(300);
		}
	}


	public void reloadSound() {
		for(Iterator<Integer> it=this.soundIds.keySet().iterator(); it.hasNext() ;) {
			int id = it.next();
			// put on an existing key does not change the map's structure, so the key iteration
			// continues without ConcurrentModificationException.
			this.soundIds.put(id, this.soundPool.load(this.context, id, 1));
		}
	}


	public void reset() {
		reloadSound();
	}

	public void initSounds(Context caller) {

		context = caller;
		soundPool = (new SoundPool.Builder())
				.setAudioAttributes((new AudioAttributes.Builder())
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.setUsage(AudioAttributes.USAGE_GAME).build())
				.setMaxStreams(3).build();

		soundPool.setOnLoadCompleteListener (new SoundPool.OnLoadCompleteListener() {
			private int loaded = 0;

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Set once every sample that initSounds loads has loaded successfully (status 0).
				if(status == 0 && ++loaded == soundIds.size()) {
					initialized = true;
				}
			}
		});

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		//성공음
		int approval = R.raw.approval;
		soundIds.put(approval, soundPool.load(context, approval, 1));
		//실패음
		int decline = R.raw.decline;
		soundIds.put(decline, soundPool.load(context, decline, 1));
		int camera = R.raw.camera;
		soundIds.put(camera, soundPool.load(context, camera, 1));

		//진동
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

	}

}
