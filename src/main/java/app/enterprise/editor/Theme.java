/*
 * Reads theme and localisation settings from a DTO into fixed fields: wallpaper key, time zone,
 * date format, package name, plugin prefix, settings set and an optional JSON config. The
 * constructor itself reports no error. An empty time zone id, an empty plugin prefix, and a blank
 * or unparsable config each become null instead. equals and hashCode compare all seven fields.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import app.form.field.RecordKey;
import app.serialization.JsonObject;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.Utils;
import app.weekday.Weekdays;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntTheme;

import java.util.TimeZone;

/** Theme and localisation (l10n) details for the enterprise **/
public class Theme extends EditorBase {

    public final TimeZone timeZone;
    public final String dateFormat;
    public final String packageName;
    public final String pluginPrefix;

    public final RecordKey wallpaper;
    public final SortedStringSet settings;
    public final JsonObject config;

    /** @throws EnterpriseSetupException **/
    public Theme(
            final String key,
            final EnterpriseEditor cache,
            final DtoEntTheme dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        final String image = Weekdays.encodeParams(dto.wallpaper);
        wallpaper = image != null ? new RecordKey(image) : null;

        final String timezoneId = dto.timezone;
        {
            TimeZone timezone = null;
            // An unknown but non-empty id still yields a TimeZone, because getTimeZone falls back
            // to GMT. Only a null or empty id leaves timeZone null.
            if (!TextUtils2.isNullOrEmpty(timezoneId))
                try { timezone = TimeZone.getTimeZone(timezoneId); } catch (final Exception e) { }
            this.timeZone = timezone;
        }
        dateFormat = dto.dateFormat;// XXX Check that date format is valid.
        packageName = dto.packageName;// XXX Check that package name is valid.
        // An empty prefix is stored as null, so callers of getPluginPrefix see a single value for
        // "no prefix".
        pluginPrefix = !TextUtils2.isNullOrEmpty(dto.pluginPrefix) ? dto.pluginPrefix : null;

        settings = new SortedStringSet(dto.settings);
        final String configJsonString = dto.configJson;
        JsonObject config = null;
        // Whitespace around the JSON is trimmed. An all-whitespace string or malformed JSON leaves
        // config null instead of failing.
        if (configJsonString != null) {
            final String configJsonString2 = configJsonString.trim();
            if (!configJsonString2.isEmpty())
                try { config = new JsonObject(configJsonString2); } catch (final Exception e) { }
        }
        this.config = config;
    }

    public String getPluginPrefix() {
        return pluginPrefix;
    }

    @Override public boolean equals(final Object obj) {
        final Theme other = (Theme) obj;
        return other != null && Utils.equalsSafe(wallpaper, other.wallpaper) &&
            Utils.equalsSafe(timeZone, other.timeZone) &&
            Utils.equalsSafe(dateFormat, other.dateFormat) &&
            Utils.equalsSafe(packageName, other.packageName) &&
            Utils.equalsSafe(pluginPrefix, other.pluginPrefix) &&
            Utils.equalsSafe(settings, other.settings) &&
            Utils.equalsSafe(config, other.config);
    }

    @Override public int hashCode() {
        return Utils.hashAll(wallpaper, timeZone, dateFormat, packageName, pluginPrefix, settings, config);
    }
}
