/*
 * Shared base for enterprise editor sections. Each section keeps a label, adds itself to its
 * enterprise's sections list when it is constructed, and reports setup errors as
 * EnterpriseSetupException tagged with that label. Helpers cover required text, count limits and
 * resolving multicast names, and two static name sets are filled once when the class loads.
 */
package app.enterprise.editor;

import app.token.Token;
import app.util.SortedStringSet;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntBase;
import com.weltatix.model.enterprise.EnterpriseSetupException;
import com.weltatix.model.enterprise.EnterpriseSetupException.ErrorCode;

import java.util.HashSet;
import java.util.Set;

public class EditorBase {

    /**
     * Registration happens before the subclass constructor body runs, so a section whose
     * validation later throws is already in the list. A null enterprise, which EnterpriseEditor
     * passes for itself, skips registration.
     */
    public EditorBase(String labelP, EnterpriseEditor enterpriseP, DtoEntBase dtoEntBaseP) {
        label = labelP;
        if (enterpriseP != null)
            enterpriseP.sections.add(this);
    }

    /**
     * Returns the trimmed value; null, empty or whitespace-only text throws
     * REQUIRED_FIELD_MISSING. The final throw is never reached, but it lets the method end without
     * a return.
     */
    public String requireText(String attribP, String valueP) {
        if (valueP != null) {
            valueP = valueP.trim();
            if (!valueP.isEmpty())
                return valueP;
        }
        failMissing(attribP);
        throw null;
    }

    public void failDuplicate(String attribP, String valueP) {
        throw new EnterpriseSetupException(ErrorCode.DUPLICATE_VALUE, label, attribP, valueP);
    }

    public void failInvalid(String attribP, String valueP) {
        throw new EnterpriseSetupException(ErrorCode.INVALID_VALUE, label, attribP, valueP);
    }

    public void checkLimit(String attribP, int countP, int maxP) {
        // Only a count above the maximum fails: with a maximum of 5, five passes and six throws
        // LIMIT_EXCEEDED.
        if (countP > maxP)
            throw new EnterpriseSetupException(ErrorCode.LIMIT_EXCEEDED, label, attribP);
    }

    public void failMissing(String attribP) {
        throw new EnterpriseSetupException(ErrorCode.REQUIRED_FIELD_MISSING, label, attribP);
    }

    /**
     * Resolves each name to a group through multicastsByName and throws INVALID_VALUE for an
     * unknown one. Each found group, and its id when that is non-null, goes into the caller's
     * sets, and the returned set holds the names. A null name set returns an empty set and leaves
     * the caller's sets unchanged.
     */
    public SortedStringSet collectMulticasts(EnterpriseEditor enterpriseP, SortedStringSet namesP,
                                             String labelP, Set<ChatGroup> multicastsP, Set<Token> multicastIdsP) {
        SortedStringSet retV = new SortedStringSet();
        if (namesP == null)
            return retV;
        ChatGroup status;
        for (String name : namesP.items) {
            status = enterpriseP.multicastsByName.get(name);
            if (status == null)
                failInvalid(labelP, name);
            multicastsP.add(status);
            if (status.multicastId != null)
                multicastIdsP.add(status.multicastId);
            retV.add(name);
        }
        return retV;
    }

    /**
     * Enters the section into the enterprise's lookup maps. Sections kept only in the sections
     * list have nothing to enter; ChatGroup and ChatPost override this.
     */
    public void register() {
    }

    public final String label;

    public static final Set<String> sectionNames = new HashSet<>();
    static {
        sectionNames.add("Welcome");
        sectionNames.add("Multicasts");
        sectionNames.add("Posts and forms");
        sectionNames.add("Schedulers");
        sectionNames.add("Contact us");
        sectionNames.add("Dashboards");
    }

    public static final Set<String> reservedNames = new HashSet<>();
    static {
        reservedNames.add("Title");
        reservedNames.add("Tagline");
        reservedNames.add("Name");
        reservedNames.add("Status");
        reservedNames.add("Enterprise labels");
        reservedNames.add("Labels");
        reservedNames.add("Post");
        reservedNames.add("Report");
    }
}
