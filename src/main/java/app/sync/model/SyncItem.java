/*
 * Item contract that adds a key, a protocol descriptor and a name to ItemSource.
 */
package app.sync.model;

import contact.ProtocolMarker;
import app.model.ItemSource;

public interface SyncItem extends ItemSource {
   String getKey();

   ProtocolMarker getDescriptor();

   String getName();
}
