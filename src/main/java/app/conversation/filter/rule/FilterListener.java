/*
 * Empty listener interface with no members of its own.
 */
package app.conversation.filter.rule;

public interface FilterListener {
}
