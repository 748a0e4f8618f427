package com.welronix.system;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sound implementation that works well for music and other long sound files. The audio is streamed
 * from the file into an AudioTrack while it plays.
 */
public class LongSound  extends Sound {

	/**
	 * Re-applies the stored volume to the current track, if there is one.
	 */
	@Override
	protected void resetVolume() {
		setVolume(volume);
	}

	/**
	 * Position callbacks for every LongSound run on the main thread.
	 */
	private static Handler musicHandler = new Handler(Looper.getMainLooper());
	private final String name;
	private AudioTrack audioTrack;
	private byte[] buffer;
	private int startFrame;
	private final int introStartFrame, loopStartFrame, loopEndFrame;
	private float volume = 1.0f;
	private SoundFile soundFile;
	private int sampleRate;
	private int channelCount;
	private final float duration;
	
	/**
	 * Currently active LongSounds. We track this so we know what to restart if sounds were turned off and back on
	 * or a new activity that interrupts audio gets started and then stopped
	 */
	private static List<LongSound> playingSounds = new ArrayList<LongSound>();
	
	private boolean playing;
	
	
	/**
	 * Create a LongSound that plays the given file once, from start of file to end of file
	 */
	public LongSound(String filename) {
		super(filename);
		
		this.name = filename;
		introStartFrame = 0;
		loopStartFrame = 0;
		// Integer.MAX_VALUE means no loop end; loops stays unset, so the file plays once.
		loopEndFrame = Integer.MAX_VALUE;
		
		// prepare() sets sampleRate and soundFile, which duration needs. Example: 441000 frames at
		// 44100 Hz is 10 s.
		prepare();
		duration = (float)soundFile.getDuration() / sampleRate;
	}
	

	/**
	 * Create a looping LongSound from a file. Playback starts at startFrame, proceeds until it hits endFrame,
	 * then jumps back to loopFrame.
	 */
	public LongSound(String filename, int startFrame, int loopFrame, int endFrame) {
		super(filename);
		
		this.name = filename;
		// A loop needs a positive length; getCurrentFrame divides by it.
		if (loopFrame >= endFrame) {
			throw new IllegalArgumentException("endFrame must be greater than loopFrame");
		}
		this.startFrame = startFrame;
		this.introStartFrame = startFrame;
		this.loopStartFrame = loopFrame;
		this.loopEndFrame = endFrame;
		this.loops = true;

		prepare();
		duration = (float)soundFile.getDuration() / sampleRate;
	}


