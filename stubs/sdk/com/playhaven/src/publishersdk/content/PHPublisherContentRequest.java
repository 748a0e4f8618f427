/*
 * Stand-in for the PlayHaven SDK's PHPublisherContentRequest: the content of a placement, which the
 * network always has. preload reports willGetContent and leaves the request Preloaded; send shows the
 * placeholder content and reports it displayed and then dismissed. Every delegate call comes on the
 * Android UI thread. Nothing fails, so the failure delegate is never called.
 */
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.src.common.PHAPIRequest;

public class PHPublisherContentRequest extends PHAPIRequest {
	public enum PHRequestState {
		Initialized, Preloaded, Done
	}

	public enum PHDismissType {
		Closed
	}

	public interface FailureDelegate {
		void didFail(PHPublisherContentRequest request, String error);

		void contentDidFail(PHPublisherContentRequest request, Exception error);
	}

	public interface ContentDelegate {
		void willGetContent(PHPublisherContentRequest request);

		void willDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
	}

	private final Handler uiThread = new Handler(Looper.getMainLooper());
	private ContentDelegate contentDelegate;
	private volatile PHRequestState state = PHRequestState.Initialized;

	public PHPublisherContentRequest(Activity activity, String placement) {
	}

	public void setOnFailureListener(FailureDelegate delegate) {
	}

	public void setOnContentListener(ContentDelegate delegate) {
		contentDelegate = delegate;
	}

	public PHRequestState getState() {
		return state;
	}

	public void preload() {
		uiThread.post(new Runnable() {
			public void run() {
				if (contentDelegate != null)
					contentDelegate.willGetContent(PHPublisherContentRequest.this);
				state = PHRequestState.Preloaded;
			}
		});
	}

	@Override
	public void send() {
		uiThread.post(new Runnable() {
			public void run() {
				PHContent content = new PHContent();
				if (contentDelegate != null)
					contentDelegate.willDisplayContent(PHPublisherContentRequest.this, content);
				if (contentDelegate != null)
					contentDelegate.didDisplayContent(PHPublisherContentRequest.this, content);
				state = PHRequestState.Done;
				if (contentDelegate != null)
					contentDelegate.didDismissContent(PHPublisherContentRequest.this, PHDismissType.Closed);
			}
		});
	}
}
