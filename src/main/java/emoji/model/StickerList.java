/*
 * Indexed view of a sticker list plus a hook recording use of the item at an index.
 */
package emoji.model;

public interface StickerList
{
	Emoji get(int index);

	int size();
	
	void recordUsage(int index);
}
