package com.welronix.system;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.welronix.system.layout.Layout;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Loads the meta data and PCM data of a sound file from the app's raw resources.
 */
public class SoundFile
{
	/**
	 * The native library must be loaded before any native method runs.
	 */
	static
	{
		System.loadLibrary("cssystem");
	}

	/**
	 * Frees the native handle if an instance is collected without close().
	 */
	private static final NativeObjectDestroyer DESTROYER_OF_SOUND_FILES = new NativeObjectDestroyer()
	{
		@Override
		public void destroy(long handle) {
			destroySoundFile(handle);
		}
	};

	/**
	 * Native handle; 0 means closed or never opened.
	 */
	private long soundFile;
	private NativeObjectDestructionReference soundDestroyer;

	private static native long doNativeInitWithFileDescriptor(FileDescriptor fd, long position, long length);
	private static native long doNativeInitWithAssetManager(AssetManager manager, String file);
	private native int getChannelCount(long soundFile);
	private native int getDuration(long soundFile);
	private native int getSampleRate(long soundFile);
	private native int readFrames(long soundFile, byte[] out, int first_sample, int requested_sample_length);
	private native void seek(long soundFile, int millis);
	private native int tell(long soundFile);

	private static native void destroySoundFile(long soundFile);

	/** Fetches the sound file using the given resource name.  Throws RuntimeException on errors from the native code. */
	public SoundFile(String resourceName) {
		String loadName = Layout.getDefaultResources().getChildDictionary("sounds.filemap", true).getString(resourceName);
		if (loadName == null) {
			loadName = resourceName;
		}
		// The extension is removed only when the dot is past the first character: "theme.ogg"
		// becomes "theme", while ".ogg" and "theme" stay as they are.
		int lastDot = loadName.lastIndexOf('.');
		if (lastDot > 0) {
			loadName = loadName.substring(0, lastDot);
		}
		Context context = ConcreteApplication.getConcreteApplication();
		int id = context.getResources().getIdentifier(loadName, "raw", ConcreteApplication.getConcreteApplication().getPackage());
		AssetFileDescriptor afdesc = null;
		try {
			afdesc = context.getResources().openRawResourceFd(id);
			if (afdesc == null) {
				// the resource is compressed, so it can't be read through a file descriptor
				throw new IOException("sound file is apparently double-compressed in resources.");
			} else {
				// The resource is a region of a larger file, so the native reader gets its offset
				// and length in the shared descriptor.
				long offset = afdesc.getStartOffset();
				long length = afdesc.getLength();
				soundFile = doNativeInitWithFileDescriptor(afdesc.getFileDescriptor(), offset, length);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			System.err.println("Couldn't load sound file ("+loadName+"; "+resourceName+")");
			throw new RuntimeException("Error loading file");
		} finally {
			// The descriptor is closed whether or not native init succeeds.
			if (afdesc != null) {
				try {
					afdesc.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (soundFile == 0)
			throw new RuntimeException("unable to initialize soundFile");
		// Registered only once a nonzero handle exists.
		soundDestroyer = new NativeObjectDestructionReference(this, soundFile, DESTROYER_OF_SOUND_FILES);
	}

	private void assertOpen() {
		if (soundFile == 0)
			throw new IllegalStateException("Cannot interact with SoundFile instances after calling close!");
	}
	
	/**
	 * Frees the native sound file. 
	 */
	public void close() {
		// Calling close twice does nothing. Invalidating keeps the destroyer from freeing the
		// handle a second time.
		if (soundFile != 0) {
			destroySoundFile(soundFile);
			soundFile = 0;
			soundDestroyer.invalidate();
			soundDestroyer = null;
		}
	}

	/**
	 * Returns the number of channels described in the audio file's meta data.
	 * One channel is mono while two is stereo.
	 */
	public int getChannelCount() {
		assertOpen();
		return getChannelCount(soundFile);
	}

	/**
	 * Returns the duration of the file.
	 */
	public int getDuration() {
		assertOpen();
		return getDuration(soundFile);
	}

	/**
	 * Returns the number of samples played every second in the audio file's meta data.
	 */
	public int getSampleRate() {
		assertOpen();
		return getSampleRate(soundFile);
	}

	/**
	 * Reads PCM data into buffer using the given offset and length, and returns the count reported by the native reader.
	 */
	public int readFrames(byte[] buffer, int buffer_offset, int buffer_length) {
		assertOpen();
		return readFrames(soundFile, buffer, buffer_offset, buffer_length);
	}

	/** Moves the start of the next read to this position. */
	public void seek(int positionMillis) {
		assertOpen();
		seek(soundFile, positionMillis);
	}

	/** Returns the start position of the next read. */
	public int tell() {
		assertOpen();
		return tell(soundFile);
	}

}
