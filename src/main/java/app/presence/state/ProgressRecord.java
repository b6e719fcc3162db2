package app.presence.state;

import app.task.core.Task;

public class ProgressRecord implements ProgressState
{
  public Integer progress;
  public Task task;

  // Don't report every change.
  public int lastReported = 0;

  public synchronized Integer getProgress()
  {
    return progress;
  }

  // Returns true if the value should be reported.
  public synchronized boolean setProgress(Integer newIdx)
  {
    // Clamp to 100 when done.
    if (newIdx >= 100)
    {
      this.progress = 100;
      return true;
    }

    this.progress = newIdx;

    // Only multiples of 4 that differ from the last one reported are reported; for example, 8, 9
    // and 8 report true, false and false.
    if (((newIdx % 4) == 0) &&
        (newIdx != lastReported))
    {
      lastReported = newIdx;
      return true;
    }

    return false;
  }

  public synchronized void setTask(Task task)
  {
    this.task = task;
  }
}
