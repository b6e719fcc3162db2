/*
 * Batches contact edits from one request: upsert and delete actions keyed by id, plus a list of
 * ids. Callers walk getActionIds and resolve each id through getAction.
 */
package com.weltatix.dto.http.ent.contacts;

import app.message.model.MessageMarker;
import app.serialization.JsonEntity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DtoEditContacts extends JsonEntity {

    public Map<String, ContactUpsertAction> upsertActions;
    public Map<String, ContactDeleteAction> deleteActions;
    public List<String> actionIds;

    /**
     * Returns null when neither map holds the id, or when both maps are null.
     */
    public MessageMarker getAction(String actionId) {
        // Upserts take precedence over deletes with the same id
        MessageMarker action = upsertActions == null ? null : upsertActions.get(actionId);
        if (action == null && deleteActions != null) {
            action = deleteActions.get(actionId);
        }

        return action;
    }

    public List<String> getActionIds() {
        List<String> emptyList = Collections.emptyList();
        // Never returns null, so callers can loop without a check; the empty list from
        // Collections.emptyList cannot be modified.
        return actionIds == null ? emptyList : actionIds;
    }
}
