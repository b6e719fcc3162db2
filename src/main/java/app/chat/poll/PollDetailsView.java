/*
 * Fills a poll bubble's content area with either the details text or one content holder inside
 * contentFrame. PollMessageView.bindContent picks the content kind and calls showSingleImage,
 * showImageGallery or showPart. Both image methods finish through showPart, which swaps the
 * frame's child and records it as currentPart. Later binds reuse currentPart when it already has
 * the needed holder class, and onClick forwards taps to it.
 */
package app.chat.poll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.chat.holder.BaseMessageHolder;
import app.chat.item.ChatItemView;
import app.chat.item.ImageRowHolder;
import app.chat.item.LinkPreviewRowHolder;
import app.chat.item.PollItem;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.form.content.RangePart;
import app.poll.vote.PollState;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.List;

public class PollDetailsView {

    /**
     * The owner's rootView must already be inflated, because the constructor looks up detailsText
     * and contentFrame in it.
     */
    public PollMessageView messageView;
    public EmojiTextView detailsText;
    public FrameLayout contentFrame;
    /**
     * Null until the first showPart call; the show methods reuse it only when it is already the
     * holder class they need, otherwise they build a new one.
     */
    public ChatItemView currentPart;
    /**
     * Handed to a LinkPreviewRowHolder as its videoIds right before a tap is forwarded to it.
     */
    public List<String> labels;
    public boolean expanded;
    public PollDetailsView(PollMessageView messageView_) {
        messageView = messageView_;
        detailsText = messageView.rootView.findViewById(R.id.detailsText);
        contentFrame = messageView.rootView.findViewById(R.id.content);
        AndroidUtils.setPaddingStart(detailsText, BaseMessageHolder.textPad);
    }
    public boolean isExpanded() {
        return expanded;
    }
    public final int getBubbleWidth() {
        // Incoming bubbles take the full screen width; outgoing ones take the screen width minus
        // both horizontal gaps and twice the internal padding.
        if (messageView.incoming) {
            return AndroidUtils.getScreenWidth();
        }
        return PollMessageView.computeDefaultWidth();
    }
    /**
     * True means the tap was consumed: detailsText opens the poll dialog for the creator id, any
     * other tap goes to currentPart, and with no part the result is false.
     */
    public boolean onClick(View v) {
        if (v.getId() == R.id.detailsText) {
            // The details text opens the whole poll in a dialog.
            PollDialog.show(messageView.context, ((PollState) messageView.message).getCreatorId());
            return true;
        } else if (currentPart != null) {
            if (currentPart instanceof LinkPreviewRowHolder) {
                ((LinkPreviewRowHolder) currentPart).videoIds = labels;
            }
            return currentPart.onItemClick(v);
        }
        return false;
    }
    /**
     * Scales the source height to the bubble width, then caps it at 1.25 times that width. For
     * example, a bubble width of 600 and a 400 by 800 source give 600 * 800 / 400 = 1200, which is
     * above the cap of 750, so 750 is returned; an 800 by 400 source gives 300.
     */
    public final int computeScaledHeight(int originW, int originH) {
        int w = originW;
        int h = originH;

        int maxWidth = getBubbleWidth();
        int destW = maxWidth;
        int destH = 0;
        int scaledW = destW * h;

        // A zero originW makes the integer division throw; destH then stays 0, so the method
        // returns 0.
        try {
            destH = scaledW / w;
        } catch (ArithmeticException e) {
        }

        // The height is capped at 1.25 times the width.
        double k = 1.25;
        double scaledDestH = destH;
        double maxDestHeight = destW * k;

        if (scaledDestH > maxDestHeight) {
            return (int) maxDestHeight;
        }

        return destH;
    }
    /**
     * Needs a bound PollState whose record is a Template with at least one field; the first
     * field's content and the owner's pending state pick the file.
     */
    public final File getThumbnailFile() {
        final PollState pollOverview = (PollState) this.messageView.message;
        final Boolean pendingState = messageView.pendingState;
        final Template t = (Template) pollOverview.getRecord();
        final Field2[] fields = t.group.getAttributes();
        Field2 contentField = fields[0];
        File file = ActivityLauncher.getSharedFile(contentField.asCodeValues(), pendingState);
        return file;
    }
    /**
     * Any failure, such as a bad cast or an empty field array, is logged and yields 31 instead of
     * propagating.
     */
    public byte getMessageType() {
        try {
            final Template t = (Template) ((PollState) messageView.message).getRecord();
            final Field2[] fields = t.group.getAttributes();
            Field2 contentField = fields[0];
            return contentField.type;
        } catch (Exception e) {
            AppLogger.logError(e, "ChatCompPollDetails.getMessageType");
            return 31;
        }
    }
    /**
     * size.start is taken as the source width and size.end as the source height.
     */
    public final void showSingleImage(String messageTitle, File file, Bitmap firstImage, RangePart size) {
        final int maxWidth = getBubbleWidth();
        final int maxHeight = computeScaledHeight(size.start, size.end);

        ImageRowHolder sizedFrame;
        if ((currentPart != null) && (currentPart instanceof ImageRowHolder)) {
            sizedFrame = (ImageRowHolder) currentPart;
        } else {
            sizedFrame = new ImageRowHolder(messageView.context, messageView.chatInfo, messageTitle);
            messageView.notifyClick(sizedFrame.view);
        }

        int innerSize = maxWidth;
        int innerHeight = maxHeight;
        View rootBox = sizedFrame.view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(innerSize, innerHeight);
        ((FrameLayout) rootBox).setLayoutParams(frameParams);

        final boolean incoming = true;

        sizedFrame.bindImage(incoming, file, firstImage, innerSize, innerHeight);
        messageView.notifyVisibility(sizedFrame.view, true);

        showPart(sizedFrame);
    }
    /**
     * A reused container keeps the size it was built with, because originW and originH only size a
     * newly created PollItem.
     */
    public final void showImageGallery(String messageTitle, File[] imageFiles, Bitmap[] images, int originW, int originH) {
        detailsText.setVisibility(View.GONE);
        PollItem container;
        if ((currentPart == null) || !(currentPart instanceof PollItem)) {
            container = new PollItem(messageView, getBubbleWidth(), computeScaledHeight(originW, originH));
            messageView.notifyClick(container.view);
        } else {
            container = (PollItem) currentPart;
        }

        messageView.notifyVisibility(container.pager, true);
        messageView.notifyVisibility(container.dots, true);

        // Bullets are rebuilt on every call. With no files, no adapter is set and no page is
        // selected, but the container is still shown.
        container.dots.removeAllViews();
        final int fileLength = imageFiles.length;
        if (fileLength > 0) {
            Context context = container.context;
            Resources resources = context.getResources();
            final int bulletWidth = resources.getDimensionPixelSize(R.dimen.default_half_gap);
            for (int i = 0; i < fileLength; i++) {
                ActivityLauncher.addBulletCircle(bulletWidth, container.dots).setEnabled(true);
            }

            PollItem.PollImageAdapter pagerAdapter = container.new PollImageAdapter(messageTitle, imageFiles, images);
            container.pager.setAdapter(pagerAdapter);

            // The saved page is reset to 0 when it is absent or not below the bullet count; for
            // example, a saved 4 with three bullets shows page 0. That page's bullet is the only
            // disabled one.
            Integer last = (Integer) container.context.getExtra(container.getPositionKey());
            if ((last == null) || (last >= container.dots.getChildCount())) {
                last = 0;
            }
            final int toPage = last.intValue();
            container.pager.setCurrentItem(toPage);
            container.dots.getChildAt(toPage).setEnabled(false);
        }

        showPart(container);
    }

    /**
     * Clearing first keeps at most one part in the frame. The frame is forced visible and
     * wrap-content (-2), because earlier binds may have hidden it.
     */
    public final void showPart(ChatItemView part) {
        contentFrame.removeAllViews();
        contentFrame.setVisibility(View.VISIBLE);
        contentFrame.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
        View partView = part.getView();
        contentFrame.addView(partView);
        contentFrame.requestLayout();
        currentPart = part;
    }
}
