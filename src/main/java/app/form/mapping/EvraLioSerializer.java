/*
 * Turns a form template into a JsonObject holding its decoded settings, attachments, sections or
 * option texts, and client function definitions. toJson drives the work: it calls attachmentToJson
 * for each attribute, and for kind 70 wraps each child in a FieldItem. Each FieldItem's write
 * calls roleSettingsToJson and ContentMapper.toFieldList, and all of them share one
 * OptionRegistry. Sections with an equal label and an equal serialized field list are stored once
 * in "sectionStore" and referenced through SectionRef entries. Options collected in the registry
 * while sections are written are emitted afterwards as "optionStore", so section writing must come
 * first.
 */
package app.form.mapping;

import app.form.content.ContentElement;
import app.form.content.ContentPart;
import app.form.content.GeoPart;
import app.form.content.LinkPart;
import app.form.content.PairPart;
import app.form.content.ReferencePart;
import app.form.content.StampPart;
import app.form.field.FieldList;
import app.form.graph.FieldGraph;
import app.form.logic.ClientInfo;
import app.form.logic.Field2;
import app.form.logic.Index;
import app.form.logic.LogicGraph;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringEntry;
import app.util.ByteStringMap;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.Utils;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import contact.ListSerializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lookup tables questionTypes, contentTypes and fieldFlags, and the helpers fromArray and
 * fromSet, are used unqualified here, so they are reached through FieldTypes.
 */
public class EvraLioSerializer extends FieldTypes {

