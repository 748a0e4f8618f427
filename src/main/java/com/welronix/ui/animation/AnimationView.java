/*
 * Plays an AnimationSequence by creating one child view for each AnimatedView in it (a Sprite, a
 * nested AnimationView, or a view supplied by the delegate) and driving each child through an
 * AnimationViewContext. update(elapsedTime) advances the time, clamps it at the duration, then
 * loops or finishes; setCurrentTime jumps to a given time. Keyframe and view change notifications
 * from the sequence only set flags, which the next update or setCurrentTime acts on. Every change
 * to done, the sequence or the refresh flag compares needsUpdates before and after and calls
 * setNeedsUpdates only when the result flips.
 */
package com.welronix.ui.animation;

import com.welronix.ui.View;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * View that is driven by an animation sequence. This view is used to animate other views.
 */
public class AnimationView extends View
{
	/**
	 * Set when a non-looping sequence reaches its end; cleared again by setCurrentTime and
	 * setSequence.
	 */
	private boolean done;
	private Delegate delegate;
	private float currentTime;
	private Animation animation;
	private boolean needsRefresh;
	private AnimationSequence sequence;
	/**
	 * Identifier to child view; getView searches it, and setSequence hands it to setupViews for
	 * reuse within the same animation.
	 */
	private HashMap<String, View> subviewCache = new HashMap<String, View>();
	/**
	 * One context per child, in the same order as the children added by setupViews.
	 */
	private List<AnimationSequence.AnimationViewContext> contexts = new ArrayList<AnimationSequence.AnimationViewContext>();
	/**
	 * Set by viewsChanged; the next update or setCurrentTime then rebuilds all children.
	 */
	private boolean viewsNeedRecreate;

	/**
	 * Registered under the name string keyframesChanged in setSequence, so the method name must
	 * stay in step with that call.
	 */
	private void keyframesChanged(Notification n)
	{
		setNeedsRefresh(true);
	}

	private void recreateViews()
	{
		// Passing null means nothing is reused: every view comes fresh from the delegate or as a
		// default.
		subviewCache.clear();
		setupViews(null);
		viewsNeedRecreate = false;
	}
	private void setNeedsRefresh(boolean nr)
	{
		boolean old = needsUpdates();
		needsRefresh = nr;
		boolean newNeedsUpdates = needsUpdates();
		if (old != newNeedsUpdates)
		{
			setNeedsUpdates(newNeedsUpdates);
		}
	}
	/**
	 * Rebuilds the child views for the current sequence. Views found in oldSubviewCache are reused as they are;
	 * other views are created, giving the delegate a chance to supply or replace them.
	 */
	private void setupViews(HashMap<String, View> oldSubviewCache)
	{
		// Children and contexts are both cleared first, so contexts stay aligned with the views
		// added below.
		removeAllChildren();
		contexts.clear();
		if (sequence != null)
		{
			for (AnimatedView animatedView : sequence.getViews())
			{
				// First check the old cache, then the delegate
				View view = null;
				if (oldSubviewCache != null)
					view = oldSubviewCache.get(animatedView.getIdentifier());
				AnimationSequence.AnimationViewContext context;
				if (view == null)
				{
					if (delegate != null)
						view = delegate.willLoadView(this, animatedView);
					if (view == null)
					{
						// Create a view based on the animated view type, and let the delegate know
						if (animatedView.getType() == AnimatedView.Type.SPRITE)
						{
							view = new Sprite();
						}
						else
						{
							view = new AnimationView();
						}
					}
					// A newly made view gets true in its context; a reused view or a delegate
					// replacement gets false.
					context = new AnimationSequence.AnimationViewContext(animatedView, view, sequence, true);
					context.update(currentTime);
					if (delegate != null)
					{
						View replacement = delegate.didLoadView(this, view, animatedView);
						if (replacement != null && replacement != view)
						{
							view = replacement;
							context = new AnimationSequence.AnimationViewContext(animatedView, view, sequence, false);
							context.update(currentTime);
						}
					}
				}
				else
				{
					context = new AnimationSequence.AnimationViewContext(animatedView, view, sequence, false);
					context.update(currentTime);
				}
				subviewCache.put(animatedView.getIdentifier(), view);
				contexts.add(context);
				addChild(view);
			}
		}
	}
	private void viewsChanged(Notification notification)
	{
		// Registered by name like keyframesChanged; it only flags the rebuild, which waits for the
		// next update or setCurrentTime.
		viewsNeedRecreate = true;
		setNeedsRefresh(true);
	}
	public float getCurrentTime()
	{
		return currentTime;
	}

