/*
 * Copies the current RowGroup item to the clipboard as a JSON array holding one string map built
 * from its filtered record. That is the shape PasteClickListener reads back.
 */
package app.form.adapter;

import android.view.View;
import android.widget.PopupWindow;

import app.form.field.RecordValue;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import java.util.Map;

public final class CopyClickListener implements View.OnClickListener {
    public final RowGroup list;
    public final PopupWindow popup;

    public CopyClickListener(RowGroup list, PopupWindow popup){
        this.list = list;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        FormField current = this.list.getCurrent();
        try {
            final JsonArray jsonArray = new JsonArray();
            RecordValue record = current.buildFilteredRecord(true, false);
            JsonObject map = record.toStringMap();
            jsonArray.add(map);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.copyToClipboard(SyncService.INSTANCE.context, jsonArray.toString(), true);
                }
            };

            // The clipboard write is queued on the main handler rather than run inline, so it
            // happens after this click handler has dismissed the popup.
            AndroidUtils.mainHandler.post(runnable);
        }
        catch (Exception ex) {
            // A failure while building the record is only printed; the popup is still dismissed
            // below.
            ex.printStackTrace();
        }

        this.popup.dismiss();
    }
}
