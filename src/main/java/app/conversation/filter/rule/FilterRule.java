/*
 * Empty marker interface; ConversationVisibility casts it to SyncService.
 */
package app.conversation.filter.rule;

public interface FilterRule {
}
