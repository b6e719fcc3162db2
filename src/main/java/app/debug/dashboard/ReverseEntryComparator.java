/*
 * Orders log entries newest first by passing the two timestamps to Utils.compareNullable in
 * swapped order. A null argument compares as equal to anything.
 */
package app.debug.dashboard;

import app.util.Utils;
import app.ui.AppLogger;

import java.util.Comparator;

public class ReverseEntryComparator implements Comparator {

    public ReverseEntryComparator(LogFragment fragment)
    {
    }

    public int compare(Object arg0, Object arg1) {
      if (arg0 == null || arg1==null) {
        return 0;
      }
      
      AppLogger.LogEntry llCatLogEntry0 = (AppLogger.LogEntry)arg0;
      AppLogger.LogEntry llCatLogEntry1 = (AppLogger.LogEntry)arg1;
  
      return Utils.compareNullable(llCatLogEntry1.timestamp, llCatLogEntry0.timestamp);
    }
}
