/*
 * Reads the screen of an activity for a text-driven runner. windows gathers the root views whose
 * layout token leads back to the activity's decor. visible and describe walk each tree
 * depth-first, skipping hidden views and any child wholly covered by a later opaque sibling.
 * screen prints one indented line for each view that shows text, takes typing, is checkable or can
 * be clicked. find matches a key in up to five passes over the windows, topmost first, and prefers
 * views that reached says a touch at their centre would land on. If no pass matches, it looks the
 * key up by the class name that screen prints, with an optional :N count. words and rest split a
 * command line, where double quotes keep spaces inside one word.
 */
package host;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host runner's view of the screen (not part of the app): which windows show, the texts of
 * their visible views, and finding a view by id name or by the text it shows.
 */
final class Views {

    /**
     * The windows of the activity as they stack, bottom first: its own, then its dialogs (which carry
     * its token) and the popups over either (which carry their window's token).
     */
    static List<View> windows(Activity activity) {
        List<View> shown = new ArrayList<>();
        View decor = activity.getWindow().peekDecorView();
        if (decor == null || !(decor.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return shown;
        }
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(((WindowManager.LayoutParams) decor.getLayoutParams()).token);
        tokens.add(decor.getWindowToken());
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            IBinder token = params instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) params).token : null;
            if (root == decor || token != null && tokens.contains(token)) {
                tokens.add(root.getWindowToken());
                if (root.isShown()) {
                    shown.add(root);
                }
            }
        }
        return shown;
    }

    static List<View> visible(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!covered(group, i)) {
                    collect(group.getChildAt(i), views);
                }
            }
        }
    }

    /** Whether a child drawn later, with an opaque background, hides the whole of child i (as a fragment added over another). */
    private static boolean covered(ViewGroup group, int i) {
        Rect under = new Rect();
        group.getChildAt(i).getHitRect(under);
        for (int j = i + 1; j < group.getChildCount() && !under.isEmpty(); j++) {
            View over = group.getChildAt(j);
            Rect top = new Rect();
            over.getHitRect(top);
            if (over.getVisibility() == View.VISIBLE && over.getBackground() != null
                    && over.getBackground().getOpacity() == PixelFormat.OPAQUE && top.contains(under)) {
                return true;
            }
        }
        return false;
    }

    static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static CharSequence text(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (isPassword(text) && text.length() > 0) {
                return "\u2022".repeat(text.length());
            }
            return text.getText();
        }
        return null;
    }

    static boolean isPassword(TextView view) {
        int type = view.getInputType();
        int variation = type & InputType.TYPE_MASK_VARIATION;
        return (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    static String hint(View view) {
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        return hint == null ? null : hint.toString();
    }

    static String label(View view) {
        String id = idName(view);
        if (id != null) {
            return "#" + id;
        }
        CharSequence text = text(view);
        if (text != null && text.length() > 0) {
            return text.toString();
        }
        return view.getClass().getSimpleName();
    }

    /**
     * A view by key, topmost window first: "#name" (or "@id/name") by id name only; else id name,
     * then shown text, description or hint (whole, any case), then a part of one, then its kind.
     */
    static View find(List<View> windows, String key) {
        return find(windows, key, false);
    }

    /** As find; with editor set, only a view that takes typing (a label may show a field's hint too). */
    static View find(List<View> windows, String key, boolean editor) {
        boolean idOnly = key.startsWith("#") || key.startsWith("@");
        String id = key.replaceFirst("^(#|@\\+?id/|@android:id/|android:id/)", "");
        // #id:N is the Nth view of that id on screen, from 1 (the rows of a list share their ids).
        int nth = 1;
        if (idOnly && id.matches(".+:\\d+")) {
            nth = Integer.parseInt(id.substring(id.lastIndexOf(':') + 1));
            id = id.substring(0, id.lastIndexOf(':'));
        }
        // A text goes first to a view that a touch at its centre reaches (whole text, then a part), then to any.
        for (int pass = 0; pass < (idOnly ? 1 : 5); pass++) {
            for (int w = windows.size() - 1; w >= 0; w--) {
                for (View view : visible(windows.get(w))) {
                    if (matches(view, pass > 2 ? pass - 2 : pass, id, key) && (!editor || view.onCheckIsTextEditor())
                            && (pass == 0 || pass > 2 || reached(windows, view)) && --nth == 0) {
                        return view;
                    }
                }
            }
        }
        // Else a listed view of no id or text by its kind as 'screen' names it: "SwitchView", "EditText:2".
        String kind = key.replaceFirst(":\\d+$", "");
        nth = kind.equals(key) ? 1 : Integer.parseInt(key.substring(kind.length() + 1));
        for (int w = windows.size() - 1; w >= 0 && !idOnly; w--) {
            for (View view : visible(windows.get(w))) {
                if (kind.equals(name(view)) && line(view) != null && (!editor || view.onCheckIsTextEditor()) && --nth == 0) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Whether a touch at the view's centre reaches it: its window is the one the touch goes to (as
     * HostRunner.touch routes it), and no view drawn over it there (a drawer, a bar, a sibling laid
     * on top) shows a background or takes touches.
     */
    static boolean reached(List<View> windows, View view) {
        int[] at = centreOnScreen(view);
        if (at == null) {
            return false;
        }
        List<View> stack = HostRunner.touchable(windows);
        View window = null;
        for (int i = 0; i < stack.size() && window == null; i++) {
            if (HostRunner.stops(stack.get(i), i == stack.size() - 1, at[0], at[1])) {
                window = stack.get(i);
            }
        }
        if (view.getRootView() != window) {
            return false;
        }
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup group = (ViewGroup) child.getParent();
            for (int j = group.indexOfChild(child) + 1; j < group.getChildCount(); j++) {
                View over = group.getChildAt(j);
                if (over.getVisibility() == View.VISIBLE && holds(over, at) && (over.getBackground() != null
                        && over.getBackground().getOpacity() != PixelFormat.TRANSPARENT || takesTouch(over, at))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean holds(View view, int[] at) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return at[0] >= origin[0] && at[1] >= origin[1] && at[0] < origin[0] + view.getWidth() && at[1] < origin[1] + view.getHeight();
    }

    private static boolean takesTouch(View view, int[] at) {
        if (view.isClickable() || view.isLongClickable()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && holds(child, at) && takesTouch(child, at)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(View view, int pass, String id, String key) {
        if (pass == 0) {
            return id.equals(idName(view));
        }
        String wanted = key.toLowerCase();
        CharSequence[] shown = {text(view), view.getContentDescription(), hint(view)};
        for (CharSequence text : shown) {
            if (text == null || text.length() == 0) {
                continue;
            }
            String have = text.toString().trim().toLowerCase();
            if (pass == 1 ? have.equals(wanted) : have.contains(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items a list or grid (an AdapterView or a RecyclerView) shows, or the tabs of a tab strip:
     * of the one given or holding the given view, or else of the largest list or grid on screen.
     */
    static List<View> items(List<View> windows, View inside) {
        ViewGroup list = null;
        for (View view = inside; view != null && list == null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view instanceof TabLayout) {
                list = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            } else if (view instanceof AdapterView || view instanceof RecyclerView) {
                list = (ViewGroup) view;
            }
        }
        for (int w = windows.size() - 1; w >= 0 && list == null && inside == null; w--) {
            for (View view : visible(windows.get(w))) {
                if ((view instanceof AdapterView || view instanceof RecyclerView)
                        && (list == null || view.getWidth() * view.getHeight() > list.getWidth() * list.getHeight())) {
                    list = (ViewGroup) view;
                }
            }
        }
        List<View> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        return items;
    }

    /** The centre of the view's visible part in screen coordinates, or null when none of it shows. */
    static int[] centreOnScreen(View view) {
        Rect visible = new Rect();
        if (!view.isShown() || !view.getLocalVisibleRect(visible)) {
            return null;
        }
        // The rect is in the view's scrolled content (a text scrolled to its gravity): back to its frame.
        visible.offset(-view.getScrollX(), -view.getScrollY());
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return new int[]{origin[0] + visible.centerX(), origin[1] + visible.centerY()};
    }

    /** The scrolling view holding the given one, or else the largest visible one, that can move that way. */
    static View scrollable(List<View> windows, View inside, int direction) {
        if (inside != null) {
            for (View view = inside; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.canScrollVertically(direction)) {
                    return view;
                }
            }
            return null;
        }
        View best = null;
        for (int w = windows.size() - 1; w >= 0 && best == null; w--) {
            for (View view : visible(windows.get(w))) {
                if (view.canScrollVertically(direction)
                        && (best == null || view.getWidth() * view.getHeight() > best.getWidth() * best.getHeight())) {
                    best = view;
                }
            }
        }
        return best;
    }

    /** The activity and the texts of the visible views of each of its windows. */
    static String screen(Activity activity, List<View> windows) {
        StringBuilder sb = new StringBuilder();
        CharSequence title = activity.getTitle();
        sb.append("== ").append(activity.getClass().getName());
        if (title != null && title.length() > 0) {
            sb.append("  \"").append(title).append('"');
        }
        sb.append('\n');
        for (View root : windows) {
            if (root != activity.getWindow().peekDecorView()) {
                sb.append("-- ").append(kind(root)).append('\n');
            }
            describe(root, 0, sb);
        }
        return sb.toString();
    }

    /**
     * The windows drawn as the screen shows them (Robolectric's native graphics): each at its place,
     * over a dimmed screen where the window asks for it. Null when nothing shows.
     */
    static Bitmap draw(List<View> windows) {
        if (windows.isEmpty() || windows.get(0).getWidth() <= 0 || windows.get(0).getHeight() <= 0) {
            return null;
        }
        DisplayMetrics screen = windows.get(0).getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        int[] at = new int[2];
        for (View root : windows) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(((WindowManager.LayoutParams) params).dimAmount * 255), 0, 0, 0));
            }
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    static String kind(View root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) params;
            if (window.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                    && window.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                return "popup";
            }
        }
        return "dialog";
    }

    private static void describe(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String line = line(view);
        if (line != null) {
            sb.append("  ".repeat(depth + 1)).append(line).append('\n');
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!covered(group, i)) {
                    describe(group.getChildAt(i), depth, sb);
                }
            }
        }
    }

    private static String line(View view) {
        String id = idName(view);
        CharSequence text = text(view);
        boolean hasText = text != null && text.length() > 0;
        boolean editor = view.onCheckIsTextEditor();
        CharSequence description = view.getContentDescription();
        boolean hasDescription = description != null && description.length() > 0;
        boolean checkable = view instanceof Checkable;
        boolean shown = hasText || editor || checkable
                || hasDescription && (view.isClickable() || view instanceof ImageView)
                || id != null && (view.isClickable() || view.isLongClickable() || view instanceof ImageView);
        if (!shown) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name(view));
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (hasText || editor) {
            sb.append(" \"").append(oneLine(text == null ? "" : text)).append('"');
        }
        String hint = hint(view);
        if (editor && !hasText && hint != null && !hint.isEmpty()) {
            sb.append(" hint \"").append(oneLine(hint)).append('"');
        }
        if (hasDescription && !hasText) {
            sb.append(" desc \"").append(oneLine(description)).append('"');
        }
        if (checkable) {
            sb.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        if (!view.isEnabled()) {
            sb.append(" (disabled)");
        }
        if (view.isFocused() && editor) {
            sb.append(" (focused)");
        }
        if (view.isClickable() || view.isLongClickable()) {
            sb.append(" *");
        }
        return sb.toString();
    }

    static String name(View view) {
        String name = view.getClass().getSimpleName();
        if (name.isEmpty()) {
            name = view.getClass().getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name;
    }

    static String oneLine(CharSequence text) {
        return text.toString().replace("\n", "\\n");
    }

    /** The words of a command line; "double quotes" hold a word with spaces. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= line.length()) {
                break;
            }
            int start = i;
            if (line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                end = end < 0 ? line.length() : end;
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }

    /** The line after its first n words, as typed (quotes around the whole of it dropped). */
    static String rest(String line, int n) {
        int i = 0;
        for (int word = 0; word < n; word++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i < line.length() && line.charAt(i) == '"') {
                int end = line.indexOf('"', i + 1);
                i = end < 0 ? line.length() : end + 1;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
            }
        }
        String rest = line.substring(Math.min(i, line.length())).trim();
        if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"") && rest.indexOf('"', 1) == rest.length() - 1) {
            rest = rest.substring(1, rest.length() - 1);
        }
        return rest;
    }

    private Views() {
    }
}
