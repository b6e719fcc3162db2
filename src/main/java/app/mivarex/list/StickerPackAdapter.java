/*
 * RecyclerView adapter that shows StickerPack rows, creating StickerPackViewHolder rows and, on
 * each bind, setting the title, download controls, icon and up to four previews. The items list is
 * assigned from outside through the public field, and a null list shows as empty. Each bind resets
 * every view's visibility before setting it, because holders are recycled between packs.
 */
package app.mivarex.list;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.List;

public class StickerPackAdapter extends RecyclerView.Adapter {
    public List<StickerPack> items;
    public ActionBarActivityBase host;

    public StickerPackAdapter(ActionBarActivityBase host) {
        this.host = host;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackViewHolder(parent, host);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerPackViewHolder base = (StickerPackViewHolder) holder;
        StickerPack pack = items.get(position);
        base.pack = pack;
        base.titleView.setText(pack.getTitle());
        // All three controls are hidden first so a recycled row keeps none from its previous pack;
        // a downloaded pack ends with none visible, and a pending one shows the action area plus
        // either the spinner or the download button.
        base.downloadButton.setVisibility(View.GONE);
        base.progressBar.setVisibility(View.GONE);
        base.actionButton.setVisibility(View.GONE);
        if (!pack.isDownloaded()) {
            base.actionButton.setVisibility(View.VISIBLE);
            if (pack.downloading)
                base.progressBar.setVisibility(View.VISIBLE);
            else
                base.downloadButton.setVisibility(View.VISIBLE);
        }

        base.iconView.setVisibility(View.INVISIBLE);
        if (pack.iconFile != null) {
            base.iconView.setVisibility(View.VISIBLE);
            RequestBuilder<Drawable> itemRequest = ImageLoader.loadDrawable(base.host, pack.iconFile);
            // The file's modification time serves as the Glide cache signature, so an icon
            // rewritten at the same path is reloaded instead of served from cache.
            itemRequest.apply(new RequestOptions()
                    .signature(new ObjectKey(String.valueOf(pack.iconFile.lastModified())))
            );
            itemRequest.into(base.iconView);
        }
        // Previews are hidden first so a pack with fewer previews than the previously bound one
        // leaves no stale images.
        for (ImageView iv : base.previewViews) {
            iv.setVisibility(View.INVISIBLE);
        }
        // The holder has only four preview views, so at most that many preview files are shown.
        for (int i = 0; i < Math.min(pack.previewFiles.length, base.previewViews.length); i++) {
            base.previewViews[i].setVisibility(View.VISIBLE);
            RequestBuilder<Drawable> itemRequest = ImageLoader.loadDrawable(base.host, pack.getPreviewFile(i));
            itemRequest.apply(new RequestOptions()
                    .signature(new ObjectKey(String.valueOf(pack.getPreviewFile(i).lastModified())))
            );
            itemRequest.into(base.previewViews[i]);
        }

    }

    @Override
    public int getItemCount() {
        // Returns zero until items is assigned, so the list can be attached before data arrives.
        return items == null ? 0 : items.size();
    }
}
