/*
 * Builds a splash screen of a cropped background, a car, a title and three stacked stoplight
 * glows, all placed from the "splash.Game" layout dictionary or the screen size. The constructor
 * only sets the starting state: every glow but red and every car-motion frame begins at opacity 0.
 * startAnimations must be called afterwards to queue timed actions. Those actions reveal yellow
 * and then green, swap the still car for three short motion frames, and at SPLASH_DURATION call
 * finishedLoading, which hands control to the application's main scene.
 */
package com.welronix.acestrafficpack_demobuynow;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

/**
 * Splash screen that animates the stoplight and the car, then shows the main scene.
 */

public class GameSplashScene extends Scene {

	/**
	 * Total time until finishedLoading runs; the light and car timings in startAnimations are all
	 * derived from it.
	 */
	private static final float SPLASH_DURATION = 2.5f; // seconds

	private Sprite carImage;
	private Sprite carMove1Image;
	private Sprite carMove2Image;
	private Sprite carMove3Image;

	private Sprite redGlowImage;
	private Sprite yellowGlowImage;
	private Sprite greenGlowImage;

	private Point titleImageOffset;

	private Point carPosition;
	private Point carMove1Position;
	private Point carMove2Position;
	private Point carMove3Position;

	public GameSplashScene() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("splash.Game", true);
		carPosition = dict.getPoint("carPosition");
		carMove1Position = dict.getPoint("carMove1Position");
		carMove2Position = dict.getPoint("carMove2Position");
		carMove3Position = dict.getPoint("carMove3Position");

		Image image = Image.getImage("background.jpg");
		// When the photo is wider than the screen, it is cropped to the rightmost screen-width
		// strip; for example, a 1024-wide image on an 800-wide screen gives offset 224.
		if (Director.screenSize.width < image.getWidth()) {
			int offset = image.getWidth() - Director.screenSize.width;
			image = image.getSubimage(offset, 0, Director.screenSize.width, Director.screenSize.height); //Show right-hand side of photo on small screens
		}
		Sprite background = new Sprite(image);
		addChild(background);

		carImage = new Sprite("splash_car.ctx");
		carImage.setPosition(carPosition);
		addChild(carImage);

		carMove1Image = new Sprite("splash_car_move1.ctx");
		carMove1Image.setPosition(carMove1Position);
		// The motion frames sit hidden on top of the still car until startAnimations flashes them
		// in turn.
		carMove1Image.setOpacity(0);
		addChild(carMove1Image);

		carMove2Image = new Sprite("splash_car_move2.ctx");
		carMove2Image.setPosition(carMove2Position);
		carMove2Image.setOpacity(0);
		addChild(carMove2Image);

		carMove3Image = new Sprite("splash_car_move3.ctx");
		carMove3Image.setPosition(carMove3Position);
		carMove3Image.setOpacity(0);
		addChild(carMove3Image);

		Sprite titleImage = new Sprite("title.ctx");
		// The offset falls back to 20% of the title's width on both axes when the dictionary
		// supplies none; a 300-wide title gives (60, 60).
		float defaultOffset = titleImage.getWidth() * 0.2f;
		titleImageOffset = dict.getPoint("titleImageOffset", defaultOffset, defaultOffset);
		titleImage.setPosition(titleImageOffset);

		addChild(titleImage);

		redGlowImage = new Sprite("stoplight_redglow.ctx");
		// Each glow is placed at screen size minus its own size, so all three share one corner and
		// cover each other.
		redGlowImage.setPosition(Director.screenSize.width - redGlowImage.getWidth(), Director.screenSize.height - redGlowImage.getHeight());
		addChild(redGlowImage);

		yellowGlowImage = new Sprite("stoplight_yellowglow.ctx");
		yellowGlowImage.setPosition(Director.screenSize.width - yellowGlowImage.getWidth(), Director.screenSize.height - yellowGlowImage.getHeight());
		// Red stays visible underneath, so raising yellow and then green over it changes the lit
		// colour without hiding red explicitly.
		yellowGlowImage.setOpacity(0);

		addChild(yellowGlowImage);

		greenGlowImage = new Sprite("stoplight_greenglow.ctx");
		greenGlowImage.setPosition(Director.screenSize.width - greenGlowImage.getWidth(), Director.screenSize.height - greenGlowImage.getHeight());
		greenGlowImage.setOpacity(0);
		addChild(greenGlowImage);
	}

	public void startAnimations() {
		// The last 0.5 s is kept for the car motion; the remaining 2.0 s is split into thirds of
		// about 0.667 s, so yellow fades to 1 at 0.667 s and green at 1.333 s.
		float time = SPLASH_DURATION - 0.5f;
		float duration = time / 3;
		WaitAction wait = new WaitAction(duration);
		FadeToAction fadeTo = new FadeToAction(0, yellowGlowImage, 1);
		SequenceAction sequence = new SequenceAction(wait, fadeTo);
		yellowGlowImage.addAction(sequence);
		wait = new WaitAction(duration * 2);
		fadeTo = new FadeToAction(0, greenGlowImage, 1);
		sequence = new SequenceAction(wait, fadeTo);
		greenGlowImage.addAction(sequence);

		// At 2.0 s the still car fades to 0, just as the first motion frame appears.
		sequence = new SequenceAction(new WaitAction(time), new FadeToAction(0, carImage, 0));
		carImage.addAction(sequence);

		sequence = new SequenceAction(new WaitAction(time), new FadeToAction(0, carMove1Image, 1), new WaitAction(0.05f * 2), new FadeToAction(0, carMove1Image, 0));
		carMove1Image.addAction(sequence);

		// The motion frames run back to back: frame 1 from 2.0 s for 0.1 s, frame 2 from 2.1 s for
		// 0.03 s, and frame 3 from 2.13 s for 0.06 s. Each frame's delay is the sum of the earlier
		// frames' waits.
		sequence = new SequenceAction(new WaitAction(time + 0.05f * 2), new FadeToAction(0, carMove2Image, 1), new WaitAction(0.03f), new FadeToAction(0, carMove2Image, 0));
		carMove2Image.addAction(sequence);

		sequence = new SequenceAction(new WaitAction(time + 0.05f * 2 + 0.03f), new FadeToAction(0, carMove3Image, 1), new WaitAction(0.03f * 2), new FadeToAction(0, carMove3Image, 0));
		carMove3Image.addAction(sequence);

		// The scene itself waits the full 2.5 s, which is after the last frame's timings finish,
		// and then switches scenes.
		sequence = new SequenceAction(new WaitAction(SPLASH_DURATION), new CallFunctionAction(new Runnable() { public void run() { finishedLoading(); }; }));
		addAction(sequence);
	}

	public void finishedLoading() {
		TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
		atp.showMainScene();
	}
}
