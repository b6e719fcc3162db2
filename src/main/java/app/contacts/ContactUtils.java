/*
 * Queries the phone-book provider for every phone row sorted by display name, and parses each
 * number with libphonenumber into a Version made of the country code and national number. The
 * first name seen for each number is kept. Numbers that do not parse are skipped, and a null
 * cursor gives an empty map.
 */
package app.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

import app.model.ref.Version;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's phone book.
 */
public class ContactUtils {

    /**
     * The phone book's numbers that parse as phone numbers, each with its contact's name; a
     * number listed twice is kept once. Numbers without a country code take the user's own.
     * Needs the contacts permission.
     */
    public static Map<Version, String> loadPhoneContacts() {
        Map<Version, String> numbers = new LinkedHashMap<>();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = SyncService.INSTANCE.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                columns, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // The content resolver can return null, for example when the provider is unavailable; that
        // is treated as an empty phone book.
        if (cursor == null) {
            return numbers;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                Version key = parsePhone(number);
                // Rows arrive sorted by name, so when one number appears under two contacts, the
                // alphabetically first name wins. A row without a name falls back to the raw
                // number.
                if (key != null && !numbers.containsKey(key)) {
                    numbers.put(key, name == null ? number : name);
                }
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    /**
     * A phone number as text ("+43 664...", or without a country code the user's own), or null
     * when there is none or it does not parse (e.g. a short code).
     */
    public static Version parsePhone(String number) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number,
                    util.getRegionCodeForCountryCode(ActivityLauncher.getFavoriteCache().getCountryCode()));
            return new Version(parsed.getCountryCode(), parsed.getNationalNumber());
        } catch (NumberParseException e) {
            return null;
        }
    }
}
