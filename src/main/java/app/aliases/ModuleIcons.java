/*
 * Fills a shared map from lowercase module labels to icon file names when the class loads. Each
 * addIcon call registers a label under six spellings: bare, with "department" or "master" after
 * it, and with "department", "dept" or "master" before it. Lookups must use lowercase keys.
 */
package app.aliases;

import java.util.HashMap;
import java.util.Map;

public class ModuleIcons {

    public static final Map<String, String> icons = new HashMap<>();

    static {
        // ---- MODULE ICONS
        addIcon("accounts", "account_department.png");
        addIcon("attendance", "attendance.png");
        addIcon("beat", "beat_master.png");
        addIcon("beat channel", "beat_master.png");
        addIcon("campaigns", "campaign.png");
        addIcon("claims", "claim_channel.png");
        addIcon("claims channel", "claim_channel.png");
        addIcon("daily calls", "daily_calls.png");
        addIcon("dealer", "dealer_master.png");
        addIcon("discount", "discount_master.png");
        addIcon("dispatch", "dispatch_department.png");
        addIcon("employee", "employee_master.png");
        addIcon("helpline", "help_line.png");
        addIcon("installation", "installation_department.png");
        addIcon("item", "item_master.png");
        addIcon("notice board", "notice_board.png");
        addIcon("partner", "partner.png");
        addIcon("sales", "sales.png");
        addIcon("sales channel", "sales_channel.png");
        addIcon("scheme", "scheme_master.png");
        addIcon("warehouse", "warehouse_department.png");
    }

    /**
     * For example, "beat" registers "beat", "beat department", "department beat", "dept beat",
     * "beat master" and "master beat". A later call that produces the same key overwrites the
     * earlier icon. The value is stored as given, without lowercasing.
     */
    public static void addIcon(String key, String value) {
        key = key.toLowerCase();
        icons.put(key, value);
        icons.put(key + " department", value);
        icons.put("department " + key, value);
        icons.put("dept " + key, value);

        icons.put(key + " master", value);
        icons.put("master " + key, value);
    }

}
