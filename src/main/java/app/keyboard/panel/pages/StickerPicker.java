/*
 * Holds the state of one sticker-pack page and builds its grid of sticker thumbnails. Tapping a
 * cell dims the grid and the add-button area, locks the pager and remembers the tapped position.
 * It then shows an enlarged preview in a PopupWindow placed over that cell. The popup and its
 * listeners are created once per holder and then reused. ConfirmClickListener sends the sticker
 * from that preview, PopupTouchListener dismisses it on outside touches, and PopupDismissListener
 * unlocks the pager and restores the dimmed views.
 */
package app.keyboard.panel.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.sticker.pack.StickerPackList;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.keyboard.panel.FancyKeyboardPopup;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;
import com.lorvalix.view.base.comps.HackyViewPager;

import java.io.File;

public class StickerPicker {
    public FancyKeyboardPopup dialog;
    public StickerPickerGrid grid;
    public PopupWindow popup;
    public View view;
    public ImageViewSquare image;
    /**
     * Index of the sticker last tapped; it is set before the popup shows and is read by
     * ConfirmClickListener to pick the sticker to send.
     */
    public int position;
    public StickerPackList pack;

    @SuppressLint("ViewConstructor")
    public static class StickerPickerGrid extends GridView {

        public int columnWidth;

        /**
         * dialog.dialog and dialog.pack must be assigned before construction; StickerPagerAdapter
         * sets both first.
         */
        public StickerPickerGrid(StickerPicker dialog) {
            super(dialog.dialog.activity);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setNumColumns(GridView.AUTO_FIT);
            setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            setGravity(Gravity.CENTER);

            columnWidth = AndroidUtils.dpToPx(80);
            setColumnWidth(columnWidth);

            int padding = AndroidUtils.dpToPx(2);
            setVerticalSpacing(padding);
            setHorizontalSpacing(padding);
            setBackgroundColor(getResources().getColor(R.color.bkg_secondary));

            setAdapter(new StickerPickerAdapter(dialog, dialog.pack, columnWidth));
            // When the pack has no stickers, the grid shows the popup's shared empty layout
            // instead.
            setEmptyView(dialog.dialog.emptyStickerLayout);

        }
    }

    public static class StickerPickerAdapter extends BaseAdapter {

        public StickerPicker holder;
        public StickerPackList pack;
        public int cellSize;

        public StickerPickerAdapter(StickerPicker holder, StickerPackList pack, int cellSize) {
            super();
            this.holder = holder;
            this.pack = pack;
            this.cellSize = cellSize;
        }

        @Override
        public int getCount() {
            return pack.getCount();
        }