    /**
     * The Marker is cast to Template without a check, so any other Marker throws
     * ClassCastException. Keys are added in this order: title, type, decoded entries, attachment
     * or pager, sections or options, and functionStore.
     */
    public static JsonObject toJson(Marker table) {
        Template tmpl = (Template) table;
        String title = tmpl.group.schema.text;
        JsonObject o = new JsonObject();
        o.putString("title", title);

        o.putString("type", questionTypes.get(tmpl.getKind()));

        // Each entry decoded from the template's serialized bytes carries a numeric kind, and that
        // kind picks either a JSON key of its own or a flag name for "settings".
        List<ByteStringEntry> entries = new ByteStringMap(tmpl.serialize()).toList();
        if (entries != null && entries.size() > 0) {
            // sb stays null until the first flag arrives, so "settings" is left out when no entry
            // yields a flag.
            StringBuilder sb = null;
            for (ByteStringEntry e : entries) {
                String flag = null;
                switch (e.kind) {
                    // Kinds that have their own key copy the entry value as a string and leave
                    // flag null, so they never show up in "settings".
                    case 84: o.putString("inputMax", e.getValue()); break;
                    case 94: o.putString("inputMin", e.getValue()); break;
                    case 97: o.putString("formName", e.getValue()); break;
                    case 107: o.putString("evraLioId", e.getValue()); break;
                    case 111:
                        // For kinds 111, 116 and 110 the entry value is ignored; the object comes
                        // from the template and is added only when it is non-null.
                        JsonObject jo = tmpl.getCatalog().toJson();
                        if (jo != null) o.put("enterpriseSettings", jo);
                    break;
                    case 116: JsonObject h = tmpl.getTags().source;
                        if (h != null) o.put("header", h);
                    break;
                    case 110: JsonObject f = tmpl.getNames().source;
                        if (f != null) o.put("footer", f);
                    break;
                    case 102: o.putString("formDesc", e.getValue()); break;
                    case 104: o.putString("formPalette", e.getValue()); break;
                    case 103: o.putString("formImage", e.getValue()); break;
                    case 119: o.putString("printPreview", e.getValue()); break;
                    case 118: o.putString("formWebRefresh", e.getValue()); break;
                    case 112: o.putString("enterpriseId", e.getValue()); break;
                    case 113: o.putString("formWebInit", e.getValue()); break;
                    case 114: o.putString("formWebValidate", e.getValue()); break;
                    case 115: o.putString("formWebDelete", e.getValue()); break;
                    case 86:
                        // Kind 86 maps the value "0" to "freeze" and any other value to
                        // "autoDelete".
                        flag = Utils.equalsSafe(e.getValue(), String.valueOf(0)) ?
                         "freeze" : "autoDelete";
                        break;
                    case 88:
                        // Kind 88 is a three-way choice: "0" gives onSend, "1" gives onBegin and
                        // any other value gives onView.
                        if (Utils.equalsSafe(e.getValue(), String.valueOf(0))) {
                            flag = "onSend";
                        } else  if (Utils.equalsSafe(e.getValue(), String.valueOf(1)) ) {
                            flag = "onBegin";
                        } else {
                            flag = "onView";
                        }
                    break;
                    case 89:
                        o.putString("afterTime", e.getValue());
                    break;
                    case 109:
                        o.putString("prevEvraLioId", e.getValue());
                    break;
                    // Other kinds are looked up in fieldFlags; when the lookup gives null, nothing
                    // is added.
                    default: flag = fieldFlags.get(e.kind); break;
                }
                // A separator goes before every flag except the first, so flags freeze and onSend
                // produce "freeze, onSend".
                if (flag != null) {
                    if (sb == null) {
                        sb = new StringBuilder();
                    } else {
                        sb.append(", ");
                    }
                    sb.append(flag);
                }
            }
            if (sb != null) {
                o.putString("settings", sb.toString());
            }
        }

        // One attribute is written as a single "attachment" object and two or more as a "pager"
        // array. In the array, JsonNull holds the place of any attribute attachmentToJson could
        // not map, and zero attributes write neither key.
        Field2[] items = tmpl.group.getAttributes();
        if (items.length == 1) {
            JsonObject jo = attachmentToJson(items[0]);
            o.put("attachment", jo);
        } else if (items.length > 1 ) {
            com.google.gson.JsonArray pager = new com.google.gson.JsonArray();
            for (Field2 item : items) {
                JsonObject jo = attachmentToJson(item);
                pager.add(jo == null ? JsonNull.INSTANCE : jo.json);
            }
            o.json.add("pager", pager);
        }

        // Kind 70 writes child sections with their settings and fields; every other kind writes
        // only the child texts as "options".
        if (tmpl.getKind() == 70) {
            ContentMapper.OptionRegistry optionReg = new ContentMapper.OptionRegistry();
            List<PollItem> values = new ArrayList<PollItem>();
            int count = tmpl.group.countChildren();
            // id counts distinct sections, so section ids are the 1-based strings "1", "2" and so
            // on.
            int id = 0;
            // identical sections are written once and referenced by their section id
            for (int i = 0; i < count; i++) {
                // Child i is paired with subtree i; both passes below rely on this index
                // alignment.
                FieldItem srcVal = new FieldItem(tmpl.group.getChildren()[i], tmpl.getSubtree(i));
                FieldItem match = null;
                for (PollItem val : values) {
                    // SectionRef entries are skipped, so each child is compared only with first
                    // occurrences.
                    if (val.isSection()) continue;
                    FieldItem item = (FieldItem) val;
                    // comparisonKey is filled lazily from the label, and valueToJson caches its
                    // result, so each field list is serialized at most once despite the pairwise
                    // comparison.
                    if (item.comparisonKey == null) {
                        item.comparisonKey = item.field.getLabel();
                    }
                    String a = item.comparisonKey;
                    if (srcVal.comparisonKey == null) {
                        srcVal.comparisonKey = srcVal.field.getLabel();
                    }
                    String b = srcVal.comparisonKey;
                    boolean equal = Utils.equalsSafe(a, b) &&
                            Utils.equalsSafe(item.valueToJson(), srcVal.valueToJson());
                    if (equal) {
                        match = item;
                        break;
                    }
                }
                // Trace: children A, B and A2, where A2 equals A. A gets id "1", B gets id "2", A2
                // becomes SectionRef("1"), and A's duplicateCount rises to 1.
                if (match == null) {
                    id++;
                    values.add(srcVal);
                    srcVal.sectionId = String.valueOf(id);
                } else {
                    match.duplicateCount++;
                    values.add(new SectionRef(match.sectionId));
                }
            }

            // In the second pass, each first occurrence that has duplicates is written into
            // sectionStore under its id and replaced by a reference, so every copy becomes a
            // reference. In the trace, values2 is Ref1, B, Ref1 and sectionStore holds "1", while
            // B stays inline.
            if (id > 0) {
                com.google.gson.JsonObject sectionStore = new com.google.gson.JsonObject();
                List<PollItem> values2 = new ArrayList<PollItem>(values.size());
                for (PollItem vv : values) {
                    if (vv.isSection()) {
                        values2.add(vv);
                        continue;
                    }
                    FieldItem val = (FieldItem) vv;
                    if (val.duplicateCount > 0) {
                        JsonObject section = new JsonObject();
                        // Writing into the store uses the same optionReg, so options registered
                        // here also reach optionStore.
                        val.write(optionReg,  section);
                        sectionStore.add(val.sectionId, section.json);
                        values2.add(new SectionRef(val.sectionId));
                    } else {
                        values2.add(val);
                    }
                }
                // The store stays empty when no section has a duplicate, and then the key is
                // omitted.
                if (sectionStore.size() > 0) {
                    o.json.add("sectionStore", sectionStore);
                }
                values = values2;
            }

            com.google.gson.JsonArray items2 = new com.google.gson.JsonArray();
            // Both passes add exactly one entry per child, so values.get(i) matches child i. The
            // name comes from the child text, and write then adds either a sectionId or settings
            // and fields.
            for (int i = 0; i < count; i++) {
                String label = tmpl.group.getChildren()[i].getText();
                JsonObject io = new JsonObject();
                io.putString("name", label);
                PollItem field = values.get(i);
                field.write(optionReg, io);
                items2.add(io.json);
            }

            // This step must follow all writes, because those writes fill optionReg.options.
            if (! optionReg.options.isEmpty()) {
                com.google.gson.JsonObject optionStore = new com.google.gson.JsonObject();
                for (ContentMapper.OptionValues option : optionReg.options) {
                    String[] opt = option.values;
                    String key = option.optionId;
                    JsonArray opts = fromArray(opt);
                    // A null array from fromArray is written through optionStore.remove instead of an
                    // empty list.
                    if (opts == null) {
                        optionStore.remove(key);
                    } else {
                        optionStore.add(key, opts.json);
                    }
                }
                o.json.add("optionStore", optionStore);
            }
            if (items2.size() > 0) {
                o.json.add("sections", items2);
            }
        } else {
            // A child whose text is null is written as JsonNull, so positions in "options" stay
            // aligned with the children.
            Field2[] children = tmpl.group.getChildren();
            if (children != null && children.length > 0) {
                com.google.gson.JsonArray options = new com.google.gson.JsonArray();
                for (Field2 val : children) {
                    String child = val.getText();
                    options.add(child == null ? JsonNull.INSTANCE : new JsonPrimitive(child));
                }
                o.json.add("options", options);
            }
        }

        // An empty LinkedHashMap is stored on the template itself when clients is null, so
        // "functionStore" is written even with no clients, as an empty object.
        if (tmpl.clients == null) {
            tmpl.clients = new LinkedHashMap<>();
        }
        Map<String, ClientInfo> map = tmpl.clients;
        if (map != null) {
            com.google.gson.JsonObject funcs = new com.google.gson.JsonObject();
            for (ClientInfo client : map.values()) {
                String label = client.name;
                JsonObject fn = new JsonObject();
                fn.putString("name", client.name);
                fn.putString("apiName", client.apiName);
                fn.putString("clientName", client.clientName);
                fn.putString("url", client.url);
                fn.putString("className", client.className);
                fn.putString("script", client.script);
                // Entries are keyed by client name; when two clients share a name, the later one
                // replaces the earlier in the Gson object.
                funcs.add(label, fn.json);
            }
            o.json.add("functionStore", funcs);
        }

        return o;
    }

