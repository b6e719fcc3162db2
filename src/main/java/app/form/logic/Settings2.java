/*
 * Holds catalog settings: nine sorted string sets, two set maps and a symbol string. They come
 * either from direct construction or from a JSON object whose string entries are parsed key by
 * key. toJson writes back only the non-empty ones, under the same keys. equals and hashCode cover
 * the same twelve fields, so they stay consistent with each other.
 */
package app.form.logic;

import app.serialization.JsonObject;
import app.util.SetMap;
import app.util.SortedStringSet;
import app.ui.util.ActivityLauncher;
import app.model.FormContext;

import static app.util.ArrayUtils.containsSortedElement;
import static app.util.TextUtils2.isNullOrEmpty;
import static app.util.Utils.equalsSafe;
import static app.util.Utils.hashAll;

public class Settings2
{
    /**
     * Built from an empty string, so every set and map comes from its no-argument constructor and
     * symbol is null. isNullOrDefault compares against this exact instance.
     */
    public static Settings2 EMPTY = new Settings2("");

    public final SortedStringSet multicastIds, readRoles, sendRoles, shareRoles, deleteRoles, setSettings,
    locationRoles, allowComments, viewVotes;

    public final SetMap multicastForwards, roleForwards;

    public final String symbol;

    /**
     * Each of these three tests looks for a fixed literal label in the sorted items of
     * setSettings.
     */
    public boolean canViewAllVotes() { return containsSortedElement(setSettings.items, "View votes - All children", true); }

    public boolean isAutoClose() { return containsSortedElement(setSettings.items, "Auto close", true); }

    public boolean isForceOpen() { return containsSortedElement(setSettings.items, "Force open catalog", true); }

    /**
     * The given sets, maps and symbol are stored as passed; settings becomes setSettings.
     */
    public Settings2(
        final SortedStringSet multicastIds,
        final SortedStringSet readRoles,
        final SortedStringSet sendRoles,
        final SortedStringSet shareRoles,
        final SortedStringSet deleteRoles,
        final SortedStringSet locationRoles,
        final SortedStringSet allowComments,
        final SortedStringSet viewVotes,
        final SortedStringSet settings,
        final SetMap multicastForwards,
        final SetMap roleForwards,
        final String symbol)
    {
        this.multicastIds = multicastIds;
        this.readRoles = readRoles;
        this.sendRoles = sendRoles;
        this.shareRoles = shareRoles;
        this.deleteRoles = deleteRoles;
        this.locationRoles = locationRoles;
        this.allowComments = allowComments;
        this.viewVotes = viewVotes;
        setSettings = settings;
        this.multicastForwards = multicastForwards;
        this.roleForwards = roleForwards;
        this.symbol = symbol; }

    /**
     * Unparseable JSON is logged and leaves properties null. Every set and map then comes from its
     * empty constructor, and symbol stays null.
     */
    public Settings2(String source)
    {
        JsonObject properties = null;

        if (!isNullOrEmpty(source))
        {
            try { properties = new JsonObject(source); }
            catch (Exception x) { ((FormContext) ActivityLauncher.jsonLogger).logError(x, "value: " + source, new Object[0]); }}

        if (properties != null) properties.has("multicastIds");
        // Each key's string is handed to the set or map constructor; a missing key passes null.
        multicastIds = parseRoles(properties, "multicastIds");
        readRoles = parseRoles(properties, "setRolesReadPost");
        sendRoles = parseRoles(properties, "setRolesSendPost");
        shareRoles = parseRoles(properties, "setRolesSharePost");
        deleteRoles = parseRoles(properties, "setRolesDeletePost");
        locationRoles = parseRoles(properties, "setRolesLocationRequired");
        allowComments = parseRoles(properties, "setAllowComments");
        viewVotes = parseRoles(properties, "setViewVotes");
        setSettings = parseRoles(properties, "setSettings");
        multicastForwards = parseMappings(properties, "mapMulticastsForwardPost");
        roleForwards = parseMappings(properties, "mapRolesForwardPost");
        symbol = properties == null ? null : properties.optString("strSymbol", (String) null); }

