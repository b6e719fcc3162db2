/*
 * Immutable pair of form name and cell name that compares and hashes by both parts, tolerating
 * null, so it can serve as a map key. toString joins the parts with a slash, for example
 * "main/total", and a null part prints as "null".
 */
package app.form.state;

import app.util.Utils;

/**
 * Names one cell of a form: the name of its form (section) and the name of the cell in it.
 */
public class CellPath
{
    public final String formName;
    public final String cellName;

    public CellPath(String formName, String cellName)
    {
        this.formName = formName;
        this.cellName = cellName;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CellPath
                && Utils.equalsSafe(((CellPath) obj).formName, formName)
                && Utils.equalsSafe(((CellPath) obj).cellName, cellName);
    }

    @Override
    public int hashCode()
    {
        return Utils.hashAll(formName, cellName);
    }

    @Override
    public String toString()
    {
        return formName + "/" + cellName;
    }
}
