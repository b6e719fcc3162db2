/*
 * Reads the clipboard text as a JSON array, like the one CopyClickListener writes. The current
 * item's filtered record is loaded from the first object that record.loadFrom accepts, then passed
 * with the field to bindPollItems. Any failure shows a "could not paste" toast, and the popup is
 * dismissed either way.
 */
package app.form.adapter;

import android.view.View;
import android.widget.PopupWindow;

import app.form.field.RecordValue;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.serialization.JsonArray;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public final class PasteClickListener implements View.OnClickListener{
    public final RowGroup list;
    public final PopupWindow popup;

    public PasteClickListener(RowGroup list, PopupWindow popup){
        this.list = list;
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        FormField current = this.list.getCurrent();
        CharSequence clipboardSel = AndroidUtils.getClipboardText(SyncService.INSTANCE.context);
        boolean ok = false;
        if (clipboardSel != null){
            try {
                JsonArray jsonArray = new JsonArray(clipboardSel.toString());
                RecordValue record = current.buildFilteredRecord(false, true);
                int i = 0;
                // Objects are tried in order. An empty array, an array whose objects are all
                // rejected, or text that is not JSON each leave ok false. With three objects where
                // only the second loads, i goes 0, then 1, and binding happens at i = 1.
                while (i < jsonArray.length()) {
                    ok = record.loadFrom(jsonArray.getObject(i));
                    if (ok) {
                        ActivityLauncher.bindPollItems(record, current);
                        break;
                    } else {
                        i++;
                    }
                }
            } catch (Exception ex) {
                // ignored
            }
        }

        if (ok) {
            current.notifyChanged();
        }
        else {
            AndroidUtils.showToast(R.string.str_could_not_paste);
        }

        this.popup.dismiss();
    }
}
