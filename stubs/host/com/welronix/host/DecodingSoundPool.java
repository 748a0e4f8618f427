/*
 * Stand-in for the device's sound decoder behind SoundPool (the host's part, see README
 * "Stand-ins"): Robolectric's SoundPool loads nothing by itself, so here every sound that is
 * asked for is reported loaded, on the main looper, as the device reports it.
 */
package com.welronix.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class DecodingSoundPool extends ShadowSoundPool {
	@Override
	@Implementation
	protected int load(Context context, final int resId, int priority) {
		int soundId = super.load(context, resId, priority);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyResourceLoaded(resId, true);
			}
		});
		return soundId;
	}
}
