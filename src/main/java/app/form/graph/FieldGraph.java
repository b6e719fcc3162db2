/*
 * Holds a set of form field keys and a map from ordered key pairs to sorted string sets, so the
 * relation between two fields can be looked up by their keys. FieldKey wraps a two-string identity
 * and FieldPair pairs two keys. Both define equals and hashCode from their contents, which lets
 * findRelation build a fresh pair and still find the entry stored under an equal one.
 */
package app.form.graph;

import app.util.SortedStringSet;
import app.util.StringPair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldGraph
{
    /**
     * Keyed by ordered pair: the entry for (a, b) is distinct from the one for (b, a).
     */
    public Map<FieldPair, SortedStringSet> relations = new LinkedHashMap();
    public Set<FieldKey> fields = new LinkedHashSet();
    public Set<FieldKey> dirtyFields = new LinkedHashSet();

    public FieldGraph()
    {
        new app.util.SortedStringSet();
    }

    /**
     * Returns a new list of the fields in insertion order, so changing the list does not change
     * the set.
     */
    public List<FieldKey> getLabel()
    {
        return new ArrayList(fields);
    }


    public SortedStringSet findRelation(FieldKey from, FieldKey to)
    {
        // Returns null when no entry was stored for this exact ordered pair.
        return relations.get(new FieldPair(from, to));
    }

    public static class FieldKey
    {
        public final StringPair identity;

        public FieldKey(String a, String b)
        {
            identity = new StringPair(a, b);
        }

        public String getLabel()
        {
            // Falls back to the second string only when the first is null, so an empty first
            // string is still returned.
            return identity.first != null ? identity.first : identity.second;
        }

        @Override
        public boolean equals(Object that)
        {
            FieldKey key = (FieldKey) that;
            return this.identity.equals(key.identity);
        }

        @Override
        public int hashCode()
        {
            return identity.hashCode();
        }
    }

    public static class FieldPair
    {
        public final FieldKey source;
        public final FieldKey target;

        public FieldPair(FieldKey a, FieldKey b)
        {
            source = a;
            target = b;
        }

        @Override
        public boolean equals(Object that)
        {
            FieldPair pair = (FieldPair) that;
            return source.equals(pair.source) && target.equals(pair.target);
        }

        @Override
        public int hashCode()
        {
            // Weighting the target by 13 keeps the hash order-sensitive. Key hashes 2 and 3 give 2
            // + 39 = 41 as (source, target), but 3 + 26 = 29 when swapped.
            return source.hashCode() + target.hashCode() * 13;
        }
    }
}
