/*
 * Lets a field expose its fixed list of string values.
 */
package app.form.field;

/**
 * A field that offers a fixed list of values (options, labels, units ...).
 */
public interface StringArrayProvider {

    String[] getValues();
}
