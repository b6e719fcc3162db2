/*
 * Builds the setup section from its DTO: it keeps or generates an API token, copies the role,
 * language and form sets, makes sure the role set holds the exact "$Public" role, and caps both
 * label forms at five entries. Equality includes the API token.
 */
package app.enterprise.editor;

import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.SortedStringSet;
import app.util.Utils;
import java.util.Objects;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntSetup;

public class SetupEditor extends EditorBase {

    public SetupEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntSetup dtoEntSetupP) {
        super(labelP, enterpriseP, dtoEntSetupP);
        apiToken = dtoEntSetupP.apiToken;
        // Only a null token is replaced, by two random tokens joined together; an empty string is
        // kept as given. A generated token makes two setups built from the same DTO unequal.
        if (apiToken == null)
            apiToken = ActivityLauncher.jsonLogger.newRandomToken()+ActivityLauncher.jsonLogger.newRandomToken();
        roles = new SortedStringSet(dtoEntSetupP.roles);
        contactForm = new SetMap(dtoEntSetupP.contactForm);
        joinForm = new SetMap(dtoEntSetupP.joinForm);
        languages = new SortedStringSet(dtoEntSetupP.languages);
        // 2do - validate deploymode
        deployMode = dtoEntSetupP.deployMode;
        int oldRoleCnt = roles.items.length;
        int oldLangCnt = languages.items.length;
        // replace any differently cased "$Public" role with the canonical one
        for (String role : roles)
            if ("$Public".equalsIgnoreCase(role)) {
                roles.setItems(ArrayUtils.removeSortedElement(roles.items, role, true));
                break;
            }
        roles.add("$Public");
        // Five entries pass and a sixth throws LIMIT_EXCEEDED. These checks run last, after this
        // section is already in sections.
        checkLimit("Contact labels", contactForm.size(), 5);
        checkLimit("Enterprise labels", joinForm.size(), 5);
    }

    public String apiToken;
    public final SortedStringSet roles;
    public final SetMap contactForm;
    public final SetMap joinForm;
    public final SortedStringSet languages;
    public String deployMode;

    @Override
    public boolean equals(Object o) {
        SetupEditor other = (SetupEditor)o;
        return other != null
                && Utils.equalsSafe(apiToken, other.apiToken)
                && Utils.equalsSafe(roles, other.roles)
                && Utils.equalsSafe(contactForm, other.contactForm)
                && Utils.equalsSafe(joinForm, other.joinForm)
                && Utils.equalsSafe(languages, other.languages)
                && Utils.equalsSafe(deployMode, other.deployMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiToken, roles, contactForm, joinForm, languages, deployMode);
    }
}
