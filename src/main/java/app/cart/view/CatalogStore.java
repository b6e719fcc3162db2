/*
 * Opens the catalog picker from intent extras combined with a serialized payload, and holds cart
 * entries in a lazily created singleton. handleCatalogIntent decodes poll states through their
 * handshake keys and rebuilds the incoming selection with those states before launching.
 * openCatalog parses products from the payload and either opens the catalog directly or, when a
 * selection exists, sends a MixSharedPollsRequest. Both paths read a nested buffer, so input must
 * be a ByteReader. The singleton keeps entries keyed by item id, in insertion order.
 */
package app.cart.view;

import android.content.Intent;
import android.os.Bundle;

import app.sync.request.MixSharedPollsRequest;
import app.sync2.SyncService;
import app.binary.ByteReader;
import app.contact.activity.ActionBarActivityBase;
import app.menu.Product;
import app.poll.vote.PollState;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.message.HandshakeState;
import contact.DataInput;

import com.lorvalix.R;
import com.weltatix.gson.GsonException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogStore
{
  public static CatalogStore instance;

  public static CatalogItemSet sharedItems = new CatalogItemSet();

  public CatalogItemSet items;

  public static void handleCatalogIntent(ActionBarActivityBase context, Intent pickerIntent,
                                         DataInput input, boolean add)
  {
    Token pollId = ActivityLauncher.pollIdFromString(pickerIntent.getStringExtra("channelId"));
    Bundle path = pickerIntent.getBundleExtra("CellPath");
    int maxSelectCount = pickerIntent.getIntExtra("maxSelection", 0);
    String singleQtyMode = pickerIntent.getStringExtra("singleQtyMode");

    ArrayList<CartItem> newSelection = pickerIntent.getParcelableArrayListExtra("Selection");
    ArrayList<Product> categories = (ArrayList<Product>) pickerIntent.getSerializableExtra("categoryBuilderJson");

    Map<Token,PollState> schemas = new HashMap<>();

    // The nested buffer holds the poll count, one int that is read and skipped, the handshake
    // count, each handshake as a token plus its state, and then each poll as a token plus a data
    // buffer.
    ByteReader sch = (ByteReader) ((ByteReader) input).readBuffer();

    int nPolls = sch.readInt();

    // value not used
    sch.readInt();

    int nSchemas = sch.readInt();

    Map<Token,HandshakeState> handshakes = new HashMap<>(nSchemas);

    for (int i = 0; i < nSchemas; ++i)
    {
      handshakes.put(Token.parseToken(sch), new HandshakeState(sch));
    }

    for (int i = 0; i < nPolls; ++i)
    {
      // The poll's token picks a handshake read above, whose key and cipher decode the data. The
      // poll state is then stored under its decoded creator id, not under this token.
      HandshakeState hsState = handshakes.get(Token.parseToken(sch));

      DataInput data = sch.readBuffer();

      PollState pollState = PollState.create(hsState.key, hsState.cipher, data);

      schemas.put(pollState.getCreatorId(), pollState);
    }

    ArrayList<CartItem> selection = new ArrayList<>(newSelection.size());

    for (CartItem item : newSelection)
    {
      // Each selected item is matched to a decoded state by its itemId and rebuilt under the
      // creator id, keeping quantity and price; when it had no attributes, a fresh empty map is
      // used.
      PollState pollState = schemas.get(item.itemId);

      Map<String,String> options = item.attributes;

      if (options == null)
      {
        options = new HashMap<>();
      }

      selection.add(new CartItem(pollState.getCreatorId(), pollState, item.quantity, item.price, options));
    }

    ActivityLauncher.openCatalog(context, pollId, path, maxSelectCount,
                                 categories, selection, singleQtyMode, pickerIntent, add);
  }

  /**
   * Returns true only after opening the catalog directly, which happens when products were parsed
   * and no selection exists. With both products and a selection, it sends the request and returns
   * false. Missing or drained input returns false without a message. A false flag, or no parsed
   * products, shows the no-data toast.
   */
  public static boolean openCatalog(ActionBarActivityBase context, DataInput input,
                                    Intent pickerIntent, ArrayList<CartItem> newSelection, String singleQtyMode, boolean add)
  {
    if ((input != null) && ((ByteReader)input).hasRemaining())
    {
      Token pollId = ActivityLauncher.pollIdFromString(pickerIntent.getStringExtra("channelId"));
      Bundle path = pickerIntent.getBundleExtra("CellPath");
      int maxSelectCount = pickerIntent.getIntExtra("maxSelection", 0);

      ByteReader sch = (ByteReader) ((ByteReader) input).readBuffer();

      if (sch.readBoolean()) {
        int count = sch.readInt();

        List<Product> list = new ArrayList<>();

        for (int i = 0; i < count; i++) {
          try {
            // A product that fails to parse is logged and skipped, so the list can be shorter than
            // count.
            list.add(Product.parse(sch.readString()));
          } catch (GsonException e) {
            AppLogger.logError(e, "onCatalogPrepare");
          }
        }

        if (list.isEmpty() || ((newSelection == null) || newSelection.isEmpty())) {
          if (!list.isEmpty()) {
            ActivityLauncher.openCatalog(context, pollId, path, maxSelectCount,
                                         list, newSelection, singleQtyMode, pickerIntent, add);

            return true;
          }
        }
        else {
          if (!newSelection.isEmpty()) {
            Token[] pollIds = new Token[newSelection.size()];
            int i = 0;

            for (CartItem item : newSelection) {
              pollIds[i] = item.itemId;

              ++i;
            }

            new MixSharedPollsRequest(context.getActivityId(), pollIds,
                                      pollId, path, maxSelectCount, list, newSelection,
                                      singleQtyMode).send();
          }

          return false;
        }
      }

      AndroidUtils.makeCenteredToast(SyncService.INSTANCE.context.getString(R.string.str_no_catalog_data));
    }

    return false;
  }

  /**
   * A repeated item id replaces the earlier entry but keeps its original position.
   */
  public Map<Token,CartItem> entries = new LinkedHashMap<>();

  public static CatalogStore getInstance()
  {
    if (instance == null)
    {
      instance = new CatalogStore();
    }

    return instance;
  }

  public int getEntryCount()
  {
    return entries.size();
  }

  public List<CartItem> getEntries()
  {
    // Returns a copy, so changes to the returned list do not touch the store.
    return new ArrayList<>(entries.values());
  }

  public void setEntries(List<CartItem> list)
  {
    // Replaces everything; a null list just empties the store.
    entries.clear();

    if (list != null)
    {
      for (CartItem item : list)
      {
        entries.put(item.itemId, item);
      }
    }
  }

  public void putEntry(CartItem item)
  {
    // A null item or one with zero or negative quantity is ignored, so an existing entry with that
    // id is kept, not removed.
    if ((item != null) && (item.quantity > 0.0))
    {
      entries.put(item.itemId, item);
    }
  }

  public CartItem getEntry(Token itemId)
  {
    return entries.get(itemId);
  }
}
