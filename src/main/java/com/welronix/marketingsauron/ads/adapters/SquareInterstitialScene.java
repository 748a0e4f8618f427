/*
 * Shows a native ad view in a black scene and holds back a Continue button that dismisses it. The
 * constructor builds the ad and button wrappers once. Each time the scene is about to appear, it
 * lays out both wrappers, shows only the ad, and queues a WaitAction(4) that then adds the button.
 * The Delegate is told about every appear and disappear step.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.view.View;
import android.widget.Button;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.NativeViewWrapper;
import com.welronix.util.RGBAColor;

public class SquareInterstitialScene extends Scene {
	private View adView;
	private Delegate adapter;
	private NativeViewWrapper adWrapper;
	private Button dismissButton;
	private NativeViewWrapper buttonWrapper; // The "Continue" button
	
	/**
	 * Lifecycle callbacks forwarded one-to-one from the matching scene overrides below.
	 */
	public interface Delegate {
		public void squareInterstitialSceneWillAppear();
		public void squareInterstitialSceneWillDisappear();
		public void squareInterstitialSceneDidAppear();
		public void squareInterstitialSceneDidDisappear();
	}
	
	public SquareInterstitialScene (android.view.View adView, final Delegate adapter) {
		this.adView = adView;
		this.adapter = adapter;
		
		setBackgroundColor(RGBAColor.getBlackColor());
		texture = null;
		removeAllChildren();
		adWrapper = new NativeViewWrapper(this.adView);
		addChild(adWrapper);

		StringFetcher stringFetcher = MarketingService.getStringFetcher();
		// The button title comes from the string fetcher when there is one, and falls back to the
		// literal "Continue" if the fetcher or the string is null.
		String dismissButtonTitle = stringFetcher != null ? stringFetcher.getString("CSMarketingAdMobSquareContinueButtonText") : null;
		
		dismissButton = new Button(ConcreteApplication.getConcreteApplication());
		dismissButton.setText(dismissButtonTitle != null ? dismissButtonTitle : "Continue");
		// The button is measured here so that sceneWillAppear can read its measured size without
		// measuring it again.
		dismissButton.measure(getWidth(), getHeight());
		
		buttonWrapper = new NativeViewWrapper(dismissButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick (android.view.View view) {
				Director.runOnMainThread(new Runnable() {

					public void run () {
						// Popping only when this scene is current stops a second tap, or a tap
						// after another scene was pushed, from popping the wrong scene.
						if (Director.getCurrentScene() == SquareInterstitialScene.this) {
							SquareInterstitialScene.this.popScene();
						}
					}	
				});
			}
			
		});
	}
	
	@Override
	public boolean escapePressed (KeyEvent event) {
		return true;
	}
	
	@Override
	public void sceneDidAppear (boolean explicitlyPushed) {
		super.sceneDidAppear(explicitlyPushed);
		adapter.squareInterstitialSceneDidAppear();
	}
	
	@Override
	public void sceneDidDisappear (boolean explicitlyPushed) {
		// Uninstalls both wrappers, matching the setInstalled(true) calls made when the scene
		// appears and after the wait.
		adWrapper.setInstalled(false);
		buttonWrapper.setInstalled(false);
		
		adapter.squareInterstitialSceneDidDisappear();
	}
	
	@Override
	public void sceneWillAppear (boolean explicitlyPushed) {
		super.sceneWillAppear(explicitlyPushed);
		
		adView.measure(getWidth(), getHeight());
		adWrapper.setSize(adView.getMeasuredWidth(), adView.getMeasuredHeight());
		buttonWrapper.setSize(dismissButton.getMeasuredWidth(), dismissButton.getMeasuredHeight());
		// The space left over is split into three equal gaps: above the ad, between ad and button,
		// and below. For example, height 480, ad 250 and button 50 give spacer 60, so the ad sits
		// at y 60 and the button at 60+60+250 = 370.
		int spacer = (getHeight() - (adWrapper.getHeight() + buttonWrapper.getHeight())) / 3;
		adWrapper.setPosition((getWidth() - adWrapper.getWidth())/2, spacer);
		buttonWrapper.setPosition((getWidth() - buttonWrapper.getWidth())/2, spacer + adWrapper.getY() + adWrapper.getHeight());
		adWrapper.setInstalled(true);
		// Each appearance hides the button again and detaches it, so it only comes back once the
		// wait below has run.
		buttonWrapper.setInstalled(false);
		buttonWrapper.removeFromParent();

		adapter.squareInterstitialSceneWillAppear();
		
		addAction(new SequenceAction(
				new WaitAction(4),
				new CallFunctionAction(new Runnable() {

					public void run() {
						addChild(buttonWrapper);
						buttonWrapper.setInstalled(true);
					}}
		)));
	}
	
	@Override
	public void sceneWillDisappear (boolean explicitlyPushed) {
		super.sceneWillDisappear(explicitlyPushed);
		adapter.squareInterstitialSceneWillDisappear();
	}
}
