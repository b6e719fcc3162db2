/*
 * Builds one dashboard section from its DTO, copying its string sets and linking an optional
 * filter post by name. The post is looked up in the enterprise's postsByName map, so that map must
 * already hold it, and EnterpriseEditor collects posts before dashboards for this reason. Equality
 * and hashing cover the same ten values, including the filter post's name but not the post object.
 */
package app.enterprise.editor;

import app.form.field.RecordKey;
import app.form.field.SyncSnapshot;
import app.util.SortedStringSet;
import app.util.Utils;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntDashboard;

public class DashboardEditor extends EditorBase {

    public DashboardEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntDashboard dtoEntDashboardP) {
        super(labelP, enterpriseP, dtoEntDashboardP);
        name = dtoEntDashboardP.name;
        url = dtoEntDashboardP.url;
        // 2do - parse image
        image = null;
        viewDashboard = new SortedStringSet(dtoEntDashboardP.viewDashboard);
        locationDashboard = new SortedStringSet(dtoEntDashboardP.locationDashboard);
        exportDashboard = new SortedStringSet(dtoEntDashboardP.exportDashboard);
        //todo decide which one to make optional
        showForm = new SyncSnapshot(dtoEntDashboardP.showForm);
        showOn = new SortedStringSet(dtoEntDashboardP.showOn);
        settings = new SortedStringSet(dtoEntDashboardP.settings);
        String fpn = dtoEntDashboardP.filterPost;
        ChatPost po = null;
        // With no filter post name, both filterPost and filterPostName stay null.
        if (fpn != null) {
            po = enterpriseP.postsByName.get(fpn);
            // An unknown post name throws through failInvalid, so the dereference below only runs
            // once a post has been found.
            if (po == null)
                failInvalid("Filter post", fpn);
            String fpn2 = po.entry.key;
            // When the post's own key differs from the name given, the key is kept, so a non-null
            // filterPostName names the post actually linked.
            if (!Utils.equalsSafe(fpn2, fpn))
                fpn = fpn2;
        }
        filterPost = po;
        filterPostName = fpn;
    }

    public final String name;
    public final String url;
    public final String filterPostName;
    public final RecordKey image;
    public final SortedStringSet viewDashboard;
    public final SortedStringSet locationDashboard;
    public final SortedStringSet exportDashboard;
    public final SyncSnapshot showForm;
    public final SortedStringSet showOn;
    public final SortedStringSet settings;
    public final ChatPost filterPost;

    @Override
    public boolean equals(Object o) {
        DashboardEditor other = (DashboardEditor)o;
        return other != null
                && Utils.equalsSafe(name, other.name)
                && Utils.equalsSafe(url, other.url)
                && Utils.equalsSafe(filterPostName, other.filterPostName)
                && Utils.equalsSafe(image, other.image)
                && Utils.equalsSafe(viewDashboard, other.viewDashboard)
                && Utils.equalsSafe(locationDashboard, other.locationDashboard)
                && Utils.equalsSafe(exportDashboard, other.exportDashboard)
                && Utils.equalsSafe(showOn, other.showOn)
                && Utils.equalsSafe(showForm, other.showForm)
                && Utils.equalsSafe(settings, other.settings);
    }

    @Override
    public int hashCode() {
        return Utils.hashAll(name, url, filterPostName, image, viewDashboard, locationDashboard,
                exportDashboard, showOn, showForm, settings);
    }

}
