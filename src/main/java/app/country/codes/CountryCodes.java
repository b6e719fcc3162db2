/*
 * Builds two lookup maps from the bundled country_codes.txt asset while the object is constructed.
 * Each line is split on ";" into a numeric code and a country string, and addCountryCode files the
 * country under that number and the number under the country. One number may carry several
 * countries, kept in file order, but a country may map to only one number. Loading stops at the
 * first malformed line or duplicate country; the error is logged and entries added before it stay
 * in both maps.
 */
package app.country.codes;

import android.content.Context;
import android.content.res.AssetManager;

import app.ui.AppLogger;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class CountryCodes {
    public Map<Integer, String[]> codesByNumber = new HashMap<>();
    public Map<String, Integer> numbersByCountry = new HashMap<>();

    public CountryCodes(Context context) {
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("country_codes.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                String[] tokens = TextUtils2.tokenize(line, ";");
                // A line such as "7;AA" gives number 7 and country "AA"; a non-numeric first token
                // or a line without ";" throws and ends the whole load.
                int number = Integer.parseInt(tokens[0]);
                String country = tokens[1];
                addCountryCode(number, country);
            }
        }
        catch (Exception ex) {
            AppLogger.logError(ex, "error while reading country_codes.txt");
        }
        finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ex) { }
            }
        }
    }

    public final void addCountryCode(int countryNumber, String country) {
        String[] countries = codesByNumber.get(countryNumber);
        if (countries == null) {
            countries = new String[] { country };
        } else {
            countries = ArrayUtils.appendObject(countries, country);
        }
        codesByNumber.put(countryNumber, countries);
        // Both maps are already updated when a duplicate is detected, so the country keeps its
        // later number even though the exception is thrown.
        if (numbersByCountry.put(country, countryNumber) != null) {
            throw new IllegalArgumentException("Duplicate country codes");
        }
    }

    public String getCountryName(int countryNumber) {
        String[] countries = codesByNumber.get(countryNumber);
        // Returns the first country filed under the number: after "7;AA" then "7;BB" it returns
        // "AA". An unknown number gives null.
        return countries != null ? countries[0] : null;
    }
}
