/*
 * Lets the user pick a path through a category tree parsed from a lookup field's text, and shows
 * the chosen path as text whose segments, joined by " / ", are each clickable. Picking runs
 * through chained choice dialogs: each choice appends the node to the displayed path through
 * appendNode, then opens a dialog for that node's children, until a node has none. The displayed
 * text is itself the path state; getPathPrefix and the spans re-split it, and nodesByPath maps a
 * joined path back to its tree node. Tapping a segment reopens the picker at that level only when
 * collapsed is set.
 */
package app.tree.path;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import c.h.f.b.q0.picker.PickerDialog;
import app.form.field.LookupField;
import app.form.state.ValueSlot;
import app.model.ref.OverrideMap;
import app.tree.IndentedTree;
import app.tree.TreeNode;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import app.util.StringUtils;

import java.util.List;
import java.util.Map;

public class CategoryPathView {
    public Activity activity;
    public IndentedTree model;
    public String rootName;
    public TextView pathView;
    public Map<String, TreeNode> nodesByPath;
    public boolean collapsed;

    public CategoryPathView(Activity activity, ValueSlot root, String path, TextView pathView) {
        collapsed = !root.isEditable();
        rootName = root.definition.getLabel();
        this.activity = activity;
        this.pathView = pathView;
        this.model = new IndentedTree(((LookupField) root.definition).lookup.toText());
        this.nodesByPath = model.indexByPath();

        // With an existing path only the text is rendered; with none, the picker opens at once at
        // the root with depth 0.
        if (path != null)
            renderPath(path);
        else
            showChildPicker(null, rootName, 0, null);
    }

    public void renderPath(String path) {
        pathView.setMovementMethod(LinkMovementMethod.getInstance());
        pathView.setText(path, TextView.BufferType.SPANNABLE);
        SpannableStringBuilder spannable = (SpannableStringBuilder) pathView.getText();

        String[] parts = path.split(" / ");
        boolean first = true;
        // every segment after the first starts past the 3-character separator
        for (int i = 0, last = 0; i < parts.length; i++) {
            // For "A / BC", part A spans 0 to 1, and BC starts at 1+3=4 and ends at 6; parts are
            // not trimmed, so spacing inside a part shifts the spans after it.
            int start = first ? 0 : last + 3;
            int end = first ? parts[i].length() : start + parts[i].length();

            // Each span keeps its segment index, which its onClick uses to rebuild the path up to
            // that segment.
            spannable.setSpan(new PathSpan(i), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = end;
            first = false;
        }
    }

    public final void showChildPicker(final TreeNode parent, final String path, final int depth,
                                      TreeNode selected) {
        final String basePath;

        // A null parent or the synthetic "TreeModel" root keeps the incoming path as the title
        // base; otherwise the parent's text is joined with "/", so path "Root" and parent "Cars"
        // give "Root/Cars".
        if (parent == null || parent.text.equalsIgnoreCase("TreeModel"))
            basePath = path;
        else if (TextUtils2.isNullOrEmpty(path))
            basePath = parent.text;
        else
            basePath = StringUtils.builderOf(path, "/").append(parent.text).toString();

        final List<TreeNode> children = model.childrenOf(parent);
        String[] options = new String[0];
        int selectedIndex = -1;
        // The option whose text matches the previously selected node is preselected; -1 preselects
        // none.
        for (TreeNode n : children) {
            options = ArrayUtils.appendElement(options, n.text);
            if (selected != null && selected.text.equals(n.text))
                selectedIndex = options.length - 1;
        }

        // A node with no children opens no dialog, which ends the chain of pickers.
        if (options.length > 0) {
            // The title and the option labels pass through OverrideMap, while the chosen index
            // still refers to the unmapped children list.
            ActivityLauncher.showChoiceDialog(
                    (ActionBarActivityBase) activity,
                    OverrideMap.lookup(basePath),
                    OverrideMap.lookupAll(options),
                    selectedIndex, false,
                    new PickerDialog.OnSelectListener() {
                        @Override
                        public void onSelect(int which) {
                            TreeNode clicked = children.get(which);
                            // appendNode returns the new segment count, which becomes the depth
                            // for the next picker; choosing a child under a two-segment path
                            // continues at depth 3.
                            int nextDepth = appendNode(clicked, depth);
                            showChildPicker(clicked, basePath, nextDepth, null);
                        }
                    },
                    new PickerDialog.OnRemoveListener() {
                        @Override
                        public void onRemove() {
                            // Removing trims the displayed path back to its first depth segments,
                            // or clears it at depth 0.
                            renderPath(depth > 0 ? getPathPrefix(depth) : "");
                        }
                    }
            );
        }
    }

    public final String getPathPrefix(int depth) {
        // Segments are read back from the displayed text, so depth must not exceed the current
        // segment count, or parts[i] throws.
        String[] parts = pathView.getText().toString().split(" / ");
        String prefix = "";
        boolean first = true;

        if (depth > 0)
            for (int i = 0; i < depth; i++) {
                if (first) first = false;
                else prefix += " / ";
                // Each segment is trimmed and stripped of newlines before rejoining with " / ":
                // depth 2 over "A / B / C" gives "A / B".
                prefix += parts[i].trim().replace("\n", "");
            }
        return prefix;
    }

    public final int appendNode(TreeNode next, int depth) {
        String newPath = "";
        // Depth 0 starts a new path, a positive depth keeps the first depth segments and appends
        // to them, and a negative depth renders an empty path.
        if (depth == 0)
            newPath += next.text;
        else if (depth > 0) {
            String pathPrefix = getPathPrefix(depth);
            newPath += pathPrefix.isEmpty() ? next.text : pathPrefix + " / " + next.text;
        }

        renderPath(newPath);
        // The returned segment count is the new depth: appending C at depth 2 to "A / B" gives 3.
        return newPath.split(" / ").length;
    }

    public final class PathSpan extends ClickableSpan {
        public int index;

        public PathSpan(int index) {
            this.index = index;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Segments take the link colour without an underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Map<String, TreeNode> pathLookup = nodesByPath;
            int pathIndex = index;
            String[] parts = pathView.getText().toString().split(" / ");
            boolean first = true;
            TreeNode selected = null, parent = null;

            String path = "";
            // Rebuilds the trimmed path from segment 0 through this span's index to look it up in
            // nodesByPath; the lookup succeeds only if the index keys join segments the same way.
            for (int i = 0; i <= pathIndex; i++) {
                if (first) first = false;
                else path += " / ";
                path += parts[i].trim();
            }

            selected = pathLookup.get(path);
            // The parent stays null when the node's parent is the synthetic "TreeModel" root, so
            // the picker lists the top level, with the clicked node preselected.
            if (selected != null && selected.parent != null &&
                    !selected.parent.text.equalsIgnoreCase("TreeModel"))
                parent = selected.parent;
            // The picker reopens at depth index, so a choice there keeps segments before this one
            // and replaces this segment and everything after it.
            if (collapsed)
                showChildPicker(parent, rootName, index, selected);
        }

    }
}
