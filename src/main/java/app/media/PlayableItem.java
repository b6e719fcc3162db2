/*
 * Contract for an item with a long id and availability, download and lock states.
 */
package app.media;

public interface PlayableItem {
	
	public long getItemId();
	
	public boolean isAvailable();
	
	public boolean isDownloaded();
	
	public boolean isLocked();
	

}
