package app.ui.slider;

/**
 * Interface definition for a callback to be invoked when a color value is changed or set.
 */
public interface OnValueChangeListener
{
	/**
	 * Called with the slider that changed and its new integer value.
	 */
	public void onValueChanged(SliderValue slider, int value);
}
