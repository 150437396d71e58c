/*
 * Plays audio through one shared MediaPlayer. play resets the player before loading a new file
 * descriptor, so a new clip replaces the current one. The listener's onStop fires both when
 * playback completes and when stop is called.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 语音播放 (一个 MediaPlayer)
 */
public class MediaUtil {

	private static MediaUtil instance;
	private final MediaPlayer player = new MediaPlayer();
	private EventListener eventListener;

	private MediaUtil() {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (eventListener != null) {
					eventListener.onStop();
				}
			}
		});
	}

	public static synchronized MediaUtil getInstance() {
		if (instance == null) {
			instance = new MediaUtil();
		}
		return instance;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void play(FileInputStream inputStream) {
		try {
			player.reset();
			// prepare runs synchronously on the caller's thread; IO errors are printed and leave
			// the reset player idle.
			player.setDataSource(inputStream.getFD());
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		player.stop();
		if (eventListener != null) {
			eventListener.onStop();
		}
	}

	/** 播放停止 (播完或被停) */
	public interface EventListener {
		void onStop();
	}
}
