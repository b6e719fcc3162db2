/*
 * Maps string keys to ProgressRecord objects under the registry's lock. getOrCreate makes a record
 * on first use, get and remove never create one, and describeProgress writes every entry as text.
 */
package app.presence.state;

import app.util.TextBuilder;

import java.util.HashMap;
import java.util.Map;

public class ProgressRegistry
{
  public Map<String, ProgressRecord> progressByKey;

  public ProgressRegistry()
  {
    progressByKey = new HashMap<String, ProgressRecord>();
  }

  public synchronized ProgressRecord getOrCreate(String key)
  {
    ProgressRecord record = progressByKey.get(key);

    if (record == null)
    {
      record = new ProgressRecord();
      progressByKey.put(key, record);
    }

    return record;
  }

  public synchronized ProgressState get(String key)
  {
    return progressByKey.get(key);
  }

  public synchronized void remove(String key)
  {
    progressByKey.remove(key);
  }

  public synchronized boolean hasEntries()
  {
    return !progressByKey.isEmpty();
  }

  public synchronized void describeProgress(TextBuilder tb)
  {
    tb.appendEscaped("ProgressCentral");

    boolean needNewLine = false;

    for (Map.Entry<String, ProgressRecord> entry : progressByKey.entrySet())
    {
      if (needNewLine)
        tb.append(Character.valueOf('\n'));

      String key = entry.getKey();

      // Keys go straight to the underlying builder, bypassing appendEscaped, and a newline is
      // written only between entries, never after the last one.
      tb.builder.append(key);
      tb.builder.append(" : ");

      ProgressRecord record = entry.getValue();

      tb.append(record);

      needNewLine = true;
    }
  }
}
