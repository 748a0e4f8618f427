/*
 * Plays an ad video inside a FrameLayout. A MediaPlayer draws onto a focusable SurfaceView, and
 * cancels, clicks and completion are reported to a Delegate. The constructor feeds the player a
 * local file descriptor when the URL names a file, and a Uri otherwise. play() adds the surface to
 * the parent, whose creation runs prepare(); each video size report then lays out the surface on
 * the UI thread and starts playback. stop() undoes this on the UI thread. The view's canceled
 * flag, set by the back key or a touch, suppresses completion reports and any later prepare.
 */
package com.welronix.marketingsauron.concreteads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

public class AdVideoPlayer
{
	/**
	 * videoDidFinish can arrive from the shared pool after a prepare failure, from play() on the
	 * caller's thread when no player could be built, or from the completion listener.
	 */
	public interface Delegate
	{
		void videoWasCanceled(AdVideoPlayer player);
		void videoWasClicked(AdVideoPlayer player);
		void videoDidFinish(AdVideoPlayer player);
	}
	private class MySurfaceCallbacks implements SurfaceHolder.Callback
	{
		/**
		 * Ensures prepare() runs at most once, so a recreated surface only gets the display set
		 * again.
		 */
		private boolean prepared;
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			System.out.println("Video Surface: surfaceChanged: format=" + format + "; width=" + width + "; height=" + height);
			
			// make sure the player knows about the new Surface
			player.setDisplay(view.getHolder());
		}

		public void surfaceCreated(SurfaceHolder holder)
		{
			System.out.println("Video Surface: surfaceCreated");
			if (view.canceled)
			{
				return;
			}
			
			if (!prepared)
			{
				prepared = true;

				player.setDisplay(view.getHolder());
				try
				{
					player.prepare();
				}
				catch (Exception e)
				{
					System.err.println("Prepare failed: "+e);
					e.printStackTrace();
					// A failed prepare is reported as a finished video, delivered off the calling
					// thread through the shared pool.
					if (delegate != null)
					{
						MarketingService.pool.execute(new Runnable(){
							public void run()
							{
								delegate.videoDidFinish(AdVideoPlayer.this);
							}
						});
					}
				}
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			System.out.println("Video Surface: surfaceDestroyed");
		}
		
	}
	private class MovieSurfaceView extends SurfaceView
	{
		public boolean canceled;

