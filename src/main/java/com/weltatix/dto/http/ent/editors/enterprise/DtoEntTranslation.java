/*
 * Pairs a language with its translation text. The constructor sets both once, and both fields are
 * final.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

public class DtoEntTranslation extends DtoEntBase {
    public final String language;
    public final String translation;

    public DtoEntTranslation(String language, String translation) {
        this.language = language;
        this.translation = translation;
    }
}
