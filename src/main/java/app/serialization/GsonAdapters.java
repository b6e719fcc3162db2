/*
 * Builds one shared Gson instance with custom adapters for the app's identifier, wrapper and model
 * types, and offers a parse helper that logs failures. Each adapter maps its type to a compact
 * JSON form and back: a string for tokens, contact ids and versions, and an object for the others.
 * Most of them hand the work to the type's own toJson, parse or constructor. The static block runs
 * once when the class loads, so every use of gson sees the same adapter set; JsonEntity reaches it
 * through the static gson field.
 */
package app.serialization;

import app.android.AndroidPlatform;
import app.contact.model.ContactRecord;
import app.form.logic.Marker;
import app.form.mapping.FormJsonParser;
import app.form.mapping.EvraLioSerializer;
import app.menu.Product;
import app.model.ref.Version;
import app.poll.vote.PollStats;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.gson.GsonException;
import com.weltatix.model.enterprise.EnterprisePlan;
import contact.ContactId;

import java.lang.reflect.Type;
import java.util.Map;

/** Gson configuration and type adapters */
public class GsonAdapters {
	//Type adapters
	public static final JsonParser parser = new JsonParser();
	/**
	 * Assigned only in the static block below; a built Gson is thread-safe, so this one instance
	 * is shared.
	 */
	public static final Gson gson;
	static {
		GsonBuilder gsonFactory = new GsonBuilder();
		// Each registration matches only the exact class given, not its subclasses.
		gsonFactory.registerTypeAdapter(Token.class, new SyncIdAdapter());
		gsonFactory.registerTypeAdapter(ContactId.class, new StringIdAdapter());
		// JsonObject and JsonArray here are this package's wrappers, not Gson's; their json field
		// holds the underlying Gson tree.
		gsonFactory.registerTypeAdapter(JsonObject.class, new JsonObjectAdapter());
		gsonFactory.registerTypeAdapter(JsonArray.class, new WrapperAdapter());
		gsonFactory.registerTypeAdapter(Marker.class, new CipherKeyAdapter());
		gsonFactory.registerTypeAdapter(PollStats.class, new PollResultAdapter());
		gsonFactory.registerTypeAdapter(ContactRecord.class, new MemberAdapter());
		gsonFactory.registerTypeAdapter(Version.class, new ChannelAdapter());
		gsonFactory.registerTypeAdapter(Product.class, new DescriptorAdapter());
		gsonFactory.registerTypeAdapter(EnterprisePlan.class, new EnterprisePlanAdapter());
		gsonFactory.registerTypeAdapter(DtoSignal.class, new SignalAdapter());
		// create() fixes the configuration, so adapters registered on the builder after this point
		// would not affect gson.
		gson = gsonFactory.create();
	}

	//Parses the JSON string
	public static JsonElement fromJson(String json) {
		try {
			// Any parse failure, including malformed text, is logged with the raw input and
			// rethrown as GsonException, so callers see a single exception type.
			return parser.parse(json);
		} catch (Exception ex) {
			((AndroidPlatform)ActivityLauncher.platform).logError(ex, json);
			throw new GsonException(ex);
		}
	}

