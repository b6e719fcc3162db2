package app.notification;

/**
 * Shows a text notification with the given message.
 */
public final class StringTask implements Runnable {

  public final String accountId;

  public StringTask(String id) {
    accountId = id;
  }

  @Override
  public void run() {
    (new ChatNotification(accountId, null)).show();
  }
}
