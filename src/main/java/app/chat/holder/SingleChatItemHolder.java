/*
 * Shows a contact card inside a chat bubble. createContentView builds the ContactItem content
 * while the base constructor runs; this constructor then widens and pads the wrapper. bindContent
 * writes the contact's name and phone with timestamp spans and sets a round placeholder avatar
 * cached in BitmapLoader.drawableCache. It also shows the add-contact row when isMediaType() is
 * true. Taps the base class does not handle go to ContactItem.handleClick.
 */
package app.chat.holder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.image.loader.BitmapLoader;
import app.chat.action.ChatListFragment;
import app.chat.item.ContactItem;
import app.chat.item.StatusIconBinder;
import app.chat.store.ChatMessage;
import app.chat.store.ContactMessage;
import app.media.ComparablePlayable;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class SingleChatItemHolder extends BaseChatItemHolder {

    /**
     * Must keep no initializer: createContentView assigns it during super(), and an initializer
     * would run after super() returns and overwrite it.
     */
    public ContactItem contentHolder;

    public SingleChatItemHolder(ViewGroup parent, ChatListFragment adapter) {
        super(parent, adapter);

        // Sets the width to 75 percent of the screen, multiplying before dividing so integer math
        // keeps its precision; a 1080 px screen gives 810.
        messageWrapper.getLayoutParams().width = AndroidUtils.getScreenWidth() * 75 / 100;

        // contentHolder is already set here because super() called createContentView.
        onVisibilityChanged(contentHolder.addContactButton, true);
        onVisibilityChanged(contentHolder.inviteButton, true);

        // Top, bottom and start padding become internalPad; the end padding keeps its earlier
        // value.
        AndroidUtils.setPaddingBottom(this.messageWrapper, internalPad);
        messageWrapper.setPadding(messageWrapper.getPaddingLeft(), internalPad, messageWrapper.getPaddingRight(),
                messageWrapper.getPaddingBottom());
        AndroidUtils.setPaddingStart(this.messageWrapper, internalPad);
    }

    @Override
    public boolean handleExtraClick(View v) {
        return contentHolder.handleClick(v);
    }

    @Override
    public View createContentView() {
        contentHolder = new ContactItem(getActivity());
        return contentHolder.view;
    }

    @Override
    public void bindContent() {
        ContactItem holder = contentHolder;
        StatusIconBinder dateView = this.dateView;
        ComparablePlayable comparable = message;
        ContactMessage sender = (ContactMessage) ((ChatMessage) comparable).payload;
        boolean isMine = ((ChatMessage) comparable).isMediaType();

        holder.contact = sender;
        // hasContent is true for both lines, so each gets a TimestampSpanFilter whenever dateView
        // is non-null.
        setFormattedText(dateView, holder.titleText, sender.firstName, true);
        setFormattedText(dateView, holder.detailsText, sender.phone, true, EmojiTextView.SizeMode.NORMAL);

        BitmapDrawable bitmapDrawable;

        // The placeholder is keyed by its resource id; it is built on the first miss, and later
        // binds reuse the same cached drawable.
        if (BitmapLoader.drawableCache.containsKey(R.drawable.ic_main_tab_single)) {
            bitmapDrawable = BitmapLoader.drawableCache.get(R.drawable.ic_main_tab_single);
        } else {
            Resources res = SyncService.INSTANCE.context.getResources();
            int accent = res.getColor(R.color.color_background_tertiary);
            int minFreespace = res.getColor(R.color.bkg_secondary);
            int min = (int) res.getDimension(R.dimen.default_gap);
            BitmapDrawable drawable = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.ic_main_tab_single));
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN));
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);


            Bitmap resultBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            // The icon is scaled to a default_gap square, tinted with the tertiary color through
            // SRC_IN, centered on a canvas of the icon's intrinsic size filled with bkg_secondary,
            // and then made circular. For example, a 96 px icon with a 32 px gap is drawn at
            // offset 48 - 16 = 32.
            resultBitmap.eraseColor(minFreespace);

            Canvas mCanvas = new Canvas(resultBitmap);
            Bitmap bitmap1 = drawable.getBitmap();

            bitmap1 = Bitmap.createScaledBitmap(bitmap1, min, min, false);

            mCanvas.drawBitmap(bitmap1, drawable.getIntrinsicWidth() / 2 - bitmap1.getWidth() / 2,
                    drawable.getIntrinsicHeight() / 2 - bitmap1.getHeight() / 2, paint);
            bitmapDrawable = AndroidUtils.toCircleDrawable(resultBitmap);
            BitmapLoader.drawableCache.put(R.drawable.ic_main_tab_single, bitmapDrawable);
        }
        holder.detailsImage.setImageDrawable(bitmapDrawable);
        holder.detailsImage.setVisibility(View.VISIBLE);
        // The add-contact row appears only when isMediaType() is true.
        if (isMine) {
            holder.addContactLayout.setVisibility(View.VISIBLE);
        } else {
            holder.addContactLayout.setVisibility(View.GONE);
        }
    }
}
