package host;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host runner's options menu (not part of the app): the menus of the toolbars on screen (the
 * action bar's is one of them), or, for a screen with no action bar, the activity's options panel
 * as the menu key opens it. Lists them or picks an item the way the menu would.
 */
final class Menus {

    static void pick(Activity activity, List<View> windows, String wanted, PrintStream out) {
        List<Menu> sources = new ArrayList<>();
        for (View root : windows) {
            toolbars(root, windows, sources);
        }
        if (sources.isEmpty()) {
            // A fresh panel is built and onCreatePanelMenu is called on every listing or pick
            // here, while an Android window keeps its options panel menu and calls
            // onCreatePanelMenu again only after the menu is invalidated; onMenuModeChange does
            // nothing.
            MenuBuilder panel = new MenuBuilder(activity);
            panel.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                    return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }

                @Override
                public void onMenuModeChange(MenuBuilder menu) {
                }
            });
            if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, panel)
                    && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, panel)) {
                sources.add(panel);
            }
        }
        if (wanted == null) {
            StringBuilder sb = new StringBuilder();
            for (Menu source : sources) {
                list(activity, source, 1, sb);
            }
            out.print(sb.length() == 0 ? "host: the screen has no menu\n" : sb.toString());
            return;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (Menu source : sources) {
                MenuItem item = find(activity, source, wanted, pass);
                if (item != null) {
                    if (!item.isEnabled()) {
                        throw new HostRunner.HostError("'" + item.getTitle() + "' is disabled");
                    }
                    perform(source, item);
                    return;
                }
            }
        }
        throw new HostRunner.HostError("no menu item '" + wanted + "' ('menu' lists them)");
    }

    /** As a tap on the item: its action view, submenu, intent or the menu's callback. */
    private static void perform(Menu menu, MenuItem item) {
        if (menu instanceof android.support.v7.view.menu.MenuBuilder) {
            ((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(item, 0);
        } else if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).performItemAction(item, 0);
        } else {
            menu.performIdentifierAction(item.getItemId(), 0);
        }
    }

    /** The menus of the toolbars a touch reaches: not one under a fragment added over its own (Views.reached). */
    private static void toolbars(View view, List<View> windows, List<Menu> sources) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Menu menu = null;
        if (view instanceof android.support.v7.widget.Toolbar) {
            menu = ((android.support.v7.widget.Toolbar) view).getMenu();
        } else if (view instanceof android.widget.Toolbar) {
            menu = ((android.widget.Toolbar) view).getMenu();
        }
        if (menu != null && menu.size() > 0 && Views.reached(windows, view)) {
            sources.add(menu);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                toolbars(group.getChildAt(i), windows, sources);
            }
        }
    }

    private static MenuItem find(Activity activity, Menu menu, String wanted, int pass) {
        String key = wanted.replaceFirst("^(#|@\\+?id/)", "").toLowerCase();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String title = item.getTitle() == null ? "" : item.getTitle().toString().trim().toLowerCase();
            String id = idName(activity, item);
            if (pass == 0 ? title.equals(key) || key.equals(id) : !title.isEmpty() && title.contains(key)) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem inner = find(activity, item.getSubMenu(), wanted, pass);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static void list(Activity activity, Menu menu, int depth, StringBuilder sb) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            sb.append("  ".repeat(depth)).append(item.getTitle() == null ? "" : item.getTitle());
            String id = idName(activity, item);
            if (id != null) {
                sb.append(" #").append(id);
            }
            if (item.isCheckable()) {
                sb.append(item.isChecked() ? " [x]" : " [ ]");
            }
            if (!item.isEnabled()) {
                sb.append(" (disabled)");
            }
            sb.append('\n');
            if (item.hasSubMenu()) {
                list(activity, item.getSubMenu(), depth + 1, sb);
            }
        }
    }

    private static String idName(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == 0 || (id >>> 24) == 0) {
            return null;
        }
        try {
            return activity.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Menus() {
    }
}
