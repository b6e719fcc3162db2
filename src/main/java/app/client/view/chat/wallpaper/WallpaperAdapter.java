/*
 * Grid adapter for solid-colour wallpapers. The palette is fetched once from the wallpaper manager
 * when the adapter is built, and each position becomes a plain View coloured from its palette
 * string. A click starts the preview screen from the owning grid activity, with the solid-colour
 * type and the colour as extras.
 */
package app.client.view.chat.wallpaper;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.wallpaper.WallpaperManager;

import com.lorvalix.view.chat.wallpaper.WallpaperPreviewScreen;
import com.lorvalix.view.chat.wallpaper.WallpaperSelectorGrid;

/**
 * One square cell per palette colour; a tap opens the colour in the wallpaper preview, whose
 * result comes back to the grid as request 1036.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final WallpaperSelectorGrid grid;
    public final String[] colors;

    public WallpaperAdapter(WallpaperSelectorGrid grid) {
        this.grid = grid;
        // The palette is read only here, so later palette changes show only in a new adapter.
        this.colors = SyncService.INSTANCE.wallpaperManager.getPalette();
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = new View(parent.getContext());
        // Three columns fill the width; each cell is as high as it is wide.
        int size = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() / 3 : ViewGroup.LayoutParams.WRAP_CONTENT;
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        return new RecyclerView.ViewHolder(cell) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final String color = colors[position];
        // Color.parseColor throws IllegalArgumentException for a palette string it cannot read,
        // such as one without its leading '#'.
        holder.itemView.setBackgroundColor(Color.parseColor(color));
        // The colour's code is what a screen reader says for the cell.
        holder.itemView.setContentDescription(color);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(grid, WallpaperPreviewScreen.class);
                intent.putExtra("WallpaperType", WallpaperManager.WallpaperType.SolidColor.value);
                intent.putExtra("Details", color);
                grid.startActivityForResult(intent, 1036);
            }
        });
    }
}
