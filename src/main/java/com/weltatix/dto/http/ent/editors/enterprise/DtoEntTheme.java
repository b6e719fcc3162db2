/*
 * Copies theme values from an enterprise editor into strings: the wallpaper key value, the time
 * zone id, the date format, settings, package name, plugin prefix, and the config as JSON text. A
 * missing theme leaves those fields null. Translations come from ActivityLauncher.toDtoList
 * whether or not a theme exists.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.EnterpriseEditor;
import app.enterprise.editor.Theme;
import app.form.field.RecordKey;
import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;

import java.util.List;
import java.util.TimeZone;

public class DtoEntTheme extends DtoEntBase {
    public final String wallpaper;
    public final String timezone;
    public final String dateFormat;
    public final String[] settings;
    public final List<DtoEntTranslation> translations;
    public final String packageName;
    public final String pluginPrefix;
    public final String configJson;

    public DtoEntTheme(EnterpriseEditor enterprise) {
        Theme theme = enterprise.theme;
        RecordKey imageKey = theme == null ? null : theme.wallpaper;

        wallpaper = imageKey == null ? null : imageKey.value;
        TimeZone timeZone = theme == null ? null : theme.timeZone;
        // The zone is stored by its id, so a zone built for Europe/Berlin is stored as that text.
        this.timezone = timeZone == null ? null : timeZone.getID();
        this.dateFormat = theme == null ? null : theme.dateFormat;
        // When a theme exists, its settings holder is read without a null check.
        settings = theme == null ? null : theme.settings.items;
        translations = ActivityLauncher.toDtoList("translations", enterprise);
        packageName = theme == null ? null : theme.packageName;
        pluginPrefix = theme == null ? null : theme.pluginPrefix;
        JsonObject config = theme == null ? null : theme.config;
        // The config is kept as the text from JsonObject.toString, or as null when the theme or
        // its config is missing.
        configJson = config == null ? null : config.toString();
    }
}
