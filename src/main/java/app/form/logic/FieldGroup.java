/*
 * Holds a group's schema text plus two arrays of Field2, attributes and children, built either
 * from ready objects or from serialized strings. Null inputs become the shared empty array, so
 * both arrays start non-null. The methods that read or replace the arrays lock the instance, and
 * addChild grows children by assigning a new array.
 */
package app.form.logic;

import contact.ListSerializer;
import contact.ProtocolConstants;
import app.form.content.ContentPart;
import app.util.ArrayUtils;
import app.util.Utils;
import app.ui.util.ActivityLauncher;
import app.model.FormContext;
import app.sync.model.FormattedText;

import java.util.List;

public class FieldGroup
{
    /**
     * This zero-length array is shared by every group built with null arrays. Because it has no
     * slots, sharing it is harmless.
     */
    public static final Field2[] EMPTY = new Field2[]{};

    public Field2[] children, attributes;

    public synchronized Field2[] getAttributes() { return attributes; }

    public synchronized int countChildren() { return children.length; }

    public synchronized Field2[] getChildren() { return children; }

    /**
     * Adds up the timestamp of each attribute whose type is accepted and whose value is a leaf;
     * children are not counted. For example, two such attributes with timestamps 5 and 7 give 12.
     */
    public synchronized long totalCount()
    {
        long result = 0L;
        for (Field2 e : getAttributes())
        {
            if (ProtocolConstants.isOfType(e.type)) result += e.value.isLeaf() ? ((ContentPart) e.value).timestamp : 0L; }

        return result; }

    /**
     * Returns true at the first accepted type, checking attributes before children.
     */
    public synchronized boolean hasFlag()
    {
        for (Field2 e : getAttributes()) if (ProtocolConstants.isOfType(e.type)) return true;
        for (Field2 e : getChildren()) if (ProtocolConstants.isOfType(e.type)) return true;
        return false; }

    public synchronized boolean hasChildren() { return children.length > 0; }

    /**
     * Out-of-range indexes return null instead of throwing: with 3 children, indexes -1 and 3 both
     * give null.
     */
    public synchronized Field2 getChild(final int index)
    {
        if (index > -1 && index < children.length) return children[index];
        return null; }

    public synchronized void addChild(final Field2 child) { children = ArrayUtils.appendObject(children, child); }

    /**
     * Adds the values of accepted-type attributes, then of accepted-type children. An entry whose
     * value is not a leaf adds null.
     */
    public synchronized void collectValues(final List<ContentPart> a)
    {
        for (Field2 e : getAttributes()) if (ProtocolConstants.isOfType(e.type)) a.add(e.asCodeValues());
        for (Field2 e : getChildren()) if (ProtocolConstants.isOfType(e.type)) a.add(e.asCodeValues()); }

    /**
     * A null input gives an empty array; otherwise the list parsed from data is copied in order.
     */
    public static String[] splitToArray(String data)
    {
        if (data == null) return new String[0];
        List<String> list = ListSerializer.parseList(data);
        String[] result = new String[list.size()];
        list.toArray(result);
        return result; }

    public FormattedText schema;

    public FieldGroup(String schemaText, Field2[] attributes, Field2[] children)
    {
        this.attributes = attributes == null ? EMPTY : attributes;
        this.children = children == null ? EMPTY : children;
        // A null schema text is wrapped as an empty string.
        schema = ((FormContext) ActivityLauncher.jsonLogger).wrapText(schemaText == null ? "" : schemaText); }

    public FieldGroup(final String schemaText, final String[] serializedAttrs, final String[] serializedChildren)
    {
        schema = ((FormContext) ActivityLauncher.jsonLogger).wrapText(schemaText == null ? "" : schemaText);

        if (serializedAttrs == null) attributes = EMPTY;
        else
        {
            attributes = new Field2[serializedAttrs.length];
            // Each attribute string must hold the full three-part Field2 layout.
            for (int i = 0; i < serializedAttrs.length; i++) attributes[i] = new Field2(serializedAttrs[i]); }

        if (serializedChildren == null) children = EMPTY;
        else
        {
            children = new Field2[serializedChildren.length];
            for (int i = 0; i < serializedChildren.length; i++)
            {
                // only entries whose first part is type 32 or 36 carry a full serialized field
                final String serialized = serializedChildren[i];
                final List<String> parts = ListSerializer.parseList(serialized);
                // For example, a string that parses to 32, its pairs and a value is decoded in
                // full. Plain text, a list with fewer than three parts, or any other leading
                // number becomes the value of a new type-32 field.
                final boolean typed = parts != null && parts.size() > 2 &&
                    (Utils.equalsSafe((Object) String.valueOf(32), (Object) parts.get(0)) ||
                     Utils.equalsSafe((Object) String.valueOf(36), (Object) parts.get(0)));
                children[i] = typed ? new Field2(serialized) : new Field2((byte) 32, serialized); }}}}
