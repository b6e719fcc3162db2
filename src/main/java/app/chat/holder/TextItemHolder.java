/*
 * Shows a text message with paged truncation. bindContent shows at most readCount × 3000
 * characters, where readCount comes from SessionCache per row id and defaults to 1. A clickable
 * "read more" span is appended when text is cut off. Clicking the span raises the stored count and
 * broadcasts a refresh for the message, so the next bind shows another 3000 characters.
 */
package app.chat.holder;

import app.ui.spans.ExtraLineHeightSpan;
import app.ui.spans.ColoredTextBuilder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.chat.action.ChatListFragment;
import app.chat.menu.SessionCache;
import app.chat.store.ChatMessage;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class TextItemHolder extends BaseChatItemHolder {
    /**
     * A negative 8 dp offset passed to the extra-line-height span in the read-more block.
     */
    public static final int indentOffset = AndroidUtils.dpToPx(8) * -1;
    public EmojiTextView textView;
    /**
     * The number of 3000-character pages currently revealed for this message.
     */
    public Integer readCount;

    public TextItemHolder(ViewGroup parent, ChatListFragment chatFragment) {
        super(parent, chatFragment);
        messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
    }

    @Override
    public View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        textView = (EmojiTextView) inflater.inflate(R.layout.chat_list_item_text, null);
        // The text view is created without a parent here, and bindContent later reads it back
        // through contentView.
        onVisibilityChanged(textView, false);

        return textView;
    }

    @Override
    public void bindContent() {
        EmojiTextView textView = (EmojiTextView) this.contentView;
        // The width is reset to wrap_content on each bind, because holders are reused.
        textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        SpannableStringBuilder text = new SpannableStringBuilder(((ChatMessage) message).payload.getMeta().spannable);
        // The size mode is derived from the full text before any truncation.
        EmojiTextView.SizeMode sizeMode = EmojiTextView.modeOf(text);

        ColoredTextBuilder builder = new ColoredTextBuilder();


        readCount = SessionCache.recentIds.get(((ChatMessage) message).rowId);
        if (readCount == null) {
            readCount = 1;
        }

        // For example, readCount 2 gives a limit of 6000; a 7000-character message shows its first
        // 6000 characters plus the link, while a 5000-character one is shown whole.
        int breakCount = readCount * 3000;
        if (text != null && text.length() > breakCount) {
            builder.append(text.subSequence(0, breakCount));

            // The span starts at the newline after the cut text, so the whole trailing block,
            // including the spacer and the link text, is clickable.
            int start = builder.length();
            builder.appendNewLine();

            AndroidUtils.appendLineHeightText(builder, "\n", new ExtraLineHeightSpan(indentOffset));

            String readMoreText = getResources2().getString(R.string.str_read_more);
            ActivityLauncher.jsonLogger.applySpan(builder, readMoreText, R.color.syncapp_text_5, true);
            builder.setSpan(new ReadMoreSpan(true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else
            builder.append(text);

        setFormattedText(dateView, textView, builder, true, sizeMode);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    public final class ReadMoreSpan extends ClickableSpan {
        public boolean expanding;

        public ReadMoreSpan(boolean expanding) {
            this.expanding = expanding;
        }

        @Override
        public void onClick(View view) {
            // Only a span created with expanding true reacts to clicks.
            if (!this.expanding) return;
            readCount = ++readCount;
            // The new count is stored per row id, so it survives rebinding and recycling of this
            // holder.
            SessionCache.recentIds.put(((ChatMessage) message).rowId, readCount);
            SyncService service = SyncService.INSTANCE;
            service.loadTracker.broadcastMessageRefresh(adapter4.chatId, ((ChatMessage) message).rowId);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Underlines the link without calling the superclass, so only the underline is applied
            // here.
            paint.setUnderlineText(true);
        }
    }
}
