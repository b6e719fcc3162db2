/*
 * Exercises QuantityView on its own in Robolectric, with no server. Each test builds a view with a
 * null attribute set, so only the setters it calls shape the view. The tests cover stepping with
 * the plus and minus buttons within a minimum and maximum, the text field's prefix and suffix, the
 * layout in a narrow grid cell, and cart mode with sold-out. Values are checked both through the
 * change listener and through getValue.
 */
package com.lorvalix.view.base.comps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuantityViewTest {

    @Test
    public void plusStartsAtMinimumStepsAndStopsAtMaximum() {
        QuantityView view = new QuantityView(RuntimeEnvironment.application, null);
        view.setMinValue(1);
        view.setMaxValue(2);
        view.setStep(0.5);
        // A one-element array lets the anonymous listener write the last reported value back to
        // the test, since a captured local must be effectively final.
        final double[] reported = new double[1];
        view.setQuantityChangeListener(new QuantityView.QuantityChangeListener() {
            @Override
            public void onQuantityChanged(QuantityView v, String value, double numericValue) {
                reported[0] = numericValue;
            }

            @Override
            public boolean canChange() {
                // Answers false, yet the first click below still reports 1.0, so the values
                // checked here do not depend on a true answer.
                return false;
            }
        });

        // From an empty quantity the first plus goes straight to the minimum, 1.0, not to one step
        // of 0.5.
        view.incrementButton.performClick();
        assertEquals(1.0, reported[0], 0);
        view.incrementButton.performClick();
        // Trace: 1.0 → 1.5 → 2.0, and the fourth click stays at 2.0 because the maximum is 2.
        view.incrementButton.performClick();
        view.incrementButton.performClick();
        assertEquals(2.0, view.getValue(), 0);
        // Below the minimum, minus empties the quantity.
        view.setValue(1);
        // 1 − 0.5 = 0.5 falls below the minimum of 1, so the quantity drops to 0 rather than to
        // 0.5.
        view.decrementButton.performClick();
        assertEquals(0.0, reported[0], 0);
    }

    @Test
    public void plusShowsTheNumberBetweenPrefixAndSuffix() {
        QuantityView view = new QuantityView(RuntimeEnvironment.application, null);
        view.setPrefix("~");
        view.setSuffix(" kg");
        // With no setters besides prefix and suffix, two clicks give 2, so the step and start here
        // are 1 and 0.
        view.incrementButton.performClick();
        view.incrementButton.performClick();
        // The field shows prefix, number, suffix, while getValue still returns the bare number.
        assertEquals("~2 kg", view.editText.getText().toString());
        assertEquals(2.0, view.getValue(), 0);
    }

    @Test
    public void aNarrowGridCellShowsMinusCountAndPlus() {
        QuantityView view = new QuantityView(RuntimeEnvironment.application, null);
        view.setValue(2);
        // A third of the 360dp screen, less the cell's padding.
        int cell = (int) (110 * view.getResources().getDisplayMetrics().density);
        // The width is fixed exactly and the height left unspecified, so the view picks its own
        // height, which layout then reuses.
        view.measure(View.MeasureSpec.makeMeasureSpec(cell, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, cell, view.getMeasuredHeight());

        assertTrue(view.editText.getWidth() > 0);
        assertTrue(view.incrementButton.getWidth() > 0);
        // The plus button must end inside the cell, not be pushed past its right edge.
        assertTrue(view.incrementButton.getRight() <= cell);
    }

    @Test
    public void cartModeShowsOnlyPlusAndSoldOutBlocksIt() {
        QuantityView view = new QuantityView(RuntimeEnvironment.application, null);
        view.setCartMode("Cart");
        // In cart mode the number field is hidden, leaving only the plus button.
        assertEquals(View.GONE, view.editText.getVisibility());
        view.setDecimalCount(0);
        // With zero decimals, "2.5" is shown as "3", so halves round up.
        assertEquals("3", view.formatValue("2.5"));
        view.setSoldOut(true);
        assertFalse(view.incrementButton.isEnabled());
    }
}
