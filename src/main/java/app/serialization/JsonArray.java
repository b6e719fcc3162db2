/*
 * A thin wrapper over a gson array. It parses text, reads elements as wrapped objects or as
 * strings, with a JSON null read as null, and appends values converted by JsonObject.toElement.
 * Parse failures and element conversion failures surface as GsonException.
 */
package app.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.weltatix.gson.GsonException;

/**
 * Wraps a gson JSON array; the companion of JsonObject.
 */
public class JsonArray {
	//The wrapped tree; callers may read and add to it directly.
	public final com.google.gson.JsonArray json;

	public JsonArray() {
		this(new com.google.gson.JsonArray());
	}

	public JsonArray(com.google.gson.JsonArray json) {
		this.json = json;
	}

	//Parses a JSON array; malformed text or any other JSON value throws GsonException.
	public JsonArray(String text) {
		this(parse(text));
	}

	private static com.google.gson.JsonArray parse(String text) {
		try {
			// getAsJsonArray throws IllegalStateException for an object or a primitive, and the
			// catch below turns that into GsonException as well.
			return JsonParser.parseString(text).getAsJsonArray();
		} catch (RuntimeException ex) {
			throw new GsonException(ex);
		}
	}

	public int size() {
		return json.size();
	}

	public int length() {
		return json.size();
	}

	//A JSON null element gives null; an element that is not an object throws GsonException.
	public JsonObject getObject(int index) {
		// An index outside 0..size()-1 throws here, outside the try, so that exception is not
		// wrapped.
		JsonElement value = json.get(index);
		if (JsonObject.isNullValue(value)) {
			return null;
		}
		try {
			// The new wrapper shares the element's tree, so changes made through it show in this
			// array.
			return new JsonObject(value.getAsJsonObject());
		} catch (IllegalStateException ex) {
			throw new GsonException(ex);
		}
	}

	//A JSON null element gives null; an object or array element throws GsonException.
	public String getString(int index) {
		JsonElement value = json.get(index);
		if (JsonObject.isNullValue(value)) {
			return null;
		}
		try {
			return value.getAsString();
		} catch (RuntimeException ex) {
			throw new GsonException(ex);
		}
	}

	//Takes the same values as JsonObject.put.
	public JsonArray add(Object value) {
		json.add(JsonObject.toElement(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
