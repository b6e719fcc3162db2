/*
 * Renders every option of a poll into one EmojiTextView. The constructor inflates that view and
 * adds it to the message view's root. attachLines walks the template's options and skips the ones
 * that should not be drawn. Consecutive options that match a tag of the current session and share
 * a label prefix are gathered under an ExpandSpan header; the rest are written through
 * appendOption. Beyond eight lines the remaining options are hidden behind a read more / read less
 * link. Expansion state is kept as presenter boolean preferences keyed by optionKey. Each
 * clickable span either opens the item form or toggles a preference and broadcasts a poll refresh,
 * which rebuilds the text.
 */
package app.chat.poll.listener;

import app.ui.spans.ExtraLineHeightSpan;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import app.sync.model.TableBridge;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import app.contact.activity.ActionBarActivityBase;
import app.ui.spans.ColoredTextBuilder;
import app.chat.menu.SessionCache;
import app.chat.holder.BaseMessageHolder;
import app.poll.presenter.PollPresenter;
import app.chat.poll.PollMessageView;
import app.ui.AndroidUtils;
import app.form.field.FieldList;
import app.form.field.RecordValue;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.ArrayUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class PollTextRenderer implements PollItemListener, View.OnLongClickListener
{
    /**
     * A negative extra line height of eight dp, used to tighten the break after each option: at
     * density 2, dpToPx(8) gives 16 and this holds -16.
     */
    public static final int negativeGap = AndroidUtils.dpToPx(8) * -1;
    
    public final PollMarker host;
    public final View root;
    public final EmojiTextView textView;
    
    public PollTextRenderer(PollMarker host)
    {
        this.host = host;
        
        ActionBarActivityBase context = ((PollPresenter) host).getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The row is added straight into the message view's root, and onGroupClick removes it
        // again from the list it is given.
        ViewGroup parent = (ViewGroup) ((PollMessageView) ((PollPresenter) host).host).rootView;
        
        this.root = inflater.inflate(R.layout.chat_list_item_poll_mix_line, parent, false);
        ActivityLauncher.applyTextPadding(this.root, BaseMessageHolder.textPad);
        parent.addView(this.root);

        this.textView = (EmojiTextView) this.root.findViewById(R.id.pollText);
        this.textView.setTag(this);
        this.textView.setMaxLines(Integer.MAX_VALUE);
        // A transparent highlight means a tapped span shows no coloured flash.
        this.textView.setHighlightColor(SyncService.getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod is what lets the ClickableSpans below receive taps; without it, none
        // of them fire.
        this.textView.setMovementMethod(LinkMovementMethod.getInstance());
        this.textView.setEllipsize(null);
        AndroidUtils.setLocaleTextDirection(this.textView);
        // Long clicks are consumed, because onLongClick always returns true.
        this.textView.setOnLongClickListener(this);

        ((PollPresenter) host).notifyViewShown(this.root, true);
        ((PollPresenter) host).notifyViewShown(this.textView, false);
    }

    @Override
    public void onRecycle()
    {
        Resources resources = ((PollPresenter) this.host).getContext().getResources();
        // Recycling resets the bottom padding to default_min_gap.
        float offset = resources.getDimension(R.dimen.default_min_gap);
        
        AndroidUtils.setPaddingBottom(this.root, (int) offset);
    }
    
    @Override
    public void attachLines()
    {
        this.textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        
        boolean handlerDetected = false;
        
        // hasOnClickListeners exists from API 15. The value is passed on as the allowVote flag of
        // every VoteLocationSpan, so on older devices, or when no click listener is set, tapping
        // an option does nothing.
        if (Build.VERSION.SDK_INT >= 15)
        {
            handlerDetected = this.textView.hasOnClickListeners();
        }
        
        PollStateView pollInfo = ((PollPresenter) this.host).getPollModel();
        boolean isOwn = (ActivityLauncher.isOwnPoll(pollInfo));
        ColoredTextBuilder builder = new ColoredTextBuilder();
        Marker template = ((PollState) pollInfo).getRecord();
        int groupCount = ((Template) template).group.countChildren();
        Field2[] fields = ((Template) template).group.getChildren();
        ExpandSpan rangeSpan = null;
        Boolean rangeExpanded = null;
        // Colour of the read more link; it turns to accent when a hidden option has new votes.
        int textColor = R.color.syncapp_text_5;
        
        for (int index = 0; index < groupCount; ++index)
        {
            Field2 field = fields[index];
            FieldList fieldBranch = ((Template) template).getSubtree(index);
            RecordValue choice = ((PollState) pollInfo).getChoice(index);
            boolean canShow = ((PollPresenter) this.host).canShowAll(((Template) template).getKeys(), fieldBranch, field);
            // An option is drawn only when canShowAll is false and, with no choice, its field is
            // not enabled; with a choice, the field must be not enabled or presenter.allVisible
            // must return false. Every other option is skipped.
            boolean allVisible = !canShow && ((choice == null) ?
                    !field.isEnabled()
                    :
                    !((field.isEnabled()) &&
                            ((PollPresenter) this.host).allVisible(((Template) template).getKeys(),
                                    fieldBranch, field, choice)));
            
            if (!allVisible)
            {
                continue;
            }

            ChannelVisibility watcher = SyncService.INSTANCE.visibilityFacade.channelVisibility;
            boolean appended;
            
            // Options whose dependencies match a tag of the current session are gathered into an
            // ExpandSpan group rather than appended directly.
            if (watcher.helper.matchesAnyTag(watcher.getCurrentSession(), field.getDependencies()))
            {
                appended = true;
                
                if (rangeSpan == null)
                {
                    rangeSpan = new ExpandSpan((PollState) pollInfo, field, index, builder,
                            handlerDetected);
                }
                else
                {
                    String groupField = rangeSpan.key;
                    String childField = field.getPlain();
                    // If TextUtils2.commonPrefix returns a non-empty string for the group key and
                    // this label, the option joins the group: the key shrinks to that prefix and
                    // expandLevel rises, for example from 1 to 2. Otherwise the old group is
                    // written out and a new one starts at this option.
                    String commonField = TextUtils2.commonPrefix(new String[] { groupField, childField });
                    boolean consolidate = !TextUtils2.isNullOrEmpty(commonField);
    
                    if (consolidate)
                    {
                        rangeSpan.choices = ArrayUtils.appendElement(rangeSpan.choices, field);
                        rangeSpan.key = commonField;
                        rangeSpan.expandLevel += 1;
                    }
                    
                    if (!consolidate)
                    {
                        rangeSpan.refresh();
                        rangeSpan = new ExpandSpan((PollState) pollInfo, field, index, builder,
                            handlerDetected);
                    }
                }
            }
            else
            {
                appended = false;
                
                // A non-matching option closes the open group, so a group only ever spans
                // consecutive options.
                if (rangeSpan != null)
                {
                    rangeSpan.refresh();
                    rangeSpan = null;
                }
            }
            
            // Past eight rendered options the rest stays hidden while "read more" is shown
            boolean absorbable = ((builder.lineCount > 8) && ((rangeExpanded == null) || rangeExpanded));
            
            if (absorbable)
            {
                boolean expanded = isReadMoreShown();
                
                if (expanded)
                {
                    rangeExpanded = Boolean.valueOf(true);
                    
                    long optionVotes = ((PollState) pollInfo).countNewVotesAt(isOwn, index);
                    
                    if (0 < optionVotes)
                    {
                        textColor = R.color.syncapp_accent;
                    }
                    
                    continue;
                }
                else
                {
                    rangeExpanded = Boolean.valueOf(false);
                }
            }
            
            // Grouped options are written later by ExpandSpan.refresh, so only ungrouped ones are
            // appended here.
            if (!appended)
            {
                appendOption(builder, (PollState) pollInfo, field, index,
                    handlerDetected);
            }
        }

        // The last group is still open after the loop and must be written out, or its options
        // would vanish.
        if (rangeSpan != null)
        {
            rangeSpan.refresh();
        }

        // With nothing rendered, an italic hint is shown in its place, with a VoteSpan that opens
        // the form.
        if (builder.length() == 0)
        {
            builder.append("Click to open form");
            builder.setSpan(new ForegroundColorSpan(SyncService.getResources().getColor(R.color.syncapp_text_hint)),
                    0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new VoteSpan(this.host), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            // rangeExpanded stays null unless the eight-line limit was reached, so short polls get
            // no link. When it is false, every option is shown, and a tightened break comes before
            // the "read less" label.
            if (rangeExpanded != null)
            {
                if (!rangeExpanded.booleanValue())
                {
                    AndroidUtils.appendLineHeightText(builder, "\n", new ExtraLineHeightSpan(negativeGap));
                }

                int rangeStart = builder.length();
                builder.appendNewLine();
                
                String phrase = SyncService.getResources().getString(
                        (rangeExpanded) ? R.string.str_read_more : R.string.str_read_less);
                TableBridge logger = ActivityLauncher.jsonLogger;
                logger.applySpan(builder, phrase, textColor, true);
                // The span starts at rangeStart, so the new line before the label is part of the
                // clickable range.
                builder.setSpan(new ReadMoreSpan(this.host, true), rangeStart,
                        builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        this.textView.setText(builder);
    }
    
    @Override
    public void onClick2(View view)
    {
    }
    
    @Override
    public void onGroupClick(ViewGroup list)
    {
        // Detaches this renderer's row from the list it is given.
        list.removeView(this.root);
    }
    
    public final void appendOption(ColoredTextBuilder builder, PollStateView pollInfo,
            Field2 field, int index, boolean isOwn)
    {
        // Same as appendOptionWith outside a group: a separator new line and the option label are
        // both written.
        appendOptionWith(builder, pollInfo, field, index, isOwn, false);
    }
    
    public final void appendOptionWith(ColoredTextBuilder builder, PollStateView pollInfo,
            Field2 field, int index, boolean isOwn, boolean isRange)
    {
        Template template = (Template) ((PollState) pollInfo).getRecord();
        FieldList fieldBranch = template.getSubtree(index);

        // An option whose subtree contains none of the field's aliases adds nothing, not even a
        // new line.
        if (!fieldBranch.containsAnyName(field.getAliases()))
        {
            return;
        }
        
        // Inside a group, the header was just written, so no separating new line is added.
        if ((0 < builder.length()) && !isRange)
        {
            builder.appendNewLine();
        }

        RecordValue answerBranch = (RecordValue) ((PollState) pollInfo).getAnswerAt(index);
        RecordValue choice = ((PollState) pollInfo).findChoice(index);
        int groupCount = template.group.countChildren();
        String headerField = field.getPlain();
        String altText = headerField;
        int insertStart = builder.length();
        
        // The label is written only when there are several options and the option is not inside a
        // group; it is coloured the same way as in PollLineItem.
        if ((groupCount > 1) && !isRange)
        {
            builder.appendText(altText, PollLineItem.resolveTextColor(pollInfo, index));
        }

        // A lone option is rendered flush; with several options, each body is indented by three
        // tabs beneath its label.
        if (template.group.countChildren() == 1)
        {
            fieldBranch.renderFields(template.getKeys(), field, answerBranch, choice, builder, "");
        }
        else
        {
            fieldBranch.renderFields(template.getKeys(), field, answerBranch, choice, builder, "\t\t\t");
        }
        
        // Every option except the last gets a tightened trailing break: with four options, indices
        // 0 to 2 get one and index 3 does not.
        if (index < (groupCount - 1))
        {
            AndroidUtils.appendLineHeightText(builder, "\n", new ExtraLineHeightSpan(negativeGap));
        }
        
        int insertEnd = builder.length();
        
        // The vote span covers the label and the body together, and is skipped when the option
        // wrote nothing.
        if (insertStart < insertEnd)
        {
            builder.setSpan(new VoteLocationSpan(this.host, isOwn, index),
                    insertStart, insertEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    
    /**
     * Static entry used by ExpandSpan to toggle the expansion preferences for a range of options.
     */
    public static void applyRange(PollTextRenderer renderer, int rangeStart, int rangeEnd)
    {
        renderer.setExpandedRange(rangeStart, rangeEnd);
    }
    
    public static boolean isExpandedAt(PollTextRenderer renderer, int index)
    {
        return renderer.isExpandedAt(index);
    }
    
    /**
     * When everything is currently shown, collapsing first removes each option's cached expansion
     * entry from the message view's session cache. After that, the ReadMore preference is flipped:
     * a missing preference counts as shown, so the first tap stores false and the next build draws
     * every option with "read less".
     */
    public static void refreshReadMore(PollTextRenderer renderer)
    {
        // Collapsing again drops the cached expansion state of every option
        if (!renderer.isReadMoreShown())
        {
            int groupCount = ((Template) ((PollState) ((PollPresenter) renderer.host).getPollModel()).getRecord()).group.getChildren().length;
            
            for (int index = 0; index < groupCount; ++index)
            {
                String expKey = renderer.optionKey(String.valueOf(index));
                SessionCache cache = ((PollMessageView) ((PollPresenter) renderer.host).host).stateHolder;
                Token chatInfo = ((PollMessageView) ((PollPresenter) renderer.host).host).chatInfo;

                cache.values.remove(new SessionCache.CacheKey(chatInfo, expKey));
            }
        }

        String rangeKey = renderer.optionKey("ReadMore");
        boolean rangeMore = !renderer.isReadMoreShown();
        
        ((PollPresenter) renderer.host).setBoolPref(rangeKey, rangeMore);
    }
    
    /**
     * A missing preference counts as expanded, so every option starts out expanded.
     */
    public final boolean isExpandedAt(int index)
    {
        String exKey = optionKey(String.valueOf(index));
        Boolean isExpanded = ((PollPresenter) this.host).getBoolPref(exKey);
        return ((isExpanded == null) || isExpanded.booleanValue());
    }
    
    /**
     * Flips each preference in the half-open range: a group starting at index 3 with expandLevel 2
     * toggles options 3 and 4.
     */
    public final void setExpandedRange(int rangeStart, int rangeEnd)
    {
        for (int index = rangeStart; index < rangeEnd; ++index)
        {
            String exKey = optionKey(String.valueOf(index));
            boolean isExpanded = !isExpandedAt(index);
        
            ((PollPresenter) this.host).setBoolPref(exKey, isExpanded);
        }
    }
    
    public final boolean isReadMoreShown()
    {
        String rangeKey = optionKey("ReadMore");
        Boolean isExpanded = ((PollPresenter) this.host).getBoolPref(rangeKey);
        return ((isExpanded == null) || isExpanded.booleanValue());
    }
    
    /**
     * Keys are the given name followed by the creator id, for example "ReadMore" plus the id, or
     * "5" plus the id for option 5, so state is kept per poll.
     */
    public final String optionKey(String group)
    {
        return new StringBuilder().append(group).append(((PollState) ((PollPresenter) this.host).getPollModel()).getCreatorId().toString()).toString();
    }
    
    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }
    
    /*
     * Groups consecutive options whose labels share a common prefix under one clickable header
     */
    public final class ExpandSpan extends ClickableSpan
    {
        /**
         * Fields are filled by attachLines while it walks the options. key is the label prefix the
         * group shares, choices holds the grouped fields in template order, and expandLevel is
         * their count. expanded is the allowVote flag passed on to the options.
         */
        public final PollStateView pollData;
        public final int index;
        public final ColoredTextBuilder builder;
        public boolean expanded;
        public String key;
        public int expandLevel;
        public Field2[] choices;
        
        public ExpandSpan(PollStateView pollData, Field2 field, int index, ColoredTextBuilder builder,
                boolean expanded)
        {
            this.expandLevel = 1;
            this.pollData = pollData;
            this.index = index;
            this.builder = builder;
            this.expanded = expanded;
            this.key = field.getPlain();
            this.choices = new Field2[] { field };
        }

        /**
         * Writes the group into the builder. An expanded group (the default) shows only a header:
         * "(+)" for a single option, or the count in brackets for more. A collapsed single option
         * shows a "(-)" header with its body directly below. A collapsed larger group writes each
         * option in the normal way, with no header.
         */
        public void refresh()
        {
            if (TextUtils2.isNullOrEmpty(this.key))
            {
                return;
            }

            boolean isExpanded = PollTextRenderer.isExpandedAt(PollTextRenderer.this, this.index);
            int startPoint = this.builder.length();
            String headerField = this.key.trim();
            // Every "1" is removed from the trimmed key, so "Item 1" becomes "Item ".
            String altText = headerField.replace("1", "");

            if (isExpanded)
            {
                if (0 < this.builder.length())
                {
                    this.builder.appendNewLine();
                }

                String groupLabel = (this.expandLevel == 1)
                        ? new StringBuilder().append(altText).append(" (+)").toString()
                        : altText + " (" + this.expandLevel + ")";
                int textColor =
                        PollLineItem.resolveTextColor(this.pollData, this.index);
                this.builder.appendText(groupLabel, textColor);
                this.builder.setSpan(this, startPoint, this.builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
            {
                if (this.expandLevel == 1)
                {
                    if (0 < this.builder.length())
                    {
                        this.builder.appendNewLine();
                    }

                    String groupLabel = altText + " (-)";
                    int textColor =
                            PollLineItem.resolveTextColor(this.pollData, this.index);
                    this.builder.appendText(groupLabel, textColor);
                    this.builder.setSpan(this, startPoint, this.builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    PollTextRenderer.this.appendOptionWith(this.builder, this.pollData,
                            this.choices[0], this.index, this.expanded, true);
                }
                else
                {
                    Field2[] fields = ((Template) ((PollState) this.pollData).getRecord()).group.getChildren();
                    // Each grouped field's real index is found by scanning forward from the group
                    // start, comparing by identity. This works only because choices keeps template
                    // order.
                    int eIndex = this.index;

                    for (int index = 0; index < this.expandLevel; ++index)
                    {
                        while (fields[eIndex] != this.choices[index])
                        {
                            ++eIndex;
                        }

                        PollTextRenderer.this.appendOption(this.builder, this.pollData,
                                this.choices[index], eIndex, this.expanded);
                    }
                }
            }
        }
        
        @Override
        public void updateDrawState(TextPaint paint)
        {
            // Group headers are drawn without underlining.
            paint.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget)
        {
            // Toggles the preferences for the group's options, then broadcasts a refresh so
            // attachLines rebuilds the text with the new state.
            PollTextRenderer.applyRange(PollTextRenderer.this, index, index + expandLevel);

            Token pollTag = ((PollState) ((PollPresenter) PollTextRenderer.this.host).getPollModel()).getCreatorId();

            SyncService.INSTANCE.loadTracker.broadcastPollRefresh(pollTag);
        }
        
    }
    
    /**
     * Attached to the placeholder text. When canVote is false, it opens the item form at option 0.
     */
    public final class VoteSpan extends ClickableSpan
    {
        public PollMarker host;
        
        public VoteSpan(PollMarker host)
        {
            this.host = host;
        }
        
        @Override
        public void updateDrawState(TextPaint paint)
        {
            paint.setUnderlineText(true);
        }
        
        @Override
        public void onClick(View widget)
        {
            if (((PollPresenter) this.host).canVote())
            {
                return;
            }
            
            Integer voteCount = ((PollPresenter) this.host).getVoteCount();
            // Adding is allowed when the vote count is unknown or below 100: a count of 99 allows
            // it, while 100 does not.
            boolean canAdd = ((voteCount == null) || (voteCount.intValue() < 100));
            PollState pollInfo = (PollState) ((PollPresenter) this.host).getPollModel();
            
            ActivityLauncher.markVoteWatch(pollInfo.getCreatorId());
            ActivityLauncher.openItemForm(((PollPresenter) this.host).getContext(), pollInfo, 0, canAdd, true);
        }
        
    }
    
    /**
     * Covers one option's label and body, and opens the item form at that option.
     */
    public final class VoteLocationSpan extends ClickableSpan
    {
        public PollMarker host;
        public int index;
        public boolean allowVote;
        
        public VoteLocationSpan(PollMarker host, boolean allowVote, int index)
        {
            this.host = host;
            this.index = index;
            this.allowVote = allowVote;
        }
        
        @Override
        public void updateDrawState(TextPaint paint)
        {
            // Leaves the text without link styling
        }
        
        @Override
        public void onClick(View widget)
        {
            // Nothing happens when allowVote is false or when the presenter's canVote returns
            // true.
            if (!this.allowVote)
            {
                return;
            }
            
            if (((PollPresenter) this.host).canVote())
            {
                return;
            }
            
            Integer voteCount = ((PollPresenter) this.host).getVoteCount();
            boolean canAdd = ((voteCount == null) || (voteCount.intValue() < 100));
            boolean isGranted = ActivityLauncher.getPrefStore().getBoolean2("PrefVoteLocation");
            
            // On the first tap, the preference is stored and the permission request is made with
            // code 1038. The form opens in either case.
            if (!isGranted)
            {
                ActivityLauncher.getPrefStore().putBoolean2("PrefVoteLocation", true);
                Activity context = (Activity) ((PollPresenter) this.host).getContext();
                ActivityLauncher.ensureGranted(context, 1038);
            }
            
            PollState pollInfo = (PollState) ((PollPresenter) this.host).getPollModel();
            
            ActivityLauncher.markVoteWatch(pollInfo.getCreatorId());
            ActivityLauncher.openItemForm(((PollPresenter) this.host).getContext(), pollInfo, this.index, canAdd, true);
        }
        
    }
    
    /**
     * Attached to the read more / read less link; it flips the ReadMore preference and refreshes
     * the poll.
     */
    public final class ReadMoreSpan extends ClickableSpan
    {
        public PollMarker host;
        public boolean expanded;
        
        public ReadMoreSpan(PollMarker host, boolean expanded)
        {
            this.host = host;
            this.expanded = expanded;
        }
        
        @Override
        public void updateDrawState(TextPaint paint)
        {
            paint.setUnderlineText(true);
        }
        
        @Override
        public void onClick(View widget)
        {
            if (!this.expanded)
            {
                return;
            }

            if (((PollPresenter) this.host).canVote())
            {
                return;
            }
            
            // The preference is flipped before the broadcast, so the rebuild triggered by the
            // refresh already sees the new state.
            refreshReadMore(PollTextRenderer.this);
            Token pollTag = ((PollState) ((PollPresenter) this.host).getPollModel()).getCreatorId();
            
            SyncService.INSTANCE.loadTracker.broadcastPollRefresh(pollTag);
        }
        
    }
    
}
