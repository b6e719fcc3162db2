/*
 * Wraps a FieldGroup together with a store of kind-tagged strings parsed in the constructor, and
 * reads settings from that store lazily: catalog settings, name and tag properties, title, keys
 * and flags. Cached values live in public fields filled on first call. The constructor can also
 * give an embedded field list to every child field that lacks its own, and getSubtree later reads
 * a child's list by index.
 */
package app.form.logic;

import app.form.field.FieldList;
import app.token.Token;
import app.util.ByteStringMap;
import app.sync.model.FormattedText;

import java.util.Iterator;
import java.util.Map;

import static contact.ListSerializer.parseIterator;
import static app.util.TextUtils2.isNullOrEmpty;

public class Template implements Marker
{
    public Properties tags, names;

    /**
     * Built once: a TEXT_PROPERTIES entry is parsed into Settings2, and when there is none the
     * shared Settings2.EMPTY is used.
     */
    public Settings2 getCatalog()
    {
        synchronized (this)
        {
            if (catalog == null) synchronized (this)
            {
                if (catalog == null)
                {
                    catalog = values.containsKind(Marker.TEXT_PROPERTIES) ?
                        new Settings2(lookupString(Marker.TEXT_PROPERTIES)) : Settings2.EMPTY; } }

            return catalog; }}

    /**
     * A missing or empty TEXT_FIELD_INDEX entry gives an empty string rather than null.
     */
    public String getDescription()
    {
        String value = values.getValueFor(Marker.TEXT_FIELD_INDEX);
        return isNullOrEmpty(value) ? "" : value; }

    /**
     * When the TEXT_NAMES entry is missing, the Properties gets null and so ends up with no source
     * and empty collections.
     */
    public Properties getNames()
    {
        if (names == null) { synchronized (this) { if (names == null) names = new Properties(lookupString(Marker.TEXT_NAMES)); }}
        return names; }

    public Properties getTags()
    {
        if (tags == null) { synchronized (this) { if (tags == null) tags = new Properties(lookupString(Marker.TEXT_TEMPLATES)); }}
        return tags; }

    public String lookupString(byte channel) { return values.getValueFor(channel); }

    /**
     * A missing entry gives null, while a non-numeric one makes Integer.parseInt throw
     * NumberFormatException.
     */
    public Integer lookupInt(byte channel)
    {
        final String value = values.getValueFor(channel);
        return value == null ? null : Integer.parseInt(value); }

    public boolean hasValue(byte channel) { return values.containsKind(channel); }

    /**
     * With no title entry, this falls back to the group's schema text, so group must be set before
     * the first call.
     */
    public String getTitle()
    {
        if (title == null)
        {
            String value = values.getValueFor(Marker.TEXT_TITLE);
            title = isNullOrEmpty(value) ? getSchema().text : value; }

        return title; }


    /**
     * When parsing gives null, keys stays null and the entry is parsed again on the next call;
     * getFlags works the same way.
     */
    public Token getKeys()
    {
        if (keys == null) { synchronized (this) { keys = Token.parseTokenOrNull(this.lookupString(Marker.TEXT_KEYS)); }}

        return keys; }

    public synchronized byte getKind() { return kind; }

    public synchronized String serialize() { return values.encode(); }

    public synchronized void setKind(byte kind) { this.kind = kind; }

    public synchronized FormattedText getSchema() { return group.schema; }

    /**
     * Both the kind value and the presence of a TEXT_TERMS_URL entry must match.
     */
    public synchronized boolean isVisible() { return kind == 70 && hasValue(Marker.TEXT_TERMS_URL); }

    public synchronized boolean isRequired() { return hasValue(Marker.TEXT_REQUIRED); }

    public Token getFlags()
    {
        if (flags == null) { synchronized (this) { flags = Token.parseTokenOrNull(values.getValueFor(Marker.TEXT_FLAG)); }}
        return flags; }

    /**
     * code indexes straight into the group's children array. An index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized FieldList getSubtree(final int code)
    {
        final Field2 field = group.getChildren()[code];
        return field == null ? null : field.codes; }

    /**
     * data uses the same alternating kind and value tokens as Field2's pair list. A token that is
     * not a byte number throws out of the constructor here, because nothing catches it.
     */
    public Template(final byte kind, final String data, final FieldGroup field)
    {
        this.kind = kind;
        group = field;

        if (data != null)
        {
            FieldList codes = null;
            Iterator<String> iterator = parseIterator(data);
            while (iterator.hasNext())
            {
                byte chan = Byte.parseByte(iterator.next());
                if (chan == Marker.TEXT_SEPARATOR)
                { codes = new FieldList(iterator); break; }
                else
                {
                    String value = iterator.next();
                    values.putValue(chan, value); }}

            // The shared list is given only to children whose codes are null, so a child's own
            // list is kept.
            if (codes != null)
            {
                for (Field2 field2 : field.getChildren()) if (field2.codes == null) field2.codes = codes; }}}

    /**
     * This is the kind-to-string store filled by the constructor and written out by serialize
     * through encode.
     */
    public final ByteStringMap values = new ByteStringMap();

    public byte kind;

    public String title;
    public Token keys, flags;
    public Settings2 catalog;

    @SuppressWarnings("CanBeFinal")
    public Map<String, ClientInfo> clients;

    public FieldGroup group; }
