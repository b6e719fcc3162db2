/*
 * Holds one cached item: its database row id, id token, name, parsed definition, frame metadata,
 * search key, timestamps and owning enterprise. Only rowId, accessTime and enterpriseId can change
 * after construction, the latter two updated in place by EvraLioCache.
 */
package evralio.cache;

import app.image.BitmapFrameMarker;
import app.model.ItemSource;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.token.Token;

import java.util.LinkedList;
import java.util.List;

public class EvraLioEntry
	implements BitmapFrameMarker, ItemSource
{
		public long rowId;
		public final Token evraLioId;
		public final String name;
		public final Marker definition;
		public final Tagged meta;
		public final String searchKey;
		public long accessTime;
		public final long updateTime;
		public Token enterpriseId;

		public EvraLioEntry (Token evraLioId, String name, Marker definition, Tagged meta, String searchKey, long accessTime, long updateTime, Token enterpriseId) {
			this.evraLioId = evraLioId;
			this.name = name;
			this.definition = definition;
			this.meta = meta;
			this.searchKey = searchKey;
			this.accessTime = accessTime;
			this.updateTime = updateTime;
			this.enterpriseId = enterpriseId;
		}

		@Override
		public List<Object> items () {
			final List<Object> ls = new LinkedList<>();
			ls.add(rowId);
			ls.add(name);
			ls.add(evraLioId);
			ls.add(searchKey);
			ls.add(updateTime);
			ls.add(enterpriseId);
			return ls;
		}
}
