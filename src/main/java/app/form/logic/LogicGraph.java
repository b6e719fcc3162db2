/*
 * Builds a graph linking expression nodes to form fields. The constructor first registers each
 * field of the list as a dirty field, then parses a JSON object whose top-level names are
 * expressions, each mapping condition keys to arrays of field labels. collectNodes adds one node
 * per expression and records, for each expression-field pair, the set of condition keys that name
 * that field; getCondition reads these sets later. Fields must be registered before collectNodes
 * runs, because it links only labels it can find among the dirty fields.
 */
package app.form.logic;

import app.util.StringUtils;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.graph.FieldGraph;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.Utils;
import app.ui.util.ActivityLauncher;

import com.weltatix.gson.GsonException;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class LogicGraph {
    public final FieldGraph graph;

    public LogicGraph(FieldList fieldList, String value) {
        this.graph = new FieldGraph();
        // The LinkedHashSet drops duplicate key/label pairs while keeping the order of the list.
        Set<FieldGraph.FieldKey> fieldKeys = new LinkedHashSet<>();
        for (int i = 0; i < fieldList.fields.length; i++) {
            BaseField field = fieldList.fields[i];
            fieldKeys.add(new FieldGraph.FieldKey(field.context.key, field.context.value));
        }
        for (FieldGraph.FieldKey field : fieldKeys) {
            this.graph.dirtyFields.add(field);
        }
        if (!TextUtils2.isNullOrEmpty(value)) {
            try {
                JsonObject jsonObject = new JsonObject(value);
                JsonArray array = jsonObject.names();
                for (int i = 0; i < array.size(); i++) {
                    collectNodes(this.graph, jsonObject, array.getString(i));
                }
            } catch (GsonException ex) {
                // On malformed JSON the error is logged, and the graph keeps the registered fields
                // plus whatever expression nodes were added before the failure.
                ActivityLauncher.jsonLogger.logError(ex, StringUtils.format("value = ", value), new Object[0]);
            }
        }
    }

    // Adds the named expression node and links it to every known field listed under its condition keys.
    public static void collectNodes(FieldGraph graph, JsonObject jsonObject, String name) {
        FieldGraph.FieldKey expressionField = new FieldGraph.FieldKey(null, name);
        graph.fields.add(expressionField);
        JsonObject object = jsonObject.getObject(name);
        if (object != null) {
            JsonArray names = object.names();
            for (int i = 0; i < names.size(); i++) {
                String conditionKey = names.getString(i);
                // Each condition key holds an array of field labels; for example
                // {"e1":{"c1":["Age","Name"]}} gives condition c1 two labels.
                JsonArray arr = new JsonArray(object.get(conditionKey).getAsJsonArray());
                for (int j = 0; j < arr.size(); j++) {
                    String key = arr.getString(j);
                    FieldGraph.FieldKey dfield = null;
                    // Linear scan: when several dirty fields share a label, the first in iteration
                    // order wins, and labels with no match are skipped.
                    Iterator<FieldGraph.FieldKey> it = graph.dirtyFields.iterator();
                    while (it.hasNext()) {
                        FieldGraph.FieldKey dirty = it.next();
                        if (Utils.equalsSafe((Object) key, (Object) dirty.getLabel())) {
                            dfield = dirty;
                            break;
                        }
                    }
                    if (dfield != null) {
                        // Example: if c1 and c2 both list Age under e1, the pair (e1, Age) gets
                        // one set {c1, c2}; the lookup builds a fresh pair, so it finds existing
                        // entries only while FieldPair compares by content.
                        SortedStringSet condition = graph.relations.get(new FieldGraph.FieldPair(expressionField, dfield));
                        if (condition == null) {
                            condition = new SortedStringSet();
                            graph.relations.put(new FieldGraph.FieldPair(expressionField, dfield), condition);
                        }
                        condition.add(conditionKey);
                    }
                }
            }
        }
    }

    public SortedStringSet getCondition(FieldGraph.FieldKey key, FieldGraph.FieldKey xField) {
        // The expression comes first in the pair, as in collectNodes; returns null when the two
        // were never linked.
        return this.graph.relations.get(new FieldGraph.FieldPair(xField, key));
    }
}
