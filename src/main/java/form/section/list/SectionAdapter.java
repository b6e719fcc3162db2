/*
 * Feeds a CellList into a RecyclerView, one row per entry, and redraws every row when the list
 * reports a change through its callback. Each entry takes one of three row shapes: a linkified tip
 * text, a plain text line, or a label/value pair made of two FormCells. onCreateViewHolder finds
 * the entry from the view type and builds that shape with its fixed padding. onBindViewHolder then
 * fills in text, colors, widths and orientation, and collapses or hides rows whose slot is marked
 * required.
 */
package form.section.list;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell.CellBuilder;
import app.form.cell.CellEntry;
import app.form.cell.CellList;
import app.form.cell.CellMeasure;
import app.form.cell2.FormCell;
import app.form.field.BaseField;
import app.form.field.TipField;
import app.form.state.ValueSlot;
import app.model.ref.OverrideMap;
import app.ui.cell.FormMetrics;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements CellList.Callback {
  /**
   * Source of the rows; its builder also supplies the activity and the FormMetrics used for every
   * size below.
   */
  public final CellList panel;

  public SectionAdapter(CellList panel) {
    super();
    this.panel = panel;
    // The list holds a single callback field, so assigning it here sends every list change to
    // onChanged; any later assignment would replace this adapter.
    panel.callback = this;
  }

  @Override
  public void onChanged() {
    // onChanged carries no detail of what changed, so every row is rebound.
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // Combining the position with the entry's kind means holders are never recycled across
    // positions or kinds, and onCreateViewHolder can look the entry up by viewType / 3.
    BaseField field = panel.entries.get(position).cell.definition;
    // Kind 0 is a tip, 1 a twelve-type field and 2 anything else. For example, position 4 holding
    // a plain field gives view type 14, and 14 / 3 recovers position 4.
    int kind = field.isTip() ? 0 : field.isTwelveType() ? 1 : 2;
    return position * 3 + kind;
  }
  
  @Override
  public int getItemCount() {
    return panel.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row;
    CellBuilder builder = panel.builder;
    ActionBarActivityBase context = builder.context;
    CellEntry entry = panel.entries.get(viewType / 3);
    FormMetrics metrics = builder.settings;
    ValueSlot state = entry.cell;
    int gap = metrics.halfGap;
    // halfGap here is a quarter of metrics.halfGap. With metrics.halfGap 16, outer padding is 16
    // and inner padding 8.
    int halfGap = gap / 2;

    // These tests must run in the same order as in getItemViewType and onBindViewHolder, which
    // cast the holder by the same checks.
    if (state.definition.isTip()) {
      TextView cell = LinkTextHolder.createLinkableView(context);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.setMargins(gap, halfGap, gap, halfGap);
      // formLineWidth serves as the minimum row height in all three shapes.
      cell.setMinHeight(metrics.formLineWidth);
      cell.setLayoutParams(params);
      row = cell;
      return new LinkTextHolder(row);
    } else if (state.definition.isTwelveType()) {
      TextView cell = TextCellHolder.createTextView(context);
      cell.setLayoutParams(new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      cell.setPadding(gap, 0, gap, 0);
      cell.setMinHeight(metrics.formLineWidth);
      row = cell;
      return new TextCellHolder(row);
    } else {
      LinearLayout holder = SplitCellHolder.createRow(context);
      FormCell left = FormCell.createBasicCell(context, state, metrics);
      left.setMinHeight2(metrics.formLineWidth);
      // A required slot starts with both cells GONE, so they take no space in the row.
      left.setVisibility(state.required ? View.GONE : View.VISIBLE);
      View leftView = left.getView();
      // Outer sides get the full gap and the facing sides half each, so the two cells are
      // separated by about one gap.
      leftView.setPadding(gap, 0, halfGap, 0);
      holder.addView(leftView);

      FormCell right = FormCell.createCellWithColors(
          context, state, metrics);
      right.setMinHeight2(metrics.formLineWidth);
      // Highlighted metrics keep the value to a single line; binding applies the same rule again.
      if (metrics.highlighted) {
        right.setSingleLine2(true);
      }
      right.setVisibility(state.required ? View.GONE : View.VISIBLE);
      View rightView = right.getView();
      rightView.setPadding(halfGap, 0, gap, 0);

      holder.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      holder.setFocusableInTouchMode(true);
      holder.addView(rightView);
      row = holder;

      // The holder keeps both FormCells so binding can refresh and size them directly.
      return new SplitCellHolder(row, left, right);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int lineWidth;
    CellEntry entry = panel.entries.get(position);
    ValueSlot state = entry.cell;
    BaseField field = state.definition;
    FormMetrics metrics = panel.builder.settings;
    // When expanded is false in the metrics, every split row stays horizontal.
    boolean canExpand = metrics.expanded;

    if (field.isTip()) {
      LinkTextHolder linkTextHolder = (LinkTextHolder) holder;
      ViewGroup.LayoutParams params = linkTextHolder.itemView.getLayoutParams();
      // A required tip keeps its position but gets zero height, so positions stay aligned with the
      // list.
      if (state.required) {
        params.height = 0;
      } else {
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        TipField tip = (TipField) field;
        TextView label = (EmojiTextView) linkTextHolder.itemView;
        // The label passes through OverrideMap first; a null or empty result sets null text,
        // clearing the view.
        String title = OverrideMap.lookup(field.getLabel());
        SpannableStringBuilder spannable = title != null && !title.isEmpty()?
            ActivityLauncher.toSpannable(title, true) : null;
        if (spannable != null) {
          String text = spannable.toString();
        }
        label.setText(spannable);
        int color = tip.backgroundColor;
        label.setBackgroundColor(color);
        label.setTextColor(tip.textColor);
        // Tips on a non-white background get extra padding
        int gap = color != LinkTextHolder.WHITE_COLOR?
            panel.builder.context.getResources().getDimensionPixelSize(R.dimen.default_half_gap) : 0;
        // For example, a half-gap dimension of 16 px gives 16 px left and right and 8 px top and
        // bottom. A white tip gets 0 all round.
        int halfGap = gap / 2;
        label.setPadding(gap , halfGap, gap, halfGap);
        label.setWidth(metrics.baseWidth);
      }
    } else if (field.isTwelveType()) {
      TextCellHolder textCellHolder = (TextCellHolder) holder;
      if (state.required) {
        textCellHolder.itemView.getLayoutParams().height = 0;
      } else {
        textCellHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        TextView label = (EmojiTextView) textCellHolder.itemView;
        String title = OverrideMap.lookup(field.getLabel());
        SpannableStringBuilder spannable = title != null && !title.isEmpty()?
            ActivityLauncher.toSpannable(title, true) : null;
        if (spannable != null) {
          String text = spannable.toString();
        }
        label.setText(spannable);
        label.setWidth(metrics.baseWidth);
      }
    } else {
      SplitCellHolder cellHolder = (SplitCellHolder) holder;
      LinearLayout row = (LinearLayout) cellHolder.itemView;
      FormCell leftCell = cellHolder.leftCell;
      FormCell rightCell = cellHolder.rightCell;
      CellMeasure panelMetrics = panel.view;
      // Full gap, twice metrics.halfGap, used below to balance the two cell widths.
      int gap = metrics.halfGap * 2;
      int baseWidth = metrics.baseWidth;
      // Stack label and value vertically when the label is wide or the value spans many lines
      boolean expanded = false;
      if (canExpand) {
        // A label wider than 40% of baseWidth forces stacking. With baseWidth 1000, a label width
        // of 401 stacks and 400 does not.
        expanded = entry.labelWidth > baseWidth * 0.4;
        if (!expanded) {
          // The wrap decision (value cell allows more than 4 lines) is computed once, cached in
          // the cell's enabled field and reused on later binds.
          Boolean wrapText = rightCell.enabled;
          if (wrapText == null) {
            wrapText = rightCell.getMaxLines() > 4;
            rightCell.enabled = wrapText;
          }

          if (wrapText) {
            expanded = true;
          }
        }
      }
      // Horizontal rows take column widths from the list's CellMeasure (width for the label,
      // height for the value); stacked rows give each cell the full baseWidth.
      int leftWidth = expanded ? baseWidth : panelMetrics.width;
      int rightWidth = expanded?  baseWidth : panelMetrics.height;

        if (field.isTwelveType() || field.isTip()) {
            leftWidth = baseWidth - gap;
            rightWidth = gap;
        }

      row.setOrientation(expanded ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      leftCell.refresh();
      // The left cell gets one gap more than its column and the right cell one gap less. For
      // example, columns 300 and 500 with gap 32 give 332 and 468.
      lineWidth = leftWidth + gap;
      leftCell.setWidth(lineWidth);
      rightCell.refresh();
      rightCell.setWidth(rightWidth - gap);
      if (expanded) {
        int halfGap = metrics.halfGap;
        // Stacked value cells get symmetric half-gap padding in place of the padding set at
        // creation.
        rightCell.getView().setPadding(halfGap, 0, halfGap, 0);
      }
      if (metrics.highlighted) {
        rightCell.setSingleLine2(true);
      }
    }
  }
}
