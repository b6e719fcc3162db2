/*
 * Wraps channel browse results in one of four viewer modes and writes them to a packet. Each
 * factory picks a mode string and sets either data or, in the deprecated overload, itemPickerLine.
 * addTo writes the mode string first and chooses the rest of the layout by comparing that string,
 * so the factory strings and the addTo branches must match exactly.
 */
package com.weltatix.dto.rpc;

import app.serialization.JsonArray;
import com.google.gson.JsonNull;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.serialization.JsonObject;
import app.binary.PacketBuilder;

public class DtoBrowseChannelResult extends JsonEntity
{
    public static final String STR_Categories = "categories";

    public JsonObject data;
    public String dataViewerMode;
    /**
     * Transient, so it stays out of JSON serialization; only the Item picker branch of addTo
     * writes it.
     */
    public transient ProtocolMarker itemPickerLine;

    public static DtoBrowseChannelResult createAdvSearchResult(JsonObject data)
    {
        DtoBrowseChannelResult res = new DtoBrowseChannelResult();
        res.dataViewerMode = "Advanced search";
        res.data = data;
        return res;
    }

    /**
     * Stores the array under the categories key, which the Catalog branch of addTo reads back.
     */
    public static DtoBrowseChannelResult createCatalog(JsonArray categories)
    {
        DtoBrowseChannelResult res = new DtoBrowseChannelResult();

        res.dataViewerMode = "Catalog";
        JsonObject json = new JsonObject();
        json.put(STR_Categories, categories);
        res.data = json;
        return res;
    }

    public static DtoBrowseChannelResult createItemPicker(JsonObject data)
    {
        DtoBrowseChannelResult res = new DtoBrowseChannelResult();

        res.dataViewerMode = "Item picker";
        res.data = data;
        return res;
    }

    public static DtoBrowseChannelResult createPostPicker(JsonObject data)
    {
        DtoBrowseChannelResult res = new DtoBrowseChannelResult();

        res.dataViewerMode = "Post picker";
        res.data = data;
        return res;
    }

    @Deprecated
    public static DtoBrowseChannelResult createItemPicker(ProtocolMarker itemPickerLine)
    {
        DtoBrowseChannelResult res = new DtoBrowseChannelResult();

        res.dataViewerMode = "Item picker";
        res.itemPickerLine = itemPickerLine;

        return res;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        PacketBuilder buff = (PacketBuilder) h;
        buff.appendString(dataViewerMode);

        // For Advanced search, data is wrapped in a one-element JSON array and written as that
        // array's string, or as a null string when data is null.
        if("Advanced search".equals(dataViewerMode)) {
            String json = null;

            if(data != null) {
                JsonArray array = new JsonArray();
                array.add(data == null ? JsonNull.INSTANCE : data.json);
                json = array.toString();
            }

            buff.appendString(json);
        }
        else if("Post picker".equals(dataViewerMode)) {
            buff.appendString(data != null ? data.toString() : null);
        }
        else if("Item picker".equals(dataViewerMode)) {
            buff.appendMessage(itemPickerLine);
        }
        else if("Catalog".equals(dataViewerMode))
        {
            // For Catalog, a nested message holds a flag byte and, when categories exist, an int
            // count followed by one string per category. For two categories that is byte 1, int 2,
            // then two strings.
            PacketBuilder subBuff = new PacketBuilder();

            JsonArray categories = data == null ? null :
                    new JsonArray(data.get(STR_Categories).getAsJsonArray());

            if(categories == null)
                subBuff.appendByte((byte) 0); // 0 = no categories
            else {
                final int len = categories.size();
                subBuff.appendByte((byte) 1); // 1 = count and categories follow
                subBuff.appendInt(len);
                for (int i = 0; i < len; i++)
                    subBuff.appendString(categories.getObject(i).toString());
            }
            buff.appendMessage(subBuff);
        }
        // A mode that matches no branch, including a null mode, leaves only the mode string
        // written.
        return buff;
    }
}
