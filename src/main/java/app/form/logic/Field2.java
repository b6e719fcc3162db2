/*
 * Models one form field decoded from a nested list string: a type byte, a list of kind-tagged
 * string pairs that may end in an embedded field list, and a content value. Both constructors go
 * through initialize, which fills pairs and codes and builds value as a structured part or a text
 * part depending on type. serialize writes the same three-part layout back out. Most getters read
 * one pair by kind and cache the result in a public field on first use, so later pair changes are
 * not seen. getMapping also reads codes, so codes must be in place before its first call.
 */
package app.form.logic;

import contact.ListSerializer;
import contact.ProtocolConstants;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.content.ContentElement;
import app.form.content.ContentPart;
import app.form.content.GeoPart;
import app.form.content.LinkPart;
import app.form.content.PairPart;
import app.form.content.RangePart;
import app.form.content.ReferencePart;
import app.form.content.SizePart;
import app.form.content.StampPart;
import app.form.content.TextPart;
import app.util.ByteStringEntry;
import app.util.ByteStringMap;
import app.ui.util.ActivityLauncher;
import app.model.FormContext;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static contact.ListSerializer.parseIterator;
import static contact.ListSerializer.parseList;
import static app.util.TextUtils2.isNullOrEmpty;
import static java.util.Collections.emptyList;

public class Field2
{
    /**
     * Each flag getter from here to isLocked answers whether pairs hold a given kind. The Boolean
     * stays null until the first call, and after that pairs are never read again.
     */
    public synchronized boolean isReadOnly()
    {
        if (readOnly == null) readOnly = pairs.containsKind((byte) 7);
        return readOnly; }

    public synchronized boolean isVisible()
    {
        if (visible == null) visible = pairs.containsKind((byte) 20);
        return visible; }

    public synchronized boolean isEnabled()
    {
        if (enabled == null) enabled = pairs.containsKind((byte) 1);
        return enabled; }

    public boolean isLocked()
    {
        if (locked == null) locked = pairs.containsKind((byte) 17);
        return locked; }


    /**
     * These three text getters only work on raw values, which the cast treats as TextPart. Any
     * other value returns null.
     */
    public CharSequence getDisplay()
    {
        return value.isRaw() ? ((TextPart) value).text.spannable : null; }

    public String getPlain()
    {
        return value.isRaw() ? ((TextPart) value).text.plainText : null; }

    public String getText()
    {
        return value.isRaw() ? ((TextPart) value).text.text : null; }


    /**
     * The cache counts as unset while help is null or empty, so a missing pair is looked up again
     * on every call. The same applies to getLabel.
     */
    public String getHelp()
    {
        if (isNullOrEmpty(help)) help = pairs.getValueFor((byte) 19);
        return help; }

    /**
     * This replaces the list that getMapping hands to LogicGraph, but only if it is called before
     * the graph is first built.
     */
    public void setCodes(FieldList codes) { this.codes = codes; }

    /**
     * The graph is built once, from the current codes and the pair of kind 13. If codes is set
     * later, the graph does not change.
     */
    public LogicGraph getMapping()
    {
        synchronized (this) { if (mapping == null)
        {
            String value = pairs.getValueFor((byte) 13);
            mapping = new LogicGraph(codes, value); }}

        return mapping; }

    /**
     * The index is built once from the pair of kind 9. A missing or empty pair gives an Index with
     * no entries.
     */
    public Index getIndex()
    {
        synchronized (this)
        {
            if (index == null)
            {
                String value = pairs.getValueFor((byte) 9);
                index = new Index(value); }

            return index; }}

    public String getLabel()
    {
        if (isNullOrEmpty(label)) label = pairs.getValueFor((byte) 18);
        return label; }

    /**
     * Each set getter from here to getAspects parses the pair of its own kind once through
     * parseSet and keeps the result, so repeated calls return the same set object.
     */
    public synchronized Set<String> getRequiredBy()
    {
        if (requiredBy == null) requiredBy = parseSet((byte) 14);
        return requiredBy; }

    public synchronized Set<String> getOwners()
    {
        if (owners == null) owners = parseSet((byte) 2);
        return owners; }

    public synchronized Set<String> getParents() { if (parents == null) parents = parseSet((byte) 11); return parents; }

    public synchronized Set<String> getExtras() { if (extras == null) extras = parseSet((byte) 10); return extras; }

    public synchronized Set<String> getIncludes()
    {
        if (includes == null) includes = parseSet((byte) 12); return includes; }

    public synchronized Set<String> getDependencies()
    {
        if (dependencies == null) dependencies = parseSet((byte) 6); return dependencies; }

    public synchronized Set<String> getExcludes()
    {
        if (excludes == null) excludes = parseSet((byte) 16);
        return excludes; }

    public synchronized Set<String> getOptions()
    {
        if (options == null) options = parseSet((byte) 15);
        return options; }

    public synchronized Set<String> getListeners() { if (listeners == null) listeners = parseSet((byte) 3); return listeners; }

    public synchronized Set<String> getRoles()
    {
        if (roles == null) roles = parseSet((byte) 4);
        return roles; }

