package com.welronix.system;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.welronix.system.layout.Layout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p class="sdk">
 * This class represents a sound.
 * </p>
 */
public abstract class Sound
{
	/**
	 * Fields shared by every sound; volume is kept between 0.0 and 1.0 by setVolume.
	 */
	protected String soundName;
	protected boolean loops;
    protected float volume = 1.0f;
    protected int priority;
    
    /**
     * Plays through one MediaPlayer. getSoundNamed uses this for sounds of 5 seconds or more that
     * are not ogg files, and the (filename, duration) overload uses it for durations over 5
     * seconds.
     */
    private static class MediaPlayerSound extends Sound
    {
    	private MediaPlayer player;
    	private boolean paused;
    	
    	// If this is true, then the sound will be rewound to the start before playing again. Seeking with setCurrentTime sets
    	// this to false, so that the player will start wherever it was moved to.
    	private boolean rewindBeforePlay;
		protected MediaPlayerSound(String name, MediaPlayer player)
		{
			super(name);
			this.player = player;
		}
		protected MediaPlayerSound(String name)
		{
			super(name);
			// Names missing from the filemap are used directly as the file name.
			String filename = (String) soundNameTable.get(name);
			if (filename==null)
				filename = name;
			// The file name must contain a '.', or substring(0, -1) throws; "boom.ogg" looks up
			// the raw resource "boom".
			String nameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));
			ConcreteApplication application = ConcreteApplication.getConcreteApplication();
			Context context = application.getApplicationContext();
			// getIdentifier returns 0 when no raw resource has that name.
			int id = context.getResources().getIdentifier(nameWithoutExtension, "raw", application.getPackage());
			if (id==0)
				throw new RuntimeException("Couldn't find sound file named "+name+" ("+filename+")");
            player = MediaPlayer.create(context, id);
		}
		
		@Override
		public float getDuration()
		{
			// MediaPlayer reports milliseconds; 2500 becomes 2.5 seconds.
			return player.getDuration() * 0.001f;
		}
		
		@Override
		public boolean isPaused()
		{
			return paused;
		}

		@Override
		public boolean isPlaying()
		{
			return player.isPlaying();
		}

		@Override
		public void pause()
		{
			try {
				player.pause();
				// Only set once pause succeeds, so a failed pause does not make resume call start.
				paused = true;
			} catch (IllegalStateException e) {
				System.out.println("Failed to pause sound: "+soundName);
				e.printStackTrace();
			}
		}

		@Override
		public void play()
		{
			if (!preventNewSoundsAndVibration && masterSoundsEnabled)
			{
				float actualVolume = getPlayVolume();
				try {
					player.setVolume(actualVolume, actualVolume);
					if (rewindBeforePlay) {
						player.seekTo(0);
					}
					// Any later play rewinds, unless setCurrentTime runs in between.
					rewindBeforePlay = true;
					// Applied on every play, so a setLoops call takes effect on the next play.
					player.setLooping(getLoops());
					player.start();
				} catch (IllegalStateException e) {
					System.out.println("Failed to play sound: "+soundName);
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void resetVolume()
		{
			float volume = getPlayVolume();
			
			if (this == music)
				volume *= 1.0f;
			
			player.setVolume(volume, volume);

		}

		@Override
		public void resume()
		{
			if (masterSoundsEnabled)
			{
				try {
					if (paused) {
						player.start();
					}
				} catch (IllegalStateException e) {
					System.out.println("Failed to resume sound: "+soundName);
					e.printStackTrace();
				}
			}
			// Cleared even when sounds are disabled, so a later resume will not restart this
			// sound.
			paused = false;
		}

		@Override
		public void setCurrentTime(float time)
		{
			try {
				// Seconds to milliseconds: 1.25 becomes 1250.
				player.seekTo((int) (1000.0f * time));
				rewindBeforePlay = false;
			} catch (IllegalStateException e) {
				System.out.println("Failed to seek to "+time+" in sound: "+soundName);
				e.printStackTrace();
			}
		}

		@Override
		public void stop()
		{
			try {
				rewindBeforePlay = true;
				paused = false;
				// stop leaves the MediaPlayer stopped; prepare returns it to the prepared state so
				// a later start works. Exception is caught because prepare can throw IOException.
				player.stop();
				player.prepare();
			} catch (Exception e) {
				System.out.println("Failed to stop sound: "+soundName);
				e.printStackTrace();
			}
		}
    	
    }
    
	/**
	 * Short sound played on a SoundPool shared by all effects, with at most 5 streams at once.
	 */
	static class SoundEffect extends Sound
	{
		// soundID of -1 means we have not loaded the sound. Loading sets it to the id returned by the pool.
		int soundID = -1;
		/**
		 * pauseTime and startTime are wall-clock milliseconds; duration is in milliseconds.
		 */
		long pauseTime;
		long startTime;
		int duration;
		private boolean paused;
		/**
		 * -1 means no stream. It is reset by stop, by the estimated end of playback, or when
		 * another effect gets this stream id.
		 */
		int playingStream = -1;
		boolean loaded;

		private static SoundPool pool;
		/**
		 * soundAssignments maps pool sound ids to effects for the load listener. streamAssignments
		 * maps stream ids to the last effect started on them.
		 */
		private static Hashtable<Integer, SoundEffect> soundAssignments;
		private static Hashtable<Integer, SoundEffect> streamAssignments; 
		private static Method setOnLoadCompleteListener;
		
		static {
			// SoundPool.setOnLoadCompleteListener is not available on older versions, so it is looked up by reflection.
			// Without it, a different method of ensuring the sound gets loaded before we use it is needed.
			try {
				// The listener interface is looked up by name, so this class still loads when the
				// interface is absent.
				setOnLoadCompleteListener = SoundPool.class.getMethod("setOnLoadCompleteListener", Class.forName("android.media.SoundPool$OnLoadCompleteListener"));
			} catch (Throwable e) {
				System.err.println("Sound: On load complete listener not available (expected on < 2.2). Using wait workaround.");
			}
		}
		/**
		 * Lets load configure SoundLoadListener without naming it, since that class implements a
		 * SoundPool interface that may not exist.
		 */
		interface SoundLoadListenerInterface {
			public void setSoundAssignments(Hashtable<Integer, SoundEffect> soundAssignments);
		}

		protected SoundEffect(String name, int duration) {
			super(name);
			this.duration = duration;
		}

		@Override
		public float getDuration() {
			return 0.001f * duration;
		}

		@Override
		public boolean isPaused()
		{
			// A paused effect whose stream was taken by another effect no longer counts as paused.
			if (paused)
			{
				if (playingStream==-1)
					paused = false;
				else
					return true;
			}
			return false;
		}

		@Override
		public boolean isPlaying()
		{
			if (paused || playingStream==-1)
				return false;
			// SoundPool gives no completion callback, so the end is estimated from the clock:
			// startTime 1000 and duration 800 means it has stopped by 1800.
			if (!loops && System.currentTimeMillis()>=startTime+duration)
			{
				playingStream = -1;
				return false;
			}
			return true;
		}

		@Override
		public void pause()
		{
			if (isPlaying()) {
				pool.pause(playingStream);
				// Recorded so resume can shift startTime by the length of the pause.
				pauseTime = System.currentTimeMillis();
				paused = true;
			}
		}

		@Override
		public void play()
		{
			if (!preventNewSoundsAndVibration && masterSoundsEnabled)
			{
				if (!loaded)
					load();
				float actualVolume = getPlayVolume();

				// Here lower values mean higher priority, but SoundPool favours larger numbers, so
				// p >= 0 maps to MAX_VALUE - p: 0 gives MAX_VALUE, 10 gives MAX_VALUE - 10.
				// Negative values keep MAX_VALUE.
				int priority = Integer.MAX_VALUE;
				if (this.priority>=0)
					priority = priority - this.priority;
				
				// If we don't have the ability to handle OnLoadComplete events, there's no way to check if the sound has finished
				// loading. Notably, if it hasn't finished loading yet, the play will fail and return stream 0. Therefore, we'll just
				// keep trying until it succeeds, with a 15ms sleep in between so we're not constantly hammering the CPU.
				playingStream = pool.play(soundID, actualVolume, actualVolume, priority, loops?-1:0, 1f); 
				while (setOnLoadCompleteListener == null && playingStream==0) 
				{ 
					try 
					{ 
						Thread.sleep(15);
					} catch (InterruptedException e) {
					} 
					playingStream = pool.play(soundID, actualVolume, actualVolume, priority, loops?-1:0, 1f); 
				} 
				
				paused = false;
				// Restarted on every play; isPlaying measures the duration from here.
				startTime = System.currentTimeMillis();
				
				// If a sound is stopped, the stream gets reused by other sounds. Therefore, we have to tell the sound currently using the
				// stream that its playingStream is invalid. We keep track of the sound assigned to each stream in order to do that.
				SoundEffect soundAtStream = streamAssignments.get(playingStream);
				if (soundAtStream!=this && soundAtStream!=null)
					soundAtStream.playingStream = -1;
				streamAssignments.put(playingStream, this);
			}
		}

		@Override
		protected void resetVolume()
		{
			// Only a live or paused stream can take a new volume; otherwise getPlayVolume applies
			// it on the next play.
			if (isPlaying() || isPaused()) {
				float volume = getPlayVolume();
				
				if (this == music)
					volume *= 1.0f;
				
				pool.setVolume(playingStream, volume, volume);
			}
		}

		@Override
		public void resume()
		{
			if (paused && playingStream != -1) {
				pool.resume(playingStream);
				// Paused at 5000 and resumed at 7000 moves startTime on by 2000, so the remaining
				// play time is unchanged.
				startTime += System.currentTimeMillis()-pauseTime;
			}
			paused = false;
		}

		@Override
		public void setCurrentTime(float time)
		{
			// You can't seek on a SoundPool. Just throw an exception
			System.err.println(" *** Calling setCurrentTime on a SoundEffect ("+soundName+"). That's not supported.");
			throw new UnsupportedOperationException("setCurrentTime unsupported on soundEffects");
		}

		@Override
		public void stop()
		{
			if (isPlaying() || isPaused()) {
				pool.stop(playingStream);
				// Released at once, so the estimated end no longer applies.
				playingStream = -1;
			}
			paused = false;
		}

		@Override
		public synchronized void load()
		{
			// soundID -1 means the sound was never loaded; later calls return at once.
			if (soundID == -1) {
				ConcreteApplication application = ConcreteApplication.getConcreteApplication();
				Context context = application.getApplicationContext();

				if (pool==null) {
					// The pool is created lazily on the first load: 5 streams on the music stream,
					// quality 0.
					pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

					soundAssignments = new Hashtable<Integer, SoundEffect>();
					streamAssignments = new Hashtable<Integer, SoundEffect>();
					
					// If we have the onLoadComplete listener, attach ourselves to it
					if (setOnLoadCompleteListener!=null) {
						try {
							// Created by name, so Sound has no compile-time link to a class that
							// needs the listener interface.
							SoundLoadListenerInterface listener = (SoundLoadListenerInterface) Class.forName("com.welronix.system.SoundLoadListener").newInstance();
							listener.setSoundAssignments(soundAssignments);
			                setOnLoadCompleteListener.invoke(pool, listener);   
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}			
				}

				String filename = (String) soundNameTable.get(soundName);
				if (filename == null)
					filename = soundName;
				String nameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));

				// The listener locks the same table. This ensures the id is recorded before a
				// completion event can look it up.
				synchronized (soundAssignments) {
					int id = context.getResources().getIdentifier(nameWithoutExtension, "raw", application.getPackage());
					// Unlike the other lookups, a missing resource only logs here and the load
					// goes ahead with id 0.
					if (id==0) {
						System.err.println("Couldn't find sound named "+soundName+" ("+filename+"). Trouble ahead!");
					}
					soundID = pool.load(context, id, 1);
					soundAssignments.put(soundID, this); // Put the soundID -> SoundEffect relation in for use later
				}

				// If we are using a real onLoadComplete listener, wait for that to let us know the sound is loaded. Otherwise
				// we don't have that completion handler, so we'll just set loaded to true and call it good.
				if (setOnLoadCompleteListener!=null) {
					// The loop repeats after wakeups that arrive before loaded is set.
					while (!loaded) {
						// wait without a timeout until the listener sets the loaded flag
						try {
							wait();
						} catch (InterruptedException e) { /* ok */ }
					}
				} else {
					// Without the listener, play() retries until the pool accepts the sound.
					loaded = true;
				}
			}
		}
	}

    /**
     * Maps logical sound names to file names, from "sounds.filemap".
     */
    static Hashtable soundNameTable;
	private static boolean appPaused;
	private static boolean appHasFocus;
	
	/**
	 * Sounds paused when the app paused, resumed by doResume; null when nothing is pending.
	 */
	private static Vector resumeOnResume;
	
	/**
	 * The real starting values are read from preferences in the static block below.
	 */
	private static boolean masterSoundsEnabled = false;
    private static boolean vibrateEnabled = true;
	private static Vibrator vibrator;

    private static boolean musicEnabled = true;
	private static Sound music;
	/**
	 * True between playMusic and stopMusic; ensureMusicPlaying restarts music only while it is
	 * set.
	 */
	private static boolean playingMusic;
	
	/**
	 * Prevents new sounds from playing, but doesn't stop existing sounds (so if, say, you show an alert dialog, you may want to set
	 * this to true while the dialog is showing). This also prevents vibration through vibrate().
	 */
	public static boolean preventNewSoundsAndVibration = false;

	/**
	 * Caches one Sound per name; it is also the lock for the enable toggles.
	 */
	private static Hashtable soundTable = new Hashtable();

	static {
		Preferences p = Preferences.getSharedPreferences();
		// Preferences hold the negated "disabled" flags, matching the writes in the setters.
		masterSoundsEnabled = !p.getBoolean("soundDisabled");
		vibrateEnabled = !p.getBoolean("vibrateDisabled");
		musicEnabled = !p.getBoolean("musicDisabled");

		soundNameTable = Layout.getDefaultResources().getChildDictionary("sounds.filemap", true);

		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		
		// On pause we grab a list of all the playing sounds and pause them, so that exactly that collection is resumed later.
		app.runBeforePause(new Runnable() {
			@Override
			public void run() {
				appPaused = true;
				
				// Collected before pausing, because paused sounds report that they are not
				// playing.
				resumeOnResume = getPlayingSounds();
				if (resumeOnResume!=null) {
					for (int i = 0, n = resumeOnResume.size(); i < n; i++) {
						Sound sound = (Sound) resumeOnResume.elementAt(i);
						sound.pause();
					}
				}
			}          
        });

		app.runBeforeResume(new Runnable() {
			@Override
			public void run() {
				appPaused = false;
				
				// If we don't have focus on resume, we can't restart sounds and music. They will get restarted when we get the
				// focus gained event.
				doResume();
			}            
        });
		
		app.runBeforeFocusLost(new Runnable() {
			@Override
			public void run() {
				appHasFocus = false;
			}			
		});
		
		app.runBeforeFocusGained(new Runnable() {
			@Override
			public void run() {
				appHasFocus = true;
				
				// Restart the sounds and music if we aren't paused. If we are, this will be restarted when the app resumes.
				doResume();		
			}			
		});
	}
	
	/**
	 * Restarts any sounds that were playing before the app paused fired.
	 */
	private static void doResume()
	{
		// Runs only when the app is both resumed and focused, so whichever event comes last
		// restarts the sounds. Clearing the list stops a second restart.
		if (!appPaused && appHasFocus) {
			if (resumeOnResume!=null)
			{
				for (int i = 0, n = resumeOnResume.size(); i < n; i++) {
					Sound sound = (Sound) resumeOnResume.elementAt(i);
					sound.resume();
				}
			}
			resumeOnResume = null;
		}
	}
	
	/**
	 * Makes sure that the music is playing if it should be.
	 */
	public static void ensureMusicPlaying() {
		if (music!=null && playingMusic && musicEnabled && !music.isPlaying())
		{
			music.setLoops(true);
			music.play();
		}
	}
	
	/** Returns whether or not music is enabled. Music can be turned off separately from other sounds.
	 */
	public static boolean getMusicEnabled() 
	{
		return musicEnabled;
	}
	
	/**
	 * Returns a list of all the sounds that are currently playing.
	 */
	public static Vector<Sound> getPlayingSounds()
	{
		Vector<Sound> playing = new Vector<Sound>();
		Enumeration enumeration = soundTable.elements();
		while (enumeration.hasMoreElements()) {
			Sound sound = (Sound) enumeration.nextElement();
			// Skip LongSounds, since we get them when we call getPlayingLongSounds
			if (!(sound instanceof LongSound)) {
				if (sound.isPlaying())
					playing.addElement(sound);
			}
		}
		// LongSound keeps its own list of playing sounds.
		playing.addAll(LongSound.getPlayingLongSounds());
		return playing;
	}

	/**
	 * Get a sound, loading it first if necessary. Short sounds become sound effects; longer ones become long sounds
	 * (for ogg files) or media player sounds.
	 * @param name The name of the sound to load.
	 */
	public static Sound getSoundNamed(String name)
	{
		// The lock ensures concurrent lookups create only one Sound per name.
		synchronized (soundTable) {
			Sound result = (Sound) soundTable.get(name); 
			if (result==null)
			{
				String filename = (String) soundNameTable.get(name);
				if (filename==null)
					filename = name;
				String nameWithoutExtension = filename.substring(0, filename.lastIndexOf('.'));
				ConcreteApplication application = ConcreteApplication.getConcreteApplication();
				Context context = application.getApplicationContext();
				int id = context.getResources().getIdentifier(nameWithoutExtension, "raw", application.getPackage());
				if (id==0)
					throw new RuntimeException("Couldn't find sound file named "+name+" ("+filename+")");
				try
				{
					MediaPlayer player = MediaPlayer.create(context, id);
					// A MediaPlayer is created only to measure the length. Under 5000 ms gives a
					// SoundEffect; longer ogg files give a LongSound; anything else keeps this
					// player.
					int duration = player.getDuration();
					if (duration<5000)
					{
						player.release();
						result = new Sound.SoundEffect(name, duration);
					}
					else
					{
						if (filename.endsWith("ogg")) {
							player.release();
							result = new LongSound(name);
						} else
							result = new MediaPlayerSound(name, player);
					}
					// On failure nothing is cached and null is returned, so the next call tries
					// again.
					soundTable.put(name, result);
				}
				catch (Exception e)
				{
					System.err.println("Error loading sound "+name+" ("+filename+")");
					e.printStackTrace();
				}
			}
			return result;
		}
    }

    public static Sound getSoundNamed(String filename, float duration)
    {
		synchronized (soundTable) {
			Sound result = (Sound) soundTable.get(filename);
			if (result==null)
			{
				// Duration here is in seconds and 5 is inclusive: 2.5 gives a SoundEffect of 2500
				// ms.
				if (duration<=5) {
					result = new Sound.SoundEffect(filename, (int) (duration * 1000));
				} else {
					result = new MediaPlayerSound(filename);
				}
				soundTable.put(filename, result);
			}
			return result;
		}
    }
    
    public static boolean getSoundsEnabled()
    {
        return masterSoundsEnabled;
    }
    
    public static boolean getVibrateEnabled()
    {
    	return vibrateEnabled;
    }
    
    /**
     * Starts music playing. It will stop on stopMusic(); you'll have to call playMusic() to start it again.
     */
    public static void playMusic()
    {
    	// Stays true after stopMusic is undone, so later ensureMusicPlaying calls restart the
    	// music.
    	playingMusic = true;
    	ensureMusicPlaying();
    }
    
    /**
     * Sets the music to be played and starts it on a loop if music is playing and enabled. Passing null stops the
     * current music.
     * @param filename Name of the new music.
     */
    public static void setMusic(String filename)
    {
    	if (filename != null) {
        	Sound newMusic = Sound.getSoundNamed(filename);
        	// The cache returns the same instance for the same name.
        	if (newMusic!=music) // if it turns out they are the same, we don't need to do anything
        	{
        		if (newMusic==null)
        		{ // they didn't pass in a null, so something went wrong
        			music.stop();
        			music = null;
        		}
        		if (music != null)
        			music.stop();
        		music = newMusic;
        		ensureMusicPlaying();
        	}
    	}
    	else if (music != null) {
    		music.stop();
    		music = null;
    	}
    }
    
    public static void setMusicEnabled(boolean enable) 
    {
    	// An unchanged value returns early, without writing preferences.
    	if (enable == musicEnabled)
    		return;
    	synchronized (soundTable) {
    		musicEnabled = enable;
    		if (enable)
    			ensureMusicPlaying();
    		else if (music!=null)
    			music.stop();
    	}
        
        Preferences.getSharedPreferences().set("musicDisabled", !enable);
    }
    
    public static void setSoundsEnabled(boolean enable)
    {
    	if (enable==masterSoundsEnabled)
    		return;
    	synchronized (soundTable) {
	        masterSoundsEnabled = enable;
	        // Disabling stops every cached sound. Enabling restarts only the music; effects play
	        // again on their next play().
	        if (!enable) {
		        Enumeration enumeration = soundTable.elements();
		        while (enumeration.hasMoreElements())
		        {
		            Sound sound = (Sound) enumeration.nextElement();
		            sound.stop();
		        }
	        } else {
	        	ensureMusicPlaying();
	        }
    	}
        Preferences.getSharedPreferences().set("soundDisabled", !enable);
    }

    public static void setVibrateEnabled(boolean enable)
    {
    	// Always writes the preference, even when the value is unchanged.
    	vibrateEnabled = enable;
        Preferences.getSharedPreferences().set("vibrateDisabled", !enable);
    }
    
    public static void stopMusic() 
    {
    	playingMusic = false;
    	if(music != null) {
    		music.stop();
    	}
    }
    
    public static void vibrate()
    {
    	if (!preventNewSoundsAndVibration)
    		vibrate(400);
    }
    
    public static void vibrate(int duration)
    {
    	if (vibrateEnabled) {
    		if (vibrator==null) {
    			// The vibrator service is fetched once, on the first vibration.
    			vibrator = (Vibrator) ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    		}
    		vibrator.vibrate(duration);
    	}
    }

    protected Sound(String soundName)
    {
        this.soundName = soundName;
    }
    
    /**
     * Returns the duration of this sound in seconds.
     */
	public abstract float getDuration();
	
	/**
	 * Returns whether this sound should loop.
	 */
	public boolean getLoops()
	{
		return loops;
	}
    
    protected float getPlayVolume() {
        return volume;
    }
    
    public int getPriority()
    {
        return priority;
    }
    
    /**
     * Returns the volume on a scale in the range 0.0f to 1.0f.
     */
    public float getVolume()
    {
        return volume;
    }
    
    /**
     * Returns whether this sound is currently paused.
     * 
     * @return The paused status of this sound.
     */
	public abstract boolean isPaused();
	
	/**
	 * Returns whether this sound is currently playing.
	 * 
	 * @return The playing status of this sound.
	 */
    public abstract boolean isPlaying();
    
    /**
     * Attempts to load this sound into memory, so there is no delay when the sound is played.
     * Normally this is not necessary; it is called automatically when the sound
     * is first played. It may be useful as an optimization if you expect to
     * play a slow sound when performance is critical, such as when entering a
     * new level.
     */
    public void load()
    {
        // By default, does nothing
    }
    
    /**
     * Pause's this sound.
     */
    public abstract void pause();
    
    /**
     * Plays this sound.
     */
    public abstract void play();

    /**
     * Plays this sound. The start time is ignored and the sound just starts playing immediately.
     * 
     * @param startTime When to start playing in milliseconds
     */
    public void play(int startTime) {
    	// startTime is ignored.
    	play();
    }
    
    protected abstract void resetVolume();
    
    /**
     * Resumes this sound. If the sound was not paused, will do nothing.
     */
	public abstract void resume();

	/**
     * Sets the current position of the sound.  This can be used to skip forward or backwards in time.
     * 
     * @param time The time offset in seconds from the beginning of the file. 
     */
	public abstract void setCurrentTime(float time);
	
	/**
     * Sets whether this sound should loop. By default sounds do not loop.
     * 
     * @param loops Whether this sound should loop.
     */
	public void setLoops(boolean loops)
	{
		this.loops = loops;
	}
	
    /**
     * Higher priority sounds take precedence over lower priority sounds when new sounds are being played. Lower
     * priority values are higher priority.
     * 
     * @param priority The priority of this sound.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    /**
     * Sets the volume of this sound.
     * 
     * @param volume
     *            A number between 0.0 and 1.0 representing the volume.
     */
    public void setVolume(float volume)
    {
    	// Clamped to 0.0–1.0: 1.5 becomes 1.0 and -0.2 becomes 0.0. The player is updated only
    	// when the value changes.
    	if (volume > 1.0f) {
    		volume = 1.0f;
    	} else if (volume < 0.0f) {
    		volume = 0.0f;
    	}
    	if (this.volume != volume) {
        	this.volume = volume;
        	resetVolume();
    	}
    }
    
    /**
     * Stops this sound.
     */
    public abstract void stop();
    
    @Override
	public String toString()
	{
		return soundName;
	}
}
