/*
 * Shows a full-screen, swipeable preview of chat wallpaper choices and returns the user's decision
 * to the caller. registerActions reads the wallpaper type and details from the launching intent,
 * builds one drawable per page (every palette color for non-image types, or a single decoded
 * bitmap for images) and hands them to the inner pager adapter. The cancel button, the back key
 * and the toolbar navigation all finish with action "ActionCancel". The set button finishes with
 * "ActionSet" and, for solid colors, first swaps in the palette entry under the current page.
 * finishWithResult packs action, type and details into the result intent.
 */
package com.lorvalix.view.chat.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync2.SyncService;
import app.wallpaper.WallpaperManager;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.HackyViewPager;

public class WallpaperPreviewScreen extends ActionBarActivityBase implements View.OnClickListener {

    public HackyViewPager pager;
    public TextView closeButton, setButton;
    public String[] colors;
    public WallpaperManager.WallpaperType wallpaperType;
    public String details;
    public Drawable[] drawables;
    /**
     * Index of the page shown first; it stays 0 unless a palette color equals the incoming
     * details.
     */
    public int selectedIndex = 0;
    /**
     * Either "ActionCancel" or "ActionSet", written just before finishWithResult sends it back.
     */
    public String action;

    @Override
    public void registerActions(IntentFilter intentFilter) {
        setContentView(R.layout.wallpaper_preview_screen);

        // The palette is read before the type is known because every non-image type builds its
        // pages from it, and btnSet indexes it by page position.
        colors = SyncService.INSTANCE.wallpaperManager.getPalette();

        View layoutView = findViewById(R.id.rootView);
        pager = (HackyViewPager) layoutView.findViewById(R.id.pager);
        closeButton = (TextView) layoutView.findViewById(R.id.btnCancel);
        setButton = (TextView) layoutView.findViewById(R.id.btnSet);

        // The pager fills its parent in both directions; instantiateItem later copies these width
        // and height values onto each page's image view.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pager.setLayoutParams(param);
        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);

        Intent intent = getIntent();

        // A missing extra falls back to None, which takes the color branch below.
        wallpaperType = WallpaperManager.WallpaperType.fromValue(
                intent.getIntExtra("WallpaperType", WallpaperManager.WallpaperType.None.value));

        this.details = intent.getStringExtra("Details");

        // Every type other than Image gets one page per palette entry, and Color.parseColor throws
        // IllegalArgumentException for an entry it cannot parse. If details matches several
        // entries, the loop keeps going and the last match becomes selectedIndex; with no match
        // the first color is shown.
        if (wallpaperType != WallpaperManager.WallpaperType.Image) {
            drawables = new ColorDrawable[colors.length];
            for (int i = 0; i < colors.length; i++) {
                drawables[i] = new ColorDrawable(Color.parseColor(colors[i]));
                if (colors[i].equals(details)) {
                    selectedIndex = i;
                }
            }
        } else {
            // Images get exactly one page, with details used as the source for the sampled decode,
            // and the pager is locked so that single page cannot be swiped.
            drawables = new Drawable[1];
            Bitmap bitmap = SyncService.INSTANCE.wallpaperManager.decodeSampled(details);
            drawables[0] = new BitmapDrawable(bitmap);
            pager.setLocked(true);
        }

