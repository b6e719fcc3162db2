/*
 * Shows a selected color as a LedView swatch inside a clickable LinearLayout. A tap lists the keys
 * of the field's key-value pairs through OptionCell.showOptions, with a SelectionListener for the
 * choice. The selected index is the raw Integer value. refresh looks up the field value at that
 * index and parses it into a color.
 */
package app.form.cell2;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.LedView;
import app.form.field.LedField;
import app.form.field.StringArrayProvider;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.util.Map;

public class ColorCell extends SelectableCell
{
    public LinearLayout container;
    public LedView      colorView;
    public boolean      centered;

    public ColorCell(ActionBarActivityBase activity,
                     ValueSlot cell)
    {
        super(activity, cell, false);

        container = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setGravity(Gravity.CENTER_VERTICAL);

        colorView = new LedView(activity);
        container.addView(colorView);
        container.setOnClickListener(this);

        // The container reuses the background drawable of the inherited text view.
        container.setBackgroundDrawable(textView.getBackground());
    }

    @Override
    public void setMinHeight2(int minHeight)
    {
        container.getLayoutParams().height = minHeight;
    }

    @Override
    public View getView() { return container; }

    @Override
    public void setWidth(int width)
    {
        container.getLayoutParams().width = width;
        container.invalidate();
    }

    @Override
    public void onClick(View v)
    {
        if (!cell.isEditable())
        {
            AndroidUtils.hideKeyboard(activity);

            String values[] = ((StringArrayProvider)cell.definition).getValues();

            try
            {
                String temp[] = new String[values.length];
                // The parsed keys replace the raw values; if parsing throws, the unparsed values
                // are listed instead.
                TextUtils2.parseKeyValues(values).keySet().toArray(temp);

                values = temp;
            }
            catch (Exception ex) {/* ignore */}

            if (values == null || values.length == 0)
                AndroidUtils.showToast(R.string.str_nothing_to_see);
            else
            {
                Integer selected = (Integer) cell.getRawValue();
                // -1 is passed when no index is stored yet.
                int selectedInt = -1;

                if (selected != null)
                    selectedInt = selected;

                OptionCell.showOptions(activity, cell, false,values,selectedInt, new SelectionListener(this));
            }
        }
    }

    @Override
    public void setSingleLine2(boolean bCentered)
    {
        // The single-line flag is used as a centering flag: true centers the swatch both ways, and
        // false centers it only vertically.
        centered = bCentered;

        container.setGravity(bCentered ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setVisibility(int visibility)
    {
        container.setVisibility(visibility);
    }

    @Override
    public void refresh()
    {
        Integer selected = (Integer) cell.getRawValue();

        if (selected == null)
        {
            colorView.setColor(android.R.color.transparent);


            // In centered mode, an empty selection marks the cell as required.
            if (centered)
                cell.required = true;
        }
        else
        {
            String key = ((LedField)(cell.definition)).getValueAt(selected);

            try
            {
                // Each parsed entry sets the color in turn, so the last value wins. A value that
                // Color.parseColor rejects ends the loop and leaves the earlier color in place.
                Map<String, String> pairs = TextUtils2.parseLinesToMap(key);

                for (Map.Entry<String, String> entry : pairs.entrySet())
                {
                    String val = entry.getValue();

                    colorView.setColor(Color.parseColor(val));
                    colorView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) { /* ignore */ }
        }
    }
}
