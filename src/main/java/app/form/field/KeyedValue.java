/*
 * Pairs a key with a value and turns them into text through a ByteStringMap, storing the key under
 * kind 2 and the value under kind 1. parse reads those two kinds back, and serialize produces the
 * text that parse expects. If decoding throws, parse treats the whole input as the value and
 * leaves the key null.
 */
package app.form.field;

import app.util.StringUtils;
import app.util.ByteStringEntry;
import app.util.ByteStringMap;
import java.io.Serializable;
import java.util.Iterator;

public class KeyedValue implements Serializable {
    public String key;
    public String value;

    public KeyedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = StringUtils.builderOf("[");
        builder.append(this.key);
        builder.append("] ");
        builder.append(this.value);
        return builder.toString();
    }

    /**
     * Both entries are always written, even when key or value is null.
     */
    public String serialize() {
        ByteStringMap byteStringMap = new ByteStringMap();
        byteStringMap.putValue((byte) 2, this.key);
        byteStringMap.putValue((byte) 1, this.value);
        return byteStringMap.encode();
    }

    /**
     * Entries of kinds other than 1 and 2 are ignored, a repeated kind keeps its last value, and a
     * missing kind leaves that part null. Any exception gives KeyedValue(null, text).
     */
    public static KeyedValue parse(String text) {
        try {
            ByteStringMap byteStringMap = new ByteStringMap();
            byteStringMap.decode(text);
            Iterator<ByteStringEntry> it = byteStringMap.toList().iterator();
            String key = null;
            String value = null;
            while (it.hasNext()) {
                ByteStringEntry next = it.next();
                byte kind = next.kind;
                if (kind != 1) {
                    if (kind == 2) {
                        key = next.getValue();
                    }
                } else {
                    value = next.getValue();
                }
            }
            return new KeyedValue(key, value);
        } catch (Exception e) {
            return new KeyedValue(null, text);
        }
    }
}
