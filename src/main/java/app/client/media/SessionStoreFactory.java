/*
 * One-method factory contract that yields a new Tagged store on each call.
 */
package app.client.media;

import app.form.logic.Tagged;

/**
 * The platform object as a maker of the frame stores that polls and their cached rows carry.
 */
public interface SessionStoreFactory {

    Tagged newSessionStore();
}
