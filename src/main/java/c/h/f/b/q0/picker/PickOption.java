/*
 * One picker row: its label, its position in the original values array, and whether it is checked.
 */
package c.h.f.b.q0.picker;

public class PickOption {
    public String label;
    public int index;
    public boolean selected;

    public PickOption(String label, int index, boolean selected) {
        this.label = label;
        this.index = index;
        this.selected = selected;
    }
}
