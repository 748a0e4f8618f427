/*
 * Shows an Android view over the GL surface at the on-screen place of this node. The view is
 * either given directly or built on the UI thread by a NativeViewCreator, and getNativeView blocks
 * until that build finishes. installView makes sure the Director view sits in a FrameLayout root,
 * and each render converts this node's rect into Android coordinates and posts a layout update to
 * the UI thread when the rect or visibility changed or an install is pending. That UI runnable
 * adds the view on the first update after installing, and removeNativeView detaches it again.
 */
package com.welronix.ui.node;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.util.Rect;

import javax.microedition.khronos.opengles.GL10;

public class NativeViewWrapper extends View {
    /**
     * Callback that builds the native view; it is run on the UI thread.
     */
    public interface NativeViewCreator {
        public abstract android.view.View createView ();
    }
    
    /**
     * The view to show, and installedView is the view actually added to rootLayout, which is
     * either myView or a wrapping FrameLayout.
     */
    private android.view.View myView;
    private android.view.View installedView;
    private boolean creatorRunning;
    private boolean installed;
    /**
     * Set when installed but not yet added to rootLayout; the next posted layout update performs
     * the add and clears it.
     */
    private boolean needInstall;
    private FrameLayout rootLayout;
    private FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT);
    private ViewGroup.LayoutParams myViewParameters = new ViewGroup.LayoutParams(0, 0);
    /**
     * The last rect sent to the UI thread in Android coordinates, used to skip redundant updates.
     */
    private Rect.Int lastRect = new Rect.Int();
    private boolean useFrameWrapper = false;
    
    private static final Rect.Int myRect = new Rect.Int();
    private static final Rect.Int rectInScene = new Rect.Int();
    
    public NativeViewWrapper(final NativeViewCreator creator) {
        super();
        
        // Set before posting so that getNativeView waits even if it runs before the creator does.
        creatorRunning = true;
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.view.View created = creator.createView();
                synchronized (NativeViewWrapper.this) {
                    creatorRunning = false;
                    myView = created;
                    checkShouldUseFrameWrapper();
                    // Wakes threads blocked in getNativeView, under the same monitor they wait on.
                    NativeViewWrapper.this.notify();
                }
            }
        });
    }
    
    public NativeViewWrapper (android.view.View view) {
        super();
        myView = view;
        checkShouldUseFrameWrapper();
    }
    
    // Decides whether myView should be placed inside a FrameLayout container; currently it never is.
    private void checkShouldUseFrameWrapper () {
        useFrameWrapper = false;
    }
    
    public android.view.View getNativeView () {
        // Waits until the creator has run; interrupts are ignored and the wait simply continues.
        synchronized (this) {
            while (creatorRunning) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return myView;
    }
    
    public void installView () {
        // Runs on the UI thread, so isInstalled can still report false until the posted runnable
        // has run.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            public void run () {
                if (!installed) {
                    installed = true;
                    
                    ViewParent existingParent = Director.getView().getParent();
                    // Reuses an existing FrameLayout parent; otherwise the Director view is moved
                    // into a new FrameLayout that becomes the activity's content, so native views
                    // can be stacked over it.
                    if (existingParent instanceof FrameLayout) {
                        rootLayout = (FrameLayout) existingParent;
                    } else {
                        rootLayout = new FrameLayout(ConcreteApplication.getConcreteApplication());
                        if (existingParent instanceof ViewGroup) {
                            ((ViewGroup) existingParent).removeView(Director.getView());
                        }
                        rootLayout.addView(Director.getView());
                        ConcreteApplication.getConcreteApplication().setContentView(rootLayout);
                    }
                    needInstall = true;
                }
            }
        });
    }
    
    public boolean isInstalled () {
        return installed;
    }
    
    public void removeNativeView () {
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            public void run () {
                // The view is only removed when the add already happened, i.e. no install is still
                // pending.
                if (installed && !needInstall && rootLayout != null) {
                    rootLayout.removeView(installedView);
                }
                if (useFrameWrapper && myView != installedView && installedView != null) {
                    ((FrameLayout)installedView).removeAllViews();
                }
                installedView = null;
                installed = false;
                needInstall = false;
            }
        });
    }
    
    @Override
    public void render (GL10 gl) {
        // Rendering only keeps the native view in sync with this node's rect; nothing is drawn
        // through GL.
        repositionView();
    }
    
    void repositionView () {
        Scene scene = getScene();
        if (scene == null) {
            return;
        }
        
        getRect(myRect);
        convertRect(getSuperView(), scene, myRect, rectInScene);
        
        Rect.Int androidRect = Director.convertRectToAndroidUI(rectInScene, rectInScene);

        if (installed && (needInstall || !androidRect.equals(lastRect) ||
                (myView != null && (myView.getVisibility() == android.view.View.VISIBLE) != visible))) {
            repositionViewForRect(androidRect);
        }
    }
    
    void repositionViewForRect (com.welronix.util.Rect scaledRect) {
        // The rect is copied before posting, and the runnable reads lastRect when it runs on the
        // UI thread.
        lastRect.set(scaledRect);
        Runnable layout = new Runnable() {
            @Override
            public void run () {
                if (!installed || myView == null) return;
                // A view set to GONE is left gone; otherwise visibility follows this node.
                if (myView.getVisibility() != android.view.View.GONE)
                    myView.setVisibility(visible ? android.view.View.VISIBLE
                            : android.view.View.INVISIBLE);
                parameters.width = lastRect.w;
                parameters.height = lastRect.h;
                // The margins place the view inside the root FrameLayout, whose layout params
                // anchor it at the top left.
                parameters.leftMargin = lastRect.x;
                parameters.topMargin = lastRect.y;
                
                if (needInstall) {
                    if (useFrameWrapper && !(myView instanceof FrameLayout)) {
                        FrameLayout wrapper = new FrameLayout(myView.getContext());
                        installedView = wrapper;
                        myViewParameters.width = parameters.width;
                        myViewParameters.height = parameters.height;
                        wrapper.addView(myView, myViewParameters);
                    } else {
                        installedView = myView;
                    }
                    rootLayout.addView(installedView, parameters);
                    needInstall = false;
                } else {
                    if (useFrameWrapper && !(myView instanceof FrameLayout)) {
                        myViewParameters.width = parameters.width;
                        myViewParameters.height = parameters.height;
                        FrameLayout wrapper = (FrameLayout) installedView;
                        wrapper.updateViewLayout(myView, myViewParameters);
                    }
                    rootLayout.updateViewLayout(installedView, parameters);
                }
                rootLayout.requestLayout();
            }
        }; 
        ConcreteApplication.getConcreteApplication().runOnUiThread(layout);
    }
    
    public void setInstalled (boolean install) {
        if (install) {
            installView();
        } else {
            removeNativeView();
        }
    }
    
}
