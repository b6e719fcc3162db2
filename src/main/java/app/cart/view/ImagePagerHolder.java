/*
 * Shows a catalog item's image files in a swipeable ViewPager with a row of indicator dots.
 * bindImages sets a new ImagePagerAdapter on each bind and rebuilds the dots, and the page-change
 * listener added once in the constructor keeps the current page's dot disabled while all others
 * stay enabled.
 */
package app.cart.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.io.File;
import java.util.List;

public class ImagePagerHolder extends CatalogItemViewHolder {
    public ViewPager pager;
    public LinearLayout pageIndicator;

    public ImagePagerHolder(ViewGroup parent, int view, CatalogAdapter host) {
        super(parent, view, host);
        this.pager = (ViewPager) this.itemView.findViewById(R.id.imageViewPager);
        this.pager.setVisibility(View.VISIBLE);
        this.pageIndicator = (LinearLayout) this.itemView.findViewById(R.id.pageIndicatorView);
        this.pageIndicator.setVisibility(View.VISIBLE);

        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position indexes the dots directly, so the dot count must match the page count
                // whenever a page is selected.
                for (int i = 0; i < ImagePagerHolder.this.pageIndicator.getChildCount(); i++) {
                    ImagePagerHolder.this.pageIndicator.getChildAt(i).setEnabled(true); // reset
                }
                ImagePagerHolder.this.pageIndicator.getChildAt(position).setEnabled(false); // mark the selected page's dot
            }
        });
    }

    @Override
    public void bindImages(CatalogItem item, List<File> images) {
        // Dots are cleared on every bind so dots from an earlier bind do not accumulate.
        this.pageIndicator.removeAllViews();

        // Null and empty lists both detach the adapter, so no pages from an earlier bind remain.
        if (images == null) {
            this.pager.setAdapter(null);
        } else {
            int size = images.size();
            if (size > 0) {
                this.pager.setAdapter(new ImagePagerAdapter(item, images));

                // a page indicator is only added for more than one image
                if (size > 1) {
                    // add page indicator 'dots'
                    int padding = this.itemView.getResources().getDimensionPixelSize(R.dimen.default_half_gap);
                    for (int i = 0; i < size; i++) {
                        ImageView dot = ActivityLauncher.addBulletCircle(padding, this.pageIndicator);
                        dot.setEnabled(true); // reset for inactive state
                    }
                    // Page 0 is shown after a new adapter is set, so its dot starts disabled.
                    this.pageIndicator.getChildAt(0).setEnabled(false); // initial selection of this image
                }
            } else {
                this.pager.setAdapter(null);
            }
        }
    }

    /**
     * This adapter renders numerous images in a single view slider.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        public List<File> files;
        public CatalogItem item;

        public ImagePagerAdapter(CatalogItem item, List<File> files) {
            this.item = item;
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a new ImageView created with host2 as its context and filled through
            // the holder's loadImage with the item's pinned flag.
            ImageView imageView = new ImageView(ImagePagerHolder.this.host2);
            File bitmap = files.get(position);
            ImagePagerHolder.this.loadImage(imageView, bitmap, this.item.pinned);
            container.addView(imageView);
            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem removes it directly.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
