package server;

import app.model.ref.Version;
import app.token.Token;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in server (not part of the app): the phone directory side of the loopback server. A user's
 * contacts roster (63) holds the registered users whose numbers are in the user's phone directory,
 * and those the user added by hand, less those the user deleted. It is made again when the
 * directory changes and when someone in it registers.
 */
public class Directory {

    public final ServerState state;
    public final ChatServer chat;

    public Directory(ServerState state, ChatServer chat) {
        this.state = state;
        this.chat = chat;
    }

    public void rebuildContacts(ServerState.Account account) {
        Set<Token> contacts = new LinkedHashSet<>(account.addedContacts);
        for (Version number : account.phoneDir) {
            ServerState.Account other = state.accountsByPhone.get(ServerState.phoneKey(number.major, number.minor));
            if (other != null && other != account && !account.deletedContacts.contains(other.id)) {
                contacts.add(other.id);
            }
        }
        ServerState.Roster roster = account.roster(ServerState.CONTACTS);
        if (!contacts.equals(roster.ids)) {
            roster.ids.clear();
            roster.ids.addAll(contacts);
            chat.rosterChanged(account, ServerState.CONTACTS);
        }
    }

    /**
     * An account registered (or took a new number): the users who have the number get it as a
     * contact.
     */
    public void numberRegistered(ServerState.Account account) {
        Version number = new Version(account.countryCode, account.nationalNumber);
        for (ServerState.Account other : state.accounts.values()) {
            if (other != account && other.phoneDir.contains(number)) {
                rebuildContacts(other);
            }
        }
    }
}
