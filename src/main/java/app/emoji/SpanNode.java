package app.emoji;

import android.text.Spannable;

/**
 * One code point in the trie. entry is set only where a registered sequence ends.
 */
public class SpanNode
{
	
	public SpanTrie children;
	
	public Sticker entry;
	
	// Prefers the longest sequence that continues from this node, falling back to this node's own entry
	public Sticker match(Spannable spannable, int codePoint, int start)
	{
		int end = start + Character.charCount(codePoint);
		// Stops at the end of the text. Recursion depth never exceeds the longest registered
		// sequence.
		if (children != null && end < spannable.length())
		{
			int cp = Character.codePointAt(spannable, end);
			var child = children.getNode(cp);
			Sticker match;
			if (child != null)
			{
				
				if ((match = child.match(spannable, cp, end)) != null)
				{
					return match;
				}
			}
		}
		return entry;
	}
	
}
