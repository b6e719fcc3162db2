/*
 * Answers an attachment menu request with either a bare failure or a JSON menu. On success addTo
 * builds a JSON object from labels, post tokens, their update times, wallpaper, plugin prefix and
 * update time, writes it as one string inside a nested message, and appends that message. On
 * failure it passes null to appendMessage.
 */
package com.weltatix.dto.rpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.serialization.JsonEntity;
import app.binary.PacketBuilder;
import app.token.Token;

import java.util.Map;

public class DtoGetAttachmentMenu extends JsonEntity
{
    /**
     * True only for instances built by the five-argument constructor; every menu field below is
     * null otherwise.
     */
    public final boolean result;

    // Result found fields.
    public final String labels;
    public final Map<Token, Long> postIdSet;
    public final String wallpaper;
    public final String pluginPrefix;
    public final Long updateTime;

    public static DtoGetAttachmentMenu createFailure() {
        return new DtoGetAttachmentMenu();
    }

    /**
     * The pollSet map is stored as postIdSet. addTo iterates it without a null check whenever
     * result is true, so it must be non-null.
     */
    public static DtoGetAttachmentMenu createSuccess(String labels,
                                                     Map<Token, Long> pollSet,
                                                     String wallpaper,
                                                     String pluginPrefix,
                                                     Long updateTime) {
        return new DtoGetAttachmentMenu(labels, pollSet, wallpaper, pluginPrefix, updateTime);
    }

    public DtoGetAttachmentMenu() {
        result = false;
        labels = null;
        postIdSet = null;
        wallpaper = null;
        pluginPrefix = null;
        updateTime = null;
    }

    public DtoGetAttachmentMenu(String labels, Map<Token, Long> postIdSet, String wallpaper, String pluginPrefix, Long updateTime) {
        this.result = true;
        this.labels = labels;
        this.postIdSet = postIdSet;
        this.wallpaper = wallpaper;
        this.pluginPrefix = pluginPrefix;
        this.updateTime = updateTime;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker h)
    {
        PacketBuilder buff = null;

        if (result)
        {
            JsonArray pollArts = new JsonArray();
            JsonArray evraLioUpdateTimes = new JsonArray();

            // Each entry adds its token string to Posts and an object pairing EvraLioId with
            // EvraLioTime to PostsUpdateTime. For example, one entry with value 5 gives one id in
            // Posts and one object whose EvraLioTime is 5.
            for (Map.Entry<Token, Long> entry : postIdSet.entrySet()) {
                Token key = entry.getKey();
                pollArts.add(key.toString());
                JsonObject evraLioTime = new JsonObject();
                evraLioTime.addProperty("EvraLioId", key.toString());
                evraLioTime.addProperty("EvraLioTime", entry.getValue());
                evraLioUpdateTimes.add(evraLioTime);
            }

            JsonObject menu = new JsonObject();
            menu.addProperty("Labels", labels);
            menu.add("Posts", pollArts);
            menu.add("PostsUpdateTime", evraLioUpdateTimes);
            menu.addProperty("Wallpaper", wallpaper);
            // A null updateTime passed to addProperty stores a JsonNull under that key.
            menu.addProperty("UpdateTime", updateTime);
            menu.addProperty("PluginPrefix", pluginPrefix);
            String json = menu.toString();
            buff = new PacketBuilder();
            buff.appendString(json);

            if(ActivityLauncher.jsonLogger.featureEnabled) {
                buff.appendField("json", json);
            }
        }

        ((PacketBuilder) h).appendMessage((ProtocolMarker) buff);

        if(ActivityLauncher.jsonLogger.featureEnabled) {
            ((PacketBuilder) h).appendField("line", buff != null ? buff.describe() : null);
        }

        return h;
    }
}
