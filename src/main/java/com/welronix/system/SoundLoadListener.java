/*
 * Receives SoundPool load-complete events, finds the SoundEffect registered under the sample id in
 * the shared table, marks it loaded and wakes the thread waiting in its load();
 * setSoundAssignments must run before the listener is attached.
 */
package com.welronix.system;

import android.media.SoundPool;

import java.util.Hashtable;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener, Sound.SoundEffect.SoundLoadListenerInterface
{
	Hashtable<Integer, Sound.SoundEffect> soundAssignments;
	
	@Override
	public void onLoadComplete(SoundPool pool, int sampleID, int status)
	{
		Sound.SoundEffect sound;
		// load() holds this lock across pool.load and the put, so the lookup cannot run before the
		// id is stored.
		synchronized (soundAssignments) {
			sound = soundAssignments.get(sampleID);
		}

		// This shouldn't ever happen, unless we unexpectedly get an event from a pool that isn't ours
		if (sound==null) {
			System.err.println("Unable to get sound id: "+sampleID);
		} else {
			// notifyAll needs the sound's monitor, the same one its synchronized load() waits on.
			synchronized (sound) {
				sound.loaded = true;
				sound.notifyAll();
			}
		}
		
	}

	@Override
	public void setSoundAssignments(Hashtable<Integer, Sound.SoundEffect> soundAssignments)
	{
		this.soundAssignments = soundAssignments;
	}
}
