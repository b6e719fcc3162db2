package app.ui;

public class FormatState {

    /**
     * The marker associated with this state.
     */
    public char marker;

    /**
     * The type of this state.
     */
    public int type;

    /**
     * The text start position.
     */
    public int start;

    /**
     * The text end position.
     */
    public int end;

    /**
     * The text of this state.
     */
    public String text;

    public FormatState() {
    }

    /**
     * Does the same as the no-arg constructor; the marker type only selects the overload.
     */
    public FormatState(EmptyMarker emptyMarker) {
    }
}
