/*
 * View holder for one category card. It finds the title, description, footer, image pager,
 * page-indicator dots and menu icon, and wires their listeners once at creation. The page listener
 * moves the disabled dot to the selected page. The menu icon opens a popup built from the
 * menuItems ids that onBindViewHolder sets. ImagePagerAdapter supplies one ImageView per file:
 * Glide loads it when the file is on disk, and otherwise a letter placeholder is drawn and a
 * download queued.
 */
package app.category.browser;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import app.browser.viewholder.SelectableViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.List;

public class CategoryViewHolder extends SelectableViewHolder
{
    /**
     * The holder's host is the adapter that created it in onCreateViewHolder.
     */
    public static CategoryListAdapter adapterOf(CategoryViewHolder holder) {
        return (CategoryListAdapter) holder.host;
    }


    public final EmojiTextView titleView;
    public final EmojiTextView descView;
    public final EmojiTextView footerView;

    public final LinearLayout container;

    public int primaryColor;
    public int primaryLightColor;
    public ViewPager imagePager;
    public LinearLayout pageIndicator;
    public ActionBarActivityBase activity;

    public int[] menuItems;
    public ImageView menuIcon;

    public final View pagerContainer;


    public CategoryViewHolder(ViewGroup parent, final CategoryListAdapter browser)
    {
        super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_category) , browser);

        this.activity = browser.hostActivity;
        this.container = (LinearLayout) itemView.findViewById(R.id.categoryItemView);
        // Both colors are read once per holder and used for the letter placeholder.
        this.primaryColor= activity.getResources().getColor(R.color.color_primary);
        this.primaryLightColor=activity.getResources().getColor(R.color.color_primary_light);
        this.titleView = (EmojiTextView) itemView.findViewById(R.id.titleField);
        this.descView = (EmojiTextView) itemView.findViewById(R.id.descField);
        this.footerView = (EmojiTextView) itemView.findViewById(R.id.footerField);
        this.imagePager = (ViewPager) itemView.findViewById(R.id.imageViewPager);
        this.pageIndicator = (LinearLayout) itemView.findViewById(R.id.pageIndicatorView);
        this.menuIcon = (ImageView) itemView.findViewById(R.id.menuIcon);

        pagerContainer = itemView.findViewById(R.id.pagerContainer);

        imagePager.addOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        int count = pageIndicator.getChildCount();
                        for (int index = 0; index < count; index++) {
                            pageIndicator.getChildAt(index).setEnabled(true);
                        }
                        // All dots are enabled and then the selected one is disabled. With 3
                        // images and page 2 selected, dots 0 and 1 are enabled and dot 2 is
                        // disabled.
                        pageIndicator.getChildAt(position).setEnabled(false);
                    }
                }
        );

        menuIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // menuItems is read at click time, so the popup reflects the most recent
                        // bind. Each id is resolved as a string resource.
                        String[] items = new String[menuItems.length];
                        for(int i = 0; i < items.length; i++)
                            items[i] = activity.getResources().getString(menuItems[i]);

                        final ListPopupWindow popUp = new ListPopupWindow(activity);
                        popUp.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_popup_item, items));
                        popUp.setAnchorView(menuIcon);
                        // The popup is as tall as its items.
                        popUp.setHeight(ListPopupWindow.WRAP_CONTENT);
                        int dimen = (int) activity.getResources().getDimension(R.dimen.default_double_button_size);
                        popUp.setWidth(dimen);
                        popUp.setModal(true);
                        // The chosen entry is handled by ActionItemClickListener, which receives
                        // this holder and the popup.
                        popUp.setOnItemClickListener(new ActionItemClickListener(CategoryViewHolder.this, popUp));
                        popUp.show();
                    }

                }
        );

        // Clips the card's content to its outline; the call exists only on API 21 and up.
        if (Build.VERSION.SDK_INT >= 21) {
            itemView.setClipToOutline(true);
        }
    }

    public final int visibilityOf(boolean v) {
        return  v ? View.VISIBLE : View.GONE;
    }

    public class ImagePagerAdapter extends PagerAdapter
    {
        public ImagePagerAdapter(CategoryNode node, List<File> files)
        {
            this.node = node;
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The same span width that preloading uses, so requested and preloaded sizes agree.
            int width  = adapterOf(CategoryViewHolder.this).node.getSpanWidth();
            ImageView view = new ImageView(activity);
            view.setOnClickListener(CategoryViewHolder.this);
            view.setOnLongClickListener(CategoryViewHolder.this);
            File file = files.get(position);
            if ((file != null) && file.exists()) {
                RequestBuilder<Drawable> builder = ImageLoader.loadDrawable(activity, file);
                // Loads into a square target of width by width.
                RequestOptions overrideOptions = new RequestOptions().override(width,width);
                // Keying the cache on the file's modification time makes a file rewritten on disk
                // load again rather than reuse an older image.
                ObjectKey signature = new ObjectKey(String.valueOf( file.lastModified() ));
                RequestOptions options = overrideOptions.signature(signature);
                options = options.diskCacheStrategy(DiskCacheStrategy.NONE).dontTransform();
                builder.apply(options);
                builder.into(view);
            } else {
                // A missing or null file shows a letter placeholder built from the node's title.
                String title = node.title;
                view.setImageDrawable(BitmapLoader.createLetterDrawable(title, primaryColor, primaryLightColor));
                // A download is queued only when a file path exists to fetch into.
                if (file != null) {
                    CategoryListAdapter browser = (CategoryListAdapter) host;
                    boolean thumbnail = node.thumbnail;
                    browser.openFile(file);
                }
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view)
        {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so the page key and the page view are the
            // same object.
            return view == object;
        }
        public CategoryNode node;
        public List<File> files;
    }
}
