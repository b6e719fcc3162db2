/*
 * Gives any string key a stable color. The key's hash picks an entry from a fixed list of ARGB
 * ints built once at class load, and the result is memoized in a capped map. colorFor and
 * colorForKey both lead into the synchronized lookup, which guards its own reads and writes of the
 * cache.
 */
package app.util;

import app.token.Token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColorPalette {

	public static final List<Integer> COLORS = new ArrayList();
	/**
	 * Built with the default constructor, so entries keep insertion order: each put past 1000
	 * entries evicts the oldest inserted key, not the least recently read one.
	 */
	public static Map<String, Integer> colorCache = new LinkedHashMap<String, Integer>() {
		@Override
		public boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			return size() > 1000;
		}
	};

	static {
		// Each color's index comes from call order, so reordering, adding or removing a call
		// changes the color of every key.
		addColor("#EF5350");
		addColor("#F44336");
		addColor("#E53935");
		addColor("#D32F2F");
		addColor("#C62828");
		addColor("#B71C1C");
		addColor("#FF5252");
		addColor("#FF1744");
		addColor("#D50000");
		addColor("#F06292");
		addColor("#EC407A");
		addColor("#E91E63");
		addColor("#D81B60");
		addColor("#C2185B");
		addColor("#AD1457");
		addColor("#880E4F");
		addColor("#FF4081");
		addColor("#F50057");
		addColor("#C51162");
		addColor("#BA68C8");
		addColor("#AB47BC");
		addColor("#9C27B0");
		addColor("#8E24AA");
		addColor("#7B1FA2");
		addColor("#6A1B9A");
		addColor("#4A148C");
		addColor("#E040FB");
		addColor("#D500F9");
		addColor("#AA00FF");
		addColor("#9575CD");
		addColor("#7E57C2");
		addColor("#673AB7");
		addColor("#5E35B1");
		addColor("#512DA8");
		addColor("#4527A0");
		addColor("#311B92");
		addColor("#7C4DFF");
		addColor("#651FFF");
		addColor("#6200EA");
		addColor("#7986CB");
		addColor("#5C6BC0");
		addColor("#3F51B5");
		addColor("#3949AB");
		addColor("#303F9F");
		addColor("#283593");
		addColor("#1A237E");
		addColor("#536DFE");
		addColor("#3D5AFE");
		addColor("#304FFE");
		addColor("#2196F3");
		addColor("#1E88E5");
		addColor("#1976D2");
		addColor("#1565C0");
		addColor("#0D47A1");
		addColor("#448AFF");
		addColor("#2979FF");
		addColor("#2962FF");
		addColor("#039BE5");
		addColor("#0288D1");
		addColor("#0277BD");
		addColor("#01579B");
		addColor("#0091EA");
		addColor("#0097A7");
		addColor("#00838F");
		addColor("#006064");
		addColor("#009688");
		addColor("#00897B");
		addColor("#00796B");
		addColor("#00695C");
		addColor("#004D40");
		addColor("#43A047");
		addColor("#388E3C");
		addColor("#2E7D32");
		addColor("#1B5E20");
		addColor("#689F38");
		addColor("#558B2F");
		addColor("#33691E");
		addColor("#827717");
		addColor("#EF6C00");
		addColor("#E65100");
		addColor("#FF5722");
		addColor("#F4511E");
		addColor("#E64A19");
		addColor("#D84315");
		addColor("#BF360C");
		addColor("#FF3D00");
		addColor("#DD2C00");
		addColor("#A1887F");
		addColor("#8D6E63");
		addColor("#795548");
		addColor("#6D4C41");
		addColor("#5D4037");
		addColor("#4E342E");
		addColor("#3E2723");
		addColor("#757575");
		addColor("#616161");
		addColor("#424242");
		addColor("#212121");
		addColor("#78909C");
		addColor("#607D8B");
		addColor("#546E7A");
		addColor("#455A64");
		addColor("#37474F");
		addColor("#263238");
		addColor("#000000");
	}

	public static int colorFor(final Token token) {
		// String.valueOf turns a null token into the key "null", so null still gets a color.
		return colorForKey(String.valueOf(token));
	}

	public static synchronized int colorForKey(final String key) {
		final String name = String.valueOf(key);
		Integer colorObj = colorCache.get(name);
		if (colorObj == null) {
			int hash = Hash.of(name, name.length());
			final int index = Math.abs(hash);
			// Folds the hash into 0..size-1; e.g. an absolute hash of 250 with the 105 listed
			// colors gives 250 % 105 = 40.
			int mod = index % COLORS.size();
			colorObj = COLORS.get(mod);
			colorCache.put(name, colorObj);
		}
		return colorObj.intValue();
	}

	public static void addColor(final String code) {
		// A "#RRGGBB" code gets 0xFF ORed into its top byte as full alpha, while "#AARRGGBB" keeps
		// its own. Parsing as long avoids overflow at eight hex digits, and the int cast keeps the
		// low 32 bits. Non-hex text throws NumberFormatException before the length check.
		if (code.charAt(0) != '#') {
			throw new IllegalArgumentException("Unknown color");
		}
		long rgb = Long.parseLong(code.substring(1), 16);
		if (code.length() == 7) {
			rgb |= 0xFFL << 24;
		} else if (code.length() != 9) {
			throw new IllegalArgumentException("Unknown color");
		}
		COLORS.add(Integer.valueOf((int) rgb));
	}
}
