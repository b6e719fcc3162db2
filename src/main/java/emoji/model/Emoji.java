/*
 * Base item holding a unicode key fixed at construction and the group that EmojiGroup.addSticker
 * assigns.
 */
package emoji.model;

public abstract class Emoji
{
	public final String unicode;
	
	public EmojiGroup group;
	
	public Emoji(String unicode)
	{
		this.unicode = unicode;
	}
}