	public Delegate getDelegate()
	{
		return delegate;
	}

	public AnimationSequence getSequence()
	{
		return sequence;
	}

	/**
	 * Retrieve the view with the specified name, recursing subviews if needed.
	 */
	public View getView(String name)
	{
		// Example: hero.arm looks up hero here, then asks hero for arm if hero is an AnimationView
		// and returns null otherwise; a trailing period, as in hero., returns hero itself.
		View result = null;
		String remainder = null;
		int period = name.indexOf('.');
		if (period != -1)
		{
			String prefix = name.substring(0, period);
			if (period + 1 < name.length())
				remainder = name.substring(period + 1);
			else
				remainder = null;
			name = prefix;
		}
		View v = this.subviewCache.get(name);
		if (remainder != null)
		{
			if (v instanceof AnimationView)
			{
				AnimationView av = (AnimationView)v;
				result = av.getView(remainder);
			}
		}
		else
		{
			result = v;
		}
		return result;
	}

	protected boolean needsUpdates()
	{
		// True while a sequence is playing, while a refresh is pending, or while the base View
		// wants updates.
		return (sequence != null && !done) || needsRefresh || super.needsUpdates();
	}

	public void setCurrentTime(float newTime)
	{
		// Negative times clamp to 0. A looping sequence wraps times past its duration: duration 2
		// and time 5 give loops 2 and time 1, while exactly 2 is kept; non-looping sequences keep
		// times beyond the duration.
		if (newTime < 0)
			newTime = 0;
		boolean wasUpdating = needsUpdates();
		done = false;
		float duration = 0;
		if (sequence != null)
			duration = sequence.getDuration();
		if (sequence != null && sequence.getLoops() && newTime > duration)
		{
			int loops = (int)(newTime / duration);
			newTime -= loops * duration;
		}
		currentTime = newTime;
		boolean nowUpdating = needsUpdates();
		if (nowUpdating != wasUpdating)
			setNeedsUpdates(nowUpdating);
		// The rebuild runs before the contexts are set, so new children also get the new time.
		if (viewsNeedRecreate)
			recreateViews();
		for (AnimationSequence.AnimationViewContext context : contexts)
			context.setTime(currentTime);
	}
	public void setDelegate(Delegate newDelegate)
	{
		delegate = newDelegate;
	}

