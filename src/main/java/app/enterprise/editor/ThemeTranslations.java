/*
 * Collects a theme DTO's translations into a map from language to translated text. A language that
 * appears twice is reported as a duplicate, with its list position as the field name. The checks
 * run in list order, so it is the later occurrence of a language that is reported.
 */
package app.enterprise.editor;

import com.weltatix.model.enterprise.EnterpriseSetupException;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntTheme;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntTranslation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Translations for {@link Theme} details, by language **/
public class ThemeTranslations extends EditorBase {

    public final Map<String, String> translations;// values = translations mapped by language

    public ThemeTranslations(
            final String key,
            final EnterpriseEditor cache,
            final DtoEntTheme dto
    ) throws EnterpriseSetupException {
        super(key, cache, dto);

        final Map<String, String> translations = new HashMap<>();
        final List<DtoEntTranslation> translation_list = dto.translations;
        if (translation_list != null) {
            for (int i = 0; i < translation_list.size(); i++) {
                // Positions count from zero, so the second entry in the list is reported as
                // "Language 1".
                final String number = "Language " + i;
                final DtoEntTranslation translation = translation_list.get(i);
                final String language = translation.language;
                final String text = translation.translation;
                // HashMap accepts null as a key, so two entries that both lack a language also
                // count as duplicates.
                if (translations.containsKey(language))
                    failDuplicate(number, language);
                translations.put(language, text);
            }
        }
        this.translations = translations;
    }
}
