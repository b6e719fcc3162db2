/*
 * Runs a screen for editing one poll's settings, a list of kind/value entries held in a
 * PollBuilder. registerActions builds the PollBuilder from the launching Intent. It then copies
 * each stored entry onto a check box or a spinner position. Taps on a row flip that row's box and
 * set settingsChanged. done(), also reached through send(), writes the boxes and spinner positions
 * back into the settings list and returns the encoded settings string with the title as the
 * activity result. Back without changes finishes with no result; after changes it shows a discard
 * prompt.
 */
package com.lorvalix.view.creator.poll;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.util.StringUtils;
import contact.ProtocolConstants;
import app.form.logic.Marker;
import app.token.Token;
import app.util.ByteStringEntry;
import app.util.ByteStringMap;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.creator.poll.DismissAndFinishListener;
import app.creator.poll.DismissListener;
import app.creator.poll.EndsOnSelectedListener;
import app.creator.poll.PollBuilder;
import app.creator.poll.PrimarySpinnerListener;
import app.creator.poll.SecondarySpinnerListener;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CpSettingsActivity extends BaseActivity implements View.OnClickListener, ActionToolbar.DoneAction, ActionToolbar.SendAction {

    /**
     * Read from the "ChatId" extra; only used to decide whether the forward-blocking row is
     * hidden.
     */
    public Token chatId;
    public Spinner startModeSpinner, actionSpinner, endsOnSpinner;
    public CheckBox checkPollMode, checkSharedVote, checkAnonymous, checkBlockForward, checkBlockComments, checkPrivateVotes, checkShowSubPostReport, checkPrivateComments;
    public String title;
    public PollBuilder pollData;
    public boolean isFirstOpen;

    /**
     * Position in startModeSpinner (0 is str_send, 1 str_begin, 2 str_view); loaded from a kind-88
     * entry and written back as that entry's value in done().
     */
    public byte startMode = 0;
    /**
     * Position in actionSpinner (0 is str_freeze_votes, 1 str_auto_delete); loaded from the value
     * of a kind-86 entry.
     */
    public byte actionMode = 0;
    /**
     * Position in PollBuilder.durationLabels' key order, so 2 selects the third duration unless a
     * kind-89 entry says otherwise; done() turns it back into the key at that position.
     */
    public int endsOnIndex = 2;

    public boolean spinnersReady = false;
    /**
     * Set by every row toggle in onClick; onBackPressed reads it to choose between finishing at
     * once and asking first.
     */
    public boolean settingsChanged = false;


    /**
     * Starts non-null, but registerActions replaces it with the "Title" extra, which is null when
     * that extra is absent.
     */
    public CpSettingsActivity() {
        title = "";
    }

    /**
     * The steps run in a fixed order: the extras build pollData, then the layout is inflated, then
     * the rows are wired, then the stored settings set the boxes and the mode fields, and last the
     * spinners are filled. The settings loop must come before the setSelection calls, because it
     * is what sets actionMode, startMode and endsOnIndex.
     */
    @Override
    public void registerActions(IntentFilter intentFilter) {
        int requestCode = getIntent().getIntExtra("RequestCode", -1);
        chatId = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        title = getIntent().getStringExtra("Title");
        Token pollId = ActivityLauncher.parseJidExtra(getIntent(), "PollId");
        String settingsLine = getIntent().getStringExtra("PollSettings");
        // Without a "PollType" extra the type is 71; the value decides below whether the
        // shared-vote row is shown.
        byte pollType = getIntent().getByteExtra("PollType", (byte) 71);
        String optionsJson = getIntent().getStringExtra("ResultLine");
        isFirstOpen = getIntent().getBooleanExtra("isFirstOpen", true);

        // A "ResultLine" JSON wins over "PollSettings": it is parsed into a Marker for the
        // builder, and anchorPoll is true only when a PollId also came. Without it, the settings
        // line is split by ByteStringMap and put into a new ArrayList, so that applySetting can
        // later add to the list.
        if (optionsJson != null) {
            Marker pollMarker = ActivityLauncher.parseEvraLioJson(optionsJson);
            pollData = new PollBuilder(pollId, pollMarker);
            pollData.state.anchorPoll = pollId != null;
        } else {
            pollData = new PollBuilder(pollId, null);
            ByteStringMap pollOptions = new ByteStringMap(settingsLine);
            pollData.state.settings = new ArrayList<>(pollOptions.toList());
        }

        // Set after construction in both branches, so the extra is what the type checks below see.
        pollData.state.pollType = pollType;

        LayoutInflater layoutInflater = getLayoutInflater();

        View view = layoutInflater.inflate(R.layout.activity_creator_poll_settings, null);
        setContentView(view);

        // Each box is made non-clickable and its row gets the listener, so a tap anywhere on the
        // row reaches onClick, which flips the box; the rows below use the same pattern.
        checkPrivateVotes = (CheckBox) view.findViewById(R.id.checkPrivateVotes);
        checkPrivateVotes.setClickable(false);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.containerPrivateVotes);
        container.setOnClickListener(this);

        checkPrivateComments = (CheckBox) view.findViewById(R.id.checkPrivateComments);
        checkPrivateComments.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerPrivateComments);
        container.setOnClickListener(this);

        checkAnonymous = (CheckBox) view.findViewById(R.id.checkAnonymous);
        checkAnonymous.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerAnonymous);
        container.setOnClickListener(this);

        checkSharedVote = (CheckBox) view.findViewById(R.id.checkSharedVote);
        checkSharedVote.setClickable(false);
        ViewGroup sharedContainer = (ViewGroup) view.findViewById(R.id.containerSharedVote);
        sharedContainer.setOnClickListener(this);

        checkShowSubPostReport = (CheckBox) view.findViewById(R.id.checkShowSubPostReport);
        checkShowSubPostReport.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerShowSubPostReport);
        container.setOnClickListener(this);

        View sharedGap = view.findViewById(R.id.sharedContainerGap);
        // Only type 70 shows the shared-vote row. There its box starts checked when this is not
        // the first open, or when the builder has neither creator nor host; a kind-98 entry in the
        // loop below checks it in any case.
        if (pollData.state.pollType == 70) {
            checkSharedVote.setChecked(!isFirstOpen || (pollData.creator == null && pollData.host == null));
            sharedContainer.setVisibility(View.VISIBLE);
            sharedGap.setVisibility(View.VISIBLE);
        } else {
            sharedGap.setVisibility(View.GONE);
            sharedContainer.setVisibility(View.GONE);
        }

        checkBlockForward = (CheckBox) view.findViewById(R.id.checkBlockForward);
        checkBlockForward.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerBlockForward);
        container.setOnClickListener(this);

        // Forward blocking is not offered for this kind of chat
        if (chatId != null && chatId.isTypeFourOrFive()) {
            // Only the row is hidden; its box keeps whatever state the loaded settings gave it,
            // and done() still writes that state back.
            container.setVisibility(View.GONE);
        }

        checkBlockComments = (CheckBox) view.findViewById(R.id.checkBlockComments);
        checkBlockComments.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerBlockComments);
        container.setOnClickListener(this);

        checkPollMode = (CheckBox) view.findViewById(R.id.checkPollMode);
        checkPollMode.setClickable(false);
        container = (ViewGroup) view.findViewById(R.id.containerPollMode);
        container.setOnClickListener(this);

        actionSpinner = (Spinner) findViewById(R.id.spinnerAction);
        endsOnSpinner = (Spinner) findViewById(R.id.spinnerEndsOn);
        startModeSpinner = (Spinner) findViewById(R.id.spinnerStartMode);

        // Set all the settings options accordingly
        if (pollData != null) {
            // Each entry's kind picks the control it sets, and the mere presence of a kind checks
            // its box. Kinds 86, 88 and 89 also carry numeric values, parsed with Byte.valueOf or
            // Long.valueOf, which throw NumberFormatException on text that is not a number. Kinds
            // not listed are left in the list untouched.
            for (ByteStringEntry setting : pollData.state.settings) {
                switch (setting.kind) {
                    case 80:
                        checkPrivateVotes.setChecked(true);
                        break;
                    case 81:
                        checkAnonymous.setChecked(true);
                        break;
                    case 98:
                        checkSharedVote.setChecked(true);
                        break;
                    case 83:
                        checkBlockForward.setChecked(true);
                        break;
                    case 85:
                        checkBlockComments.setChecked(true);
                        break;
                    case 96:
                        checkPrivateComments.setChecked(true);
                        break;
                    case 86:
                        checkPollMode.setChecked(true);
                        actionMode = Byte.valueOf(setting.getValue());
                        break;
                    case 88:
                        startMode = Byte.valueOf(setting.getValue());
                        break;
                    case 89:
                        long dura = Long.valueOf(setting.getValue());
                        List<Long> keys = new ArrayList<>(PollBuilder.durationLabels.keySet());
                        // The stored duration is looked up among the map's keys in iteration
                        // order. For example, with keys [a, b, c] and a stored value equal to c,
                        // the index is 2; a value not among the keys gives -1, which the next line
                        // turns into 0, the first label.
                        endsOnIndex = keys.indexOf(dura);
                        endsOnIndex = endsOnIndex < 0 ? 0 : endsOnIndex;
                        break;
                    case 117:
                        checkShowSubPostReport.setChecked(true);
                        break;
                }
            }
        }

        // Two items, so the actionMode taken from a kind-86 value is used directly as the position
        // 0 or 1.
        String[] items = new String[]{getString(R.string.str_freeze_votes), getString(R.string.str_auto_delete)};
        ArrayAdapter<String> adapterAction = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapterAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapterAction);
        actionSpinner.setOnItemSelectedListener(new SecondarySpinnerListener(this));
        actionSpinner.setSelection(actionMode);

        // The labels come from values() of the same map whose keySet() gives the durations, so
        // spinner position i must line up with key i, both here and in done().
        Collection<String> secondaryLabels = PollBuilder.durationLabels.values();
        items = new String[secondaryLabels.size()];
        secondaryLabels.toArray(items);
        adapterAction = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapterAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endsOnSpinner.setAdapter(adapterAction);
        endsOnSpinner.setOnItemSelectedListener(new EndsOnSelectedListener(this));
        endsOnSpinner.setSelection(endsOnIndex);

        // Three items whose positions are the startMode values stored under kind 88.
        items = new String[]{getString(R.string.str_send), getString(R.string.str_begin), getString(R.string.str_view)};
        adapterAction = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapterAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startModeSpinner.setAdapter(adapterAction);
        startModeSpinner.setOnItemSelectedListener(new PrimarySpinnerListener(this));
        startModeSpinner.setSelection(startMode);
    }

    /**
     * Every box is applied, so a checked box adds its entry and an unchecked one removes its kind.
     * Kinds 86, 88 and 89 are all gated on checkPollMode, so the action, start mode and duration
     * are only stored while poll mode is checked. The result passes "FlagSend" through unchanged
     * and re-encodes "ExchangeId" from the incoming Intent.
     */
    @Override
    public void done() {
        if (pollData != null) {
            applySetting(checkPrivateVotes,         (byte) 80,    null);
            applySetting(checkPrivateComments,      (byte) 96,    null);
            applySetting(checkAnonymous,            (byte) 81,    null);
            applySetting(checkSharedVote,           (byte) 98,    null);
            applySetting(checkShowSubPostReport,    (byte) 117,   null);
            applySetting(checkBlockForward,         (byte) 83,    null);
            applySetting(checkBlockComments,        (byte) 85,    null);
            applySetting(checkPollMode,             (byte) 86,    String.valueOf(actionMode));
            applySetting(checkPollMode,             (byte) 88,    String.valueOf(startMode));

            // For example, endsOnIndex 2 takes the third key of durationLabels, and that duration
            // becomes the kind-89 value.
            List<Long> keys = new ArrayList<>(PollBuilder.durationLabels.keySet());
            Long expiry = keys.get(endsOnIndex);
            applySetting(checkPollMode, (byte) 89, String.valueOf(expiry));
        }

        // Read from "ExchangeId", not from the "PollId" used at setup, and handed back unchanged
        // in the result.
        Token pollId = ActivityLauncher.parseJidExtra(getIntent(), "ExchangeId");

        Intent data = new Intent();
        data.putExtra("PollSettings", pollData.getSettingsString());
        data.putExtra("FlagSend", getIntent().getBooleanExtra("FlagSend", false));
        data.putExtra("Title", title);
        ActivityLauncher.putEncodedUserExtra(data, "ExchangeId", pollId);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Only one of the done and send menu items is visible, chosen by "FlagSend"; both end in
     * done(), because send() delegates to it.
     */
    @Override
    public void createToolbar(int menuResId)
    {
        super.createToolbar(menuResId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_post_settings));
        getToolbar().setNavigationIconRes(R.drawable.ic_ab_arrow_back);

        boolean flagSend = getIntent().getBooleanExtra("FlagSend", false);
        getToolbar().setMenuItemVisible(R.id.menu_done, !flagSend);
        getToolbar().setMenuItemVisible(R.id.menu_send, flagSend);
    }

    @Override
    public void send() {
        done();
    }

    /**
     * With no row toggled it finishes without setting a result. Otherwise it shows the
     * discard-changes alert with the two listeners instead of finishing.
     */
    @Override
    public void onBackPressed() {
        if (settingsChanged) {
            ActivityLauncher.showAlert(this, getString(R.string.str_discard_changes), new DismissAndFinishListener(this), new DismissListener(this), null);
        } else {
            finish();
        }
    }

    /**
     * A checked box appends the entry to the settings list. An unchecked one removes the
     * setting of that kind.
     */
    public final void applySetting(CheckBox checkBox, byte option, String value) {
        if (checkBox.isChecked()) {
            pollData.state.settings.add(new ByteStringEntry(option, value));
        } else {
            pollData.removeSetting(new ByteStringEntry(option, value));
        }
    }

    /**
     * Each known row id flips its own box and marks the settings changed; any other id is ignored.
     * The box states are only turned into settings when done() runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.containerPrivateVotes:
                checkPrivateVotes.setChecked(!checkPrivateVotes.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerPrivateComments:
                checkPrivateComments.setChecked(!checkPrivateComments.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerAnonymous:
                checkAnonymous.setChecked(!checkAnonymous.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerSharedVote:
                checkSharedVote.setChecked(!checkSharedVote.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerShowSubPostReport:
                checkShowSubPostReport.setChecked(!checkShowSubPostReport.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerBlockForward:
                checkBlockForward.setChecked(!checkBlockForward.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerBlockComments:
                checkBlockComments.setChecked(!checkBlockComments.isChecked());
                settingsChanged = true;
                break;
            case R.id.containerPollMode:
                checkPollMode.setChecked(!checkPollMode.isChecked());
                settingsChanged = true;
                break;
            default:
                break;
        }
    }
}
