/*
 * One list row for a sticker pack: it inflates the row layout, caches its views, and wires click
 * and long-click handlers that act on whatever pack the adapter last bound into the pack field.
 * Tapping the action area starts a download by queuing an update for the owner and pack ids and
 * marking the pack as downloading. Long-pressing a downloaded pack opens a delete confirmation
 * whose two listeners read this holder's pack when pressed.
 */
package app.mivarex.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;
import app.sync.request.RpcManager;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {
    public final ImageView downloadButton, iconView, previewViews[];
    public StickerPack pack;
    public final CircularProgressBar progressBar;
    public final ActionBarActivityBase host;
    public final EmojiTextView titleView;
    public View actionButton;

    public StickerPackViewHolder(ViewGroup viewGroup, ActionBarActivityBase host) {
        super(AndroidUtils.inflateLayout(viewGroup, R.layout.sticker_shop_item));
        this.host = host;
        this.titleView = (EmojiTextView) itemView.findViewById(R.id.titlePack);
        this.downloadButton = (ImageView) itemView.findViewById(R.id.btnDownload);
        this.progressBar = (CircularProgressBar) itemView.findViewById(R.id.progressBar);
        this.iconView = (ImageView) itemView.findViewById(R.id.stickerIcon);
        // There are exactly four preview slots; the adapter caps the previews it shows at this
        // array's length.
        this.previewViews = new ImageView[4];
        this.previewViews[0] = (ImageView) itemView.findViewById(R.id.imgPreview0);
        this.previewViews[1] = (ImageView) itemView.findViewById(R.id.imgPreview1);
        this.previewViews[2] = (ImageView) itemView.findViewById(R.id.imgPreview2);
        this.previewViews[3] = (ImageView) itemView.findViewById(R.id.imgPreview3);

        actionButton = itemView.findViewById(R.id.btnItemAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a downloaded pack, or while offline, do nothing; pack is read at click
                // time, so the row must have been bound first.
                if (pack.isDownloaded() || !host.checkConnected()) {
                    return;
                }
                // The views switch to progress at once instead of waiting for a rebind; setting
                // downloading keeps the spinner if the row is rebound before the download ends.
                downloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pack.downloading = true;
                // A fresh request id is allocated for each accepted tap.
                ActivityLauncher.queueUpdate(RpcManager.allocateId(),
                        pack.ownerId, pack.packId);
            }
        });


        AndroidUtils.setLocaleTextDirection(titleView);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Packs not yet downloaded get no dialog, but the long press is still consumed.
                if (pack.isDownloaded()) {
                    // The localized arg_delete string is a format pattern filled with the pack
                    // title.
                    String dialogTitle = String.format(host.getResources().getString(R.string.arg_delete),
                            pack.getTitle());
                    ActivityLauncher.showAlert(host,
                            dialogTitle,
                            new DeletePackListener(StickerPackViewHolder.this),
                            new CancelDialogListener(StickerPackViewHolder.this),
                            null);
                }
                // Returning true marks the long press as handled, so no regular click follows it.
                return true;
            }
        });
    }
}