    /**
     * Leaf elements share type, fileName and fileLen, then get extra fields chosen by type code.
     * Non-leaf types 37 (position) and 44 (stamp) get their own shapes, and any other non-leaf
     * type returns null. A mismatch between type code and part class throws ClassCastException.
     */
    public static JsonObject attachmentToJson(Field2 field) {

        byte type = field.type;
        ContentElement el = field.value;
        if (el.isLeaf()) {
            ContentPart attachment = (ContentPart) el;
            JsonObject json = new JsonObject();
            json.putString("type", contentTypes.get(type));
            json.putString("fileName", attachment.key);
            // fileLen is taken from the part's timestamp field.
            json.json.addProperty("fileLen", attachment.timestamp);
            if (type == 36 || type == 35) {
                ContentPart.Extent ext = (ContentPart.Extent) attachment;
                // height width
                json.json.addProperty("height", ext.getEnd());
                json.json.addProperty("width", ext.getStart());
            } else if (type == 42) {
                PairPart pair = (PairPart) attachment;
                json.putString("title", pair.first);
                json.putString("desc", pair.second);
            } else if (type == 34) {
                LinkPart pair = (LinkPart) attachment;
                json.putString("title", pair.firstValue);
                json.putString("desc", pair.secondValue);
            } else if (type == 43) {
                ReferencePart ref = (ReferencePart) attachment;
                json.putString("name", ref.firstValue);
                json.putString("ext", ref.secondValue);
                json.putString("mime", ref.thirdValue);
            }
            return json;
        } else if (type == 37) {
            GeoPart pos = (GeoPart) el;
            JsonObject json = new JsonObject();
            json.putString("type", contentTypes.get(type));
            json.json.addProperty("lat", pos.latitude);
            json.json.addProperty("lng", pos.longitude);
            json.putString("name", pos.label);
            json.putString("address", pos.address);
            return json;
        } else if (type == 44) {
            StampPart link = (StampPart) el;
            JsonObject json = new JsonObject();
            json.putString("type", contentTypes.get(type));
            json.putString("image", link.title);
            json.putString("title", link.author);
            json.putString("desc", link.date);
            json.putString("text", link.note);
            return json;
        }
        return null;
    }

