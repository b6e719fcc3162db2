/*
 * Converts a JSON form description into a Template, returned as a Marker. parseItem reads the
 * title and type, builds the attachment array through parseAttachment, then builds groups either
 * from sections (type 70) or from plain option strings. Section settings go into each group's
 * pairs map through putArrayValues and direct putValue calls. Form-level settings are copied into
 * the Template's values map through putString and putJoinedList. Within one call, section field
 * lists are cached by sectionId, and function definitions are gathered into an insertion-ordered
 * map keyed by name.
 */
package app.form.mapping;

import app.form.field.FieldList;
import app.form.logic.ClientInfo;
import app.form.logic.Field2;
import app.form.logic.FieldGroup;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import contact.ListSerializer;
import contact.ProtocolConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormJsonParser extends FieldTypes
{
	/**
	 * Returns null only when "type" is absent; otherwise the type name is mapped to its byte
	 * through questionTypes, inherited from FieldTypes.
	 */
	public static Marker parseItem(final JsonObject jForm)
	{
		String title = readString(jForm, "title");
		String typeName = readString(jForm, "type");
		// Stays null when neither sections nor options are present, and is passed to FieldGroup
		// that way.
		Field2[] groups = null;
		if (typeName == null)
			return null;
		byte type = questionTypes.backward.get(typeName).byteValue();
		// parse attachments if available
		Field2[] attachments;
		// "attachment" wins over "pager". A pager gives one entry per element, so an empty pager
		// gives an empty array. With neither, a single type-32 Field2 with no value is used.
		JsonObject jAttach = readObject(jForm, "attachment");
		if (jAttach == null)
		{
			JsonArray pager = readArray(jForm, "pager");
			if (pager != null)
			{
				attachments = new Field2[pager.size()];
				for (int i = 0; i < attachments.length; i++)
				{
					// parseAttachment returns null for unhandled content types, so entries here
					// may be null.
					attachments[i] = parseAttachment(pager.getObject(i));
				}
			}
			else
			{
				attachments = new Field2[] { new Field2((byte) 32, null) };
			}
		}
		else
		{
			attachments = new Field2[] { parseAttachment(jAttach) };
		}
		if (type == 70)
		{
			// prepare various cache
			Map<String, FieldList> nestedCache = new HashMap<String, FieldList>();
			JsonObject sectionStore = readObject(jForm, "sectionStore");
			JsonObject optionStore = readObject(jForm, "optionStore");
			// parse fields for each section
			JsonArray sections = readArray(jForm, "sections");
			if (sections != null)
			{
				groups = new Field2[sections.size()];
				for (int i = 0; i < groups.length; i++)
				{
					JsonObject js = sections.getObject(i);
					// The name is read from the inline section entry before js may be replaced by
					// the stored body.
					String name = js.get("name").getAsString();
					String sectionId = readString(js, "sectionId");
					if (sectionId != null && sectionStore != null)
					{
						// Fields and settings then come from the sectionStore entry rather than
						// the inline one.
						js = new JsonObject(sectionStore.get(sectionId).getAsJsonObject());
					}
					JsonArray jfields = readArray(js, "fields");
					JsonObject settings = readObject(js, "settings");
					// When a section has no fields, groups[i] is left null.
					if (jfields != null)
					{
						FieldList list = nestedCache.get(sectionId);
						if (list == null)
						{
							list = FieldReader.fromJson(jfields, optionStore);
							if (sectionId != null)
							{
								nestedCache.put(sectionId, list);
							}
						}
						Field2 group = new Field2((byte) 32, name);
						ByteStringMap ml = group.pairs;
						// Sections with the same sectionId receive the same FieldList instance
						// from the cache.
						group.setCodes(list);
						// extract section properties
						putArrayValues(settings, "hintIds", ml, (byte) 2);
						putArrayValues(settings, "formRequiredIds", ml, (byte) 14);
						putArrayValues(settings, "requiredIds", ml, (byte) 4);
						putArrayValues(settings, "searchIds", ml, (byte) 3);
						putArrayValues(settings, "hiddenIds", ml, (byte) 5);
						putArrayValues(settings, "readonlyIds", ml, (byte) 6);
						putArrayValues(settings, "uniquePageIds", ml, (byte) 8);
						putArrayValues(settings, "preventDeleteIds", ml, (byte) 10);
						putArrayValues(settings, "preventCopyIds", ml, (byte) 11);
						putArrayValues(settings, "preventPasteIds", ml, (byte) 12);
						putArrayValues(settings, "roleBasedHiddenSections", ml, (byte) 15);
						putArrayValues(settings, "roleBasedCollapseSections", ml, (byte) 16);
						if (settings != null)
						{
							Boolean b = readBoolean(settings, "hideEmptySection");
							if (b != null)
							{
								// Booleans are stored as "true" or "false" text. Absent keys write
								// nothing.
								ml.putValue((byte) 7, String.valueOf(b));
							}
							b = readBoolean(settings, "shareVote");
							if (b != null)
							{
								ml.putValue((byte) 1, String.valueOf(b));
							}
							JsonObject jobject = readObject(settings, "roleBasedFieldIds");
							if (jobject != null)
							{
								// Nested objects are stored as their JSON text.
								ml.putValue((byte) 9, jobject.toString());
							}
							jobject = readObject(settings, "roleSettings");
							if (jobject != null)
							{
								ml.putValue((byte) 13, jobject.toString());
							}
							b = readBoolean(settings, "hideEmptySectionInForm");
							if (b != null)
							{
								ml.putValue((byte) 17, String.valueOf(b));
							}
							String s = readTrimmed(settings, "formPageName");
							if (!TextUtils2.isNullOrEmpty(s))
							{
								ml.putValue((byte) 18, String.valueOf(s));
							}
							s = readTrimmed(settings, "formSectionColor");
							if (!TextUtils2.isNullOrEmpty(s))
							{
								ml.putValue((byte) 19, String.valueOf(s));
							}
							b = readBoolean(settings, "formHeaderFooter");
							if (b != null)
							{
								ml.putValue((byte) 20, String.valueOf(b));
							}
						}
						groups[i] = group;
					}
				}
			}
		}
		else
		{
			// parse options
			JsonArray options = readArray(jForm, "options");
			if (options != null)
			{
				groups = new Field2[options.size()];
				for (int i = 0; i < groups.length; i++)
				{
					groups[i] = new Field2((byte) 32, options.getString(i));
				}
			}
		}
		// create the form
		Template form = new Template(type, null, new FieldGroup(title, attachments, groups));
		// Tokens are split on commas and trimmed, and later tokens overwrite earlier ones for the
		// same slot. For example, "onBegin, freeze" sets slot 88 to "1" and slot 86 to "0", while
		// "onSend,onView" leaves slot 88 as "2".
		String settings = readString(jForm, "settings");
		if (settings != null)
		{
			for (String sp : TextUtils2.splitTrimmed(settings, ","))
			{
				switch (sp)
				{
				case "onSend":
					form.values.putValue((byte) 88, String.valueOf(0));
				break;
				case "onBegin":
					form.values.putValue((byte) 88, String.valueOf(1));
				break;
				case "onView":
					form.values.putValue((byte) 88, String.valueOf(2));
				break;
				case "freeze":
					form.values.putValue((byte) 86, String.valueOf(0));
				break;
				case "autoDelete":
					form.values.putValue((byte) 86, String.valueOf(1));
				break;
				default:
					// Unlisted tokens are looked up in fieldFlags. A match is stored with a null
					// value as a presence marker, and unknown tokens are ignored.
					Byte property = fieldFlags.backward.get(sp);
					if (property != null)
					{
						form.values.putValue(property, null);
					}
				}
			}
		}
		// Each key is copied verbatim into its slot, and only when present.
		putString(jForm, "afterTime", form, (byte) 89);
		putString(jForm, "inputMin", form, (byte) 94);
		putString(jForm, "inputMax", form, (byte) 84);
		putString(jForm, "formName", form, (byte) 97);
		putString(jForm, "formDesc", form, (byte) 102);
		putString(jForm, "formWebInit", form, (byte) 113);
		putString(jForm, "formWebValidate", form, (byte) 114);
		putString(jForm, "formWebDelete", form, (byte) 115);
		putString(jForm, "formWebRefresh", form, (byte) 118);
		putString(jForm, "formImage", form, (byte) 103);
		putString(jForm, "formPalette", form, (byte) 104);
		putString(jForm, "evraLioId", form, (byte) 107);
		putString(jForm, "prevEvraLioId", form, (byte) 109);
		putString(jForm, "enterpriseId", form, (byte) 112);
		putString(jForm, "printPreview", form, (byte) 119);
		putJoinedList(jForm, "footer", form, (byte) 110);
		putJoinedList(jForm, "header", form, (byte) 116);
		// Stored only when the object exists and its text is non-empty.
		JsonObject enterpriseSettings = jForm.getObject("enterpriseSettings");
		String es = enterpriseSettings == null ? null : enterpriseSettings.toString();
		if (!TextUtils2.isNullOrEmpty(es))
		{
			form.values.putValue((byte) 111, es);
		}
		JsonObject functions = jForm.getObject("functionStore");
		if (functions != null)
		{
			Map<String, ClientInfo> functionMap = new LinkedHashMap<String, ClientInfo>();
			// Entries that are not objects are skipped. A later function with a repeated name
			// replaces the value but keeps the first entry's position in the map.
			for (String key : functions.keys())
			{
				JsonObject jFunction = functions.getObject(key);
				if (jFunction == null)
				{
					continue;
				}
				ClientInfo cl = new ClientInfo(jFunction);
				functionMap.put(cl.name, cl);
			}
			form.clients = functionMap;
		}
		return form;
	}

	/**
	 * Packs type-specific fields into one ListSerializer string whose order readers must match.
	 * Type 37 gives lat, lng, name, address, and type 44 gives image, title, desc, text. Types
	 * accepted by ProtocolConstants.isOfType get fileName and fileLen, then extras by type. Any
	 * other type yields null.
	 */
	public static Field2 parseAttachment(JsonObject jAttach)
	{
		String cts = jAttach.get("type").getAsString();
		byte type = contentTypes.backward.get(cts).byteValue();
		if (type == 37)
		{
			ListSerializer ls = new ListSerializer();
			ls.appendDouble(readDouble(jAttach, "lat"));
			ls.appendDouble(readDouble(jAttach, "lng"));
			ls.appendString(readTrimmed(jAttach, "name"));
			ls.appendString(readTrimmed(jAttach, "address"));
			return new Field2(type, ls.toString());
		}
		if (type == 44)
		{
			ListSerializer ls = new ListSerializer();
			ls.appendString(readTrimmed(jAttach, "image"));
			ls.appendString(readTrimmed(jAttach, "title"));
			ls.appendString(readTrimmed(jAttach, "desc"));
			ls.appendString(readTrimmed(jAttach, "text"));
			return new Field2(type, ls.toString());
		}
		if (ProtocolConstants.isOfType(type))
		{
			ListSerializer ls = new ListSerializer();
			ls.appendString(readTrimmed(jAttach, "fileName"));
			// Writes 0 when isNull reports the length as null.
			ls.appendLong(!jAttach.isNull("fileLen") ? jAttach.get("fileLen").getAsLong() : 0L);
			// Types 36 and 35 add width and height, 42 and 34 add title and desc, and 43 adds
			// name, ext and mime. Other accepted types stop after the length.
			if (type == 36 || type == 35)
			{
				ls.appendInt(readInt(jAttach, "width"));
				ls.appendInt(readInt(jAttach, "height"));
			}
			else if (type == 42 || type == 34)
			{
				ls.appendString(readTrimmed(jAttach, "title"));
				ls.appendString(readTrimmed(jAttach, "desc"));
			}
			else if (type == 43)
			{
				ls.appendString(readTrimmed(jAttach, "name"));
				ls.appendString(readTrimmed(jAttach, "ext"));
				ls.appendString(readTrimmed(jAttach, "mime"));
			}
			return new Field2(type, ls.toString());
		}
		return null;
	}

	/**
	 * Copies one string from the JSON into a Template slot only when readString finds it.
	 */
	public static void putString(JsonObject jForm, String community, Marker form, byte slot)
	{
		String word = readString(jForm, community);
		if (word != null)
		{
			((Template) form).values.putValue(slot, word);
		}
	}

	/**
	 * Flattens an object into alternating keys and values in keys() order. For example,
	 * {"a":"1","b":"2"} becomes "a,1,b,2". Pairs whose value getString returns null are skipped,
	 * and nothing is stored if no pair is kept.
	 */
	public static void putJoinedList(final JsonObject js, String name, Marker form, byte slot)
	{
		JsonObject obj = js.getObject(name);
		String str = null;
		if (obj != null)
		{
			for (String s : obj.keys())
			{
				String value = obj.getString(s);
				if (s != null && value != null)
				{
					if (str == null)
					{
						// The first kept pair starts the string without a leading comma, and each
						// later pair is prefixed with one.
						str = "";
					}
					else
					{
						str = str + ",";
					}
					str += s + "," + value;
				}
			}
		}
		if (!TextUtils2.isNullOrEmpty(str))
		{
			((Template) form).values.putValue(slot, str);
		}
	}

	/**
	 * Does nothing when json is null or the array is missing or empty. Otherwise each element is
	 * appended as a string in array order, and the serialized list replaces any earlier value in
	 * the slot.
	 */
	public static void putArrayValues(JsonObject json, String name, ByteStringMap mcl, byte property)
	{
		if (json == null)
			return;
		JsonArray array = readArray(json, name);
		if (array != null && array.size() > 0)
		{
			ListSerializer ls = new ListSerializer();
			for (int i = 0; i < array.size(); i++)
			{
				ls.appendString(array.getString(i));
			}
			mcl.putValue(property, ls.toString());
		}
	}
}
