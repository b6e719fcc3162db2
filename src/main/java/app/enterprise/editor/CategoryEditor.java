/*
 * Turns one category DTO into a name-and-token key that EnterpriseEditor indexes by both id and
 * name; equality and hashing rest on that key alone.
 */
package app.enterprise.editor;

import app.form.field.FieldKey;
import app.token.Token;
import app.util.Utils;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntCategory;

public class CategoryEditor extends EditorBase {
    public CategoryEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntCategory dtoEntCategoryP) {
        super(labelP, enterpriseP, dtoEntCategoryP);
        enterprise = enterpriseP;
        // 2do - validate
        String catName = requireText("Category", dtoEntCategoryP.name);
        Token catToken = Token.parseTokenOrNull(requireText("Category", dtoEntCategoryP.categoryId));
        category = new FieldKey(catName, catToken);
    }
    public final EnterpriseEditor enterprise;
    public FieldKey category;

    @Override
    public boolean equals(Object o) {
        CategoryEditor other = (CategoryEditor)o;
        return other != null
                && Utils.equalsSafe(category, other.category);
    }

    @Override
    public int hashCode() {
        return Utils.hashCodeSafe(category);
    }
}
