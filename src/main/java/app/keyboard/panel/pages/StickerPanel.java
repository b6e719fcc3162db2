/*
 * Shows a grid of emoji-style stickers from a StickerList inside the keyboard popup.
 * StickerGridView lays the grid out at a 40 dp column width and installs a StickerGridAdapter. The
 * adapter renders each entry's image resource. When a cell is tapped, the adapter records that
 * entry's usage and inserts its code points as text into the popup's edit field.
 */
package app.keyboard.panel.pages;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.emoji.Sticker;
import emoji.model.StickerList;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.keyboard.panel.FancyKeyboardPopup;

public class StickerPanel {

	public FancyKeyboardPopup dialog;
	public StickerList stickers;
	public StickerGridView grid;

	// ViewComponent 
	
	@SuppressLint("ViewConstructor")
	public static class StickerGridView extends GridView {

		public int columnWidth;
		
		/**
		 * The panel's dialog and stickers must already be set, since both are read here.
		 */
		public StickerGridView(StickerPanel p) {
			super(p.dialog.activity);

			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setNumColumns(GridView.AUTO_FIT);
			// AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many 40 dp columns as the width allows
			// and widens them to fill the leftover space.
			setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			setGravity(Gravity.CENTER);
			
			columnWidth = AndroidUtils.dpToPx(40);
			setColumnWidth(columnWidth);

            int outerPadding = AndroidUtils.dpToPx(4);
            setVerticalSpacing(outerPadding);
            	
			setAdapter(new StickerGridAdapter(p, p.stickers, columnWidth));
		}
	}

	public static class StickerGridAdapter extends BaseAdapter implements View.OnClickListener {

		public StickerPanel panel;
		public StickerList stickers;
		public int cellSize;

		public StickerGridAdapter(StickerPanel panel, StickerList stickers, int cellSize) {
			super();
			this.panel = panel;
			this.stickers = stickers;
			this.cellSize = cellSize;
		}

		@Override
		public int getCount() {
			return stickers.size();
		}

		@Override
		public Object getItem(int position) {
			return stickers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView v;

			ActionBarActivityBase a = panel.dialog.activity;
			if (convertView == null) {
				v = new ImageView(a);
				v.setMinimumWidth(cellSize);
				v.setMinimumHeight(cellSize);
				v.setBackgroundResource(AndroidUtils.getSelectableBackgroundRes());
				int padding = AndroidUtils.dpToPx(4);
				v.setPadding(padding, padding,padding, padding);
			} else {
				v = (ImageView)convertView;
			}

			// Recycled views are re-tagged on every bind, so the click handler reads the position
			// the view currently shows.
			v.setOnClickListener(this);
			v.setTag(position);
			Sticker s = (Sticker) stickers.get(position);
			// getCodePoint is passed to setImageResource as a drawable id, while the click path
			// uses the codePoints array.
			v.setImageResource(s.getCodePoint());
			return v;
		}

		@Override
		public void onClick(View v) {

			int pos = (int)v.getTag();
			stickers.recordUsage(pos);
			StickerPanel panel = this.panel;
			FancyKeyboardPopup dlg = panel.dialog;
			Sticker emoji = (Sticker) panel.stickers.get(pos);

			StringBuilder b = new StringBuilder();
			// appendCodePoint writes each supplementary code point as two chars, so the string can
			// be longer than the array.
			for (int codePoint : emoji.codePoints) {
				b.appendCodePoint(codePoint);
			}
			String emojiString = b.toString();
			dlg.editText.insertText(emojiString);
		}
	}

}
