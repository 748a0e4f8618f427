/*
 * Plays a video either inside a FrameLayout or Scene supplied to a VideoPlayer instance, or,
 * through the static playVideo, as the activity's whole content view. An instance is built on the
 * UI thread by doCreateVideoPlayer, which blocks its caller until the constructor has set a data
 * source from a URL or from a name looked up in the videos.filemap layout dictionary. play adds
 * the surface view; the surface callback then prepares the MediaPlayer, and the video-size
 * listener sizes the surface and starts playback. Completion, a touch or the back key lead to
 * stop, which releases the player and removes the view, and then to a Delegate callback.
 */
package com.welronix.acestrafficpack_demobuynow;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.node.NativeViewWrapper;
import com.welronix.util.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Each instance owns one MediaPlayer and one surface view. Once stop has run, player is null, so a
 * later play only reports videoDidFinish and shows nothing.
 */
public class VideoPlayer
{
    /**
     * Used by getSurfaceLayoutParameters: native size keeps a scale of 1, scale-to-fit uses the
     * smaller of the width and height ratios on both axes, scale-to-fill the larger, and
     * stretch-to-fit applies each ratio to its own axis.
     */
    public static enum FitType {
        DISPLAY_NATIVE_SIZE,
        SCALE_TO_FIT,
        SCALE_TO_FILL,
        STRETCH_TO_FIT
    };

    /**
     * videoDidFinish is sent on completion, on a failed prepare, and when play finds no player;
     * videoWasCanceled on the back key; videoWasClicked on a touch. Only the prepare-failure path
     * posts through Director.runOnMainThread; the others are called directly from the event or
     * listener.
     */
    public interface Delegate
    {
        void videoDidFinish(VideoPlayer video);

        void videoWasCanceled(VideoPlayer video);

        void videoWasClicked(VideoPlayer video);
    }

    /**
     * Prepares the instance's player when its surface first appears; prepared then stays true, so
     * later surface creations only skip the work.
     */
    private class MySurfaceCallbacks implements SurfaceHolder.Callback
    {
        private boolean prepared;

        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            System.out.println("Video Surface: surfaceDestroyed");
        }

        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            System.out.println("Video Surface: surfaceCreated");

            // This is called whenever the Activity is resumed, which is not
            // exactly what we want here, so don't render if we shouldn't
            if (view.canceled || prepared)
            {
                return;
            }

