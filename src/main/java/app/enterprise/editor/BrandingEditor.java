/*
 * Builds the enterprise's branding section from the setup DTO, requiring a non-blank title,
 * tagline and image and keeping the admin email as given. Equality and hashing use those four
 * values and ignore the section label.
 */
package app.enterprise.editor;

import app.form.field.RecordKey;
import app.util.Utils;
import app.weekday.Weekdays;

import java.util.Objects;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntSetup;

public class BrandingEditor extends EditorBase {
    public BrandingEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntSetup dtoEntSetupP) {
        super(labelP, enterpriseP, dtoEntSetupP);
        // 2do - validate
        title = requireText("Title", dtoEntSetupP.title);
        tagline = requireText("Tagline", dtoEntSetupP.tagLine);
        // requireText either returns trimmed, non-empty text or throws, so the image string passed
        // on is never blank; it is then encoded before being wrapped as a record key.
        String imgEnc = requireText("Image", dtoEntSetupP.image);
        imgEnc = Weekdays.encodeParams(imgEnc);
        image = imgEnc != null ? new RecordKey(imgEnc) : null;
        adminEmail = dtoEntSetupP.adminEmail;
    }

    public final String title;
    public final String tagline;
    public final RecordKey image;
    public final String adminEmail;

    @Override
    public boolean equals(Object o) {
        BrandingEditor other = (BrandingEditor)o;
        return other != null
                && Utils.equalsSafe(title, other.title)
                && Utils.equalsSafe(tagline, other.tagline)
                && Utils.equalsSafe(image, other.image)
                && Utils.equalsSafe(adminEmail, other.adminEmail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, tagline, image, adminEmail);
    }

}