    public synchronized Set<String> getAliases()
    {
        if (aliases == null) aliases = parseSet((byte) 8);
        return aliases; }

    public synchronized Set<String> getAspects()
    {
        if (aspects == null) aspects = parseSet((byte) 5);
        return aspects; }

    /**
     * Keeps the list order and drops duplicates: a pair listing a, b, a gives the set [a, b]. When
     * the parsed list is null, the result is an empty set rather than null.
     */
    public final Set<String> parseSet(byte channel)
    {
        List<String> value = parseList(pairs.getValueFor(channel));
        if (value == null) value = emptyList();
        return new LinkedHashSet<>(value); }

    /**
     * codesSpec alternates a kind token and a value token, e.g. 18, Name, 19, Help. A kind equal
     * to TEXT_SEPARATOR stops the pairing, and every remaining token goes to a FieldList.
     */
    private void initialize(final byte type, final String codesSpec, final String valueSpec)
    {
        this.type = type;

        if (codesSpec != null) try
        {
            Iterator<String> iterator = parseIterator(codesSpec);
            while (iterator.hasNext())
            {
                // A token that is not a byte number throws here. The catch below logs it and keeps
                // the pairs stored so far.
                byte chan = Byte.parseByte(iterator.next());
                if (chan == Marker.TEXT_SEPARATOR)
                { codes = new FieldList(iterator); break; }
                else
                {
                    String value = iterator.next();
                    pairs.putValue(chan, value); }}}

        catch (Exception x) { ((FormContext) ActivityLauncher.jsonLogger).logError(x, "CodeValuesText : " + codesSpec, null); }

        final ContentElement value;

        // Accepted types parse valueSpec as a token list into a structured part. Any type that
        // reaches the switch without a matching case leaves value null.
        if (ProtocolConstants.isOfType(this.type) || this.type == 44 || this.type == 37)
        {
            Iterator<String> iterator = parseIterator(valueSpec);

            switch (this.type)
            {
                case 34: value = new LinkPart(iterator); break;
                case 35: value = new SizePart(iterator); break;
                case 36: value = new RangePart(iterator); break;
                case 37: value = new GeoPart(iterator); break;
                case 42: value = new PairPart(iterator); break;
                case 43: value = new ReferencePart(iterator); break;
                case 44: value = new StampPart(iterator); break;
                default: value = null; }}

        else value = new TextPart(((FormContext) ActivityLauncher.jsonLogger).resolveAlias(valueSpec));
        this.value = value; }

    /**
     * Writes the type, then the nested pair list, then the value's own serialization. This is the
     * layout the Field2(String) constructor reads back.
     */
    public String serialize()
    {
        final ListSerializer out = new ListSerializer();

        out.appendByte(type);

        // With no pairs and no codes, a null entry is written in place of the nested list.
        if (pairs.size() == 0 && codes == null) out.appendNull();
        else
        {
            // The inner list repeats initialize's codesSpec format: kind and value alternate, then
            // the separator kind, then each code field writes itself.
            ListSerializer out2 = new ListSerializer();
            for (int i = 0; i < pairs.size(); i++)
            {
                ByteStringEntry entry = pairs.getEntry(i);
                out2.appendByte(entry.kind);
                out2.appendString(entry.getValue()); }

            if (codes != null)
            {
                out2.appendByte(Marker.TEXT_SEPARATOR);
                for (BaseField field : codes.fields) field.writeTo(out2); }

            out.appendString(out2.toString()); }

        out.appendString(value.serialize());

        return out.toString(); }

    /**
     * Returns the value only when it is a leaf, cast to ContentPart; otherwise it returns null.
     */
    public ContentPart asCodeValues() { return value.isLeaf() ? (ContentPart) value : null; }

    /**
     * Tests whether the field's context key appears in this field's aspect set.
     */
    public boolean hasAspect(final BaseField field) { Set<String> aspects = getAspects(); return aspects != null && aspects.contains(field.context.key); }

    public Field2(final byte type, final String data) { initialize(type, null, data); }

    /**
     * data must hold at least three tokens in order: the type number, the pairs spec and the value
     * spec.
     */
    public Field2(final String data)
    {
        final Iterator<String> iterator = parseIterator(data);
        final byte type = Byte.valueOf(iterator.next());
        final String pairs = iterator.next();
        final String value = iterator.next();
        initialize(type, pairs, value); }

    /**
     * This is the kind-to-string store filled by initialize and read by every lazy getter and by
     * serialize.
     */
    public final ByteStringMap pairs = new ByteStringMap();

    /**
     * A null here means not yet computed, as opposed to false.
     */
    public Boolean
        locked, readOnly, visible, enabled = null;

    /**
     * Starting as empty strings makes getLabel and getHelp fetch from pairs on their first call.
     */
    public String label = "", help = "";

    /**
     * Each set stays null until its getter parses it.
     */
    public Set<String>
    aliases = null,
    requiredBy = null,
    owners = null,
    excludes = null,
    aspects = null,
    parents = null,
    listeners = null,
    options = null,
    roles = null,
    includes = null,
    extras = null,
    dependencies = null;

    public LogicGraph mapping;
    public Index index;
    public ContentElement value;
    public byte type;
    public FieldList codes; }
