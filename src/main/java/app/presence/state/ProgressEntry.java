/*
 * Holds one progress value, which may be null, together with the stamp it was recorded under.
 */
package app.presence.state;

public class ProgressEntry
{
  public final Integer progress;
  public final long timestamp;

  public ProgressEntry(Integer progress, long timestamp)
  {
    this.progress   = progress;
    this.timestamp  = timestamp;
  }
}
