package app.chat.item;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import app.chat.poll.PollMessageView;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.view.base.emoji.EmojiTextView;

/**
 * Add the timestamp to the view, this allows the text field to wrap the text properly
 * while there is still padding for the timestamp
 */
public class TimestampSpanFilter implements EmojiTextView.Transformer {
    public final EmojiTextView textView;
    public final StatusIconBinder owner;
    public TimestampSpanFilter(StatusIconBinder owner, EmojiTextView textView) {
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public SpannableStringBuilder transform(SpannableStringBuilder builder) {
        // In RTL the hidden padding goes before the body, so it lands on the side where the
        // timestamp is drawn.
        if(AndroidUtils.isRtlLayout()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int chars = owner.timeText.getText().length();
            // One padding character per character of the time text reserves about its width. The
            // span below makes this padding transparent.
            ssb.append(TextUtils2.repeat("Š", chars)); //padding
            ssb.append("   ");//append separator
            //check if the built span will fit
            Paint p = new Paint();
            p.setTypeface(textView.getTypeface());
            p.setTextSize(textView.getTextSize());
            int bodyWidth = (int) p.measureText(builder, 0, builder.length());
            int pad = (int) p.measureText(ssb, 0, ssb.length());
            double actual = bodyWidth + pad;

            // When body plus padding fits in 90% of the content width it stays on one line.
            // Otherwise a newline is appended, so the timestamp gets its own line under the text.
            if(actual < (int)(PollMessageView.computeContentWidth() * 0.90)) {
                ssb.append(builder);

                //set padding color to transparent
                ssb.setSpan(new ForegroundColorSpan(0), 0, chars,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                return ssb;

            } else {
                ssb = new SpannableStringBuilder();
                ssb.append(builder);
                ssb.append("\n");

                return ssb;
            }
        } else {
            //LTR version
            //the time text has several characters, create a span on the emojitextview
            int chars = owner.timeText.getText().length();
            // In LTR the padding goes after the body and only the padding characters are made
            // transparent. The builder passed in is changed in place.
            builder.append("   ");
            builder.append(TextUtils2.repeat("Š", chars));
            int e = builder.length();
            builder.setSpan(new ForegroundColorSpan(0), e -chars, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }
    }
}
