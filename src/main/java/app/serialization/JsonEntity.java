package app.serialization;

import app.binary.PacketBuilder;
import contact.ProtocolMarker;

/**
 * Base implementation for the object that will wrap writing JSON payloads and
 * converting to and from a JSON string.
 */
public class JsonEntity {
	//Empty instance of this object.
	public static final JsonEntity EMPTY = new JsonEntity();

	//region PACKET
	//Add this object as a packet capsule.
	public ProtocolMarker addTo(ProtocolMarker writer) {
		// Subclasses that need packet output must override this; the base always throws.
		throw new UnsupportedOperationException();
	}

	/** Serialize this object as a packet. */
	public ProtocolMarker toLine() {
		// Each call starts from a new empty builder.
		return addTo(new PacketBuilder());
	}
	//endregion

	//region GSON
	//Parse this object from a JSON string.
	public static <T> T fromGson(String json, Class<T> type) {
		// Uses the shared gson instance, so registered type adapters apply.
		return GsonAdapters.gson.fromJson(json, type);
	}

	//Serialize this object as a JSON tree.
	public final JsonObject toGson() {
		// Relies on the serialized form being a JSON object; other shapes fail on conversion.
		return new JsonObject(GsonAdapters.gson.toJsonTree(this).getAsJsonObject());
	}

	//Serialize this object as a JSON string.
	public final String toJson() {
		return GsonAdapters.gson.toJson(this);
	}
	//endregion

	@Override public String toString() {
		// toString performs full JSON serialization, so it inherits any failure from the adapters.
		return toJson();
	}
}
