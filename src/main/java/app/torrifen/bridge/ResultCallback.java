/*
 * Callback that receives the Token the user selected.
 */
package app.torrifen.bridge;

import app.token.Token;

public interface ResultCallback {
    void onSelected(Token sel);
}
