/*
 * Turns a cell name into a ValueSlot by copying or rebuilding the provider's field definition for
 * that name. The default flag comes from the builder's settings.
 */
package app.form.cell;

import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.KeyedValue;
import app.form.state.FieldProvider;
import app.form.state.ValueSlot;
import app.ui.util.ActivityLauncher;

import java.util.Arrays;
import java.util.Set;

public class CellFactory
{
	public final CellBuilder builder;
	public final FieldProvider model;

	public CellFactory(CellBuilder builder, FieldProvider model)
	{
		this.builder = builder;
		this.model = model;
	}

	/**
	 * Creates a new cell for the specified cell name.
	 */
	public final ValueSlot createCell(String cellName)
	{
		ValueSlot cell;
		BaseField field = model.getAttribute(cellName);
		String editorId = field.context.key;
		String cellValue = model.normalize(cellName);
		KeyedValue keyedValue = new KeyedValue(editorId, cellValue);
		String type = field.type;

		Set<String> values = model.getAllowedValues(cellName);
		// The listed types, or a name with no allowed-value set, keep their own field type but get
		// a fresh random key instead of the editor id.
		boolean typeHit = (type.equals("3") || type.equals("8") || type.equals("10")
			|| type.equals("rating"));
		typeHit |= type.equals("9") || type.equals("led");

		BaseField copyField;
		if (typeHit || values == null) {
			String id = ActivityLauncher.jsonLogger.newRandomToken();
			keyedValue = new KeyedValue(id, cellValue);
			copyField = field.copyWith(keyedValue);
		}
		else {
			// set 을 배렬로 변환하여 정렬한다.
			String[] valueArray = values.toArray(new String[values.size()]);
			Arrays.sort(valueArray, String.CASE_INSENSITIVE_ORDER);
			// Otherwise the field is rebuilt as type "3", with the sorted values as its choices
			// and the original editor key.
			copyField = FieldList.createField(keyedValue, "3", valueArray);
		}
		cell = new ValueSlot(copyField);
		cell.hasDefault = builder.settings.enabled;
		return cell;
	}
}
