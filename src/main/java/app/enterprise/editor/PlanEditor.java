/*
 * Builds the pricing section from the plan DTO: the plan name and price are required text, and the
 * start date is parsed into a time value in the theme's zone. It reads enterprise.theme, so it
 * must be constructed after the theme is set.
 */
package app.enterprise.editor;

import app.util.DateUtils2;
import app.util.Utils;
import java.util.Objects;

import com.weltatix.dto.http.ent.editors.enterprise.DtoEntPlan;

public class PlanEditor extends EditorBase {

    public PlanEditor(String labelP, EnterpriseEditor enterpriseP, DtoEntPlan dtoEntPlanP) {
        super(labelP, enterpriseP, dtoEntPlanP);
        selectedPlan = requireText("Selected plan", dtoEntPlanP.selectedPlan);
        // start date is parsed in the theme's time zone; an unparsable date leaves 0
        long tmpDate = 0;
        try {
            // requireText sits inside the try, so a missing or blank start date is caught along
            // with parse errors and also leaves 0. With no theme, the zone passed is null.
            tmpDate = DateUtils2.parseDate(enterpriseP.theme == null ? null : enterpriseP.theme.timeZone,
                    requireText("Plan start date", dtoEntPlanP.startDate)).getTime();
        }
        catch (Exception ignored) { }
        planStartDate = tmpDate;
        // 2do - parse price
        price = requireText("Plan price (USD)", dtoEntPlanP.price);
        currency = null;
    }

    public String selectedPlan;
    public long planStartDate;
    public String price;
    public String currency;


    @Override
    public boolean equals(Object o) {
        PlanEditor other = (PlanEditor)o;
        return other != null
                && Utils.equalsSafe(selectedPlan, other.selectedPlan)
                && Utils.equalsSafe(planStartDate, other.planStartDate)
                && Utils.equalsSafe(price, other.price)
                && Utils.equalsSafe(currency, other.currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectedPlan, planStartDate, price, currency);
    }
}
