/*
 * Pages through the file list held by a BrowserImagePager. Each page is built with createPageView
 * and tagged with its file, so the page can be found again after the list changes.
 */
package app.browser.media.section.image;

import android.view.View;
import android.view.ViewGroup;

import app.dialog.BaseMediaPagerActivity;
import app.dialog.MediaPagerAdapter;

import com.lorvalix.R;
import com.lorvalix.view.browser.media.image.BrowserImagePager;

import java.io.File;
import java.util.List;

public class ImagePagerAdapter extends MediaPagerAdapter {

	public ImagePagerAdapter(BaseMediaPagerActivity activity) {
		super(activity);
	}

	@Override
	public int getCount() {
		List<File> files = ((BrowserImagePager) activity).files;
		return files == null ? 0 : files.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		File file = ((BrowserImagePager) activity).files.get(position);
		View view = createPageView(container, file);
		view.setTag(R.id.mediaPageItem, file);
		return view;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The page is found by its tagged file rather than its old index, so it keeps matching its
		// file when the files are reordered. indexOf returns -1 when the file is absent.
		File file = (File) ((View) object).getTag(R.id.mediaPageItem);
		int position = ((BrowserImagePager) activity).files.indexOf(file);
		if (position < 0) {
			// file no longer in the list
			return -2;
		}
		return position;
	}

}
