/*
 * Holds a plan name, a start date as text and a price. They are either given directly or taken
 * from an enterprise editor's pricing, with the date formatted in the theme's time zone.
 */
package com.weltatix.dto.http.ent.editors.enterprise;

import app.enterprise.editor.EnterpriseEditor;
import app.enterprise.editor.PlanEditor;
import app.enterprise.editor.Theme;
import app.util.DateUtils2;

import java.util.TimeZone;

public class DtoEntPlan extends DtoEntBase {
    public String selectedPlan;
    public String startDate;
    public String price;

    public DtoEntPlan(String selectedPlan, String startDate, String price) {
        this.selectedPlan = selectedPlan;
        this.startDate = startDate;
        this.price = price;
    }

    public DtoEntPlan(EnterpriseEditor enterprise) {
        PlanEditor pricing = enterprise.pricing;
        Theme theme = enterprise.theme;
        // When there is no theme, formatDate gets a null zone.
        TimeZone timeZone = theme == null ? null : theme.timeZone;

        // Without a chosen plan, fall back to the enterprise's default plan starting now
        if (pricing == null) {
            // On this path enterprisePlan is read without a null check, so it must be set whenever
            // pricing is null.
            selectedPlan = enterprise.enterprisePlan.name;
            // The start date is the date at construction time, so the same editor built on two
            // different days gives two different start dates.
            startDate = DateUtils2.formatDate(timeZone, System.currentTimeMillis());
            price = enterprise.enterprisePlan.priceForPlan;
        } else {
            selectedPlan = pricing.selectedPlan;
            startDate = DateUtils2.formatDate(timeZone, pricing.planStartDate);
            price = pricing.price;
        }
    }
}
