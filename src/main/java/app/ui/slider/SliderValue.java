/*
 * Empty marker type handed to OnValueChangeListener as the slider that changed.
 */
package app.ui.slider;

public interface SliderValue
{
}
