/*
 * Shows the end-of-level dialog. On construction it hides every star view, adds a particle system
 * scaled to the first star, and darkens and locks the menu, replay and next buttons. It also fills
 * the moves and time labels from the current game statistics. Callers set the star count and the
 * perfect flag before calling beginAnimation. That method schedules the stars to appear one by
 * one, each with a particle burst, adds an optional blue "perfect" overlay, and finally removes
 * the particles and unlocks the buttons. A touch during the animation skips to that end state;
 * after that, touches go to the base dialog and a button click dismisses it.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.acestrafficpack_demobuynow.puzzles.Statistics;
import com.welronix.acestrafficpack_demobuynow.tutorials.CustomDialog;
import com.welronix.system.AnchorAlignment;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class LevelEndDialog extends CustomDialog implements Button.Listener {

	private static final float PERFECT_TEXT_DISPLAYED = 0.6f;

	/**
	 * Gap added between the waits of consecutive stars.
	 */
	private static final float DELAY_BETWEEN_STARS = 0.27f;

	private static final float PERFECT_TEXT_DISAPPEAR = 0.9f;

	private static final float PERFECT_TEXT_APPEAR = 1f;

	private static final float PERFECT_STAR_GLOW_FADE = 0.6f;

	/**
	 * Hold between a perfect star's fade-in and the fade-out of its glow.
	 */
	private static final float PERFECT_STAR_GLOW = 0.283333f;

	private static final float PERFECT_STAR_FADE_IN = 0.116667f;

	/**
	 * Wait before star0 appears, counted from the start of beginAnimation.
	 */
	private static final float DELAY_BEFORE_FIRST_STAR = 0.33f;

	/**
	 * Number of stars revealed; star0 through star(count-1) are shown, so set it before
	 * beginAnimation.
	 */
	private int count = 0;
	private boolean perfect;
	/**
	 * Kept as its own action so touchEvent can finish the perfect overlay separately from the star
	 * sequence.
	 */
	private Action perfectAction;
	/**
	 * Non-null only while the end animation is pending; touchEvent uses it to decide between
	 * skipping and forwarding.
	 */
	private Action starAction;
	private ArrayList<ScaleButton> buttons;
	/**
	 * Becomes null once the animation ends or is skipped, so startParticleEffectForView relies on
	 * bursts only happening before that.
	 */
	private ParticleSystem2D system;

	public LevelEndDialog() {
		super("level end dialog");
		// The full-size panel takes no touches, so a touch on the dialog reaches touchEvent.
		getView("panel").setInteractionEnabled(false);
		// Stars start hidden so that beginAnimation or a skip can reveal exactly count of them.
		makeAllStarsInvisible();
		configureParticles();
		buttons = new ArrayList<ScaleButton>();
		// The casts require the layout to build these three views as ScaleButton.
		buttons.add((ScaleButton) getView("menu"));
		buttons.add((ScaleButton) getView("replay"));
		buttons.add((ScaleButton) getView("next"));
		addButtonListener("menu", this, 1);
		addButtonListener("replay", this, 2);
		addButtonListener("next", this, 3);
		for (ScaleButton b : buttons) {
			b.setAlterImageOnDisabled(false);
		}
		// Buttons start darkened (without animation) and untouchable until the stars finish or the
		// user skips.
		disableButtons();
		setStatisticsLabels();
	}
	/**
	 * Walks star0, star1, … until getView returns null, so any number of consecutively numbered
	 * star views is handled; a gap in the numbering stops the walk.
	 */
	private void makeAllStarsInvisible() {
		int index = 0;
		while (true) {
			View starView = getView("star" + index);
			if (starView == null) {
				break;
			}
			starView.setVisible(false);
			index ++;
		}
	}
	private void configureParticles() {
		system = new ParticleSystem2D();
		system.setAtlas(TextureAtlas.getAtlasNamed("particle_star.atlas"));
		View firstStar = getView("star0");
		if (firstStar != null) {
			float starHeight = firstStar.getHeightf();
			// Scale is star height over 95, e.g. a star 190 high gives scale 2; without star0 the
			// system keeps its default scale.
			system.setScale(starHeight / 95);
		}
		addChild(system);
	}
	private void setStatisticsLabels() {
		// Time is rounded to whole seconds and split, e.g. 125 becomes "2:05" with seconds
		// zero-padded.
		int seconds = MathUtilities.round(Statistics.getCurrentGame().getTime());
		short moves = Statistics.getCurrentGame().getMoves();
		int minutes = seconds / 60;
		seconds = seconds % 60;
		Label movesLabel = (Label) getView("moves");
		movesLabel.setText(String.valueOf(moves));
		Label timeLabel = (Label) getView("time");
		timeLabel.setText(String.format("%d:%02d", minutes, seconds));
	}

	public void setStarCount(int count) {
		this.count = count;
	}
	public void setPerfect(boolean isPerfect) {
		perfect = isPerfect;
	}
	public void beginAnimation() {
		
		Vector<Action> actions = new Vector<Action>();
		
		// the first star appears after DELAY_BEFORE_FIRST_STAR
		float delay = DELAY_BEFORE_FIRST_STAR - DELAY_BETWEEN_STARS;
		int i;
		// The gap is added before each star, so star i waits 0.33 + 0.27·i: 0.33, 0.60, 0.87 for
		// three stars; the waits run in parallel inside one CompositeAction, so each is measured
		// from the start.
		for (i = 0; i < count; i++) {
			delay += DELAY_BETWEEN_STARS;
			final View starView = getView("star" + i);
			Action a = new SequenceAction(new WaitAction(delay), new CommonAction.ChangeVisibilityAction(starView, true), new CallFunctionAction(new Runnable() {

				@Override
				public void run() {
					startParticleEffectForView(starView);
				}
			}));
			actions.add(a);
		}
		// Pause after the last star before the overlay or the unlock; with count 0 the total is
		// 0.33 − 0.27 + 0.7 = 0.76.
		delay += 0.7f;
		
		// The overlay always uses star0–star2 and star1 for the text, whatever count is.
		if (perfect) {
			Vector<Action> perfectActions = new Vector<Action>();
			for (i = 0; i < 3; i++) {
				View starView = getView("star" + i);
				starView.setAnchorPoint(0.5f,0.5f);
				Sprite perfectStar = new Sprite("star_large_blue.ctx");
				// The blue star is centred on the star's position, then re-anchored at 0,0 and
				// re-set through getX/getY, the same step as lockToPixel in LevelStars.
				perfectStar.setAnchorPoint(0.5f, 0.5f);
				perfectStar.setPosition(starView.getXf(), starView.getYf());
				perfectStar.setAnchorPoint(0.0f, 0.0f);
				perfectStar.setPosition(perfectStar.getX(), perfectStar.getY());

				perfectStar.setOpacity(0.0f);
				addChild(perfectStar);
				
				Sprite perfectStarGlow = new Sprite("star_large_blue_glow.ctx");
				
				perfectStar.addChild(perfectStarGlow);
				perfectStarGlow.setPosition(AnchorAlignment.align(perfectStarGlow.getWidth(), perfectStarGlow.getHeight(), perfectStar.getWidth(), perfectStar.getHeight(), 34, new Point.Int(0, 0)));

				// Each blue star eases in to full opacity, holds, then only its glow fades out, so
				// the blue star stays visible.
				Action fadeStarInAction = DistortTimeAction.easeIn(new FadeToAction(PERFECT_STAR_FADE_IN, perfectStar, 1f));
				WaitAction starGlowingAction = new WaitAction(PERFECT_STAR_GLOW);
				FadeToAction fadeGlowOutAction = new FadeToAction(PERFECT_STAR_GLOW_FADE, perfectStarGlow, 0f);
				SequenceAction glowStarAnimation = new SequenceAction(fadeStarInAction, starGlowingAction, fadeGlowOutAction);
				
				perfectActions.add(glowStarAnimation);
			}
			View middleStar = getView("star1");
			Sprite perfectText = new Sprite("text_perfect.ctx");
			// The text is centred on the middle star, then anchored at its centre so its scaling
			// keeps it centred; it starts transparent at scale 1.5.
			perfectText.setPosition(middleStar.getX() - perfectText.getWidth() / 2, middleStar.getY() - perfectText.getHeight() / 2);
			perfectText.setAnchorPoint(0.5f, 0.5f);
			perfectText.setOpacity(0.0f);
			perfectText.setScale(1.5f);
			addChild(perfectText);
			FadeToAction fadeInText = new FadeToAction(PERFECT_TEXT_APPEAR, perfectText, 1f);
			ScaleAction scaleText = new ScaleAction(1.0f, perfectText, 1.5f, 0.75f);

			Action textAppear = new CompositeAction(fadeInText, scaleText);
			float d = textAppear.getDuration();
			// The combined fade and scale is re-timed over its own duration d by DistortTimeAction
			// with the given curve array.
			Action distortedTextAppear = new DistortTimeAction(d, textAppear, new float[]{0, 0, 0, 0, d});

			WaitAction textStay = new WaitAction(PERFECT_TEXT_DISPLAYED);

			FadeToAction fadeOutText = new FadeToAction(PERFECT_TEXT_DISAPPEAR, perfectText, 0.0f);

			SequenceAction perfectTextAction = new SequenceAction(distortedTextAppear, textStay, fadeOutText);
			perfectActions.add(perfectTextAction);
			
			// The overlay waits until after the stars and the pause, then runs all three glows and
			// the text together.
			perfectAction = new SequenceAction(new WaitAction(delay), new CompositeAction(perfectActions));
			addAction(perfectAction);
			// The unlock waits a further 2.5 so the overlay can play out.
			delay += 2.5f;
			
		}
		// Final step: clearing starAction here is what makes later touches go to the base dialog.
		actions.add(new SequenceAction(new WaitAction(delay), new CallFunctionAction(new Runnable() {

			@Override
			public void run() {
				system.removeFromParent();
				
				system = null;
				starAction = null;
				perfectAction = null;
				enableButtons(true);
			}
		})));
		starAction = new CompositeAction(actions);
		addAction(starAction);
	}
	/**
	 * Bursts at the view's centre divided by the system scale, e.g. a star at (100,40) of size 60
	 * with scale 2 gives (65,35); if the particle file fails to load, the star still appears
	 * without a burst.
	 */
	private void startParticleEffectForView(View view) {
		Point particlePosition = view.getPosition();
		particlePosition.offset(0.5f * view.getWidthf(), 0.5f * view.getHeightf());
		float inverseScale = 1 / system.getScaleX();
		particlePosition.setX(particlePosition.getXf() * inverseScale);
		particlePosition.setY(particlePosition.getYf() * inverseScale);
		try {
			ParticleProducer producer = new ParticleProducer("star_explosion.particle");
			producer.setPosition(particlePosition);
			this.system.addProducer(producer);
		} catch (IOException e) {
		}
	}
	private void disableButtons() {
		for (ScaleButton b : buttons) {
			// The second argument chooses whether the darkening change animates.
			b.setDarkened(true, false);
			b.setInteractionEnabled(false);
		}
	}
	private void enableButtons(boolean animate) {
		for (ScaleButton b : buttons) {
			b.setDarkened(false, animate);
			b.setInteractionEnabled(true);
		}
	}

	@Override
	public void buttonClicked(Button button) {
		dismissDialog(button);
	}
	@Override
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean result;
		if (starAction != null) {
			starAction.cancel(); // Stop the animation
			if (perfectAction != null) {
				perfectAction.finish();
				perfectAction = null;
			}
			for (int i = 0; i < count; i ++) {
				View starView = getView("star" + i);
				starView.setVisible(true);
				
			}
			
			system.removeFromParent();
			system = null;
			enableButtons(false);
			starAction = null;
			result = true;
		} else {
			result = super.touchEvent(touches, event);
		}
		return result;
	}
}
