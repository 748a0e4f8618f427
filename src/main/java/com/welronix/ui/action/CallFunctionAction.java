package com.welronix.ui.action;

/**
 * Runs a Runnable once, on the director thread, when a sequence reaches it.
 */
public class CallFunctionAction extends CommonAction {
	private final Runnable function;

	public CallFunctionAction(Runnable function) {
		this.function = function;
	}

	public Action deepCopy() {
		return new CallFunctionAction(function);
	}

	protected void doAction() {
		function.run();
	}
}
