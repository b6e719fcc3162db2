/*
 * Holds the previous and next forms of a row group; either may be null.
 */
package app.form.state;

public class Siblings {


    public final FormField previous;
    public final FormField next;

    public Siblings(FormField previous, FormField next) {
        this.previous = previous;
        this.next = next;
    }
}