		public MovieSurfaceView(Context context)
		{
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		
		private void cancel()
		{
			if (!canceled)
			{
				// The flag is set before notifying, so repeated back presses report a single
				// cancel.
				canceled = true;
				canceled();
			}
		}
		
		private void clicked()
		{
			if (!canceled)
			{
				// A click also sets canceled, so the completion listener stays silent after the ad
				// was clicked.
				canceled = true;
				AdVideoPlayer.this.clicked();
			}
		}
		
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Every key down is consumed; only the back key's key up has an effect.
			return true;
		}
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// if the movie is full screen and the back key is pressed, cancel advertising
				cancel();
			}
			return true;
		}

		public boolean onTrackballEvent(MotionEvent event)
		{
			return true;
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			// Every touch event, including moves and lifts, lands here, but the canceled guard
			// reports only the first as a click.
			clicked();
			return true;
		}
	}
	private void canceled()
	{
		if (delegate != null)
			delegate.videoWasCanceled(this);
	}
	private void clicked()
	{
		if (delegate != null)
			delegate.videoWasClicked(this);
	}
	/**
	 * Requested sizes take priority over the video's own size, and zero falls back to the parent's
	 * size. For example, a parent of 800x480 and a 320x240 video give scaleX 2.5 and scaleY 2.0.
	 * The smaller scale, 2.0, yields 640x480 with a left margin of 80 and a top margin of 0.
	 */
	private FrameLayout.LayoutParams getSurfaceLayoutParameters()
	{
		FrameLayout.LayoutParams params;
		
		int viewWidth = parent.getWidth();
		int viewHeight = parent.getHeight();
		
		int width = 0, height;
		try
		{
			width = (requestedWidth == 0) ? player.getVideoWidth() : requestedWidth;
			height = (requestedHeight == 0) ? player.getVideoHeight() : requestedHeight;
		}
		catch (Exception e)
		{
			// If reading the video width throws, width is still 0 here, so both dimensions fall
			// back to the parent's size.
			height = 0;
		}
		if (width == 0)
			width = viewWidth;
		if (height == 0)
			height = viewHeight;
		
		// Keep aspect ratio of the video
		float scaleX = ((float) viewWidth) / width;
		float scaleY = ((float) viewHeight) / height;
		float scale = Math.min(scaleX, scaleY);
		
		width = (int) (width * scale + 0.5f);
		height = (int) (height * scale + 0.5f);
		
		params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		
		// center the video on the screen
		params.leftMargin = (int) ((viewWidth - width) / 2 + 0.5f);
		params.topMargin = (int) ((viewHeight - height) / 2 + 0.5f);
		
		return params;
	}
	private void playbackFinished()
	{
		// stop() hands its work to runOnUiThread, so the teardown may still be pending when
		// videoDidFinish is called.
		stop();
		if (delegate != null)
		{
			delegate.videoDidFinish(this);
		}
	}
	private MediaPlayer player;
	/**
	 * Keeps open the stream whose descriptor feeds the player; stop() or a failed setDataSource
	 * closes it.
	 */
	private FileInputStream closeWhenDone;
	private final MovieSurfaceView view;
	/**
	 * Zero means the video's natural dimension is used.
	 */
	private int requestedWidth, requestedHeight;
	private Delegate delegate;
	private boolean loop = false;
	private boolean playsVideosFullScreen = true;
	/**
	 * Set only by play(); stop() removes and releases only when this is set.
	 */
	private FrameLayout parent;
	
	public AdVideoPlayer(URL videoURL)
	{
		final Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
		view = new MovieSurfaceView(context);

		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		view.getHolder().addCallback(new MySurfaceCallbacks());
		
		FileDescriptor fd = null;
		try
		{
			// File(URI) accepts only file: URIs. Any other URL throws, which leaves fd null so the
			// URL string is given to MediaPlayer as a Uri.
			File movieFile = new File(videoURL.toURI());
			closeWhenDone = new FileInputStream(movieFile);
			fd = closeWhenDone.getFD();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fd = null;
		}
		
		Uri uri = null;
		if (fd == null)
			uri = Uri.parse(videoURL.toString());

		player = new MediaPlayer();
		
		try
		{
			if (fd != null)
				player.setDataSource(fd);
			else
				player.setDataSource(context, uri);
		}
		catch (Exception e)
		{
			System.err.println("Failed to create player: "+e);
			e.printStackTrace();
			// With player null, play() reports videoDidFinish at once instead of showing anything.
			player = null;
			try{if (closeWhenDone != null) closeWhenDone.close();}catch(IOException ioe){}
			closeWhenDone = null;
		}
		
		if (player != null)
		{		
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// A completion after a cancel or click is not reported.
					if (!view.canceled)
						playbackFinished();
				}
			});
			
			// Playback starts only once the video size is known; the layout is recomputed on the
			// UI thread at that point, and every size change before stop() calls start() again.
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){
				public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height)
				{
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
						public void run()
						{
							// stop() may have removed the view and released the player meanwhile.
							if (player == null)
								return;
							parent.updateViewLayout(view, getSurfaceLayoutParameters());
							parent.requestLayout();
							player.start();
						}
					});
				}
			});
		}
	}
	
	public Delegate getDelegate()
	{
		return delegate;
	}
	public boolean getLoop()
	{
		return loop;
	}
	public Size getNaturalSize()
	{
		Size.Int size;
		
		try
		{
			size = new Size.Int(player.getVideoWidth(), player.getVideoHeight());
		}
		catch(Exception e)
		{
			size = new Size.Int(0,0);
		}
		
		return size;
	}
	
	public boolean getPlaysVideosFullScreen()
	{
		return playsVideosFullScreen;
	}
	
	/**
	 * A null parent is ignored. The getParent() check keeps a second call from adding the view
	 * twice, while loop and sibling hiding are applied on every call.
	 */
	public void play(FrameLayout parent)
	{
		if (parent != null)
		{
			if (player == null)
			{
				if (delegate != null)
					delegate.videoDidFinish(this);
			}
			else
			{
				this.parent = parent;
				
				player.setLooping(loop);
				if (playsVideosFullScreen)
				{
					int count = this.parent.getChildCount();
					for (int i = 0; i < count; i++)
					{
						View v = this.parent.getChildAt(i);
						// In full-screen mode every sibling except the video surface is hidden.
						if (v != view)
							v.setVisibility(View.GONE);
					}
				}
				
				if (view.getParent() == null)
				{
					FrameLayout.LayoutParams params = getSurfaceLayoutParameters();
					parent.addView(view, params);
					if (playsVideosFullScreen)
					{
						view.requestFocus();
					}
				}
			}
		}
	}
	
	public void setDelegate(Delegate delegate)
	{
		this.delegate = delegate;
	}
	
	public void setLoop(boolean loop)
	{
		this.loop = loop;
	}

	public void setPlaysVideosFullScreen(boolean playsFullScreen)
	{
		this.playsVideosFullScreen = playsFullScreen;
	}
	
	public void setSize(Size size)
	{
		// Read by getSurfaceLayoutParameters, so it affects the layout at play() and at each later
		// size change.
		requestedWidth = size.getWidth();
		requestedHeight = size.getHeight();
	}
	
	public void stop()
	{
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			public void run()
			{
				// If play() never set parent, the player is stopped here but neither released nor
				// cleared.
				if (player != null)
				{
					player.stop();

					if (parent != null)
					{
						if (playsVideosFullScreen)
						{
							int count = AdVideoPlayer.this.parent.getChildCount();
							for (int i = 0; i < count; i++)
							{
								View v = AdVideoPlayer.this.parent.getChildAt(i);
								// Every child is made VISIBLE, whatever its visibility was before
								// play().
								v.setVisibility(View.VISIBLE);
							}
						}
						parent.removeView(view);
						player.release();
						try{if (closeWhenDone != null) closeWhenDone.close();}catch(IOException e){}
						closeWhenDone = null;
						// With player null, a pending size-change runnable returns early and later
						// stop() calls do nothing.
						player = null;
					}
				}
			}
		});
	}
	
}
