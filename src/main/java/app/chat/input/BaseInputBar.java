/*
 * Shared base for the chat input bars. The constructor looks up the views common to every bar from
 * the chat root, empties keyboardContainer and inflates the subclass layout into it, so building a
 * new bar replaces whatever bar was there before. Subclasses must implement canRecord and
 * updateBlockState; the other hooks default to doing nothing, with getText giving an empty string
 * and getActionButton giving null.
 */
package app.chat.input;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.media.ComparablePlayable;
import app.chat.menu.SessionCache;
import app.token.Token;

import com.lorvalix.R;

public abstract class BaseInputBar {

    public final ChatInputCallback.InputHost host;

    public final Context context;
    public final View rootView;
    public final View shadowBg;
    public final View forwardButton;
    public final View recordButton;
    public final View inputBarContainer;
    public final View inflatedView;
    public final Token chatContext;

    public BaseInputBar(View layoutView, int layoutId, ChatInputCallback.InputHost host, Token chatContext) {
        this.context = layoutView.getContext();
        this.host = host;
        this.chatContext = chatContext;
        this.rootView = layoutView;
        // These views are found on the root before the subclass layout is added, so they must
        // exist in the root layout, not in the layout passed as layoutId.
        this.inputBarContainer = layoutView.findViewById(R.id.inputBarContainer);
        this.forwardButton = layoutView.findViewById(R.id.btn_forward);
        this.recordButton = layoutView.findViewById(R.id.imgInputActionRecord);
        this.shadowBg = layoutView.findViewById(R.id.imgInputShadowBg);
        ViewGroup parent = layoutView.findViewById(R.id.keyboardContainer);
        parent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the container as parent but not attached, then added explicitly, so the
        // parent's layout params apply.
        inflatedView = inflater.inflate(layoutId, parent, false);
        inflatedView.setVisibility(View.VISIBLE);
        parent.addView(inflatedView);
    }

    public abstract boolean canRecord();

    public abstract void updateBlockState(String str, String type, boolean visible, boolean active, boolean pressed);

    public void saveState(SessionCache cache) { }

    public void restoreState(SessionCache cache) { }

    public void send() { }

    public void reset() { }

    public void refresh() { }

    public void setText(String text) {  }

    public String getText() { return ""; }

    public void setQuote(ComparablePlayable post) { }

    public ImageView getActionButton() { return null; }
}
