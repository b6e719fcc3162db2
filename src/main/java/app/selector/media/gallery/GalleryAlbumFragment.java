/*
 * Shows one page of album tiles, image or video as chosen by its isImageAlbum argument, in a grid
 * RecyclerView, with an empty-state view instead when there are none. Albums arrive through
 * addAlbum, which can run before the view exists. They collect in the albums list, and
 * onCreateView builds the AlbumListAdapter over that same list. When the view is created with
 * saved state, the list is filled from the SyncService album loader's image or video map instead.
 */
package app.selector.media.gallery;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;

import com.lorvalix.R;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GalleryAlbumFragment extends Fragment implements GalleryPagerAdapter.AlbumPageHost {
    public View emptyView;
    public RecyclerView recyclerView;
    public AlbumListAdapter adapter;
    public List<Album> albums = new ArrayList<Album>();
    /**
     * Notification is skipped while the adapter does not exist yet; the album still stays in the
     * list, so the adapter created later shows it.
     */
    public void addAlbum(Album album) {
        if(album != null) {
            albums.add(album);
        }
        if(adapter != null && albums.size() > 0) {
            adapter.notifyItemInserted(albums.size() - 1);
        }
        refreshEmptyState();
    }
    public final void refreshEmptyState() {
        // Does nothing until onCreateView has found the empty view, which also means recyclerView
        // is set.
        if(emptyView == null) return;
        if(albums.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_list_view, null);
        recyclerView = (RecyclerView)view.findViewById(R.id.mainList);
        Resources r = getResources();
        int padding = (int) r.getDimension(R.dimen.default_divider_gap);
        int padding2 = (int) r.getDimension(R.dimen.default_half_gap);
        // Left, right and bottom use the divider gap, and the top uses a half gap.
        recyclerView.setPadding(padding, padding2, padding, padding);
        recyclerView.setClipToPadding(true);
        emptyView = view.findViewById(R.id.emptyView);
        int columnCount = AlbumLoader.getThumbSize();
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        // Only a restore reloads from the shared loader; on a fresh start the list holds whatever
        // addAlbum has added.
        if(savedInstanceState != null) {
            boolean isImageAlbum = getArguments().getBoolean("isImageAlbum");
            SyncService service = SyncService.INSTANCE;
            Map<Long, Album> map = isImageAlbum ? service.albumLoader.getImageAlbums() : service.albumLoader.getVideoAlbums();
            if(map != null) {
                for(Album a: map.values()) {
                    albums.add(a);
                }
            }
        }
        adapter = new AlbumListAdapter(albums);
        adapter.gallery = (SelectorMediaGallery) getActivity();
        Resources resources = getActivity().getResources();
        adapter.placeholder = new ColorDrawable(resources.getColor(R.color.color_background_tertiary));
        recyclerView.setAdapter(adapter);
        refreshEmptyState();
        return view;
    }
}
