/*
 * Maps a token to the set of row ids recorded for it.
 */
package app.chat.cursor;

import app.token.Token;
import app.util.LongSet;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChatStateMap {

	public Map<Token, LongSet> states = new LinkedHashMap<>();

}
