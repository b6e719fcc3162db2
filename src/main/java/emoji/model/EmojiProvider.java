/*
 * Lookup that groups register with by name and that resolves a saved group name and unicode back
 * to an Emoji.
 */
package emoji.model;

public interface EmojiProvider
{
	void addCategory(String name, EmojiGroup group);
	
	Emoji getEmoji(String groupName, String unicode);
	
	RecentEmojis getRecent();
}
