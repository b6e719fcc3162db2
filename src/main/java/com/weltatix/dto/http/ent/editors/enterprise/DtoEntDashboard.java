/*
 * Flattens a dashboard editor into plain values: name, url, filter post name, and the item arrays
 * of its option lists. The showForm flag comes from a sync snapshot that may be missing.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.DashboardEditor;
import app.form.field.SyncSnapshot;

public class DtoEntDashboard extends DtoEntBase {
    public final String name;
    public final String url;
    public final String[] showOn;
    public final String[] viewDashboard;
    public final String[] locationDashboard;
    public final String[] exportDashboard;
    public final String[] settings;
    public final boolean showForm;
    public final String filterPost;

    public DtoEntDashboard(DashboardEditor dashboard) {
        name = dashboard.name;
        url = dashboard.url;
        filterPost = dashboard.filterPostName;
        // The item arrays are assigned by reference, not copied, so this DTO shares them with the
        // editor; the list holders themselves must not be null.
        showOn = dashboard.showOn.items;
        viewDashboard = dashboard.viewDashboard.items;
        locationDashboard = dashboard.locationDashboard.items;
        exportDashboard = dashboard.exportDashboard.items;
        settings = dashboard.settings.items;

        SyncSnapshot sync = dashboard.showForm;
        // A missing sync snapshot counts as disabled, so showForm becomes false instead of
        // failing.
        showForm = sync != null && sync.enabled;
    }
}