    /**
     * Returns null only when the field has no role data at all; otherwise every id list is
     * written, even empty ones. Getter names do not match their JSON keys, so getOwners feeds
     * requiredIds and getParents feeds readonlyIds, for example.
     */
    public static JsonObject roleSettingsToJson(Field2 field) {

        Set<String> alias = field.getAliases();
        Set<String> roleFieldRequired = field.getRequiredBy();
        Set<String> required = field.getOwners();
        Set<String> indexed = field.getExcludes();
        Set<String> aspects = field.getAspects();
        Set<String> owners = field.getParents();
        Set<String> unique = field.getListeners();
        Set<String> keep = field.getOptions();
        Set<String> disableCopy = field.getRoles();
        Set<String> disablePaste = field.getIncludes();
        Set<String> scriptTags = field.getExtras();
        Set<String> collapse = field.getDependencies();
        Index rules = field.getIndex();
        LogicGraph visibility = field.getMapping();

        boolean show = field.isEnabled();
        boolean readOnly = field.isReadOnly();
        boolean isPublic = field.isLocked();
        String favorite = field.getLabel();
        String color = field.getHelp();
        boolean overflow = field.isVisible();

        // The null result needs every set, the index entries, every relation set of the visibility
        // graph, both strings and all four booleans to be empty or false.
        if (alias.isEmpty() && roleFieldRequired.isEmpty() && required.isEmpty() && indexed.isEmpty()
                && aspects.isEmpty() && owners.isEmpty() && unique.isEmpty() && keep.isEmpty()
                && disableCopy.isEmpty() && disablePaste.isEmpty()
                && rules.entries.isEmpty()) {
            boolean empty = true;
            // A visibility graph that has keys but only empty relation sets still counts as empty.
            for (SortedStringSet ss : visibility.graph.relations.values()) {
                if (ss.items.length > 0) {
                    empty = false;
                    break;
                }
            }
            if (empty && collapse.isEmpty() && scriptTags.isEmpty() && ! show && ! readOnly
                    && ! isPublic && TextUtils2.isNullOrEmpty(favorite) && TextUtils2.isNullOrEmpty(color) && ! overflow) {
                return null;
            }
        }

        JsonObject json = new JsonObject();
        json.put("hintIds", fromSet(alias));
        json.put("formRequiredIds", fromSet(roleFieldRequired));
        json.put("requiredIds", fromSet(required));
        json.put("searchIds", fromSet(indexed));
        json.put("hiddenIds", fromSet(aspects));
        json.put("readonlyIds", fromSet(owners));
        json.put("uniquePageIds", fromSet(unique));
        json.put("preventDeleteIds", fromSet(keep));
        json.put("preventCopyIds", fromSet(disableCopy));
        json.put("preventPasteIds", fromSet(disablePaste));
        // The index data is written as it is, with no conversion.
        json.put("roleBasedFieldIds", rules.data);

        FieldGraph graph = visibility.graph;
        com.google.gson.JsonObject rels = new com.google.gson.JsonObject();
        // For each owner key, builds an object that maps each relation flag to the labels of the
        // dirty fields linked by that flag. For example, owner r1 with f1 {hide, lock} and f2
        // {hide} gives r1: {hide: [f1, f2], lock: [f1]}.
        try {
            List<FieldGraph.FieldKey> owner = graph.getLabel();
            for (FieldGraph.FieldKey ownerKey : owner) {
                JsonObject item = new JsonObject();
                // A fresh copy of dirtyFields is taken for each owner before iterating.
                List<FieldGraph.FieldKey> keys = new ArrayList<>(graph.dirtyFields);
                for (FieldGraph.FieldKey key : keys) {
                    SortedStringSet ss = graph.findRelation(ownerKey, key);
                    if (ss != null) {
                        String[] flags = ss.items;
                        for (String flag : flags) {
                            // The existing array for a flag is extended and put back, so labels
                            // accumulate across fields.
                            JsonArray ja = item.getJsonArray(flag);
                            if (ja == null) {
                                ja = new JsonArray();
                            }
                            ja.add(key.getLabel());
                            item.put(flag, ja);
                        }
                    }
                }
                String label = ownerKey.getLabel();
                rels.add(label, item.json);
            }
        } catch (Exception e) {
            ActivityLauncher.jsonLogger.logError(e, "EvraLioRoleSettings.getJson");
        }

        json.json.add("roleSettings", rels);
        json.put("roleBasedHiddenSections", fromSet(scriptTags));
        json.put("roleBasedCollapseSections", fromSet(collapse));
        // These booleans are written only when true, so a missing key means false.
        if (show) {
            json.json.addProperty("hideEmptySection", true);
        }
        if (readOnly) {
            json.json.addProperty("shareVote", true);
        }
        if (isPublic) {
            json.json.addProperty("hideEmptySectionInForm", true);
        }
        if (! TextUtils2.isNullOrEmpty(favorite)) {
            json.putString("formPageName", favorite);
        }
        if (! TextUtils2.isNullOrEmpty(color)) {
            json.putString("formSectionColor", color);
        }
        if (overflow) {
            json.json.addProperty("formHeaderFooter", true);
        }
        return json;
    }

