/*
 * Fragment whose only job is to return the list view built by the CategoryListAdapter placed in
 * browser before the fragment is attached.
 */
package app.category.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BrowserFragment extends Fragment {

    public CategoryListAdapter browser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreated from saved state gets no view, because only freshly built fragments
        // have browser set.
        return savedInstanceState == null ? browser.inflateView() : null;
    }

}
