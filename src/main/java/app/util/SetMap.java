/*
 * Maps trimmed keys to sets of strings, parsed from lines of the form key=a,b,c and written back
 * in the same form by toText. Text is split on newlines, and each line is cut into a key and a
 * comma list. Repeated keys pool their values into one SortedStringSet, while the LinkedHashMap
 * keeps keys in first-seen order.
 */
package app.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetMap
{
    public Map<String, SortedStringSet> entries = Collections.emptyMap();

    public int size()
    {
        return entries.size();
    }

    public SetMap(){}

    public String toText()
    {
        // An empty map gives null, not an empty string.
        if (entries.isEmpty()) return null;

        StringBuilder lines = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, SortedStringSet> entry : entries.entrySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                lines.append("\n");
            }
            lines.append(entry.getKey());
            SortedStringSet set = entry.getValue();
            // A key with no values is written bare, without '=', so a line "b" reads back as an
            // empty set.
            if (set != null && set.items.length > 0)
            {
                lines.append("=");
                StringBuilder tokensJoined = new StringBuilder();
                boolean firstToken = true;
                for (int i = 0; i < set.items.length; i++)
                {
                    if (firstToken)
                    {
                        firstToken = false;
                    }
                    else
                    {
                        tokensJoined.append(",");
                    }
                    tokensJoined.append(set.items[i]);
                }
                lines.append(tokensJoined);
            }

        }

        return lines.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        SetMap rs = (SetMap) o;
        return entries.equals(rs.entries);
    }

    public SortedStringSet get(String id)
    {
        return entries.get(id);
    }



    @Override
    public int hashCode()
    {
        return Utils.hashCodeSafe(entries);
    }

    public SetMap(String textLines)
    {
        // Null text reaches the array constructor as a null array and yields the empty map.
        this(textLines == null ? null : TextUtils2.splitTrimmed(textLines, "\n"));
    }

    public SetMap(String[] lines)
    {
        if (lines == null || lines.length == 0)
        {
            entries = Collections.emptyMap();
            return;
        }

        String lineSplit[] = new String[2];
        entries = new LinkedHashMap<>(lines.length);

        for (String line : lines)
        {
            // parseKeyValue trims the line and cuts it at the first '='. Blank lines and lines
            // starting with '=' give a null key and are skipped.
            TextUtils2.parseKeyValue(line, lineSplit);
            String key = lineSplit[0];
            String valueCsv = lineSplit[1];
            if (key == null) continue;

            key = key.trim();

            // Example: the lines "a=x, y", "a=z" and "b" give a → [x, y, z] and b → [], which
            // toText writes back as "a=x,y,z" and "b".
            SortedStringSet set = entries.get(key);
            if (set == null)
            {
                set = new SortedStringSet();
                entries.put(key, set);
            }

            if (valueCsv != null)
            {
                String items[] = TextUtils2.splitTrimmed(valueCsv.trim(), ",");
                for (String item : items)
                {
                    // Commas with only spaces between them leave empty items after trimming, and
                    // these are dropped.
                    if (item.length() > 0) set.add(item);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return entries.toString();
    }
}