    /**
     * PollItem is one entry in the section list; write fills the given object with either a
     * reference or the full section content.
     */
    public static abstract class PollItem {
        public abstract void write(ContentMapper.OptionRegistry optionReg, JsonObject json);
        public boolean isSection() {
            return false;
        }
    }

    /**
     * SectionRef writes only the id, which points into "sectionStore".
     */
    public static class SectionRef extends PollItem {
        public String sectionId;

        public SectionRef(String sectionId) {
            this.sectionId = sectionId;

        }

        @Override
        public void write(ContentMapper.OptionRegistry optionReg, JsonObject json) {
            json.putString("sectionId", sectionId);
        }

        @Override
        public boolean isSection() {
            return true;
        }
    }

    /**
     * FieldItem holds a child field and its subtree; comparisonKey, duplicateCount and sectionId
     * are set by toJson during duplicate detection.
     */
    public static class FieldItem extends PollItem {

        public Field2 field;
        public FieldList value;
        public String cachedJson;
        public String comparisonKey;
        public int duplicateCount;
        public String sectionId;

        public FieldItem(Field2 field, FieldList value) {
            this.field = field;
            this.value = value;
        }

        @Override
        public void write(ContentMapper.OptionRegistry optionReg, JsonObject io) {
            JsonObject ms = roleSettingsToJson(field);
            io.put("settings", ms);

            JsonArray fl = ContentMapper.toFieldList(optionReg, value);
            io.put("fields", fl);
        }

        /**
         * The field list is serialized once through ListSerializer and cached, so later changes to
         * value are not seen by later calls.
         */
        public final String valueToJson() {
            if (cachedJson == null) {
                FieldList fl = value;
                ListSerializer ls = new ListSerializer();
                fl.applyAll(ls);
                cachedJson = ls.toString();
            }
            return cachedJson;
        }

    }
}
