/*
 * Collects branding and setup values from an enterprise editor into flat fields. Either section
 * may be missing, and then every field from that section is null instead of failing.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.BrandingEditor;
import app.enterprise.editor.EnterpriseEditor;
import app.enterprise.editor.SetupEditor;
import app.form.field.RecordKey;

public class DtoEntSetup extends DtoEntBase {
    public String title;
    public String tagLine;
    public String image;
    public String adminEmail;
    public String[] languages;
    public String[] roles;
    public String contactForm;
    public String joinForm;
    public String apiToken;
    public String deployMode;

    public DtoEntSetup(EnterpriseEditor enterprise) {
        BrandingEditor branding = enterprise.branding;
        SetupEditor setup = enterprise.setup;

        // The image key is null both when branding is missing and when branding has no image, and
        // image follows it.
        RecordKey imageKey = branding == null ? null : branding.image;

        title = branding == null ? null : branding.title;
        tagLine = branding == null ? null : branding.tagline;
        image = imageKey == null ? null : imageKey.value;
        adminEmail = branding == null ? null : branding.adminEmail;
        // When setup exists, its roles, languages, contactForm and joinForm are read without
        // further checks, so they must be set.
        roles = setup == null ? null : setup.roles.items;
        languages = setup == null ? null : setup.languages.items;
        // The two forms are stored as the text from toText, not as objects.
        contactForm = setup == null ? null : setup.contactForm.toText();
        joinForm = setup == null ? null : setup.joinForm.toText();
        apiToken = setup == null ? null : setup.apiToken;
        deployMode = setup == null ? null : setup.deployMode;
    }
}
