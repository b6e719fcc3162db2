/*
 * Tree nodes built from indented text lines: each node records its leading-space depth and trimmed
 * text, children are appended in order, and a node whose text is "TreeModel" acts as an invisible
 * root. Paths are empty until collectPaths, usually through indexByPath, assigns them.
 */
package app.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreeNode {

	public static List<TreeNode> NO_CHILDREN = Collections.emptyList();
	public String path;
	public TreeNode parent;
	public String text;
	public int depth;
	public TreeNode lastChild;
	/**
	 * Starts as the shared empty list; addChild swaps in a LinkedList on the first insert, since
	 * adding to the shared empty list throws UnsupportedOperationException.
	 */
	public List<TreeNode> children = NO_CHILDREN;

	public TreeNode(final String text) {
		this.depth = IndentedTree.countLeadingSpaces(text);
		this.text = text.trim();
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Nodes with equal paths collapse to one entry, keeping the one visited last in pre-order.
	 */
	public Map<String, TreeNode> indexByPath() {
		final Map<String, TreeNode> map = new HashMap();
		final List<TreeNode> nodes = new ArrayList();
		collectPaths(nodes, 0);
		for (int i = 0; i < nodes.size(); i++) {
			final TreeNode node = nodes.get(i);
			map.put(node.path, node);
		}
		return map;
	}

	public String toText() {
		StringBuilder sb = new StringBuilder();
		appendTo(sb, 0);
		return sb.toString();
	}

	@Override
	public String toString() {
		return text;
	}

	public void addChild(TreeNode node) {
		if (children == NO_CHILDREN) {
			children = new LinkedList();
		}
		children.add(node);
		lastChild = node;
		node.parent = this;
	}

	/**
	 * Walks in pre-order, so a parent's path is set before its children read it. A child of a
	 * "TreeModel" node whose path is still unset takes its own text; any other child appends " / "
	 * and its text to the parent's path, e.g. A then B gives "A / B".
	 */
	public final void collectPaths(final List<TreeNode> nodes, int level) {
		for (TreeNode child : children) {
			if (child != null) {
				TreeNode parent = child.parent;
				if (parent != null) {
					String path;
					if (child.path != null
							|| !parent.text.equalsIgnoreCase("TreeModel")) {
						String parentPath = parent.path;
						if (parentPath != null) {
							path = parentPath.concat(" / ").concat(
									child.text);
						} else {
							path = child.text;
						}
					} else {
						path = child.text;
					}
					child.path = path;
				}
			}
			level++;
			nodes.add(child);
			child.collectPaths(nodes, level);
		}
	}

	public List<TreeNode> childrenOf(final TreeNode filter) {
		final List<TreeNode> list = new ArrayList();
		collectChildrenOf(list, filter);
		return list;
	}

	/**
	 * With a null filter, collects the direct children of every "TreeModel" node. Otherwise, at
	 * each node that holds the filter among its children (found by identity, as equals is not
	 * overridden), it adds the filter's children, each only once.
	 */
	public final void collectChildrenOf(final List<TreeNode> list,
			final TreeNode filter) {
		for (TreeNode child : children) {
			if (child.parent.text.equalsIgnoreCase("TreeModel")
					&& filter == null) {
				list.add(child);
			} else {
				if (filter != null) {
					if (children.contains(filter)) {
						int index = children.indexOf(filter);
						TreeNode which = children.get(index);
						for (TreeNode childOfFilter : which.children) {
							if (!list.contains(childOfFilter)) {
								list.add(childOfFilter);
							}
						}
					}
				}
			}
			child.collectChildrenOf(list, filter);
		}
	}

	/**
	 * Skips the "TreeModel" node without raising the level, so its children print flush left and
	 * each deeper level adds two spaces.
	 */
	public final void appendTo(final StringBuilder sb, int level) {
		if (!"TreeModel".equalsIgnoreCase(text)) {
			for (int i = 0; i < level; i++) {
				sb.append("  ");
			}
			sb.append(text).append("\n");
			level++;
		}
		for (TreeNode child : children) {
			child.appendTo(sb, level);
		}
	}
}
