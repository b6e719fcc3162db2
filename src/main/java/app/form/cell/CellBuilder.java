/*
 * Base for building a form's cell panel: subclasses supply the view, while populate() fills one
 * shared CellList from a field provider. populate() appends one cell per name, then drops removed
 * names, then measures the columns. The list's change callback fires once, after the measuring.
 */
package app.form.cell;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.ui.cell.FormMetrics;
import app.form.state.FieldProvider;

import java.util.Set;

/**
 * 셀자료구축기
 */
public abstract class CellBuilder
{
	/**
	 * Activity used to inflate the measuring text view and to host the cells.
	 */
	public final ActionBarActivityBase context;
	public final FormMetrics settings;
	/**
	 * Created in the constructor, so subclasses can read it before populate() runs.
	 */
	public CellList cellList;

	public CellBuilder(ActionBarActivityBase context, FormMetrics settings)
	{
		this.context = context;
		this.settings = settings;
		cellList = new CellList(this);
	}

	public abstract View createView();

	public void populate(FieldProvider model, Set<String> cellNameSet,
		Set<String> removedNameSet)
	{
		// A new factory is made for each populate() call, bound to the given provider.
		CellFactory cellFactory = new CellFactory(this, model);
		for (String cellName : cellNameSet) {
			cellList.appendCell(model, cellFactory, cellName);
		}
		// Removal runs after every name is appended, so a name in both sets ends up absent; a null
		// set keeps all entries.
		cellList.removeEntries(removedNameSet);
		cellList.measureColumn();
	}
}
