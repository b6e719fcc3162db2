/*
 * Declares an empty interface that adds no members or behavior.
 */
package app.form.logic;

public interface Tagged
{
}
