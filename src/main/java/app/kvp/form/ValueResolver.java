/*
 * Maps an entry's key, current value and chosen picker option to a value.
 */
package app.kvp.form;

public interface ValueResolver {
    String resolve(String key, String value, String option);
}