	public void setSequence(AnimationSequence newSequence)
	{
		// Moves both notification observers from the old sequence to the new one, restarts at time
		// 0 and sizes this view to the sequence, or to 0 by 0 for null.
		if (sequence != newSequence)
		{
			NotificationCenter nCenter = NotificationCenter.getDefaultCenter();
			if (sequence != null)
			{
				nCenter.removeObserver(this, AnimationSequence.KEYFRAMES_CHANGED_NOTIFICATION, sequence);
				nCenter.removeObserver(this, AnimationSequence.VIEWS_CHANGED_NOTIFICATION, sequence);
			}
			if (newSequence != null)
			{
				nCenter.addObserver(this, "keyframesChanged", AnimationSequence.KEYFRAMES_CHANGED_NOTIFICATION, newSequence);
				nCenter.addObserver(this, "viewsChanged", AnimationSequence.VIEWS_CHANGED_NOTIFICATION, newSequence);
			}
			boolean wasUpdating = needsUpdates();
			currentTime = 0;
			done = false;
			this.sequence = newSequence;
			if (sequence != null)
				setSize(sequence.getWidth(), sequence.getHeight());
			else
				setSize(0, 0);
			boolean nowUpdating = needsUpdates();
			if (wasUpdating != nowUpdating)
				setNeedsUpdates(nowUpdating);

			// If the new sequence belongs to the same animation, the views already created for it
			// are handed to setupViews() for reuse; otherwise the cache is dropped.
			Animation newAnimation = newSequence != null ? newSequence.getAnimation() : null;
			HashMap<String, View> oldCache = null;
			if (this.animation != newAnimation)
			{
				// We're clobbering the old animation, so just clear the cache completely, we've got a fresh start
				this.animation = newAnimation;
				subviewCache.clear();
			}
			else
			{
				// Keep the old cache so its views can be reused, and swap in a new, empty cache
				oldCache = subviewCache;
				if (newSequence != null)
				{
					Collection<AnimatedView> views = newSequence.getViews();
					subviewCache = new HashMap<String, View>(views.size());
				}
				else
					subviewCache = new HashMap<String, View>(0);
			}
			setupViews(oldCache);
		}
	}
	protected void update(float elapsedTime)
	{
		// Pending rebuilds run before any time is advanced.
		if (viewsNeedRecreate)
			recreateViews();
		if (!done && sequence != null)
		{
			currentTime += elapsedTime;
			float duration = sequence.getDuration();
			float overflow = 0;
			// Time is clamped at the duration and the surplus kept: duration 2, time 1.5 and
			// elapsed 1 give time 2 and overflow 0.5, and the contexts advance by 0.5. A duration
			// of 0 never clamps, so such a sequence neither loops nor finishes here.
			if (duration > 0 && currentTime >= duration)
			{
				overflow = currentTime - duration;
				currentTime = duration;
				elapsedTime -= overflow;
			}
			for (AnimationSequence.AnimationViewContext context : contexts)
			{
				context.update(elapsedTime);
			}
			if (overflow > 0)
			{
				if (sequence.getLoops() && delegate != null)
				{
					delegate.willLoopSequence(this, sequence);
				}
				if (currentTime >= sequence.getDuration())
				{
					// Looping resets every context and recurses with the overflow, so the 0.5
					// above plays again from the start.
					if (sequence.getLoops())
					{
						// Loop around
						currentTime = 0;
						for (AnimationSequence.AnimationViewContext context : contexts)
						{
							context.reset();
						}
						update(overflow);
					}
					else
					{
						boolean wasUpdating = needsUpdates();
						done = true;
						boolean nowUpdating = needsUpdates();
						if (wasUpdating != nowUpdating)
							setNeedsUpdates(nowUpdating);
						if (delegate != null)
							delegate.didFinishSequence(this, sequence);
						// Restores the full elapsed time for the base View update.
						elapsedTime += overflow;
					}
				}
			}
		}
		else if (needsRefresh)
		{
			// When the sequence is stopped or absent, a pending refresh reapplies the current
			// time; setCurrentTime also clears done.
			setCurrentTime(currentTime);
		}
		if (needsRefresh)
		{
			setNeedsRefresh(false);
		}
		super.update(elapsedTime);
	}

	/**
	 * willLoadView may return null to get the default Sprite or AnimationView; a null or identical
	 * result from didLoadView keeps the loaded view. willLoopSequence runs before the wrap and
	 * only for looping sequences, and didFinishSequence runs after done is set.
	 */
	public interface Delegate
	{
		View willLoadView(AnimationView view, AnimatedView animatedView);
		View didLoadView(AnimationView view, View viewThatWasLoaded, AnimatedView animatedView);
		
		void willLoopSequence(AnimationView animationView, AnimationSequence sequence);
		void didFinishSequence(AnimationView animationView, AnimationSequence sequence);
	}
}
