/*
 * Handles a tap on a filter action cell. It reads a filter id, an optional entry id and an
 * optional query token from the field's values. It then asks ActivityLauncher.loadPollState for a
 * stored marker, first by the query token and then by the source of the enterprise post named by
 * the entry id. A hit opens that entry's definition as a form. A miss falls back to
 * GetWebFilterTask with the section's exported values and the cell path. refresh only redraws the
 * text.
 */
package app.form.cell2;

import android.os.Bundle;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.enterprise.EnterpriseFacet;
import app.enterprise.editor.ChatPost;
import app.form.field.WebFilterField;
import app.form.state.FormController;
import app.form.state.ValueSlot;
import app.image.BitmapFrameMarker;
import app.selector.form.item.PlainItem;
import app.sync.task2.GetWebFilterTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.serialization.JsonObject;
import evralio.cache.EvraLioEntry;

public class ActionCell2 extends SelectableCell
{
    public ActionCell2(ActionBarActivityBase activity,
                       ValueSlot cell)
    {
        super(activity, cell, false);
    }

    @Override
    public void refresh()
    {
        refreshText();
    }

    @Override
    public void onClick(View v)
    {
        WebFilterField  field    = (WebFilterField) cell.definition;

        String          filterId = field.getFirstValue();

        // Positions in field.values are optional: with one value both entryId and queryId stay
        // null, and with two values only queryId stays null.
        String          entryId  = null;

        if (field.values.length > 1)
            entryId = field.values[1];

        Token           queryId  = null;

        if (field.values.length > 2)
            queryId = Token.parseTokenOrNull(field.values[2]);

        Token           vtoken  = null;

        FormController  form  = cell.getSection();

        if (form != null)
            vtoken = form.visibilityChecker;

        // The section values are only exported when a section is present.
        JsonObject kvps      = (form != null) ? form.exportValues() : null;
        JsonObject recValues = (form != null) ? form.exportAllValues() : null;

        ActionBarActivityBase activity1 = activity;

        // Without a section the cell has no path either, and a filter result could not come back.
        Bundle    pathBundle = (cell.getOptions() != null) ? CellPathBundles.toBundle(cell.getOptions()) : null;

        BitmapFrameMarker marker = null;

        if (queryId != null)
        {
            marker = ActivityLauncher.loadPollState(queryId);
        }

        // The enterprise post lookup runs only when the query token was absent or gave no marker.
        if (marker == null)
        {
            EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();

            if (enterpriseFacet != null)
            {
                ChatPost chatPost = enterpriseFacet.facet.postsByName.get(entryId);

                if ((chatPost != null) && (chatPost.entry.source != null))
                    marker = ActivityLauncher.loadPollState(chatPost.entry.source);
            }
        }

        // The marker is cast to EvraLioEntry to reach its definition. When there is neither a
        // marker nor a path bundle, the tap does nothing.
        if (marker != null)
            ActivityLauncher.openForm(activity1,new PlainItem(((EvraLioEntry) marker).definition) ,false, null, pathBundle);
        else if (pathBundle != null)
            GetWebFilterTask.fetchFilter(activity1,null, null, filterId, kvps, recValues, CellPathBundles.fromBundle(pathBundle));
    }
}
