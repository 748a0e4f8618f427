package com.welronix.acestrafficpack_demobuynow.tutorials;

import com.welronix.acestrafficpack_demobuynow.LayoutView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;
import com.welronix.util.Size;

import java.util.ArrayList;

/**
 * Dialog built from the "dialog" layout. Its handlers run in the order they were added, once per
 * dismissal.
 */
public class CustomDialog extends LayoutView {
	public static interface Handler {
		public void dialogCompleted(CustomDialog dialog, Button button);
	}

	private ArrayList<Handler> completion = new ArrayList<Handler>();

	public static CustomDialog create(String title, String content,
			String confirm, CustomDialog.Handler onCompletion) {

		// The content string is used as a layout style name, not as display text.
		return new CustomDialog(title, new LayoutView(content), confirm,
				onCompletion);
	}
	
	/**
	 * Returns null unless a handler has fired by the time startRunningInputHandlerThread returns.
	 * The overlay is removed after that call either way.
	 */
	public static Button show(CustomDialog dialog) {
		Director.addOverlayView(dialog);
		Director.setMainAndOverlaySceneStatus(false, true, true, true);

		// A one-element array lets the anonymous handler write the result, since captured locals
		// must be final.
		final Button[] result = new Button[1];
		dialog.addHandler(new Handler() {
			
			@Override
			public void dialogCompleted(CustomDialog dialog, Button button) {
				result[0] = button;
				Director.stopRunningInputHandlerThread();
				Director.setMainAndOverlaySceneStatus(true, false, false, false);
			}
		});
		Director.startRunningInputHandlerThread();
		Director.removeOverlayView(dialog);
		
		return result[0];
	}

	public CustomDialog(String style) {
		super(style);
	}

	public CustomDialog(String title, View content, String confirm,
			CustomDialog.Handler onCompletion) {
		super("dialog");

		// A null handler is skipped, so the dialog can start with no handlers.
		if (onCompletion != null)
			completion.add(onCompletion);

		View background;

		Label title_label = (Label) getView("title");
		title_label.setText(title);

		Button confirm_button;
		confirm_button = (Button) getView("confirm button");
		// Stays 0 when there is a confirm button. Otherwise it becomes minus the button height, so
		// the background shrinks to drop the button's space.
		int confirmButtonHeightOffset = 0;
		final CustomDialog dialog = this;
		if (confirm != null) {
			confirm_button.setTitle(confirm);
			addButtonListener("confirm button", new Button.Listener() {
				public void buttonClicked(Button button) {
					dialog.dismissDialog(button);
				}
			}, 0);
		} else {
			confirm_button.removeFromParent();
			confirmButtonHeightOffset = -confirm_button.getHeight();
		}

		if (content != null) {
			// the computations below are required to make the dialog bubble on
			// top of the passed in content
			// we compute the size of the content holder element & the
			// background element and based on their difference and the passed
			// in content's size recompute both the size of the background frame
			// as well as of the contents holder

			View contentBackground = getView("content frame");
			// Computed before the frame is resized, because it needs the frame's old size. For
			// example, content 300x200 in a 260x150 frame gives d = 40x50.
			Size d = new Size.Int(content.getWidth()
					- contentBackground.getWidth(), content.getHeight()
					- contentBackground.getHeight());

			contentBackground.setSize(content.getSize());
			contentBackground.addChild(content);

			background = getView("background");
			Size bgSize = background.getSize();
			// With d = 40x50 and no confirm button 30 high, the background grows by 40 by 20.
			bgSize.resizeBy(d.getWidth(), d.getHeight()
					+ confirmButtonHeightOffset);
			background.setSize(bgSize);
			// The dialog's own size follows the background, not the content.
			this.setSize(bgSize);

			Point confirmPosition = confirm_button.getPosition();
			// The button moves by half the width change to stay centered, and by the full height
			// change to stay below the content.
			confirmPosition.offset(d.getWidth() / 2, d.getHeight());
			confirm_button.setPosition(confirmPosition);

			Point titlePosition = title_label.getPosition();
			titlePosition.offset((d.getWidth() / 2), 0);
			title_label.setPosition(titlePosition);

			View titleBackground = getView("title background");
			// The title background is placed where the title now sits.
			titleBackground.setPosition(titlePosition);

		}

	}

	/**
	 * Clearing afterwards makes a second dismissal call nothing. A handler must not add handlers
	 * from inside dialogCompleted, because the list is being iterated.
	 */
	public void dismissDialog(Button button) {
		for (Handler h : completion) {
			h.dialogCompleted(this, button);
		}
		completion.clear();
	}

	public void addHandler(Handler handler) {
		completion.add(handler);
	}
}
