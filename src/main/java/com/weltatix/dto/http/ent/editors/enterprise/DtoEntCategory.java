/*
 * Copies a category's name, and its id converted to text with toString, from a category editor.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.CategoryEditor;

public class DtoEntCategory extends DtoEntBase {
    public final String name;
    public final String categoryId;

    public DtoEntCategory(CategoryEditor editor) {
        this.categoryId = editor.category.id.toString();
        this.name = editor.category.name;
    }
}
