package app.dialog;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects edits whose resulting number falls outside min..max.
 */
public class RangeInputFilter implements InputFilter {
   public int min;
   public int max;

   public RangeInputFilter(int min, int max) {
      this.min = min;
      this.max = max;
   }

   @Override
   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      try {
         // Builds the text as it will read after the edit replaces dstart..dend with the typed text.
         String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
         int input = Integer.parseInt(result);
         // the bounds may be given in either order
         boolean isInRange = this.max > this.min ? input >= this.min && input <= this.max : input >= this.max && input <= this.min;
         if (isInRange) {
            // Null keeps the input unchanged; empty string drops it.
            return null;
         }
      } catch (NumberFormatException e) {
      }

      // Reached for out-of-range values and for text that is not an int, such as a lone minus sign
      // or overflow.
      return "";
   }
}
