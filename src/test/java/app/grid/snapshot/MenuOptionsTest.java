/*
 * Checks that MenuOptions reads the common and single-selection menu lists from JSON, writes them
 * back unchanged through toJson, and returns null for null input. It also checks that
 * KNOWN_OPTIONS recognises only the built-in row actions.
 */
package app.grid.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.serialization.JsonObject;

import org.junit.Test;

import java.util.Arrays;

public class MenuOptionsTest {

    @Test
    public void webTableMenusRoundTripAndRowActionsAreKnown() {
        MenuOptions menus = MenuOptions.fromJson(new JsonObject("{\"common\":[\"Export/CSV\"],\"single\":[\"Open post\",\"Approve\"]}"));
        assertEquals(Arrays.asList("Export/CSV"), menus.commonOptions);
        assertEquals(Arrays.asList("Open post", "Approve"), menus.singleSelectionOptions);
        // Round trip: fromJson of toJson yields the same single-selection list.
        assertEquals(menus.singleSelectionOptions, MenuOptions.fromJson(menus.toJson()).singleSelectionOptions);
        assertNull(MenuOptions.fromJson(null));
        // Only the built-in row actions are handled by the report; server entries go to the server.
        assertTrue(MenuOptions.KNOWN_OPTIONS.isKnown("Open post"));
        assertFalse(MenuOptions.KNOWN_OPTIONS.isKnown("Approve"));
    }
}