    /**
     * Writes the set's text form only when it has at least one item, and reports whether it wrote.
     */
    public final boolean putRoleIfSet(JsonObject target, String name, SortedStringSet source)
    {
        if (source != null && source.items.length > 0)
        {
            target.put(name, source.toText());
            return true; }

        return false; }

    /**
     * A null object gives an empty set instead of reading a key.
     */
    public final SortedStringSet parseRoles(JsonObject a, String name)
    {
        return a == null ? new SortedStringSet() : new SortedStringSet(a.optString(name, (String) null)); }

    /**
     * This mirrors parseRoles for SetMap values.
     */
    public final SetMap parseMappings(JsonObject a, String name)
    {
        return a == null ? new SetMap() : new SetMap(a.optString(name, (String) null)); }

    /**
     * Writes the map's text form only when its size is above zero, and reports whether it wrote.
     */
    public final boolean putMappingIfSet(JsonObject target, String name, SetMap value)
    {
        if (value != null && value.size() > 0)
        {
            target.put(name, value.toText());
            return true; }

        return false; }

    /**
     * Only a null reference or the shared EMPTY instance counts as default. A separately built
     * empty instance does not.
     */
    public static boolean isNullOrDefault(final Settings2 settings) { return settings == null || settings == EMPTY; }

    /**
     * Uses the non-short-circuit |= so that every put runs even after one has succeeded. The
     * result is null when no set or map was written and symbol is null.
     */
    public JsonObject toJson()
    {
        JsonObject result = new JsonObject();
        boolean change = false;
        change |= putRoleIfSet(result, "multicastIds", multicastIds);
        change |= putRoleIfSet(result, "setRolesReadPost", readRoles);
        change |= putRoleIfSet(result, "setRolesSendPost", sendRoles);
        change |= putRoleIfSet(result, "setRolesSharePost", shareRoles);
        change |= putRoleIfSet(result, "setRolesDeletePost", deleteRoles);
        change |= putRoleIfSet(result, "setRolesLocationRequired", locationRoles);
        change |= putRoleIfSet(result, "setAllowComments", allowComments);
        change |= putRoleIfSet(result, "setViewVotes", viewVotes);
        change |= putRoleIfSet(result, "setSettings", setSettings);
        change |= putMappingIfSet(result, "mapMulticastsForwardPost", multicastForwards);
        change |= putMappingIfSet(result, "mapRolesForwardPost", roleForwards);
        if (symbol != null)
        {
            result.put("strSymbol", symbol);
            change = true; }

        return change ? result : null; }

    /**
     * All twelve fields are compared through equalsSafe, so a pair of null fields counts as equal.
     */
    @Override public boolean equals(final Object obj)
    {
        @SuppressWarnings("UnnecessaryLocalVariable") final Settings2 other = (Settings2) obj;
        return other != null &&
            equalsSafe(multicastIds, other.multicastIds) &&
            equalsSafe(readRoles, other.readRoles) &&
            equalsSafe(sendRoles, other.sendRoles) &&
            equalsSafe(shareRoles, other.shareRoles) &&
            equalsSafe(deleteRoles, other.deleteRoles) &&
            equalsSafe(locationRoles, other.locationRoles) &&
            equalsSafe(allowComments, other.allowComments) &&
            equalsSafe(viewVotes, other.viewVotes) &&
            equalsSafe(setSettings, other.setSettings) &&
            equalsSafe(multicastForwards, other.multicastForwards) &&
            equalsSafe(roleForwards, other.roleForwards) &&
            equalsSafe((Object) symbol, (Object) other.symbol); }

    /**
     * Hashes the same twelve fields that equals compares.
     */
    @Override public int hashCode()
    {
        return hashAll(multicastIds, readRoles, sendRoles, shareRoles, deleteRoles, locationRoles, allowComments,
            viewVotes, setSettings, multicastForwards, roleForwards, symbol); }}
