/*
 * Builds a snapshot of an enterprise editor for JSON output. The constructor reads one editor and
 * builds each section from it. Setup, plan and theme each take the whole editor in their own DTO
 * constructor. The seven list sections come from ActivityLauncher.toDtoList, which gets the editor
 * and a key string naming the section. Every field is final, so the snapshot cannot be reassigned
 * after construction.
 */
package com.weltatix.dto.http.ent.editors;

import app.enterprise.editor.EnterpriseEditor;
import app.serialization.JsonEntity;
import app.ui.util.ActivityLauncher;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntCategory;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntChannel;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntDashboard;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntFilterPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntGroup;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPlan;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPost;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntScheduler;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntSetup;
import com.weltatix.dto.http.ent.editors.enterprise.DtoEntTheme;

import java.util.List;

public class DtoEnterprise extends JsonEntity {
    public final DtoEntSetup setup;
    public final DtoEntPlan plan;
    public final List<DtoEntGroup> groups;
    public final List<DtoEntChannel> channels;
    public final List<DtoEntCategory> categories;
    public final List<DtoEntPost> posts;
    public final List<DtoEntFilterPost> filterPosts;
    public final List<DtoEntDashboard> dashboards;
    public final List<DtoEntScheduler> schedulers;
    public final DtoEntTheme theme;

    /**
     * Enterprise is not checked for null here. The setup, plan and theme constructors read its
     * fields directly, so a null editor fails on the first one.
     */
    public DtoEnterprise(EnterpriseEditor enterprise) {
        setup = new DtoEntSetup(enterprise);
        plan = new DtoEntPlan(enterprise);
        // The seven lists use the same helper and the same editor; only the key string differs, so
        // each key decides which list fills which field.
        groups = ActivityLauncher.toDtoList("groups", enterprise);
        channels = ActivityLauncher.toDtoList("channels", enterprise);
        categories = ActivityLauncher.toDtoList("categories", enterprise);
        posts = ActivityLauncher.toDtoList("posts", enterprise);
        filterPosts = ActivityLauncher.toDtoList("filterPosts", enterprise);
        dashboards = ActivityLauncher.toDtoList("dashboards", enterprise);
        schedulers = ActivityLauncher.toDtoList("schedulers", enterprise);
        theme = new DtoEntTheme(enterprise);
    }
}
