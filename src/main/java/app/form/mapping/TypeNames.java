/*
 * Static two-way table between numeric field type ids, kept as strings, and their names, filled by
 * writing the forward and backward maps directly. toName looks up an id and toId looks up a name.
 * Each returns null when nothing matches and leaves the fallback to the caller. toId also accepts
 * "currency" in any letter case and returns "unit".
 */
package app.form.mapping;

import app.core.util.BiMap;
import app.util.Utils;

public class TypeNames {

    /**
     * Shared by all instances: forward maps an id to a name and backward maps a name to an id, and
     * the static block keeps the two in step by writing each pair to both.
     */
    public static final BiMap<String, String> idToName = new BiMap<>();

    public TypeNames() {
    }

    static {
        // Each pair is written to both maps by hand; adding an entry to only one side would break
        // the round trip between toName and toId.
        BiMap<String, String> biMap = idToName;
        biMap.forward.put("-1", "unknown");
        biMap.backward.put("unknown", "-1");
        BiMap<String, String> biMap2 = idToName;
        biMap2.forward.put("0", "paragraph");
        biMap2.backward.put("paragraph", "0");
        BiMap<String, String> biMap3 = idToName;
        biMap3.forward.put("1", "num");
        biMap3.backward.put("num", "1");
        BiMap<String, String> biMap4 = idToName;
        biMap4.forward.put("2", "check");
        biMap4.backward.put("check", "2");
        BiMap<String, String> biMap5 = idToName;
        biMap5.forward.put("3", "pickOne");
        biMap5.backward.put("pickOne", "3");
        BiMap<String, String> biMap6 = idToName;
        biMap6.forward.put("4", "date");
        biMap6.backward.put("date", "4");
        BiMap<String, String> biMap7 = idToName;
        biMap7.forward.put("5", "percent");
        biMap7.backward.put("percent", "5");
        BiMap<String, String> biMap8 = idToName;
        biMap8.forward.put("6", "id");
        biMap8.backward.put("id", "6");
        BiMap<String, String> biMap9 = idToName;
        biMap9.forward.put("8", "tree");
        biMap9.backward.put("tree", "8");
        BiMap<String, String> biMap10 = idToName;
        biMap10.forward.put("9", "switch");
        biMap10.backward.put("switch", "9");
        BiMap<String, String> biMap11 = idToName;
        biMap11.forward.put("10", "checkBoxes");
        biMap11.backward.put("checkBoxes", "10");
        BiMap<String, String> biMap12 = idToName;
        biMap12.forward.put("11", "channel");
        biMap12.backward.put("channel", "11");
        BiMap<String, String> biMap13 = idToName;
        biMap13.forward.put("12", "sectionBreak");
        biMap13.backward.put("sectionBreak", "12");
        BiMap<String, String> biMap14 = idToName;
        biMap14.forward.put("13", "image");
        biMap14.backward.put("image", "13");
        BiMap<String, String> biMap15 = idToName;
        biMap15.forward.put("14", "pollRef");
        biMap15.backward.put("pollRef", "14");
        BiMap<String, String> biMap16 = idToName;
        biMap16.forward.put("15", "text");
        biMap16.backward.put("text", "15");
        BiMap<String, String> biMap17 = idToName;
        biMap17.forward.put("17", "oldPhoneNumber");
        biMap17.backward.put("oldPhoneNumber", "17");
    }

    public String toName(String key) {
        String str = idToName.forward.get(key);
        // Returns null for an unknown id such as "7".
        if (str != null) {
            return str;
        }
        return null;
    }

    public String toId(String key) {
        String str = idToName.backward.get(key);
        if (str != null) {
            return str;
        }
        // Names not in the table fall back to a case-insensitive check, so "Currency" or
        // "CURRENCY" give "unit", which has no entry in forward.
        if (Utils.equalsIgnoreCaseSafe(key, "currency")) {
            return "unit";
        }
        return null;
    }
}
