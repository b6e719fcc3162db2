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
import c.d.c.k;
import c.d.c.l;
import c.d.c.o;
import c.d.c.p;
import c.d.c.q;
import c.d.c.s;
import c.d.c.t;
import c.d.c.u;
import c.d.c.v;
import c.d.c.w;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.gson.GsonException;
import com.weltatix.model.enterprise.EnterprisePlan;
import contact.ContactId;

import java.lang.reflect.Type;
import java.util.Map;

/** Gson configuration and type adapters */
public class GsonAdapters {
	//Type adapters
	public static final t parser = new t();
	/**
	 * Built once in the static block; every adapter must be registered before the instance is
	 * created.
	 */
	public static final k gson;
	static {
		l gsonFactory = new l();
		gsonFactory.a(Token.class, new SyncIdAdapter());
		gsonFactory.a(ContactId.class, new StringIdAdapter());
		gsonFactory.a(JsonObject.class, new JsonObjectAdapter());
		gsonFactory.a(JsonArray.class, new WrapperAdapter());
		gsonFactory.a(Marker.class, new CipherKeyAdapter());
		gsonFactory.a(PollStats.class, new PollResultAdapter());
		gsonFactory.a(ContactRecord.class, new MemberAdapter());
		gsonFactory.a(Version.class, new ChannelAdapter());
		gsonFactory.a(Product.class, new DescriptorAdapter());
		gsonFactory.a(EnterprisePlan.class, new EnterprisePlanAdapter());
		gsonFactory.a(DtoSignal.class, new SignalAdapter());
		// Types without an adapter here fall back to default reflective mapping.
		gson = gsonFactory.a();
	}

	//Parses the JSON string
	public static q fromJson(String json) {
		try {
			// Failures are logged with the raw input, then rethrown wrapped, so callers never get
			// a partial tree.
			return parser.a(json);
		} catch (Exception ex) {
			((AndroidPlatform)ActivityLauncher.platform).logError(ex, json);
			throw new GsonException(ex);
		}
	}

	//Adapter for the Token type
	private static class SyncIdAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			// Writes the token as a plain string; a null src is not checked here.
			return new u(Token.toText((Token)src));
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			// JSON null maps to null; unparseable text yields null rather than an error.
			return json.n() ? null : Token.parseTokenOrNull(json.l());
		}
	}

	//Adapter for the ContactId type
	private static class StringIdAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return new u(ContactId.toText((ContactId)src));
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : ContactId.of(json.l());
		}
	}
	
	//Adapter for the JsonObject type
	private static class JsonObjectAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			// Returns the wrapped tree itself rather than copying it.
			return ((JsonObject)src).json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : new JsonObject(json.i());
		}
	}
	
	//Adapter for the JsonArray type
	private static class WrapperAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return ((JsonArray)src).json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : new JsonArray(json.h());
		}
	}

	//Adapter for the Marker type
	private static class CipherKeyAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			// Null source serializes as null; other adapters without this check would fail on
			// null.
			return src==null ? null : EvraLioSerializer.toJson((Marker)src).json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : FormJsonParser.parseItem(new JsonObject(json.i()));
		}
	}

	//Adapter for the PollResult type
	private static class PollResultAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			if (src==null) return null;
			PollStats result = (PollStats)src;
			JsonObject dao = new JsonObject();
			result.appendCsv(dao);
			return dao.json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			// One-way adapter; deserializing PollStats through gson always throws.
			throw new UnsupportedOperationException("Deserialize not implemented. Use PollResult.create()");
		}
	}
	
	//Adapter for the ContactRecord type
	private static class MemberAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			if (src==null) return null;
			ContactRecord m = (ContactRecord)src;
			JsonObject dao = new JsonObject();
			// Active and UpdateTime are written through the raw tree instead of put.
			dao.json.a("Active", dao.json.a(m.active));
			dao.put("Name", m.name);
			// phone, roles, settings and parent must be non-null or serialization throws; labels
			// may be null and then produce an empty object.
			dao.put("Phone number", m.phone.format());
			dao.put("Email", m.email);
			dao.putJson("Roles", m.roles.toJson());
			dao.put("Language", m.language);
			dao.putJson("Settings", m.settings.toJson());
			Map<String, String> labels = m.labels;
			s labelsJson = new s();
			if (labels!=null) {
				for (Map.Entry<String, String> entry : labels.entrySet()) {
					labelsJson.a(entry.getKey(), entry.getValue());
				}
			}
			dao.json.a("Labels", labelsJson);
			dao.put("SingleId", Token.toText(m.singleId));
			dao.putJson("Parent", m.parent.toJson());
			dao.json.a("UpdateTime", dao.json.a(m.updateTime));
			return dao.json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : new ContactRecord(new JsonObject(json.i()));
		}
	}

	//Adapter for the Version type
	private static class ChannelAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return src==null ? null : new u(((Version)src).encode());
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : Version.parse(json.l());
		}
	}
	
	/** Adapts the product type */
	private static class DescriptorAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return src==null ? null : ((Product)src).toJson().json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			// Round-trips through a string because Product.parse takes text, not a tree.
			return json.n() ? null : Product.parse(json.i().toString());
		}
	}
		
	/** Adapts the enterprise plan type */
	private static class EnterprisePlanAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return src==null ? null : ((EnterprisePlan)src).toCustomGsonObj().json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			return json.n() ? null : new EnterprisePlan(new JsonObject(json.i()));
		}
	}

	//Adapter for the Signal object
	private static class SignalAdapter implements w, p {
		@Override public q a(Object src, Type typeOfSrc, v context) {
			return src==null ? null : ((DtoSignal)src).toJson().json;
		}

		@Override public Object a(q json, Type typeOfT, o context) {
			// JSON null gives null; any other value must be an object.
			return json.n() ? null : DtoSignal.parse(new JsonObject(json.i()));
		}
	}
}
