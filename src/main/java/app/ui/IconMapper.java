/*
 * Maps form or card titles to drawable icons. A static initializer registers base titles, and
 * registerIcon expands each one into the plain title plus four suffixed variants in one shared
 * HashMap. getIcon lower-cases a title, looks it up exactly and returns a mutated drawable,
 * swapping the order icon for a cart when shopping is set. Several titles share one icon, such as
 * customer and employee.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.util.TextUtils2;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

public class IconMapper {

    /**
     * Keys are lower-case titles filled by registerIcon; getIcon only reads them.
     */
    public static final Map<String, Integer> icons = new HashMap<>();

    static {
        // Registration order matters only for equal keys, where the later put wins. A base title
        // and its suffixed forms are separate keys, so "daily" and "daily manager" do not clash.
        registerIcon("analysis", R.drawable.ic_poll_analysis);
        registerIcon("attendance", R.drawable.ic_poll_attendance);
        registerIcon("appliance", R.drawable.ic_poll_box);
        registerIcon("box", R.drawable.ic_poll_box);
        registerIcon("buffer", R.drawable.ic_poll_buffer);
        registerIcon("class", R.drawable.ic_poll_class);
        registerIcon("complain", R.drawable.ic_poll_complain);
        registerIcon("common attendance", R.drawable.ic_poll_attendance);
        registerIcon("contract", R.drawable.ic_poll_contract);
        registerIcon("coupon", R.drawable.ic_poll_coupon);
        registerIcon("customer", R.drawable.ic_poll_employee);
        registerIcon("daily manager", R.drawable.ic_poll_steps);
        registerIcon("daily", R.drawable.ic_poll_daily);
        registerIcon("dc", R.drawable.ic_poll_house);
        registerIcon("dealer", R.drawable.ic_poll_dealer);
        registerIcon("discount", R.drawable.ic_poll_offer);
        registerIcon("dispatch", R.drawable.ic_poll_dispatch);
        registerIcon("distributor", R.drawable.ic_poll_distributor);
        registerIcon("employee", R.drawable.ic_poll_employee);
        registerIcon("enquiry", R.drawable.ic_poll_enquiry);
        registerIcon("expense", R.drawable.ic_poll_expense);
        registerIcon("feedback", R.drawable.ic_poll_feedback);
        registerIcon("flow", R.drawable.ic_poll_flow);
        registerIcon("gears", R.drawable.ic_poll_gears);
        registerIcon("installation", R.drawable.ic_poll_flow);
        registerIcon("invoice", R.drawable.ic_poll_invoice);
        registerIcon("item", R.drawable.ic_poll_item);
        registerIcon("leave application", R.drawable.ic_poll_leave);
        registerIcon("leave", R.drawable.ic_poll_leave);
        registerIcon("link", R.drawable.ic_poll_link);
        registerIcon("loyalty", R.drawable.ic_poll_loyalty);
        registerIcon("meeting", R.drawable.ic_poll_meeting);
        registerIcon("notice", R.drawable.ic_poll_notice);
        registerIcon("offer claim", R.drawable.ic_poll_offer_claim);
        registerIcon("offer", R.drawable.ic_poll_offer);
        registerIcon("org", R.drawable.ic_poll_distributor);
        registerIcon("order", R.drawable.ic_poll_order);
        registerIcon("payment", R.drawable.ic_poll_payment);
        registerIcon("post", R.drawable.ic_poll_post);
        registerIcon("problem", R.drawable.ic_poll_ticket);
        registerIcon("process", R.drawable.ic_poll_gears);
        registerIcon("process step", R.drawable.ic_poll_steps);
        registerIcon("product claim", R.drawable.ic_poll_product_claim);
        registerIcon("projection", R.drawable.ic_poll_projection);
        registerIcon("project", R.drawable.ic_poll_contract);
        registerIcon("queue", R.drawable.ic_poll_queue);
        registerIcon("quotation", R.drawable.ic_poll_quotation);
        registerIcon("report", R.drawable.ic_poll_report);
        registerIcon("referral", R.drawable.ic_poll_feedback);
        registerIcon("request", R.drawable.ic_poll_request);
        registerIcon("requisition", R.drawable.ic_poll_requisition);
        registerIcon("return", R.drawable.ic_poll_return);
        registerIcon("salesman", R.drawable.ic_poll_salesman);
        registerIcon("scheme claim", R.drawable.ic_poll_offer);
        registerIcon("scheme", R.drawable.ic_poll_offer);
        registerIcon("service", R.drawable.ic_poll_service);
        registerIcon("service project", R.drawable.ic_poll_contract);
        registerIcon("support", R.drawable.ic_poll_support);
        registerIcon("survey", R.drawable.ic_poll_survey);
        registerIcon("support ticket", R.drawable.ic_poll_ticket);
        registerIcon("ticket", R.drawable.ic_poll_ticket);
        registerIcon("time", R.drawable.ic_poll_time_card);
        registerIcon("tracking", R.drawable.ic_poll_tracking);
        registerIcon("warehouse", R.drawable.ic_poll_warehouse);
        registerIcon("warranty", R.drawable.ic_poll_warranty);
    }

    /**
     * Example: registerIcon("Leave", id) stores id under "leave", "leave card", "leave report",
     * "leave form" and "leave plan". Keys are lower-cased here so that getIcon's lower-cased
     * lookup matches them. A null title throws.
     */
    public static void registerIcon(String title, int resId) {
        title = title.toLowerCase();
        icons.put(title, resId);
        icons.put(title + " card", resId);
        icons.put(title + " report", resId);
        icons.put(title + " form", resId);
        icons.put(title + " plan", resId);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getIcon(Resources res, String title, boolean shopping) {
        // Null or empty titles return null before any lower-casing.
        if (TextUtils2.isNullOrEmpty(title))
            return null;
        // Matches exactly: "Leave Form" finds "leave form", but "my leave" or a title with a
        // trailing space finds nothing and gets null.
        Integer resId = icons.get(title.toLowerCase());
        if (resId != null) {
            // Compares resource ids, so any title mapped to the order icon, such as "order form",
            // becomes the cart icon when shopping is true.
            if (shopping && resId.equals(R.drawable.ic_poll_order)) {
                resId = R.drawable.ic_cart;
            }
            // mutate gives this drawable its own state, so tint or alpha changes made by the
            // caller do not spread to other users of the same resource.
            return res.getDrawable(resId).mutate();
        }
        return null;
    }
}