	//Adapter for the Token type
	private static class SyncIdAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Token.toText((Token)src));
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// JSON null becomes null; any other element is read with getAsString, which throws for
			// an object or array.
			return json.isJsonNull() ? null : Token.parseTokenOrNull(json.getAsString());
		}
	}

	//Adapter for the ContactId type
	private static class StringIdAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// Contact ids are written as a plain string primitive taken from
			// ContactId.valueOrNull.
			return new JsonPrimitive(ContactId.valueOrNull((ContactId)src));
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null : ContactId.of(json.getAsString());
		}
	}
	
	//Adapter for the JsonObject type
	private static class JsonObjectAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			return ((JsonObject)src).json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// Serialize unwraps the stored tree and deserialize wraps the incoming object, so the
			// pair round-trips without any field conversion; getAsJsonObject throws if the element
			// is not an object.
			return json.isJsonNull() ? null : new JsonObject(json.getAsJsonObject());
		}
	}
	
	//Adapter for the JsonArray type
	private static class WrapperAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			return ((JsonArray)src).json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// getAsJsonArray throws if the element is not an array, so a mismatched field fails
			// the whole fromJson call.
			return json.isJsonNull() ? null : new JsonArray(json.getAsJsonArray());
		}
	}

	//Adapter for the Marker type
	private static class CipherKeyAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// Markers are written through EvraLioSerializer and read back with
			// FormJsonParser.parseItem, so those two must agree on the object layout.
			return src==null ? null : EvraLioSerializer.toJson((Marker)src).json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null : FormJsonParser.parseItem(new JsonObject(json.getAsJsonObject()));
		}
	}

	//Adapter for the PollResult type
	private static class PollResultAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			if (src==null) return null;
			PollStats result = (PollStats)src;
			// Builds an empty wrapper and lets PollStats fill in its own fields.
			JsonObject dao = new JsonObject();
			result.toJson(dao);
			return dao.json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// Reading always throws, so any JSON holding a non-null PollStats value cannot be
			// deserialized with this gson.
			throw new UnsupportedOperationException("Deserialize not implemented. Use PollResult.create()");
		}
	}
	
	//Adapter for the ContactRecord type
	private static class MemberAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			if (src==null) return null;
			ContactRecord m = (ContactRecord)src;
			JsonObject dao = new JsonObject();
			// Active and UpdateTime go straight onto the Gson tree through addProperty; the other
			// keys go through the wrapper's put.
			dao.json.addProperty("Active", m.active);
			dao.put("Name", m.name);
			// phone, roles, settings and parent are dereferenced without checks, so they must be
			// non-null when a record is serialized.
			dao.put("Phone number", m.phone.encode());
			dao.put("Email", m.email);
			dao.put("Roles", m.roles.toList());
			dao.put("Language", m.language);
			dao.put("Settings", m.settings.toList());
			Map<String, String> labels = m.labels;
			// A null labels map still produces an empty Labels object, so this method writes the
			// key in every case.
			com.google.gson.JsonObject labelsJson = new com.google.gson.JsonObject();
			if (labels!=null) {
				for (Map.Entry<String, String> entry : labels.entrySet()) {
					labelsJson.addProperty(entry.getKey(), entry.getValue());
				}
			}
			dao.json.add("Labels", labelsJson);
			dao.put("SingleId", Token.toText(m.singleId));
			dao.put("Parent", m.parent.toList());
			dao.json.addProperty("UpdateTime", m.updateTime);
			return dao.json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// The whole object is passed to the ContactRecord constructor, which must read the
			// keys written above for a round trip to work.
			return json.isJsonNull() ? null : new ContactRecord(new JsonObject(json.getAsJsonObject()));
		}
	}

	//Adapter for the Version type
	private static class ChannelAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// A version is stored as its encoded string and rebuilt by Version.parse.
			return src==null ? null : new JsonPrimitive(((Version)src).encode());
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null : Version.parse(json.getAsString());
		}
	}
	
	/** Adapts the product type */
	private static class DescriptorAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			return src==null ? null : ((Product)src).toJson().json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// The object is turned back into JSON text and parsed again by Product.parse, so the
			// tree is parsed twice.
			return json.isJsonNull() ? null : Product.parse(json.getAsJsonObject().toString());
		}
	}
		
	/** Adapts the enterprise plan type */
	private static class EnterprisePlanAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// Enterprise plans serialize through their own toCustomGsonObj and deserialize through
			// the constructor, so the JSON layout lives inside EnterprisePlan.
			return src==null ? null : ((EnterprisePlan)src).toCustomGsonObj().json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null : new EnterprisePlan(new JsonObject(json.getAsJsonObject()));
		}
	}

	//Adapter for the Signal object
	private static class SignalAdapter implements JsonSerializer, JsonDeserializer {
		@Override public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			// Signals hand both directions to DtoSignal's toJson and parse.
			return src==null ? null : ((DtoSignal)src).toJson().json;
		}

		@Override public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return json.isJsonNull() ? null : DtoSignal.parse(new JsonObject(json.getAsJsonObject()));
		}
	}
}
