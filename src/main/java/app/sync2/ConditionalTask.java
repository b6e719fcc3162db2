/*
 * For a Token that SyncCentral reports as archived, adds it back to the contacts and then clears
 * its archived mark; other Tokens are left alone.
 */
package app.sync2;

import app.token.Token;

public final class ConditionalTask implements Runnable {
    public final Token target;

    public ConditionalTask(Token target) {
        this.target = target;
    }

    @Override
    public void run() {
        if (SyncCentral.isArchived(target)) {
            SyncService.INSTANCE.contacts.addContact(target);
            SyncCentral.clearArchived(target);
        }
    }
}
