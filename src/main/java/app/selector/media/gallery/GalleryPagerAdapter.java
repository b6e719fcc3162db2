/*
 * Builds the album pages of SelectorMediaGallery and attaches them to its ViewPager and tabs.
 * There is always an image-album page, plus a video-album page unless the gallery's request code
 * passes SyncConstants.isErrorCode. With one page the tab row is hidden; with two, the tabs get
 * photo and video titles. Fragments are created once in the constructor and returned by getItem,
 * and routeAlbum later hands each loaded album to the page for its kind.
 */
package app.selector.media.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.gallery.album.Album;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.IconTabLayout;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends FragmentPagerAdapter {
    /**
     * Index 0 is always the image page and index 1, when present, the video page; routeAlbum
     * relies on this order.
     */
    public List<AlbumPageHost> fragments = new ArrayList<AlbumPageHost>();

    public interface AlbumPageHost {
    }

    public GalleryPagerAdapter(SelectorMediaGallery gallery) {
        super(gallery.getSupportFragmentManager());

        Fragment imageAlbumFragment = new GalleryAlbumFragment();
        Bundle imageAlbumArgument = new Bundle();
        imageAlbumArgument.putBoolean("isImageAlbum", true);
        imageAlbumFragment.setArguments(imageAlbumArgument);
        fragments.add((AlbumPageHost)imageAlbumFragment);

        if(!SyncConstants.isErrorCode(gallery.requestCode)) {
            Fragment videoAlbumFragment = new GalleryAlbumFragment();
            Bundle videoAlbumArgument = new Bundle();
            videoAlbumArgument.putBoolean("isImageAlbum", false);
            videoAlbumFragment.setArguments(videoAlbumArgument);
            fragments.add((AlbumPageHost)videoAlbumFragment);
        }

        ViewPager viewPager = (ViewPager) gallery.findViewById(R.id.viewpager);
        // The off-screen limit equals the page count, so with one or two pages every fragment
        // stays alive while off-screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // The adapter is set before the tabs are linked to the pager below.
        viewPager.setAdapter(this);

        if(!SyncConstants.isErrorCode(gallery.requestCode)) {
            Resources r = gallery.getResources();
            IconTabLayout tabs = (IconTabLayout) gallery.findViewById(R.id.tabs);
            tabs.setTabLayoutMode(1);
            tabs.setupWithViewPager(viewPager);
            tabs.setTabTextColors(r.getColor(R.color.syncapp_text_5), r.getColor(R.color.color_primary));
            List<String> tabStrings = new ArrayList<String>();
            tabStrings.add(r.getString(R.string.str_photos));
            tabStrings.add(r.getString(R.string.str_videos));
            // Exactly two titles are set, matching the two pages created on this branch.
            tabs.setTabTitles(tabStrings);
        } else {
            LinearLayout tabsLayout = (LinearLayout) gallery.findViewById(R.id.tabsLayout);
            if(tabsLayout != null) {
                tabsLayout.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    public void routeAlbum(Album originalAlbum, boolean isImageFile) {
        if(originalAlbum != null) {
            // Image albums always go to page 0. A video album is dropped unless the video page
            // exists and the loader's video map is non-null.
            if(isImageFile) {
                ((GalleryAlbumFragment) fragments.get(0)).addAlbum(originalAlbum);
            } else if(fragments.size() > 1 && SyncService.INSTANCE.albumLoader.getVideoAlbums() != null) {
                ((GalleryAlbumFragment) fragments.get(1)).addAlbum(originalAlbum);
            }
        }
    }
}