            prepared = true;
            // The display is attached before prepare so the decoded frames have a target; playback
            // itself is started later by the size-changed listener.
            player.setDisplay(view.getHolder());
            try
            {
                player.prepare();
            }
            catch (Exception exception)
            {
                System.err.println("Prepare failed: " + exception);
                exception.printStackTrace();
                // A failed prepare tears the player and view down first, then reports finish, so
                // the delegate sees the same outcome as a completed video.
                stop();
                if (delegate != null)
                {
                    if (delegate != null)
                    {
                        Director.runOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                delegate.videoDidFinish(VideoPlayer.this);
                            }
                        });
                    }
                }
            }
        }

        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {
            System.out
                    .println("Video Surface: surfaceChanged: format=" + format + "; width=" + width + "; height=" + height);
            // Reattaches the display each time the surface format or size changes.
            player.setDisplay(view.getHolder());
        }
    }

    /**
     * Surface view that takes focus so it gets key events; it consumes every touch, key and
     * trackball event, so none reach the views beneath it.
     */
    private class MovieSurfaceView extends SurfaceView
    {
        /**
         * Set once the user clicked or canceled; it keeps later events from repeating stop and the
         * delegate call, and makes the completion listener and surfaceCreated skip their work.
         */
        public boolean canceled;

        public MovieSurfaceView(Context context)
        {
            super(context);

            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Any touch event counts as a click, regardless of its action.
            clicked();
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Key presses are consumed here; the back key is acted on at key-up.
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                cancel();
            }
            return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event)
        {
            return true;
        }

        private void clicked()
        {
            // When the player is not cancelable, touches and the back key are swallowed with no
            // effect; otherwise playback is stopped before the delegate is told.
            if (!canceled && cancelable)
            {
                canceled = true;
                stop();
                VideoPlayer.this.clicked();
            }
        }

        private void cancel()
        {
            if (!canceled && cancelable)
            {
                canceled = true;
                stop();
                VideoPlayer.this.canceled();
            }
        }
    }

    private FrameLayout parent;
    private final MovieSurfaceView view;
    private NativeViewWrapper parentWrapper;
    private MediaPlayer player;
    /**
     * Player of the static playVideo path; playbackFinished releases and clears it. Being static,
     * it holds one such player at a time.
     */
    private static MediaPlayer livePlayer;
    /**
     * Stream whose descriptor backs a file-URL data source; it has to stay open during playback
     * and is closed in stop or when the constructor fails.
     */
    private FileInputStream closeWhenDone;
    /**
     * Copied into setLooping when play runs, so changing it after play does not affect the running
     * video.
     */
    private boolean loop = false;
    private boolean playsVideosFullScreen = true;
    private boolean cancelable = true;
    private FitType howToFit = FitType.STRETCH_TO_FIT;
    /**
     * Requested surface size in pixels; zero on either axis means the video's own size is used on
     * that axis.
     */
    private int requestedWidth;
    private int requestedHeight;
    private Delegate delegate;

    public static VideoPlayer createVideoPlayer(URL url, final Delegate delegate)
    {
        return doCreateVideoPlayer(url, null, delegate);
    }

    public static VideoPlayer createVideoPlayer(String name, final Delegate delegate)
    {
        return doCreateVideoPlayer(null, name, delegate);
    }

    /**
     * Runs the constructor on the UI thread and waits for it: the caller waits on the VideoMaker
     * until run stores the player and calls notify. Rechecking maker.player inside the
     * synchronized block keeps a notify that comes before wait from being missed. An interrupt
     * ends the waiting, and a player not built yet then comes back as null.
     */
    private static VideoPlayer doCreateVideoPlayer(final URL url, final String name, final Delegate delegate)
    {
        class VideoMaker implements Runnable
        {
            VideoPlayer player;

            @Override
            public void run()
            {
                player = new VideoPlayer(url, name);
                synchronized (this)
                {
                    notify();
                }
            }
        }
        VideoMaker maker = new VideoMaker();
        ConcreteApplication.getConcreteApplication().runOnUiThread(maker);
        while (maker.player == null)
        {
            synchronized (maker)
            {
                if (maker.player == null)
                {
                    try
                    {
                        maker.wait();
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }
            }
        }

        VideoPlayer ret = maker.player;
        // The constructor nulls player when no data source could be set, so a failed source
        // reaches the caller as null rather than as an unusable instance.
        if (ret == null || ret.player == null || ret.view == null)
        {
            ret = null;
        }
        else
        {
            // The delegate is attached only after construction, so failures before this point
            // reach no delegate.
            ret.setDelegate(delegate);
        }
        return ret;
    }

    /**
     * Must run on the UI thread because it creates a view. The view and its callback are made
     * first, then the MediaPlayer gets its data source. On failure the player is released and
     * nulled and any opened file stream is closed, leaving an instance that doCreateVideoPlayer
     * discards.
     */
    private VideoPlayer(URL videoURL, String videoName)
    {
        Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();

        view = new MovieSurfaceView(context);
        // Older Android versions need this surface type for MediaPlayer output; newer ones set it
        // automatically.
        view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        view.getHolder().addCallback(new MySurfaceCallbacks());
        player = new MediaPlayer();

        boolean success = false;
        if (videoURL != null)
        {
            success = setDataSource(videoURL, ConcreteApplication.getConcreteApplication());
        }
        else if (videoName != null)
        {
            success = setDataSource(videoName, ConcreteApplication.getConcreteApplication());
        }

        if (!success)
        {
            player.release();
            player = null;
            if (closeWhenDone != null)
            {
                try
                {
                    closeWhenDone.close();
                }
                catch (IOException e)
                {
                    // Ignored.
                }
                closeWhenDone = null;
            }
        }
        else
        {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp)
                {
                    // A clicked or canceled view has already stopped the player, so completion is
                    // ignored then.
                    if (!view.canceled)
                    {
                        playbackFinished();
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
                {
                    ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Same size rule as in play: a zero requested size falls back to the
                            // video's size, which the player now reports.
                            int width = 0, height = 0;

                            if (requestedWidth == 0)
                                width = player.getVideoWidth();
                            else
                                width = requestedWidth;

                            if (requestedHeight == 0)
                                height = player.getVideoHeight();
                            else
                                height = requestedHeight;

                            FrameLayout.LayoutParams params;
                            params = getSurfaceLayoutParameters(howToFit, Director.screenSize.width, Director.screenSize.height,
                                    width, height);
                            // parent is assigned in play, which has to have run before this
                            // listener fires.
                            parent.updateViewLayout(view, params);
                            parent.requestLayout();

                            // Now that the surface is sized, start playback.
                            player.start();
                        }
                    });
                }
            });
        }
    }

    /**
     * Tries the URL as a local file first: a file URL becomes a File whose FileInputStream
     * descriptor feeds the player, and the stream is kept in closeWhenDone so the descriptor stays
     * open. Other URLs make the File constructor throw, leaving fd null, and the URL string is
     * then parsed as a Uri for the context-based data source. Returns true only when setDataSource
     * succeeds.
     */
    private boolean setDataSource(URL videoURL, Context context)
    {
        boolean ret = false;
        FileDescriptor fd = null;
        Uri uri = null;
        try
        {
            // If this is a file URL, use a FileInputStream to create a location based on that instead
            File file = new File(videoURL.toURI());
            closeWhenDone = new FileInputStream(file);
            fd = closeWhenDone.getFD();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (fd == null)
        {
            uri = Uri.parse(videoURL.toString());
        }

        try
        {
            if (fd != null)
            {
                player.setDataSource(fd);
            }
            else if (uri != null)
            {
                player.setDataSource(context, uri);
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            System.err.println("Failed to create player: " + e);
            e.printStackTrace();
            return ret;
        }
        return true;
    }

    /**
     * Resolves a logical name: videos.filemap maps it to a file name whose extension is cut off to
     * get a raw resource name in the application's package. For example a mapped name intro.mp4
     * becomes intro. A mapped name with no dot makes substring throw, and getIdentifier returning
     * 0 means no such resource, which fails the lookup.
     */
    private boolean setDataSource(String commonName, Context context)
    {
        boolean ret = false;

        LayoutDictionary filemap = Layout.getDefaultResources().getChildDictionary("videos.filemap", true);
        String filename = filemap.getString(commonName);
        if (filename == null)
        {
            System.out.println("Warning: couldn't find file \"" + commonName + "\" in layout.");
            return ret;
        }

        filename = filename.substring(0, filename.lastIndexOf('.'));

        // First lookup the resource identifier based on the filename
        int resourceID = context.getResources().getIdentifier(filename, "raw",
                ConcreteApplication.getConcreteApplication().getPackage());
        if (resourceID == 0)
        {
            System.out.println("Couldn't find file \"" + commonName + "\" (\"" + filename + "\")");
            return ret;
        }

        AssetFileDescriptor videoAssetFileDescriptor = context.getResources().openRawResourceFd(resourceID);
        try
        {
            player.setDataSource(videoAssetFileDescriptor.getFileDescriptor(),
                    videoAssetFileDescriptor.getStartOffset(), videoAssetFileDescriptor.getLength());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return ret;
        }
        finally
        {
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so it
            // is closed on success and failure alike.
            try
            {
                videoAssetFileDescriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Completion path: stop tears down the view and player, then the delegate hears
     * videoDidFinish.
     */
    private void playbackFinished()
    {
        stop();
        if (delegate != null)
        {
            delegate.videoDidFinish(this);
        }
    }

    private void clicked()
    {
        if (delegate != null)
        {
            delegate.videoWasClicked(this);
        }
    }

    private void canceled()
    {
        if (delegate != null)
        {
            delegate.videoWasCanceled(this);
        }
    }

    public boolean getLoop()
    {
        return loop;
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    public Delegate getDelegate()
    {
        return delegate;
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public FitType getFitType()
    {
        return howToFit;
    }

    public void setFitType(FitType fitType)
    {
        howToFit = fitType;
    }

    public boolean getCancelable()
    {
        return cancelable;
    }

    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    public boolean getPlaysVideosFullScreen()
    {
        return playsVideosFullScreen;
    }

    public void setPlaysVideosFullScreen(boolean playsVideosFullScreen)
    {
        this.playsVideosFullScreen = playsVideosFullScreen;
    }

    /**
     * Reads the player's reported size, which is zero until the video size is known; it needs the
     * player, so it only works before stop has run.
     */
    public Size getNaturalSize()
    {
        return new Size.Int(player.getVideoWidth(), player.getVideoHeight());
    }

    /**
     * Zero on an axis keeps the video's own size there; the values are used at the next layout, in
     * play or the size listener.
     */
    public void setSize(Size size)
    {
        requestedWidth = size.getWidth();
        requestedHeight = size.getHeight();
    }

    /**
     * Plays inside a caller-supplied FrameLayout. With no player, because the source failed or
     * stop already ran, it reports finish at once. Otherwise it posts to the UI thread, where the
     * surface view is added unless already attached; adding it leads to surfaceCreated, which
     * prepares the player, and the size-changed listener then resizes the surface and starts
     * playback.
     */
    public void play(final FrameLayout viewParent)
    {
        if (player == null)
        {
            if (delegate != null)
            {
                delegate.videoDidFinish(this);
            }
            return;
        }

        this.parent = viewParent;

        // Looping is read from the field here, once per call to play.
        player.setLooping(loop);

        // Put up the video view right away; the player is prepared once its surface is created.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (playsVideosFullScreen)
                {
                    // Hide 2d elements during video playback
                    int numChildren = parent.getChildCount();
                    // stop later makes every child visible again, including any that were already
                    // hidden before play.
                    for (int i = 0; i < numChildren; i++)
                    {
                        View child = parent.getChildAt(i);
                        child.setVisibility(View.GONE);
                    }

                }

                // Keeps a second call to play from adding the same view twice.
                if (view.getParent() == null)
                {
                    int width, height;

                    // Before prepare the video size is usually 0, so the layout falls back to the
                    // screen size until the size listener resizes the surface.
                    if (requestedWidth == 0)
                        width = player.getVideoWidth();
                    else
                        width = requestedWidth;

                    if (requestedHeight == 0)
                        height = player.getVideoHeight();
                    else
                        height = requestedHeight;

                    FrameLayout.LayoutParams params;
                    params = getSurfaceLayoutParameters(howToFit, Director.screenSize.width, Director.screenSize.height, width,
                            height);

                    parent.addView(view, params);
                    if (playsVideosFullScreen)
                    {
                        view.requestFocus();
                    }
                }
            }
        });

        // Now wait for onVideoSizeChanged to happen.
    }

    /**
     * Plays inside a Scene by wrapping a new FrameLayout in a NativeViewWrapper. The wrapper is
     * made once per instance; its creator builds the layout, assigns parent and adds the surface
     * view. The wrapper is then detached from any previous parent, added to the scene and marked
     * installed.
     */
    public void play(final Scene scene)
    {
        if (player == null)
        {
            if (delegate != null)
            {
                delegate.videoDidFinish(this);
            }
            return;
        }

        player.setLooping(loop);

        if (parentWrapper == null)
        {
            parentWrapper = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {

                @Override
                public View createView()
                {
                    // parent is assigned here, so stop and the size listener act on this layout.
                    parent = new FrameLayout(ConcreteApplication.getConcreteApplication());
                    parent.setLayoutParams(new FrameLayout.LayoutParams(Director.screenSize.width, Director.screenSize.height));
                    parent.measure(Director.screenSize.width, Director.screenSize.height);

                    int width = 0, height = 0;

                    if (requestedWidth == 0)
                        width = player.getVideoWidth();
                    else
                        width = requestedWidth;

                    if (requestedHeight == 0)
                        height = player.getVideoHeight();
                    else
                        height = requestedHeight;

                    FrameLayout.LayoutParams params;
                    params = getSurfaceLayoutParameters(howToFit, Director.screenSize.width, Director.screenSize.height, width,
                            height);
                    parent.addView(view, params);

                    if (playsVideosFullScreen)
                    {
                        view.requestFocus();
                    }
                    parent.requestLayout();
                    return parent;
                }
            });
        }
        // Detaches the wrapper from any earlier parent before adding it to this scene.
        parentWrapper.removeFromParent();
        scene.addChild(parentWrapper);
        parentWrapper.setInstalled(true);
    }

    /**
     * Computes the surface size and gravity. With an unknown view size the surface fills the
     * screen at top-left. Otherwise zero video dimensions fall back to the view's, each axis is
     * scaled by view over video, the fit type adjusts the scales, and the result is rounded and
     * centered. Example: view 800x480, video 640x360 gives scales 1.25 and 1.333; fit uses 1.25
     * for 800x450, fill uses 1.333 for 853x480, and stretch gives 800x480.
     */
    private static FrameLayout.LayoutParams getSurfaceLayoutParameters(FitType howToFit, int viewWidth, int viewHeight,
            int videoWidth, int videoHeight)
    {
        FrameLayout.LayoutParams params;
        if (viewWidth == 0 || viewHeight == 0)
        {
            params = new FrameLayout.LayoutParams(Director.screenSize.width, Director.screenSize.height, Gravity.TOP
                    | Gravity.LEFT);
        }
        else
        {
            float scaleWidth, scaleHeight;
            // A zero video size, as before prepare, turns into a scale of 1 on that axis, so the
            // surface takes the view's size there.
            if (videoWidth == 0)
                videoWidth = viewWidth;
            if (videoHeight == 0)
                videoHeight = viewHeight;

            // Initialize to defaults in case they aren't modified below.
            scaleWidth = scaleHeight = 1;

            switch (howToFit)
            {
                case STRETCH_TO_FIT:
                case SCALE_TO_FIT:
                case SCALE_TO_FILL:
                    scaleWidth = viewWidth / (float) videoWidth;
                    scaleHeight = viewHeight / (float) videoHeight;

                    switch (howToFit)
                    {
                        case SCALE_TO_FIT:
                            if (scaleWidth < scaleHeight)
                            {
                                scaleHeight = scaleWidth;
                            }
                            else
                            {
                                scaleWidth = scaleHeight;
                            }
                            break;

                        case SCALE_TO_FILL:
                            if (scaleWidth < scaleHeight)
                            {
                                scaleWidth = scaleHeight;
                            }
                            else
                            {
                                scaleHeight = scaleWidth;
                            }
                            break;
                        default:
                            break;

                    }
                    break;
                case DISPLAY_NATIVE_SIZE:
                    // Nothing to do - scales are already 1.
                    break;
            }

            // Adding 0.5 before the int cast rounds these positive values to the nearest pixel.
            viewWidth = (int) (scaleWidth * videoWidth + 0.5f);
            viewHeight = (int) (scaleHeight * videoHeight + 0.5f);

            params = new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER);
        }
        return params;
    }

    /**
     * Tears down on the UI thread: stops and releases the player, shows the full-screen children
     * again, removes the surface view, closes any file stream and detaches the scene wrapper. It
     * uses parent, so it is meant to follow play. Nulling player at the end makes repeated calls
     * do nothing and makes play report finish.
     */
    public void stop()
    {
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (player != null)
                {
                    player.stop();
                    if (playsVideosFullScreen)
                    {
                        // Restore visibility of 2d elements
                        int numChildren = parent.getChildCount();
                        for (int i = 0; i < numChildren; i++)
                        {
                            View child = parent.getChildAt(i);
                            child.setVisibility(View.VISIBLE);
                        }
                    }
                    parent.removeView(view);
                    player.release();
                    try
                    {
                        if (closeWhenDone != null)
                        {
                            closeWhenDone.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // Ignored.
                    }
                    if (parentWrapper != null)
                    {
                        // The wrapper belongs to the scene graph, so it is uninstalled and removed
                        // on the Director's main thread rather than the UI thread.
                        Director.runOnMainThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                parentWrapper.setInstalled(false);
                                parentWrapper.removeFromParent();
                            }
                        });
                    }
                    closeWhenDone = null;
                    player = null;
                }
            }
        });
    }

    // Show a movie as the activity's content view immediately.
    // It can't be canceled programatically, only by user input when cancelable.
    public static void playVideo(final String videoName, final FitType howToFit, final boolean cancelable,
            final Runnable runWhenDone)
    {
        // runWhenDone is still posted to the main thread, so callers go on as if the video had
        // ended.
        if (Build.DEVICE.equals("SPH-M900"))
        {
            // Videos are not played on this device.
            if (runWhenDone != null)
            {
                Director.runOnMainThread(runWhenDone);
            }
            return;
        }
        final ConcreteApplication context = ConcreteApplication.getConcreteApplication();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Same file-map and raw-resource lookup as the name-based setDataSource; each
                // failure return below posts runWhenDone so the caller keeps going.
                LayoutDictionary filemap = Layout.getDefaultResources().getChildDictionary("videos.filemap", true);
                String filename = filemap.getString(videoName);
                if (filename == null)
                {
                    System.out.println("Warning: couldn't find file \"" + videoName + "\" in layout.");
                    if (runWhenDone != null)
                    {
                        Director.runOnMainThread(runWhenDone);
                    }
                    return;
                }

                filename = filename.substring(0, filename.lastIndexOf('.'));

                // First lookup the resource identifier based on the filename
                int resourceID = context.getResources().getIdentifier(filename, "raw", context.getPackage());
                if (resourceID == 0)
                {
                    System.out.println("Couldn't find file \"" + videoName + "\" (\"" + filename + "\")");
                    if (runWhenDone != null)
                    {
                        Director.runOnMainThread(runWhenDone);
                    }
                    return;
                }

                AssetFileDescriptor videoAssetFileDescriptor = context.getResources().openRawResourceFd(resourceID);
                final MediaPlayer player = new MediaPlayer();

                try
                {
                    player.setDataSource(videoAssetFileDescriptor.getFileDescriptor(),
                            videoAssetFileDescriptor.getStartOffset(), videoAssetFileDescriptor.getLength());
                }
                catch (Exception e)
                {
                    // Released here because livePlayer is not set yet, so playbackFinished would
                    // not release it.
                    player.release();
                    e.printStackTrace();
                    if (runWhenDone != null)
                    {
                        Director.runOnMainThread(runWhenDone);
                    }
                    return;
                }
                finally
                {
                    try
                    {
                        videoAssetFileDescriptor.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // View for the static path: unlike MovieSurfaceView, any touch, any key press or a
                // trackball press cancels when cancelable, and cancel runs playbackFinished, which
                // restores the display instead of calling a delegate.
                class StaticMovieSurfaceView extends SurfaceView
                {
                    public boolean canceled;

                    public StaticMovieSurfaceView(Context context)
                    {
                        super(context);

                        setFocusable(true);
                        setFocusableInTouchMode(true);
                    }

                    @Override
                    public boolean onTouchEvent(MotionEvent event)
                    {
                        // Any touch action cancels the video when cancelable.
                        if (cancelable)
                        {
                            cancel();
                        }
                        return true;
                    }

                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event)
                    {
                        if (cancelable)
                        {
                            cancel();
                        }
                        return true;
                    }

                    @Override
                    public boolean onTrackballEvent(MotionEvent event)
                    {
                        if (cancelable && event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            cancel();
                        }
                        return true;
                    }

                    private void cancel()
                    {
                        // canceled makes this run once, and also makes the completion listener and
                        // a later surfaceCreated skip their work.
                        if (!canceled)
                        {
                            canceled = true;
                            playbackFinished(runWhenDone);
                        }
                    }
                }
                final StaticMovieSurfaceView view = new StaticMovieSurfaceView(ConcreteApplication.getConcreteApplication()
                        .getApplicationContext());
                view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp)
                    {
                        if (!view.canceled)
                        {
                            playbackFinished(runWhenDone);
                        }
                    }
                });

                // Stored statically so playbackFinished, reached from the view or the listeners,
                // can release it.
                livePlayer = player;
                view.getHolder().addCallback(new SurfaceHolder.Callback() {
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
                    {
                    }

                    private boolean prepared;

                    // Unlike the instance path, this callback starts playback itself right after
                    // prepare, since there is no size listener here.
                    public void surfaceCreated(SurfaceHolder surfaceHolder)
                    {
                        // Don't start playback again once the video was canceled.
                        if (!view.canceled)
                        {
                            player.setDisplay(view.getHolder());
                            // A surface created again after a resume is only attached; the player
                            // was prepared and started on the first one.
                            if (prepared)
                            {
                                return;
                            }
                            prepared = true;
                            try
                            {
                                player.prepare();
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                                // A failed prepare ends playback the same way a cancel does, so
                                // runWhenDone still runs.
                                playbackFinished(runWhenDone);
                                return;
                            }
                            player.start();
                        }
                    }

                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
                    {
                    }
                });

                FrameLayout.LayoutParams params;
                // The player is not prepared yet, so its reported size is usually 0 and the
                // surface is laid out at the full screen size.
                params = getSurfaceLayoutParameters(howToFit, Director.screenSize.width, Director.screenSize.height,
                        player.getVideoWidth(), player.getVideoHeight());

                // Replaces the activity's content with the surface; playbackFinished calls
                // Director.restoreDisplay once the video ends, fails or is canceled.
                ConcreteApplication.getConcreteApplication().setContentView(view, params);
                view.requestFocus();
            }
        });
    }

    /**
     * Ends the static path: restores the display, posts runWhenDone to the main thread and
     * releases the shared player. Clearing livePlayer afterwards makes a second call skip the
     * release.
     */
    private static void playbackFinished(Runnable runWhenDone)
    {
        Director.restoreDisplay();
        if (runWhenDone != null)
        {
            Director.runOnMainThread(runWhenDone);
        }
        if (livePlayer != null)
        {
            livePlayer.release();
        }
        livePlayer = null;
    }
}