        WallpaperPagerAdapter adapter = new WallpaperPagerAdapter(drawables);
        pager.setAdapter(adapter);
        // Jump to the selected page
        pager.setCurrentItem(selectedIndex, true);
    }

    @Override
    public void onNavigationClick() {
        action = "ActionCancel";
        finishWithResult();
    }

    @Override
    public void createToolbar(int toolbarResId) {
        super.createToolbar(toolbarResId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.PRIMARY);
        getToolbar().setTitle(getString(R.string.str_wallpaper_preview));
        getToolbar().setNavigationIconRes(R.drawable.ic_ab_arrow_back);

    }


    /**
     * Always reports RESULT_OK, so callers tell cancel from set only by the "Action" extra; on
     * cancel, details goes back unchanged.
     */
    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("Action", action);
        intent.putExtra("WallpaperType", wallpaperType.value);
        intent.putExtra("Details", details);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        action = "ActionCancel";
        finishWithResult();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnCancel:
                action = "ActionCancel";
                finishWithResult();
                break;

            case R.id.btnSet:
                action = "ActionSet";
                // Only SolidColor replaces details, using the palette string at the visible page;
                // for example, swiping to page 3 sends colors[3]. Other types return the details
                // they were opened with.
                details = wallpaperType == WallpaperManager.WallpaperType.SolidColor
                        ? colors[pager.getCurrentItem()]
                        : details;

                finishWithResult();
                break;
        }
    }

    /**
     * Builds pages from the drawables array handed over at construction; the outer screen supplies
     * the wallpaper type and the pager size, and the activity supplies the inflater.
     */
    public class WallpaperPagerAdapter extends PagerAdapter {

        public final Drawable[] drawables;
        /**
         * Views of the pages currently created, indexed by position; the array is allocated on
         * first use and slots are cleared in destroyItem.
         */
        public ImageView[] imageViews;
        public final WallpaperPreviewScreen screen;
        public ActionBarActivityBase activity;

        public WallpaperPagerAdapter(final Drawable[] drawables) {
            this.drawables = drawables;
            screen = WallpaperPreviewScreen.this;
            activity = WallpaperPreviewScreen.this;
        }


        // Number of pages
        @Override
        public int getCount() {
            return drawables.length;
        }

        // Whether the page view belongs to the given key object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own root view, which instantiateItem returns.
            return view == object;
        }

        // Creates the page for the given position
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.wallpaper_preview_item_layout, null);

            ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageView);
            LinearLayout linearLayout = (LinearLayout) frameLayout.findViewById(R.id.linerLayout);
            TextView textView1 = (TextView) linearLayout.findViewById(R.id.itemText1);
            TextView textView2 = (TextView) linearLayout.findViewById(R.id.itemText2);

            // The hint text depends on the page's place in the palette: the first page says swipe
            // left, the last says swipe right, and middle pages say either way. With a single
            // color, position 0 matches first, so only the left hint appears.
            if (screen.wallpaperType == WallpaperManager.WallpaperType.SolidColor) {
                if (position == 0) {
                    textView1.setText(R.string.str_swipe_left_to_preview_more_colors);
                    textView2.setText(R.string.str_swipe_left_to_preview_more_colors);
                } else if (position == drawables.length - 1) {
                    textView1.setText(R.string.str_swipe_right_to_preview_more_colors);
                    textView2.setText(R.string.str_swipe_right_to_preview_more_colors);
                } else {
                    textView1.setText(R.string.str_swipe_left_or_right_to_preview_more_colors);
                    textView2.setText(R.string.str_swipe_left_or_right_to_preview_more_colors);
                }
            } else {
                textView1.setText(R.string.str_lets_syncapp_emoji);
                textView2.setText(R.string.str_sounds_great);
            }


            container.addView(frameLayout);

            ViewGroup.LayoutParams pagerParams = screen.pager.getLayoutParams();
            ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
            // Copies the pager's MATCH_PARENT width and height so the image covers the whole page.
            imageParams.width = pagerParams.width;
            imageParams.height = pagerParams.height;

            if (imageViews == null) {
                imageViews = new ImageView[drawables.length];
            }
            imageViews[position] = imageView;

            if (screen.wallpaperType == WallpaperManager.WallpaperType.Image) {
                // Image pages hold a BitmapDrawable, so the cast holds; the center-crop matrix is
                // computed from that bitmap.
                Bitmap image = ((BitmapDrawable) drawables[position]).getBitmap();
                imageViews[position].setImageBitmap(image);
                imageViews[position].setImageMatrix(AndroidUtils.getCenterCropMatrix(image));
            } else {
                imageViews[position].setImageDrawable(drawables[position]);
            }

            return frameLayout;
        }

        // Removes the page at the given position
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (imageViews != null) {
                // Clears the slot so the array keeps no view the pager has dropped.
                imageViews[position] = null;
            }
            container.removeView((View) object);
        }
    }
}
