/*
 * Sorts table rows, each a list of values, by the string form of element 1 in ascending order. A
 * null row sorts before any non-null row, and each non-null row needs at least two elements.
 */
package app.debug.dashboard;

import java.util.Comparator;
import java.util.List;

public class SecondColumnComparator implements Comparator {

    public SecondColumnComparator(StatsFragment fragment)
    {
    }

    public int compare(Object arg0, Object arg1) {
      if (arg0 == null && arg1==null) {
        return 0;
      }
      if (arg0 == null) {
        return -1;
      }
      if (arg1 == null) {
        return 1;
      }
      
      List<Object> llCatLogEntry0 = (List<Object>)arg0;
      List<Object> llCatLogEntry1 = (List<Object>)arg1;
  
      return llCatLogEntry0.get(1).toString().compareTo(llCatLogEntry1.get(1).toString());
    }
}
