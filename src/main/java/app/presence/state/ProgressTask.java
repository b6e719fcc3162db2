/*
 * A Runnable that cancels the Task attached to a ProgressRecord, and does nothing when no task has
 * been set.
 */
package app.presence.state;

import app.task.core.Task;

public class ProgressTask implements Runnable
{
  public final ProgressRecord record;

  public ProgressTask(ProgressRecord record)
  {
    this.record = record;
  }

  @Override
  public void run()
  {
    Task task = record.task;

    if (task != null)
      task.cancel();
  }
}
