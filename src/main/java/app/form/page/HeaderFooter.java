/*
 * Pairs two SectionViews for one RowGroup, one bound to the header views and one to the footer
 * views of the same root, and refreshes both together.
 */
package app.form.page;

import android.view.ViewGroup;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.RowGroup;

public class HeaderFooter {
    public SectionView header;
    public SectionView footer;
    public RowGroup section;

    public HeaderFooter(ActionBarActivityBase env, SelectorFormBridge state, RowGroup section, ViewGroup root) {
        this.section = section;
        header = new SectionView(env, state, section, root, true);
        footer = new SectionView(env, state, section, root, false);
    }

    public void refresh() {
        header.populate();
        footer.populate();
    }
}
