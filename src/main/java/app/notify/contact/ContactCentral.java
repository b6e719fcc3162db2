package app.notify.contact;

import app.binary.ByteReader;
import app.facet.db.FacetRecord;
import app.notify.SaveAction;
import app.sync.model.KeyHolder;
import app.sync.model.SyncItem;
import app.sync2.Module;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolConstants;

/**
 * The contacts, groups and channels the device follows: kept in memory by the registry and stored
 * by the updater. Facet records go to the facet store instead.
 */
public class ContactCentral extends Module {

	public ContactRegistry registry = new ContactRegistry();
	public ContactDatabase updater = new ContactDatabase(registry);

	/**
	 * Reads a record as sent with signal 75: the id, then the fields of the kind the id names
	 * (single contact, facet, or else group or channel).
	 */
	public static SyncItem createEntry(DataInput dataInput) {
		Token contactId = ((ByteReader) dataInput).readId();
		if (ProtocolConstants.isFacetToken(contactId)) {
			return new FacetRecord(contactId, dataInput);
		}
		if (ProtocolConstants.isUserToken(contactId)) {
			return new ChatContact(contactId, dataInput);
		}
		return new ChannelContact(contactId, dataInput);
	}

	public SaveAction acceptContact(ContactEntry entry) {
		if (entry instanceof FacetRecord) {
			return SyncService.INSTANCE.facetCentral.facetDb.upsertFacet((FacetRecord) entry);
		}
		return updater.saveContact(entry);
	}

	/**
	 * Adds a contact held only as a snapshot (the data asked for while it was not in the store)
	 * to the store; one already stored, or with no snapshot, is left as it is.
	 */
	public void addContact(Token contactId) {
		if (contains(contactId)) return;
		KeyHolder snap = SyncCentral.fetchSnap(contactId, false);
		if (snap != null && snap.item instanceof ContactEntry) {
			acceptContact((ContactEntry) snap.item);
		}
	}

	public void removeContact(Token contactId) {
		updater.removeContact(contactId);
	}

	public SyncItem findContact(Token contactId) {
		// A facet is found where acceptContact keeps it, in the facet store.
		if (ProtocolConstants.isFacetToken(contactId)) {
			return (SyncItem) SyncService.INSTANCE.facetCentral.findFacet(contactId);
		}
		return registry.findEntry(contactId);
	}

	public boolean contains(Token contactId) {
		return registry.contains(contactId);
	}

	@Override
	public void onLoad() {
		// Clears memory before reloading so rows deleted from disk do not linger.
		registry.clear();
		updater.loadContacts();
	}

	@Override
	public void onReset() {
		updater.reset();
		registry.clear();
	}

	@Override
	public String getName() {
		return "DbContactCentral";
	}
}
