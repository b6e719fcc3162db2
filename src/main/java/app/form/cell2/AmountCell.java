/*
 * Number entry cell whose text carries a unit prefix and suffix. FormatWatcher reformats each
 * edit, picks the singular affixes for values up to 1 and the plural ones above, and hands the
 * shown text to saveValue. saveValue strips the affixes again with removeAffixes and stores the
 * number as a long. onTextChanged runs before afterTextChanged and leaves zeroDigits and
 * hasDecimal for it, so zeros typed after the decimal separator survive reformatting.
 */
package app.form.cell2;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.UnitField;
import app.form.state.ValueSlot;
import app.util.TextUtils2;

public class AmountCell
	extends DecimalCell
{
	/**
	 * Plural affixes come from the field's prefix and suffix, and singular ones from its alt
	 * prefix and suffix; the constructor sets both pairs.
	 */
	public String pluralPrefix;
	public String  pluralSuffix ;
	public String singularPrefix;
	public String  singularSuffix;
	public int     decimalDigits;

	public class FormatWatcher
		implements TextWatcher
	{
		public final DecimalFormat decimalFormat;
		public final DecimalFormat format;

		public EditText     editText;
		public boolean      hasDecimal;
		public int          zeroDigits;

		public FormatWatcher(EditText editText,
							 String numberPattern)
		{
			// decimalFormat always shows the separator, so a value typed as 12. keeps its point;
			// format drops the separator and is used when none was typed.
			decimalFormat = new DecimalFormat(numberPattern);
			decimalFormat.setDecimalSeparatorAlwaysShown(true);

			format = new DecimalFormat(numberPattern);

			this.editText    = editText;
			this.hasDecimal = false;
		}

		/** after the change calculate the result and update editText */
		@Override
		public void afterTextChanged(Editable s)
		{
			// The watcher detaches itself while it calls setText, because each setText would
			// otherwise re-enter afterTextChanged; it is attached again at the end.
			editText.removeTextChangedListener(this);

			if ((s != null) && !s.toString().isEmpty())
			{
				try
				{
					String rawStr = s.toString();
					rawStr = AmountCell.stripSymbols(AmountCell.this, rawStr);

					// Remove the grouping symbols
					char groupingChar = decimalFormat.getDecimalFormatSymbols().getGroupingSeparator();
					String cleanString = rawStr.replace(String.valueOf(groupingChar), "");

					if (cleanString.trim().length() > 0)
					{
						Number n = decimalFormat.parse(cleanString);

						if (hasDecimal)
						{
							// Restores zeros that parsing drops. With two decimal digits, 12.50
							// gives zeroDigits 1, n 12.5 and endPart 5, so one 0 is appended to
							// make 12.50. 12.00 parses to 12, formats as 12. and gets both zeros
							// back.
							String[] parts = String.valueOf(n).split("\\.");
							String endPart = parts.length > 1 ? parts[1] : "";

							StringBuilder toAppend = new StringBuilder();

							while (zeroDigits-- > 0 && endPart.length() < decimalDigits)
								toAppend.append('0');

							editText.setText(decimalFormat.format(n) + toAppend);
						}
						else
							editText.setText(format.format(n));

						rawStr = editText.getText().toString();

						Double value = 0.0;

						if (!TextUtils2.isNullOrEmpty(rawStr))
							value = decimalFormat.parse(rawStr).doubleValue();

						// Values up to 1, including 0 and 0.5, take the singular affixes; 2 takes
						// the plural ones.
						String prefix = value <= 1 ? singularPrefix : pluralPrefix;
						String suffix = value <= 1 ? singularSuffix : pluralSuffix;

						editText.setText(prefix.concat(rawStr).concat(suffix));
                        
						// The caret goes just before the suffix so further typing lands in the
						// number.
						int position = editText.getText().length() - suffix.length();

						editText.setSelection(position);
					}
					else
					{
						String prefix = !TextUtils2.isNullOrEmpty(singularPrefix) ? singularPrefix : pluralPrefix;
						String suffix = !TextUtils2.isNullOrEmpty(singularSuffix) ? singularSuffix : pluralSuffix;

						// show a space in an editable position, so that the prefix remains
						editText.setText(prefix.concat(" ").concat(suffix));
						editText.setSelection(prefix.length());
					}
				}
				catch (Exception e)
				{
					// Prevent a ParseException
					String prefix = !TextUtils2.isNullOrEmpty(singularPrefix) ? singularPrefix : pluralPrefix;
					String suffix = !TextUtils2.isNullOrEmpty(singularSuffix) ? singularSuffix : pluralSuffix;

					// show a space in an editable position, so that the prefix remains
					editText.setText(prefix.concat(" ").concat(suffix));
					editText.setSelection(prefix.length());
				}

				// saveValue receives the text with its affixes and strips them itself.
				saveValue(editText.getText().toString());
			}

			editText.addTextChangedListener(this);
		}

		@Override
		/** remove formatting from previous result and count how many zeros are after the decimal point */
		public void onTextChanged(CharSequence s, int start, int count, int after)
		{
			if (!s.toString().isEmpty())
			{
				String value = AmountCell.stripSymbols(AmountCell.this, s.toString());
				// groupingChar holds the decimal separator here. Zeros after it are counted up to
				// decimalDigits, so 1.05 with two digits gives zeroDigits 1 and hasDecimal true.
				char groupingChar = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
				int decimalIndex = value.indexOf(String.valueOf(groupingChar));

				zeroDigits = 0;

				if (decimalIndex > -1)
				{
					for (int i = decimalIndex + 1; i < value.length(); i++)
						if (value.charAt(i) == '0' && zeroDigits < decimalDigits)
							zeroDigits++;

					hasDecimal = true;
				}
				else
					hasDecimal = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
									  int count, int after)
		{
			/* nothing */
		}
	}

	public static String stripSymbols(AmountCell cell,
									  String value)
	{
		return cell.removeAffixes(value);
	}

    /**
     * Cuts everything up to and including the first prefix, using the plural prefix when it is
     * found. It then cuts from the last suffix, again plural first; a suffix found at index 0 is
     * kept. With prefix $ and suffix kg, $12kg becomes 12kg and then 12.
     */
    public final String removeAffixes(String value)
	{
		int pluralPrefixIndex   = value.indexOf(pluralPrefix);
		int singularPrefixIndex = value.indexOf(singularPrefix);

		String prefix = singularPrefix;

		if (pluralPrefixIndex != -1)
		{
			singularPrefixIndex = pluralPrefixIndex;
			prefix = pluralPrefix;
		}

		if (singularPrefixIndex >= 0)
			value = value.substring(singularPrefixIndex + prefix.length(), value.length());

		int pluralSuffixIndex   = value.lastIndexOf(pluralSuffix);
		int singularSuffixIndex = value.lastIndexOf(singularSuffix);
		int suffixIndex      = pluralSuffixIndex;

		if (suffixIndex == -1)
			suffixIndex = singularSuffixIndex;

		if (suffixIndex > 0)
			value = value.substring(0, suffixIndex);

		return value;
	}

    @Override
	public TextWatcher getTextWatcher()
	{
		// With decimalDigits 2 the pattern is ####.##, and with 0 it stays ####.
		String mask = "####";

		if (decimalDigits > 0)
		{
			mask += ".";

			for (int i = 0; i < decimalDigits; i++)
				mask += "#";
		}

		return new FormatWatcher(editText, mask);
	}

	@Override
	public void applyFilters()
	{
		// The length cap is 18 plus the prefix and suffix lengths minus the decimal places; prefix
		// $, suffix kg and 2 decimals give 19.
		editText.setFilters(new InputFilter[] {
		new InputFilter.LengthFilter(18 + ((UnitField) cell.definition).getPrefix().length() +
									 ((UnitField) cell.definition).getSuffix().length() -
									 getDecimalPlaces()) });
	}

	@Override
	public void applyInputType()
	{
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}

	@Override
	public int getDecimalPlaces()
	{
		return ((UnitField) cell.definition).getDecimals();
	}

	@Override
	public void saveValue(String value)
	{
		if (!TextUtils2.isNullOrEmpty(value))
		{
			try
			{
				value = removeAffixes(value);
				value = value.trim();

				if (!TextUtils2.isNullOrEmpty(value))
				{
					value = formatValue(value);

					// The result of formatValue must parse as a long; if it does not, the
					// exception is swallowed and the cell keeps its previous value.
					long longValue = Long.parseLong(value);

					cell.setValue(longValue);
				}
				else
					cell.setValue((Object) null);
			}
			catch (Exception e)
			{
				// input that cannot be parsed is ignored
			}
		}
		else
			cell.setValue((Object) null);
	}

	public AmountCell(ActionBarActivityBase activity,
					  ValueSlot cell)
	{
		super(activity, cell);

		this.pluralPrefix   = ((UnitField) cell.definition).getPrefix();
		this.pluralSuffix   = ((UnitField) cell.definition).getSuffix();
		this.singularPrefix = ((UnitField) cell.definition).getAltPrefix();
		this.singularSuffix = ((UnitField) cell.definition).getAltSuffix();
		this.decimalDigits  = getDecimalPlaces();

		// The fields above must be set first because getTextWatcher reads decimalDigits. The cell
		// itself is detached as a listener so only the FormatWatcher reacts to edits.
		editText.removeTextChangedListener(this);
		editText.addTextChangedListener(getTextWatcher());
		editText.setFocusableInTouchMode(true);
	}
}
