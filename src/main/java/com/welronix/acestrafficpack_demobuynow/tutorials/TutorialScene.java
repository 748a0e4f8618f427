/*
 * A GameScene base for both tutorials that passes true to its superclass constructor.
 */
package com.welronix.acestrafficpack_demobuynow.tutorials;

import com.welronix.acestrafficpack_demobuynow.GameScene;

public class TutorialScene extends GameScene {
	public TutorialScene() {
		super(true);
	}

}
