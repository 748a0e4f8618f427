/*
 * A scene laid over the current scene that draws without clearing or a background texture and
 * never pops. It claims touches that hit its own nodes or no node, and each key, touch and
 * trackball event reaches it first. When resendEvents is set, an event it leaves unhandled is
 * forwarded to the Director's current scene. processRemovedTouchedNodes clears touched nodes that
 * neither this scene nor a forwarding target should receive.
 */
package com.welronix.ui.scene;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

public class OverlayScene extends Scene
{
    /**
     * Controls both forwarding of unhandled events and whether touches on current-scene nodes keep
     * their touched node.
     */
    private boolean resendEvents;
    public OverlayScene(boolean sendEventsToMainScene)
    {
        super("ui.OverlayScene");
        resendEvents = sendEventsToMainScene;
        setupNode();
    }

    public void setSendEventsToMainScene(boolean newSendEventsToMainScene)
    {
        resendEvents = newSendEventsToMainScene;
    }

    protected boolean popScene()
    {
    	// This scene should never pop
        return false;
    }

    protected void layout()
    {
        super.layout();
        // Reapplied after super.layout so the no-clear, no-texture settings are the ones in effect
        // after every layout.
        setupNode();
    }

    private void setupNode()
    {
        // Don't clear the background or draw a texture behind this scene
        clearBits = 0;
        texture = null;
    }

    /**
     * Example: one touch on a node of the current scene and one on empty space yields true,
     * because the null touched node counts.
     */
    protected boolean shouldProcessTouchEvent(TouchEvent.Touch[] activeTouches, TouchEvent touchEvent)
    {
        boolean result = false;
        if (super.shouldProcessTouchEvent(activeTouches, touchEvent))
        {
            // True if any touch has no node or touches a node in this scene
            for (int i = 0; i < activeTouches.length; i++)
            {
                Node touchedNode = activeTouches[i].getTouchedNode();
                if (touchedNode == null || touchedNode.isDescendentOf(this))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected void processRemovedTouchedNodes(TouchEvent.Touch[] activeTouches, TouchEvent touchEvent)
    {
        // Drop touched nodes outside this scene, unless they belong to the
        // main scene and events are passed on to it
        for (int i = 0; i < activeTouches.length; i++)
        {
            Node touchedNode = activeTouches[i].getTouchedNode();
            // With resendEvents false, every touched node outside this scene is cleared; with it
            // true, nodes inside the current scene are kept.
            if (touchedNode != null &&
                    !touchedNode.isDescendentOf(this) &&
                    (!resendEvents || !touchedNode.isDescendentOf(Director.getCurrentScene())))
            {
                activeTouches[i].setTouchedNode(null);
            }
        }
    }
    
    public boolean keyEvent(KeyEvent newEvent)
    {
        // Short-circuit: the current scene sees the event only if this scene returned false and
        // resendEvents is true.
        return super.keyEvent(newEvent) || (resendEvents && Director.getCurrentScene().keyEvent(newEvent));
    }
    
    public boolean touchEvent(TouchEvent.Touch[] activeTouches, TouchEvent touchEvent)
    {
        return super.touchEvent(activeTouches, touchEvent) || (resendEvents && Director.getCurrentScene().touchEvent(activeTouches, touchEvent));
    }
    
    @Override
    public boolean trackballEvent(TrackballEvent trackballEvent)
    {
        return super.trackballEvent(trackballEvent) || (resendEvents && Director.getCurrentScene().trackballEvent(trackballEvent));
    }
}
