/*
 * Binds a detail screen's views found in a root layout: an image ViewPager with a depth page
 * transition, a page indicator, a detail container and three text fields. The keyboard is hidden
 * once the views are bound. The inner ImagePagerAdapter fills the pager with one full-size
 * ImageView per file. Existing files load through the image loader, clicking a page opens the
 * image pager at that file, and a file that does not yet exist is reported to the
 * DetailPagerAdapter together with currentPage.
 */
package app.cart.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.transition.DepthPageTransformer;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.List;

public class CatalogPagerController
{
  public final ActionBarActivityBase context;
  public final View root;

  public final DetailPagerAdapter presenter;

  public ViewPager pager;

  /**
   * Read by pages when they report a missing file, so it must hold the page the files belong to.
   */
  public volatile int currentPage;

  public LinearLayout detailContainer;

  public EmojiTextView titleField;
  public EmojiTextView descField;
  public EmojiTextView companyField;

  public LinearLayout pageIndicator;

  public CatalogPagerController(final ActionBarActivityBase context, View root, DetailPagerAdapter presenter)
  {
    this.context = context;
    this.root = root;

    this.presenter = presenter;

    this.pager = (ViewPager) root.findViewById(R.id.pager);

    pager.setPageTransformer(true, new DepthPageTransformer());

    this.detailContainer = (LinearLayout) root.findViewById(R.id.detailContainer);
    this.pageIndicator = (LinearLayout) root.findViewById(R.id.pageIndicatorView);
    this.titleField = (EmojiTextView) root.findViewById(R.id.titleField);
    this.descField = (EmojiTextView) root.findViewById(R.id.descField);
    this.companyField = (EmojiTextView) root.findViewById(R.id.companyField);

    AndroidUtils.hideKeyboard((Activity) context);
  }

  public class ImagePagerAdapter extends PagerAdapter
  {
    public List<File> files;

    public String sourceTag;
    public boolean clickable;

    public ImagePagerAdapter(List<File> files, String sourceTag, boolean clickable)
    {
      this.files = files;
      this.sourceTag = sourceTag;
      this.clickable = clickable;
    }

    @Override
    public int getCount()
    {
      return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // instantiateItem returns the view itself as the page key, so an identity check is enough.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
      ImageView view = new ImageView(context);

      view.setOnClickListener(new ThrottledClickListener(true)
      {
        @Override
        public void onClicked(View v)
        {
          // The click opens the full list of files, starting at the file at this page's position.
          ActivityLauncher.launchImagePager(context, files, files.get(position), sourceTag,
            null, null);
        }
      });

      File file = files.get(position);

      if ((file != null) && file.exists())
      {
        RequestBuilder<Drawable> request = ImageLoader.loadDrawable(context, file);

        // The last-modified time serves as the cache signature, so a rewritten file at the same
        // path gets a new key; no disk cache copy is kept.
        request.apply(
          new RequestOptions().signature(new ObjectKey(String.valueOf(file.lastModified()))).dontAnimate().diskCacheStrategy(
            DiskCacheStrategy.NONE));
        request.into(view);
      }
      else
      {
        view.setImageDrawable(null);

        // A null entry simply leaves the page blank; a non-null file that does not exist is passed
        // on with the current page.
        if (file != null)
        {
          presenter.addFile(currentPage, file);
        }
      }

      container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object)
    {
      // POSITION_NONE makes the pager rebuild every page when the data set changes, so files that
      // have changed or newly appeared are shown.
      return POSITION_NONE;
    }
  }
}
