/*
 * Parses a list of alternating name and value tokens into a JSON object. It then builds, lazily
 * and once each, a name-to-value map and a set of values, both trimmed and without blanks. A null
 * or empty input leaves source null, and both getters then return empty collections.
 */
package app.form.logic;

import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;
import app.model.FormContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static contact.ListSerializer.parseIterator;
import static app.util.TextUtils2.isNullOrEmpty;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Collections.unmodifiableSet;

public class Properties
{
    /**
     * Tokens are read in pairs, so a list like color, red, size, large gives two entries. A
     * failure is logged and keeps the entries put so far.
     */
    public Properties(final String data)
    {
        if (isNullOrEmpty(data)) source = null;
        else
        {
            source = new JsonObject();
            try
            {
                final Iterator<String> iterator = parseIterator(data);
                while (iterator.hasNext()) source.put(iterator.next(), iterator.next());
            }

            catch (Exception x) { ((FormContext) ActivityLauncher.jsonLogger).logError(x, "value: " + data, new Object[0]); }}}

    /**
     * This checks the values, not the names: it is true for "red" when some name maps to " red ".
     */
    public boolean hasValue(final String name) { return getValueSet().contains(name); }

    /**
     * Double-checked building: the second null test inside the lock stops two threads from both
     * filling the map. Values are trimmed, so " red " is stored as "red"; null or all-space values
     * are left out. Keys keep the order of source.keys().
     */
    public Map<String, String> getValueMap()
    {
        if (source == null) return emptyMap();
        if (valueMap == null) synchronized (this)
        {
            if (valueMap == null)
            {
                valueMap = new LinkedHashMap<>(source.size());
                for (String key : source.keys())
                {
                    String value = source.getString(key);
                    if (value != null)
                    {
                        value = value.trim();
                        if (value.length() > 0) valueMap.put(key, value); }}}}

        return valueMap; }

    /**
     * This collects trimmed non-empty values rather than keys, built under the same double-checked
     * lock as the map. Callers get a read-only view.
     */
    public final Set<String> getValueSet()
    {
        if (source == null) return emptySet();
        if (valueSet == null) synchronized (this)
        {
            if (valueSet == null)
            {
                valueSet = new LinkedHashSet<>(source.size());
                for (String key : source.keys())
                {
                    String value = source.getString(key);
                    if (value != null)
                    {
                        value = value.trim();
                        if (value.length() > 0) valueSet.add(value); }}}}

        return unmodifiableSet(valueSet); }

    public final JsonObject source;

    public Set<String> valueSet;

    public Map<String, String> valueMap; }
