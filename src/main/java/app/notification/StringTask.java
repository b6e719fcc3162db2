package app.notification;

/**
 * Runs an attachment download for the given account id.
 */
public final class StringTask implements Runnable {

  public final String accountId;

  public StringTask(String id) {
    accountId = id;
  }

  @Override
  public void run() {
    (new AttachmentDownloader(accountId, null)).downloadAttachments();
  }
}
