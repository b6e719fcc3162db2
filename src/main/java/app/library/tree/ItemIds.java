/*
 * Hands out item ids. Each distinct token gets a sequential id starting at 1, and fixed codes map
 * into two descending ranges just below Long.MAX_VALUE.
 */
package app.library.tree;

import app.token.Token;
import java.util.HashMap;
import java.util.Map;

public class ItemIds {

  public static Map<Token, Long> idMap = new HashMap<>();
  public static long nextId = 1L;

  static public synchronized long idFor(Token token) {

    Long id = idMap.get(token);
    if (id == null) {
      id = nextId++;
      idMap.put(token, id);
    }
    return id;
  }

  static public long idFromInt(int value) {

    return Long.MAX_VALUE - value;
  }

  static public long idFromLong(long value) {

    // Example: idFromInt(3) is MAX-3, while idFromLong(3) is MAX-1003.
    return Long.MAX_VALUE - 1000 - value;
  }

}