	/**
	 * The playback head counts frames from 0 at the frame the track was started from, startFrame.
	 * Example: startFrame 0, loopStart 100, maxFrame 500, head 1000 gives extra 500, loopLength
	 * 400, and a result of 500 - 400 + 100 = 200.
	 */
	private int getCurrentFrame() {
		int playbackPos = -1;
		synchronized (this) {
			if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				playbackPos = audioTrack.getPlaybackHeadPosition();
			}
		}
		int currentFrame;
		if (playbackPos >= 0) {
			currentFrame = startFrame + playbackPos;
			
			// map frames played past the loop end back into the loop
			int maxFrame = Math.min(loopEndFrame, (int)(duration * sampleRate));
			if (loops && currentFrame > maxFrame) {
				int extraFramesPlayed = currentFrame - maxFrame;
				int loopLength = maxFrame - loopStartFrame;
				int extraLoopingPlayed = loopLength * (extraFramesPlayed / loopLength);
				currentFrame = extraFramesPlayed - extraLoopingPlayed + loopStartFrame;
			}
		} else {
			currentFrame = startFrame;
		}
		return currentFrame;
	}


	/**
	 * @return A collection of the active LongSounds.
	 */
	public static Collection<LongSound> getPlayingLongSounds() {
		// This is the live list, not a copy; lock on it while iterating.
		return playingSounds;
	}
	
	/**
	 * Pause all playing LongSounds while keeping them marked as playing, so that restartInterruptedMusic()
	 * can start them again.
	 */
	static void interruptMusic() {
		// pause() removes each sound from playingSounds, so iterate over a copy. The sounds are
		// then re-added and marked playing so restartInterruptedMusic() finds them.
		synchronized (playingSounds) {
			List<LongSound> interruptedSounds = new ArrayList<LongSound>(playingSounds);
			for (LongSound music : interruptedSounds) {
				music.pause();
			}
			playingSounds.addAll(interruptedSounds);
			for (LongSound music : playingSounds) {
				music.playing = true;
			}
		}
	}
	
	/**
	 * Restart all LongSounds that were interrupted (that have "playing" set to true) by interruptMusic()
	 */
	static void restartInterruptedMusic() {
		synchronized (playingSounds) {
			for (LongSound music : playingSounds) {
				// playing is already true, so play() adds no duplicate entries.
				music.play();
			}
		}
	}

	private void setInPlayingList(boolean shouldPlay) {
		synchronized (playingSounds) {
        	// The list changes only on a real transition, so a sound appears in it at most once.
        	if (playing != shouldPlay) {
        		if (shouldPlay) {
        			playingSounds.add(this);
        		} else {
        			playingSounds.remove(this);
        		}
        		playing = shouldPlay;
        	}
		}
	}


	static void soundsEnabledToggled() {
		if (Sound.getSoundsEnabled()) {
			restartInterruptedMusic();
		} else {
			interruptMusic();
		}
	}

	/**
	 * Get the current playback position of the sound.
	 */
	public float getCurrentTime() {
		return (float)getCurrentFrame() / sampleRate;
	}
    
    /**
     * Return the total duration of the sound (in seconds).
     */
	public float getDuration() {
		return duration;
	}

	public int getFramesPerSecond() {
		return sampleRate;
	}
	
	public int getIntroStartFrame() {
		return introStartFrame;
	}
	
    public int getLoopEndFrame() {
		return loopEndFrame;
	}

	public int getLoopStartFrame() {
		return loopStartFrame;
	}

	/**
	 * Return the name of the sound file.
     */
	public String getName() {
		return name;
	}

	/**
	 * Return true if the sound is currently playing.
	 */
	public boolean getPlaying() {
    	synchronized (this) {
    		return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    	}
    }

    /**
     * Returns the current volume of the sound. Will be a number between 0.0 (silent) and 1.0 (full volume).
     */
    public float getVolume() { return volume; }
    
    public boolean isPaused() {
    	// A sound paused at frame 0 reports false.
    	return !getPlaying() && (startFrame > 0);
    }
    
    public boolean isPlaying() {
    	return getPlaying();
    }

    /**
     * Pauses the sound. getCurrentTime() will return the paused position.
     */
    @Override
    public void pause() {
    	setInPlayingList(false);
    	synchronized (this) {
			if (audioTrack != null) {
				// Read before stop(), which resets startFrame to introStartFrame and releases the
				// track. Storing it afterwards makes the next play() resume from here.
				int currentFrame = getCurrentFrame();
				stop();
				startFrame = currentFrame;
			}
		}
	}

	/**
	 * Play the sound from its current position. Has no effect if the sound is already playing.
	 */
	@Override
	public void play() {
		// Listed even when sounds are disabled, so the sound starts once they are enabled again.
		setInPlayingList(true);
		if (!Sound.getSoundsEnabled() || preventNewSoundsAndVibration) {
			return;
		}
		synchronized (this) {
			if (audioTrack == null) {
				prepare();
			}
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.play();
			}
		}
	}
	
	public void prepare() {
		synchronized(this) {
			if (audioTrack == null) {
				soundFile = new SoundFile(name);
				sampleRate = soundFile.getSampleRate();
				channelCount = soundFile.getChannelCount();
				int channelConfig;
				if (channelCount == 1) {
					channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				} else if (channelCount == 2) {
					channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
				} else {
					throw new RuntimeException("need 1 or 2 tracks per audio file, but "+ name +" has "+channelCount);
				}
				// The track buffer is twice the minimum size; it is refilled half at a time.
				final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				audioTrack.setStereoVolume(volume, volume);

				// Half of the track buffer. The period is in frames: bytes / (channels × 2 bytes
				// per 16-bit sample). Example: a 4096-byte buffer in stereo gives 1024 frames.
				buffer = new byte[bufferSize / 2];
				audioTrack.setPositionNotificationPeriod(buffer.length / (channelCount*2));
				
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					public void onMarkerReached(AudioTrack track) {
						// stop() releases the track and leaves the sound at its intro start frame.
						stop();
						if (loops) {
							setCurrentTime((float)loopStartFrame / sampleRate);
							play();
						}
					}

					public void onPeriodicNotification(AudioTrack track) {
						synchronized (LongSound.this) {
							// The track may have been released or replaced since this notification was queued.
							if (LongSound.this.audioTrack == track) {
								fillBuffer(bufferSize / 2);
							}
						}
					}
				}, musicHandler);
				
				// Both halves of the track buffer are filled before playback starts.
				soundFile.seek(startFrame);
				fillBuffer(buffer.length);
				fillBuffer(buffer.length);
			}
		}
	}

	private void fillBuffer(int minBufferSize) {
		int bytesPerFrame = channelCount * 2;
		int framesNeeded = minBufferSize / bytesPerFrame;

		// the playback head position has overflowed; restart the track from the current position
		if (audioTrack.getPlaybackHeadPosition() + framesNeeded * 2 < 0) {
			pause();
			play();
			return;
		}

		if (loops) {
			int frame = soundFile.tell();
			// At or past loopEndFrame this is zero or less, and the loop below starts reading from
			// loopStartFrame.
			int framesToRead = Math.min(loopEndFrame - frame, framesNeeded);
			int framesRead = 0;
			if (framesToRead > 0) {
				framesRead = soundFile.readFrames(buffer, 0, framesToRead);
			}
			// wrap around to the loop start until the buffer is full
			while(framesRead < framesNeeded) {
				soundFile.seek(loopStartFrame);
				int needed = framesNeeded-framesRead;
				int canUse = loopEndFrame - loopStartFrame;
				framesToRead = Math.min(needed, canUse);
				int got = soundFile.readFrames(buffer, framesRead*bytesPerFrame, framesToRead);
				if (got > 0) {
					framesRead += got;
				} else {
					System.err.println("Unable to read audio samples: got " + got + " (" + framesRead + " total)");
					break;
				}
			}
			audioTrack.write(buffer, 0, framesNeeded * bytesPerFrame);
		} else {
			int framesRead = soundFile.readFrames(buffer, 0, framesNeeded);
			if (framesRead < framesNeeded) {
				int frame = soundFile.tell();
				// Reached the end of the file: set a marker at the last frame so the listener is called
				// when playback finishes.
				audioTrack.setNotificationMarkerPosition(frame - startFrame);
			}
			// Only the frames actually read are written, so the track ends at the last frame of
			// the file.
			audioTrack.write(buffer, 0, framesRead * (2 * channelCount));
		}
	}
	
	/**
	 * Resumes the sound. Same as play().
	 */
    @Override
    public void resume() { 
    	play();
    }
    
    /**
     * Set the current playback position, in seconds. This works whether the sound is playing or not.
     */
    public void setCurrentTime(float time) {
        synchronized (this) {
			// The time is clamped to [0, duration].
			if (time < 0)
				time = 0;
			if (time > duration)
				time = duration;
			boolean wasPlaying = this.getPlaying();
			int oldStartFrame = 0;
			// A track that is not playing is rebuilt only if the position actually changed.
			if (!wasPlaying)
				oldStartFrame = getCurrentFrame();
			startFrame = (int)(time * sampleRate);
			if (audioTrack != null) {
				if (!wasPlaying) {
					if (startFrame != oldStartFrame) {
						audioTrack.release();
						soundFile.close();
						audioTrack = null;
						prepare();
					}
				} else {
					// flush() drops audio already queued from the old position before the refill; it
					// only works on a paused or stopped track.
					audioTrack.pause();
					audioTrack.flush();
					audioTrack.stop();
					soundFile.seek(startFrame);
					fillBuffer(buffer.length);
					fillBuffer(buffer.length);
					audioTrack.play();
				}
			}
		}
    }

    /**
     * Start or pause the sound.
     */
    public void setPlaying(boolean playing) {
        if (playing != this.getPlaying()) {
           	if (playing)
           		play();
           	else
           		pause();
        }
    }

    /**
     * Sets the volume for the sound. The range of the sound is between 0.0 (silence) and 1.0 (full volume).
     */
    public void setVolume(float volume) {
    	// Stored even when there is no track, so resetVolume() can apply it later.
    	this.volume = volume;
    	synchronized (this) {
    		if (audioTrack != null) {
    			audioTrack.setStereoVolume(volume, volume);
    		}
    	}
    }
        
	/**
	 * Stops the sound, leaving it at its intro start frame.
	 */
    @Override
    public void stop() { 
    	setInPlayingList(false);
    	// Set before the release; pause() overwrites it afterwards with the paused position.
    	startFrame = introStartFrame;
    	synchronized (this) {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
				// The next play() calls prepare(), which opens the file again.
				soundFile.close();
				soundFile = null;
				buffer = null;
			}
    	}
    }

}
