/*
 * Builds a chat group or channel entry from its transfer object, deriving a type label such as
 * "Channel / Public" or "Group" and splitting it into the parts that the is* checks read. The
 * constructor copies the DTO's fields into sorted sets and maps, checks the multicast token's kind
 * against the derived type, and caps the labels at five. register() is called afterwards to index
 * the entry in the shared EnterpriseEditor cache by name and, when the entry has one, by multicast
 * id. equals and hashCode cover the content fields but not the key or the cache.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import app.form.field.RecordKey;
import app.token.Token;
import app.token.TypedToken;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.SortedStringSet;
import app.util.Utils;
import app.weekday.Weekdays;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntChannel;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntGroup;

/** A group or channel entry **/
public class ChatGroup extends EditorBase {
    public final EnterpriseEditor cache;
    public String active;
    public Token multicastId;// May be null
    public final String name;
    public final String status;
    public final RecordKey image;
    /**
     * Holds the full type label, such as "Channel / Private", from which typeParts is split.
     */
    public final String label2;
    public final String[] typeParts;
    public final SortedStringSet roles;
    public final SortedStringSet settings;
    public final SortedStringSet showInputBox;
    public final SortedStringSet showInviteLink;
    public final String dataViewer;
    public final String carbonCopy;
    public Token secondaryId;// May be null
    public final SetMap labels;
    public final String alias;

    /** @throws EnterpriseSetupException **/
    public ChatGroup(
        final String key,
        final EnterpriseEditor cache,
        final DtoEntGroup dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        String type;
        // A DtoEntChannel yields "Channel / Public" or "Channel / Private" from its isPublic flag,
        // and any other DTO yields "Group".
        if (dto instanceof DtoEntChannel) {
            final DtoEntChannel channel = (DtoEntChannel)dto;
            final boolean public_ = channel.isPublic;
            final StringBuilder sb = new StringBuilder("Channel / ");
            type = sb.append(public_ ? "Public" : "Private").toString();
        } else {
            type = "Group";
        }

        this.cache = cache;
        active = dto.active;
        name = requireText("Name", dto.name);
        status = dto.status;
        final String image_ = Weekdays.encodeParams(dto.image);
        // A null encoded image builds no RecordKey, so image stays null for entries without an
        // image.
        image = image_ != null ? new RecordKey(image_) : null;
        label2 = type;
        // Splitting on " / " gives ["Channel", "Public"] for a public channel and ["Group"] for a
        // group, and isChannel and isPublicChannel read these parts by position.
        typeParts = type.split(" / ");
        roles = new SortedStringSet(dto.roles);
        settings = new SortedStringSet(dto.settings);
        showInputBox = new SortedStringSet(dto.showInputBox);
        showInviteLink = new SortedStringSet(dto.showInviteLink);
        dataViewer = dto.dataViewer;
        carbonCopy = dto.carbonCopy;
        labels = new SetMap(dto.labels);
        multicastId = Token.parseTokenOrNull(dto.multicastId);
        alias = dto.alias;

    {
        final String[] settings2 = settings.items;
        // The result is not used
        final boolean postVisible = ArrayUtils.containsSortedElement(
                settings2, "Post visible - All parents", true)
            || ArrayUtils.containsSortedElement(
                settings2, "Post visible - Parent", true)
            || ArrayUtils.containsSortedElement(
                settings2, "Post visible - Children", true)
            || ArrayUtils.containsSortedElement(
                settings2, "Post visible - All children", true);
    }

        if (typeParts.length == 0)
            failMissing("Type");
        // A multicast token of kind '3' is accepted only on a public channel or on a type whose
        // first part is "Exchange". Other tokens of type two or three require a channel.
        if (multicastId != null)
            if (((TypedToken) multicastId).kind == '3') {
                if (!isExchange()/*legacy support*/ && !(isChannel() && isPublicChannel()))
                    failInvalid("Type", type);
            } else if (multicastId.isTypeTwoOrThree()) {
                if (!isChannel())
                    failInvalid("Type", type);
        } else if (multicastId.isTypeOne())
            if (!isGroup())
                failInvalid("Type", type);
        // The label map may hold at most five entries, and checkLimit receives both the actual
        // size and that cap.
        checkLimit("Labels", labels.size(), 5);
    }

    /**
     * Names must be unique across the cache. put returns the entry it replaced, so a non-null
     * result reports a duplicate, and by then the new entry has already taken the old one's place
     * in multicastsByName. An entry without a multicast id can be reached only by name.
     */
    @Override public void register() throws EnterpriseSetupException {
        if (cache.multicastsByName.put(name, this) != null)
            failDuplicate("Name", name);
        if (multicastId != null)
            cache.multicastsById.put(multicastId, this);
    }

    @Deprecated
    public final boolean isExchange() {
        return typeParts.length >= 1 && typeParts[0].equals("Exchange");
    }

    public boolean isGroup() {
        return typeParts[0].equals("Group");
    }

    public boolean isChannel() {
        return typeParts.length >= 1 && typeParts[0].equals("Channel");
    }

    /**
     * Reads the second type part, so "Channel / Public" is public while "Channel / Private" and
     * "Group", which has only one part, are not. An Exchange type counts as public whatever
     * follows it.
     */
    public boolean isPublicChannel() {
        if (isExchange())
            return true;
        return typeParts.length >= 2 && "Public".equals(typeParts[1]);
    }

    /**
     * Compares content fields only, leaving out the key and the cache, so two entries built from
     * equal DTO data under different keys compare equal.
     */
    @Override public boolean equals(final Object obj) {
        final ChatGroup other = (ChatGroup) obj;
        return other != null && Utils.equalsSafe(active, other.active) &&
            Utils.equalsSafe(name, other.name) &&
            Utils.equalsSafe(status, other.status) &&
            Utils.equalsSafe(image, other.image) &&
            Utils.equalsSafe(label2, other.label2) &&
            Utils.equalsSafe(roles, other.roles) &&
            Utils.equalsSafe(settings, other.settings) &&
            Utils.equalsSafe(showInputBox, other.showInputBox) &&
            Utils.equalsSafe(showInviteLink, other.showInviteLink) &&
            Utils.equalsSafe(dataViewer, other.dataViewer) &&
            Utils.equalsSafe(carbonCopy, other.carbonCopy) &&
            Utils.equalsSafe(secondaryId, other.secondaryId) &&
            Utils.equalsSafe(labels, other.labels) &&
            Utils.equalsSafe(multicastId, other.multicastId) &&
            Utils.equalsSafe(alias, other.alias);
    }

    @Override public int hashCode() {
        // Hashes the same fifteen fields that equals compares, so equal entries hash alike.
        return Utils.hashAll(active, name, status, image, label2, roles,
            settings, showInputBox, showInviteLink, dataViewer, carbonCopy,
            secondaryId, labels, multicastId, alias);
    }
}
