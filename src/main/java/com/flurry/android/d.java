/*
 * Runnable holding an agent, a context and a force flag; when run, it calls access$3200 only if
 * the agent's w is false, then calls access$3300 with the context and flag.
 */
package com.flurry.android;

import android.content.Context;

final class d implements Runnable {

    private FlurryAgent c;
    private Context a;
    private boolean b;

	d(FlurryAgent agent, Context context, boolean force) {
        this.c = agent;
        this.a = context;
		this.b = force;
	}

    @Override
    public final void run() {
        if (!c.w) {
            FlurryAgent.access$3200(c, this.a);
        }

        FlurryAgent.access$3300(c, this.a, this.b);
    }
}
