/*
 * Holds one voter's display label and whether that voter's option was marked selected.
 */
package app.poll;

import app.token.Token;

public class PollOption {
        public final String label;
        public final boolean selected;

        public PollOption(String name, boolean selected, Token value) {
            this.label = name;
            this.selected = selected;
        }
    }
