/*
 * Wraps a gson object. Its readers return a caller's default for a missing or JSON-null member,
 * and its writers convert plain Java values through toElement and return this for chaining.
 * JsonArray uses isNullValue and toElement too, so both wrappers read nulls and convert values the
 * same way. Every wrapper built here shares the tree it wraps rather than copying it.
 */
package app.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.weltatix.gson.GsonException;

import java.util.Set;

/**
 * Wraps a gson JSON object. Readers treat a missing key and a JSON null alike; writers store a
 * null value as a JSON null.
 */
public class JsonObject {
	//The wrapped tree; callers may read and add to it directly.
	public final com.google.gson.JsonObject json;

	public JsonObject() {
		this(new com.google.gson.JsonObject());
	}

	public JsonObject(com.google.gson.JsonObject json) {
		this.json = json;
	}

	//Parses a JSON object; malformed text or any other JSON value throws GsonException.
	public JsonObject(String text) {
		this(parse(text));
	}

	private static com.google.gson.JsonObject parse(String text) {
		try {
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException ex) {
			throw new GsonException(ex);
		}
	}

	public static boolean isNullValue(JsonElement value) {
		// A Java null covers a key that json.get finds absent; isJsonNull covers a stored JSON
		// null.
		return value == null || value.isJsonNull();
	}

	//region READ
	public JsonElement get(String key) {
		return json.get(key);
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean isNull(String key) {
		return isNullValue(json.get(key));
	}

	/**
	 * Ignores this object and only forwards to isNullValue.
	 */
	public boolean isNull(JsonElement value) {
		return isNullValue(value);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		JsonElement value = json.get(key);
		// Unlike JsonArray.getString, a failing getAsString here is not wrapped, so gson's own
		// exception reaches the caller.
		return isNullValue(value) ? defaultValue : value.getAsString();
	}

	public String optString(String key) {
		return getString(key, null);
	}

	public String optString(String key, String defaultValue) {
		return getString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		JsonElement value = json.get(key);
		// For example, a member holding 7 gives 7, while a missing member or a JSON null gives
		// defaultValue.
		return isNullValue(value) ? defaultValue : value.getAsInt();
	}

	public boolean optBoolean(String key) {
		JsonElement value = json.get(key);
		// A missing or null member reads as false, and getAsBoolean is never reached for it.
		return !isNullValue(value) && value.getAsBoolean();
	}

	//A missing or null member gives null.
	public JsonObject getObject(String key) {
		JsonElement value = json.get(key);
		// A member that is not an object makes getAsJsonObject throw an unwrapped
		// IllegalStateException.
		return isNullValue(value) ? null : new JsonObject(value.getAsJsonObject());
	}

	public app.serialization.JsonArray getJsonArray(String key) {
		JsonElement value = json.get(key);
		return isNullValue(value) ? null : new app.serialization.JsonArray(value.getAsJsonArray());
	}

	public Set<String> keys() {
		return json.keySet();
	}

	public app.serialization.JsonArray names() {
		// Collects the key strings in the order the tree's key set yields them; an empty object
		// gives an empty array.
		app.serialization.JsonArray names = new app.serialization.JsonArray();
		for (String key : json.keySet()) {
			names.add(key);
		}
		return names;
	}

	public int size() {
		return json.size();
	}
	//endregion

	//region WRITE
	public JsonObject putString(String key, String value) {
		// addProperty stores a null value as JSON null and replaces any member already under key.
		json.addProperty(key, value);
		return this;
	}

	//Strings, numbers, booleans, characters, wrappers and gson trees; null is stored as JSON null.
	public JsonObject put(String key, Object value) {
		json.add(key, toElement(value));
		return this;
	}

	public JsonElement remove(String key) {
		return json.remove(key);
	}
	//endregion

	static JsonElement toElement(Object value) {
		// The checks run in order: a gson element is stored as given, and a wrapper stores its own
		// tree, so later changes made through that wrapper show in this one.
		if (value == null) {
			return JsonNull.INSTANCE;
		} else if (value instanceof JsonElement) {
			return (JsonElement) value;
		} else if (value instanceof JsonObject) {
			return ((JsonObject) value).json;
		} else if (value instanceof app.serialization.JsonArray) {
			return ((app.serialization.JsonArray) value).json;
		} else if (value instanceof String) {
			return new JsonPrimitive((String) value);
		} else if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		} else if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		} else if (value instanceof Character) {
			return new JsonPrimitive((Character) value);
		}
		// Anything else, such as a List or a Map, throws and names its class; value cannot be null
		// here because the first branch handles that.
		throw new GsonException("Not a JSON value: " + value.getClass().getName());
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