        @Override
        public Object getItem(int position) {
            return pack.getSticker(position).getFile();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ImageView v;

            ActionBarActivityBase a = holder.dialog.activity;
            if (convertView == null) {
                v = new ImageView(a);
                // The fixed 80 dp layout params match columnWidth, giving square cells before
                // padding.
                v.setLayoutParams(new AbsListView.LayoutParams(AndroidUtils.dpToPx(80), AndroidUtils.dpToPx(80)));
                v.setMinimumWidth(cellSize);
                v.setMinimumHeight(cellSize);
                v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                v.setBackgroundResource(AndroidUtils.getSelectableBackgroundRes());
                int padding = AndroidUtils.dpToPx(8);
                v.setPadding(padding, padding,padding, padding);
            } else {
                v = (ImageView)convertView;
            }

            // A new listener is attached on every bind and captures the final position, so a
            // recycled view acts on the sticker it currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView imageView = (ImageView)v;
                    StickerPicker p = StickerPickerAdapter.this.holder;

                    int pos = position;
                    // Locked so that swiping cannot change pages while the preview is open.
                    p.lockPager(true);
                    // Alpha 1 means nothing is dimmed yet, so repeated taps while dimmed skip this
                    // block and only move the popup.
                    if(p.grid.getAlpha() == 1f) {
                        p.dialog.stickerFrameLayout.setBackgroundColor(p.dialog.activity.getResources().getColor(R.color.color_primary_dark));
                        p.dialog.addBtnFrameLayout.setBackgroundColor(p.dialog.activity.getResources().getColor(R.color.color_primary_dark));
                        p.grid.setAlpha(0.5f);
                        p.dialog.addBtnTopFrameLayout.setAlpha(0.5f);
                        p.dialog.addButton.setEnabled(false);
                    }

                    p.position = pos;
                    int[] locations = new int[2];
                    int[] gridLocation = new int[2];
                    imageView.getLocationOnScreen(locations);
                    p.grid.getLocationOnScreen(gridLocation);
                    Point p2 = new Point();
                    p2.x = locations[0];
                    p2.y = locations[1];

                    int popupWidth = (int)(imageView.getWidth() * 1.5);
                    int popupHeight = (int)(imageView.getHeight() * 1.5);
                    // initialY is the lowest top edge at which a popup 1.5 times the cell height
                    // still ends inside the sticker frame. For example, grid top 600, frame height
                    // 900 and cell height 200 give 600 + 900 - 300 = 1200.
                    int initialY = gridLocation[1] + p.dialog.stickerFrameLayout.getHeight() - (int)(imageView.getHeight() * 1.5);
                    // Clamps the popup's top between the grid's top and initialY, so a partly
                    // scrolled-off cell still gets a fully visible preview.
                    if (p2.y < gridLocation[1]) {
                        p2.y = gridLocation[1];
                    } else if (p2.y > initialY) {
                        p2.y = initialY;
                    }

                    // Width and height are taken from the first tapped cell only, since this block
                    // runs once per holder.
                    if(p.popup == null) {
                        p.popup = new PopupWindow(p.dialog.activity);
                        p.view = p.dialog.activity.getLayoutInflater().inflate(R.layout.sticker_confirm_dialog, null);
                        p.image = (ImageViewSquare) p.view.findViewById(R.id.stickerImage);
                        p.image.setOnClickListener(new ConfirmClickListener(p));

                        p.popup.setContentView(p.view);
                        p.popup.setWidth(popupWidth);
                        p.popup.setHeight(popupHeight);
                        p.popup.setTouchable(true);
                        p.popup.setFocusable(false);
                        p.popup.setOutsideTouchable(true);
                        p.popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        p.popup.setBackgroundDrawable(new BitmapDrawable());
                        p.popup.setOnDismissListener(new PopupDismissListener(p));
                        p.popup.setTouchInterceptor(new PopupTouchListener(p));

                        p.dialog.previewPopup = p.popup;
                    }

                    // The preview reads the file directly rather than through the image loader
                    // used for the thumbnails.
                    Bitmap bitmap = BitmapFactory.decodeFile(p.pack.getSticker(p.position).getFile().getAbsolutePath());
                    p.image.setImageBitmap(bitmap);
                    // Shown over the grid's window (the popup's own view has none before it shows).
                    p.popup.showAtLocation(p.grid, Gravity.NO_GRAVITY, p2.x + 8, p2.y + 0);

                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press triggers the same preview as a tap and consumes the event.
                    v.performClick();
                    return true;
                }
            });

            File file = pack.getSticker(position).getFile();
            RequestBuilder<Bitmap> requestBuilder = ImageLoader.loadBitmap((Context) a, file);
            // Using the file's last-modified time as the cache signature makes the loader fetch
            // the thumbnail again once its file is replaced. dontTransform leaves the bitmap for
            // FIT_CENTER to fit.
            requestBuilder.apply(new RequestOptions().signature(new ObjectKey(String.valueOf(file.lastModified()))).dontAnimate().dontTransform());
            requestBuilder.into(v);

            return v;
        }
    }

    public final void lockPager(boolean lock) {
        // Looks the pager up in the popup's content view; if the pager is not there, nothing is
        // locked.
        if(dialog.getContentView().findViewById(R.id.stickers_pager) != null) {
            HackyViewPager pager = (HackyViewPager) dialog.getContentView().findViewById(R.id.stickers_pager);
            pager.setLocked(lock);
        }
    }
}
