package app.tree;

import app.util.TextUtils2;

/**
 * Builds a tree from lines of text, nesting each line under earlier ones by its count of leading
 * spaces. The root itself reports depth -1.
 */
public class IndentedTree extends TreeNode {
	public final String[] lines;

	public IndentedTree(final String text) {
		this(TextUtils2.tokenize(text, "\n"));
	}

	public IndentedTree(final String[] lines) {
		super("TreeModel");
		this.lines = lines;
		if (lines == null) {
			return;
		}
		int index = 0;
		TreeNode parent = this;
		final int size = lines.length;
		int lastDepth = -1;
		// Each line is attached according to its indentation compared to the
		// current parent and to the previous line.
		while (index < size) {
			final String line = lines[index++];
			final TreeNode node = new TreeNode(line);
			final int nodeDepth = node.getDepth();
			final int parentDepth = parent.getDepth();
			// Lines with no leading spaces go straight under the root, whatever the previous line
			// was.
			if (nodeDepth == -1 || nodeDepth == 0) {
				parent = this;
			} else {
				if (nodeDepth > parentDepth) {
					// Here only one level is climbed or descended per line, so a jump of several depths
					// still moves the parent by a single step.
					if (lastDepth > nodeDepth) {
						parent = parent.parent;
					} else if (lastDepth < nodeDepth) {
						parent = parent.lastChild;
					}
				}
				else if (nodeDepth == parentDepth) {
					if (lastDepth > nodeDepth) {
						parent = parent.parent;
					}
				} else {
					while (parent.getDepth() >= nodeDepth) {
						parent = parent.parent;
					}
				}
			}
			// The node always attaches to the chosen parent, so every line ends up in the tree in
			// input order.
			parent.addChild(node);
			lastDepth = nodeDepth;
		}
	}

	/**
	 * Only the space character counts; tabs end the count.
	 */
	public static int countLeadingSpaces(final String s) {
		int count = 0;
		final char[] chs = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			final char ch = chs[i];
			if (ch != ' ') {
				break;
			}
			count++;
		}
		return count;
	}

	@Override
	public int getDepth() {
		return -1;
	}
}
