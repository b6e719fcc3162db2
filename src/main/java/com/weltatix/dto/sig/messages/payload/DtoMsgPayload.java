/*
 * Base type for chat message payloads, with two factories that pick a concrete subclass from a
 * type byte. One factory builds from raw bytes, and each subclass constructor parses that buffer.
 * The other deserialises the same subclasses from JSON with Gson. The raw bytes sit in a transient
 * field that Gson skips by default, so only the parsed fields travel as JSON. Subclasses that
 * override addTo write their fields back in the same order their constructor read them, so a parse
 * followed by addTo keeps the field layout.
 */
package com.weltatix.dto.sig.messages.payload;

import app.serialization.JsonEntity;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;

public abstract class DtoMsgPayload extends JsonEntity {
    /**
     * Subclasses call this first so getBytes returns the payload exactly as received, even if
     * their own parsing then fails.
     */
    public DtoMsgPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Byte path: the type selects a constructor, and that constructor reads the whole buffer.
     * Example: type 53 goes to GroupMemberChange with the type passed along, and that class then
     * reads a contact id. Type 51 goes to the same class but reads nothing.
     */
    public static DtoMsgPayload create(byte type, byte[] payload) {
        try {
            switch (type) {
                case 32 -> {
                    return new DtoMsgPayloadText(payload);
                }
                case 43 -> {
                    return new DtoMsgPayloadDocument(payload);
                }
                case 36 -> {
                    return new DtoMsgPayloadImage(payload);
                }
                case 52 -> {
                    return new DtoMsgPayloadGroupUpdate(payload);
                }
                // group member change types
                case 51, 53, 54, 55, 58 -> {
                    return new DtoMsgPayloadGroupMemberChange(type, payload);
                }
                case 35 -> {
                    return new DtoMsgPayloadVideo(payload);
                }
                case 34 -> {
                    return new DtoMsgPayloadAudio(payload);
                }
                case 42 -> {
                    return new DtoMsgPayloadRecordAudio(payload);
                }
                case 37 -> {
                    return new DtoMsgPayloadLocation(payload);
                }
                case 38 -> {
                    return new DtoMsgPayloadContact(payload);
                }
                case 39 -> {
                    return new DtoMsgPayloadSticker(payload);
                }
                case 41 -> {
                    return new DtoMsgPayloadPhoneNumber(payload);
                }
                case 44 -> {
                    return new DtoMsgPayloadLinkPreview(payload);
                }
                case 40 -> {
                    return new DtoMsgPayloadPoll(payload);
                }
                case 56 -> {
                    return new DtoMsgPayloadPollVote(payload);
                }
                // Unrecognised types still keep their bytes, so they can be stored or passed on
                // unparsed.
                default -> {
                    return new DtoMsgPayloadUnknown(type, payload);
                }
            }
        } catch (Exception e) {
            ActivityLauncher.jsonLogger.logError(e, "DtoMsgPayload.create");
            return new DtoMsgPayloadUnknown(type, payload);
        }

    }

    /**
     * JSON path: it uses the same type-to-class mapping but reads payload.json with Gson and has
     * no Unknown fallback, so a caller must be ready for a RuntimeException.
     */
    public static DtoMsgPayload create(byte type, JsonObject payload) {
        try {
            switch (type) {
                case 32 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadText.class);
                }
                case 43 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadDocument.class);
                }
                case 36 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadImage.class);
                }
                case 52 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadGroupUpdate.class);
                }
                // group member change types
                case 51, 53, 54, 55, 58 -> {
                    // Unlike the byte path, the type is not passed here, so argContactId comes
                    // only from whatever the JSON holds.
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadGroupMemberChange.class);
                }
                case 35 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadVideo.class);
                }
                case 34 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadAudio.class);
                }
                case 42 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadRecordAudio.class);
                }
                case 37 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadLocation.class);
                }
                case 38 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadContact.class);
                }
                case 39 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadSticker.class);
                }
                case 41 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadPhoneNumber.class);
                }
                case 44 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadLinkPreview.class);
                }
                case 40 -> {
                    return GsonAdapters.gson.fromJson(payload.json, DtoMsgPayloadPoll.class);
                }
                // Poll votes have no JSON form in this path, so they are rejected outright.
                case 56 -> throw new RuntimeException("Poll Vote not supported in MSG signals");
                default -> throw new RuntimeException("Unknown message not supported in MSG signals");
            }
        } catch (Exception e) {
            ActivityLauncher.jsonLogger.logError(e, "DtoMsgPayload.create");
            throw new RuntimeException("Unknown message not supported in MSG signals");
        }

    }

    /**
     * Transient, so default Gson serialisation leaves it out, while the byte factory fills it
     * through the constructor.
     */
    public transient byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }
}
