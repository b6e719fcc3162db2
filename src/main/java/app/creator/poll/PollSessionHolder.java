/*
 * Keeps one PollSession in a static field shared by all creator fragments, with get and set locked
 * on the class, and finds the creator screen from a view's context to hand it a view and toolbar.
 */
package app.creator.poll;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import app.contact.activity.ActionToolbar;

/**
 * Gives the creator fragments the session of the poll creator that is open.
 */
public class PollSessionHolder {
    public static PollSession session;

    /**
     * The session the creator screen started with; an empty one when none was started.
     */
    public static synchronized PollSession getSession() {
        if (session == null) {
            // The empty session is stored, so later calls return this same instance until
            // setSession replaces it.
            session = new PollSession();
        }
        return session;
    }

    public static synchronized void setSession(PollSession current) {
        session = current;
    }

    /**
     * Sizes the view above the keyboard and the toolbar through the creator screen holding it.
     */
    public static void attachToolbar(View view, ActionToolbar toolbar) {
        Context context = view.getContext();
        // Steps through wrapped contexts, such as a theme wrapper around the activity, until one
        // implements the host interface or the chain ends at a context that wraps nothing.
        while (!(context instanceof PollFragmentCallbacks.Host) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // With no host in the chain the call does nothing.
        if (context instanceof PollFragmentCallbacks.Host) {
            ((PollFragmentCallbacks.Host) context).attachView(view, toolbar);
        }
    }
}
