/*
 * Shows the builder's cells as a vertically scrolling RecyclerView driven by a SectionAdapter over
 * the inherited cellList. createView inflates and configures the list on its first call only and
 * returns the same view afterwards.
 */
package form.section.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell.CellBuilder;
import app.ui.cell.FormMetrics;

import com.lorvalix.R;

public class SectionListPanel extends CellBuilder {
  public RecyclerView listView;

  public SectionListPanel(ActionBarActivityBase context, FormMetrics settings) {
    super(context, settings);
  }

  @Override
  public View createView() {
    if (listView == null) {
      listView = (RecyclerView) context.getLayoutInflater().inflate(R.layout.section_panel_list_view, null);
      listView.setHasFixedSize(true);

      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      listView.setLayoutManager(layoutManager);
      // Nested scrolling is turned off so this list does not join a scrolling parent's nested
      // scroll.
      listView.setNestedScrollingEnabled(false);

      // Creating the adapter also makes it the cellList callback, so list changes redraw this
      // view.
      SectionAdapter adapter = new SectionAdapter(cellList);
      listView.setAdapter(adapter);
    }

    return listView;
  }
}
