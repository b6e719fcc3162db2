package app.media;

import app.util.ArrayUtils;

import java.util.List;

public interface ItemContainer {
	//pending positions are collected under a lock and handed out all at once by takeValues,
	//which also clears them.
	public static class ItemBuffer {
		public final java.util.List<PlayableItem> items;
		public int[] values;
		
		public ItemBuffer(java.util.List<PlayableItem> playables){
			items = playables;
		}
		/**
		 * Returns null when nothing was appended since the last take.
		 */
		public synchronized int[] takeValues(){
			int[] array = values;
			values = null;
			return array;
		}
		public synchronized void append(int pos){
			// First append allocates a one-element array; later ones grow it by one.
			if (values == null)
				values = new int[]{pos};
			else
				values = ArrayUtils.appendInt(values, pos);
		}
		/**
		 * Locks only this buffer; callers mutating the list elsewhere are not covered by it.
		 */
		public synchronized PlayableItem itemAt(int position){
			return items.get(position);
		}
		public synchronized int size(){
			return items.size();
		}
	}
}
