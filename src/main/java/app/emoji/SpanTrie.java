/*
 * One trie level mapping a code point to its node; insert walks a sticker's codePoints from index,
 * creating nodes and child tries, and stores the sticker on the node for its last code point, so a
 * repeated sequence keeps the later sticker.
 */
package app.emoji;

import android.util.SparseArray;

public class SpanTrie
{
	public SparseArray<SpanNode> nodes;
	
	public SpanNode getNode(int codePoint)
	{
		return nodes.get(codePoint);
	}
	
	public final void insert(Sticker emoji, int index)
	{
		if (this.nodes == null)
			this.nodes = new SparseArray<>();
		var codePoints = emoji.codePoints;
		var child = this.nodes.get(codePoints[index]);
		if (child == null)
			this.nodes.put(codePoints[index], child = new SpanNode());
		if (index + 1 < codePoints.length)
		{
			if (child.children == null)
				child.children = new SpanTrie();
			child.children.insert(emoji, index + 1);
		} else
			child.entry = emoji;
	}
	
}
