/*
 * Base of the report map tabs. It inflates a MapView and waits for the map, then lets the subclass
 * reset with u() and draw with b(). The camera then fits every point added to the bounds. A data
 * change clears the map and runs the same path again. The toolbar's table, HTML and PDF items show
 * only when the server state has that content, and the table item switches to the poll view.
 */
package app.browser.report.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionToolbar;
import app.core.model.web.WebFormItem;
import app.grid.session.GridSession;
import app.reports.votes.VotesTabFragment;
import app.ui.AndroidUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lorvalix.R;

/**
 * Report tab that shows the report's locations on a map. Subclasses draw their layer on the map
 * and grow the bounds the camera then fits.
 */
public abstract class BaseMapFragment extends VotesTabFragment implements OnMapReadyCallback,
        ActionToolbar.TableReportAction, ActionToolbar.HtmlReportAction, ActionToolbar.PdfReportAction {

    public MapView mapView;
    public GoogleMap map;

    /**
     * Called before the layer is drawn on a map that is ready.
     */
    public abstract void u();

    /**
     * Draws the layer, including every drawn point in the bounds.
     */
    public abstract void b(GoogleMap m, LatLngBounds.Builder boundsBuilder);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.browser_reports_votes_map, container, false);
        mapView = (MapView) root.findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before the map is requested.
        mapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady; until then the map field stays null.
        mapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // u runs before anything is drawn, so the subclass can reset its state for a fresh
        // drawing.
        u();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        b(googleMap, boundsBuilder);
        try {
            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // which the catch below absorbs. The 32 dp padding keeps edge points off the map's
            // border.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), AndroidUtils.dpToPx(32)));
        } catch (IllegalStateException noPoints) {
            // Nothing was drawn; the camera stays where it is.
        }
    }

    @Override
    public void updateMenu() {
        // The report source must be a GridSession; a null server state hides all three items.
        WebFormItem serverState = ((GridSession) getReportState().reportSource).getServerState();
        toolbar.setMenuItemVisible(R.id.menu_table_report, serverState != null && serverState.tableResult != null);
        toolbar.setMenuItemVisible(R.id.menu_html_report, serverState != null && serverState.htmlReport != null && !serverState.htmlReport.isEmpty());
        toolbar.setMenuItemVisible(R.id.menu_pdf_report, serverState != null && serverState.hasPdf());
    }

    @Override
    public void onDataChanged() {
        // Before the map is ready there is nothing to redraw, because the first onMapReady draws
        // the current data.
        if (map != null) {
            // Clearing first keeps the redraw from stacking a second copy of every drawn shape.
            map.clear();
            onMapReady(map);
        }
    }

    @Override
    public void showTableReport() {
        getVotesActivity().showPollFragment();
    }
}
