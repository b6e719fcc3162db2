/*
 * Holds the navigation path of nodes, with the shown node on top.
 */
package app.category.browser;

import java.util.Stack;

public class NodeStack
{
    public Stack<CategoryNode> nodes = new Stack<>();
}
