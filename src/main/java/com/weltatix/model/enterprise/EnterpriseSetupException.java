/*
 * An unchecked exception carrying an ErrorCode and string arguments. toGsonObj turns it into a
 * JSON object with the numeric code under "errorCode" and the arguments under "args", and
 * fromGsonObj rebuilds it from one. getMessage shows the enum name followed by the arguments.
 */
package com.weltatix.model.enterprise;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import app.serialization.JsonArray;
import app.serialization.JsonObject;

import java.util.Arrays;

public class EnterpriseSetupException extends RuntimeException {
	
	public final ErrorCode errorCode;
	public final String[] args;

	public EnterpriseSetupException(ErrorCode errorCode, String... args) {
		this.errorCode = errorCode;
		this.args = args;
	}
	
	/**
	 * A null argument becomes JSON null, and a null args array gives an empty list. Any exception
	 * while building makes this return null instead of throwing.
	 */
	public JsonObject toGsonObj() {
		try {
			com.google.gson.JsonArray argList = new com.google.gson.JsonArray();
			if (args != null) {
				for (String arg : args)
					argList.add(((arg == null)? JsonNull.INSTANCE : new JsonPrimitive(arg)));
			}
			JsonObject gsonObj = new JsonObject();
			Integer code = errorCode.code;
			com.google.gson.JsonObject members = gsonObj.json;
			members.addProperty("errorCode", code);
			gsonObj.json.add("args", argList);
			return gsonObj;
		} catch (Exception ex) {
			return null;
		}
	}
	
	@Override
	public String getMessage() {
		// E.g. LIMIT_EXCEEDED with "Post" and "5" gives LIMIT_EXCEEDED[Post, 5]; with no arguments
		// it gives just LIMIT_EXCEEDED.
		return errorCode + ((args == null || args.length == 0)? "" :
			Arrays.toString(args));
	}
	
	/**
	 * The numbers, not the names, travel in JSON, and fromGsonObj takes the first value with a
	 * matching code.
	 */
	public enum ErrorCode {
		//----------------------------------------------
		// ENTERPRISE ERROR CODES
		//----------------------------------------------
		
		SECTION_MISSING(10),

		DUPLICATE_VALUE(30),

		INVALID_VALUE(50),

		ENTERPRISE_EDIT_LOCK(60),

		LIMIT_EXCEEDED(70),

		INVALID_ENTERPRISE_ID(80),

		REQUIRED_FIELD_MISSING(90),

		INVALID_ACCESS(100),

		PLAN_MISSING(120),
		
		ENTERPRISE_MODIFY(130),

		ENTERPRISE_SEALED(140),

		INVALID_POST_OPTION(150),
		
		INVALID_POST_OPTION_CATEGORY(151),
		INVALID_POST_OPTION_CHANNEL(152),

		OOPS(200);
		
		public int code;
		
		ErrorCode(int code) {
			this.code = code;
		}
	}
	
	/**
	 * Null input gives null, and a null args array gives no arguments. A code matching no
	 * ErrorCode throws a checked Exception.
	 */
	public static EnterpriseSetupException fromGsonObj(JsonObject gsonObj)
		throws Exception {
		if (gsonObj == null)
			return null;
		
		int errCode = gsonObj.get("errorCode").getAsInt();
		
		ErrorCode[] ecArray = ErrorCode.values();
		for (ErrorCode ec : ecArray) {
			if (ec.code == errCode) {
				JsonArray strArray = gsonObj.getJsonArray("args");
				String[] args = new String[
					(strArray == null)? 0 : strArray.size()
				];
				for (int i = 0; i < args.length; i++)
					args[i] = strArray.getString(i);
				
				return new EnterpriseSetupException(ec, args);
			}
		}
		
		throw new Exception("Invalid error code");
	}
}
