package com.welronix.acestrafficpack_demobuynow.Menus;

import com.welronix.acestrafficpack_demobuynow.GameScene;
import com.welronix.acestrafficpack_demobuynow.R;
import com.welronix.acestrafficpack_demobuynow.Statistics;
import com.welronix.acestrafficpack_demobuynow.Strings;
import com.welronix.acestrafficpack_demobuynow.TrafficPackApplication;
import com.welronix.acestrafficpack_demobuynow.TutorialScene;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Button.Listener;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.control.Menu;
import com.welronix.ui.control.MenuView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.feedbackandmore.FeedbackAndMoreHandler;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;

public class ATPMainMenu extends ATPMenu {
	private static boolean showPopup = true;

	public ATPMainMenu(MenuView menuView) {
		super(menuView, "Main Menu");

		addButton(TrafficPackApplication.getTextString("PLAY", "PLAY_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				play_game(button);
			}
		});
		
		addButton(TrafficPackApplication.getTextString("SETTINGS", "SETTINGS_LEFT_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				settings(button);
			}
		});

		addButton(TrafficPackApplication.getTextString("CHOOSE PUZZLE", "CHOOSE_PUZZLE_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				choose_puzzle(button);
			}
		});

		addButton(TrafficPackApplication.getTextString("STATS", "STATS_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				stats(button);
			}
		});

		addButton(TrafficPackApplication.getTextString("INSTRUCTIONS", "INSTRUCTIONS_LIST_BUTTON_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				instructions(button);
			}
		});

		if (TrafficPackApplication.getTrafficPackApplication().buyNowURL != null) {
			addButton(TrafficPackApplication.getTextString("GET ALL 480 LEVELS", "buy now menu button link")).addListener(new Listener() {

				@Override
				public void buttonClicked(Button button) {
					getall_clicked(button);
				}
			});
		}
		addButton("LEADERBOARDS").addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				high_scores(button);
			}
		});
		
		addButton(TrafficPackApplication.getTextString("FEEDBACK & MORE", "FEEDBACK_AND_MORE_STR")).addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				feedback_more(button);
			}
		});

		if (TrafficPackApplication.getTrafficPackApplication().mcg) {
			addButton(Strings.getString(R.string.MCG_STR)).addListener(new Listener() {
				@Override
				public void buttonClicked(Button button) {
					TrafficPackApplication.getTrafficPackApplication().gotoMCG();
				}
			});
		}
		
		addButton("EXIT").addListener(new Listener() {
			@Override
			public void buttonClicked(Button button) {
				// Simulate a back key press to leave the game
				parent.getScene().keyEvent(new KeyEvent('\u0004', '\0', 0L));
			}
		});
	}
	
	@Override
	public void menuDidAppear(boolean afterAnimation) {
		super.menuDidAppear(afterAnimation);
		
		if (showPopup && TrafficPackApplication.getTrafficPackApplication().betaMode) {
			DialogView.alert(null, "This is a Beta version of the game - it is close to being finished but it is not the final product.  We encourage you to try the game and send us any feedback through the 'Feedback and More' menu.  You can sign up for our newsletter to be notified when the full version is released.", "Ok");
		}
		
		showPopup = false;
	}
	
	public void high_scores(Button button) {
		if (!clearMenu(button))
			parent.pushMenu(new HighScoreTableSelection(parent), true);
	}

	public void getall_clicked(final Button button) {
		parent.addAction(new SequenceAction(new WaitAction(0.1f),
				new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						TrafficPackApplication.getTrafficPackApplication()
								.gotoBuyNow();					}
				})));
	}
		
	public void play_game(Button button) {
		TrafficPackApplication atp = TrafficPackApplication.getTrafficPackApplication();
		
		if (atp.hasGame()) {
			if (!clearMenu(button))
				parent.pushMenu(new ATPPlay(parent), true);
		}
		else {
			((ShiftButton)button).setSelected(false);

			boolean didShowTutorial = Preferences.getSharedPreferences().getBoolean("didShowTutorial");
			if (!didShowTutorial) {
				Preferences.getSharedPreferences().set("didShowTutorial", true);
				TutorialScene tutorialScene = new TutorialScene(null);
				tutorialScene.repeats = false;
				Director.pushScene(tutorialScene);
				tutorialScene.startAnimations();
				
				((ShiftButton)button).setX(getMargins().getLeft());
				popToMainMenu();
				return;
			}

			GameScene gameScene = atp.getGameScene();
			gameScene.prepareToShow(false, null);
			Director.pushScene(gameScene);
			gameScene.game.resume();
			((ShiftButton)button).setX(getMargins().getLeft());
			popToMainMenu();
		}
	}

	public void settings(Button button) {
		if (!clearMenu(button))
			parent.pushMenu(new ATPSettings(parent), true);
	}

	public void choose_puzzle(Button button) {
		if (!clearMenu(button))
			parent.pushMenu(new ATPChoosePack(parent), true);
	}

	public void stats(Button button) {
		if (!clearMenu(button))
			parent.pushMenu(new ATPStatsList(parent), true);
	}

	public void instructions(Button button) {
		if (!clearMenu(button))
			parent.pushMenu(new ATPInstructionsList(parent), true);
	}

	public void feedback_more(Button button) {
		FeedbackAndMoreHandler handler = new FeedbackAndMoreHandler(parent, getDefaultActionGenerator(), 
				TrafficPackApplication.getTrafficPackApplication().demoMode, 
				TrafficPackApplication.getTrafficPackApplication(), 
				Strings.getString(R.string.APPLICATION_TITLE_STR), 
				"savedEmail", 
				"savedName", 
				"http://www.developer.example/redir/acestrafficpack_android_full_review.html", 
				"http://www.developer.example/redir/acestrafficpack_android_demo_review.html", 
				"http://www.developer.example/redir/acestrafficpack_android_facebook.html", 
				"http://www.developer.example/redir/acestrafficpack_android_forum.html", 
				Strings.getString(R.string.APPLICATION_TITLE_STR), 
				TrafficPackApplication.getTrafficPackApplication().getVersionName(), 
				new Strings(),
				 new FeedbackAndMoreHandler.DelegateAdapter() {
					 @Override
					public boolean shouldShowFeedbackType(
							FeedbackAndMoreHandler handler, int type) {
						
						if (type == 7) {
							return false;
						}
						
						return true;
					}
					@Override
					public Menu createMenuForFeedbackType(
							FeedbackAndMoreHandler handler, int type,
							MenuView menuView) {
						
						Menu menu;
						String title = null;
						
						if (type == 0) { //About us
								title = Strings.getString(R.string.ABOUT_US_TITLE_STR);
						}
						
						else if (type == 3) { //Newsletter
								title = Strings.getString(R.string.NEWSLETTER_TITLE_STR);
						}
						
						else if (type == 4) { //Facebook
								title = Strings.getString(R.string.FACEBOOK_TITLE_STR);
						}
						
						else if (type == 6) { //Forum
								title = Strings.getString(R.string.FORUM_TITLE_STR);
						}
						
						else if (type == 8) { //Contact
								title = Strings.getString(R.string.CONTACT_TITLE_STR);
						}
						
						else {
							title = handler.getTitleForFeedbackMenuOfType(type);
						}
						
						if (type == -1) {
							menu = new ATPMenu(menuView, title);
						} else {
							menu = new ATPMenuGrey(menuView, title);
						}
						return menu;
					}
					@Override
					public void setupMenu(FeedbackAndMoreHandler handler,
							int type, Menu menu) {
						if (type == 7) { // Version and credits page
							String buildVersion = Layout.getBuild().getString("buildversion", "(Dev Build)");
							String version = Strings.getString(R.string.VERSION_STR) + " " + TrafficPackApplication.getTrafficPackApplication().getVersionName() + " " + buildVersion;
							menu.addLabel(version, 0, "ui.Label.Feedback");
							if (TrafficPackApplication.getTrafficPackApplication().demoMode) {
								menu.addLabel(Strings.getString(R.string.DEMO_STR), 0, "ui.Label.Feedback");
							}
							menu.addLabel(Strings.getString(R.string.CREATED_BY_STR), 0, "ui.Label.Feedback");
							Sprite logo = new Sprite("logo.png", Point.POINT_ZERO);
							menu.addMenuItem(logo, 0);
							Label urlLabel = new Label(Strings.getString(R.string.URL_STR)) {
								private int touchCount = 0;
								
								@Override
								public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
									touchCount++;
									
									if (touchCount > 27) {
										Statistics.cheat(0, -1);
									}

									return true;
								}
							};
							urlLabel.sizeToFit();
							if (urlLabel.getWidth() > menu.getWidth()) {
								urlLabel.setWidth(menu.getWidth());
							}
							urlLabel.setInteractionEnabled(true);
							menu.addMenuItem(urlLabel, 0);
							
						} else {
							super.setupMenu(handler, type, menu);
						}
					}
				 });
		handler.showFeedbackType(-1);
	}
}
