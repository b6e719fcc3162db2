/*
 * Wraps a support Toolbar found inside a given root layout and fits it to a "target" object. The
 * constructor inflates a menu resource and removes each item tied to a marker interface the target
 * does not implement, so the target's type decides which actions stay. Clicks on menu items, on
 * the separate main-action icon or text view, and on the navigation views come back into
 * onMenuItemClick or onClick. There the target is cast to the matching interface and called, and
 * unhandled ids fall through to the ToolbarCallbacks listener. For SearchListener targets, a
 * second search toolbar in the same root is configured here and shown or hidden by a reveal
 * animation. The color id passed to applyColors is kept in navIconColor and reused whenever a
 * navigation icon is set later.
 */
package app.contact.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.creator.poll.PollCreatorFragment;
import app.creator.poll.PollDetailsEditFragment;
import app.browser.votes.ReportFragment;
import app.browser.votes.ReportPagerFragment;
import app.browser.votes.VotesTableFragment;
import app.reports.votes.VotesTabFragment;
import app.form.page.SelectorFormFragment;
import app.grid.session.GridSession;

import java.lang.reflect.Field;

public class ActionToolbar implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Null when the root is null or has no R.id.toolbar child. Almost every public method checks
     * this first and then does nothing.
     */
    public Toolbar toolbar;
    public FrameLayout rootView;
    public ToolbarCallbacks listener;
    /**
     * Decides which menu items survive the constructor and receives their clicks. When null,
     * onMenuItemClick passes every item straight to listener.
     */
    public Object target;
    /**
     * Set only when target implements SearchListener and the root contains R.id.searchToolbar.
     * Both it and searchView must be non-null for the search toggle to animate.
     */
    public Toolbar searchToolbar;
    public SearchView searchView;
    /**
     * When true, opening search also posts a SearchFocusRunnable 100 ms later, besides the
     * immediate requestFocus.
     */
    public boolean autoFocusSearch = true;

    public LinearLayout titleWrapper;

    /**
     * A color resource id, or -1 for "do not tint". It is written only by applyColors, so it stays
     * at the field default 0 when the constructor returned without a toolbar. Every method that
     * reads it also returns early in that case.
     */
    public int navIconColor;

    /**
     * The order matters: toolbar, titleWrapper, target and listener are stored before any menu
     * work, because showMainActionIcon, findMenuItem and the click listeners all read these
     * fields. For example, a target implementing DoneAction and ShareAction keeps menu_done,
     * hidden in the overflow and shown as the main icon, and keeps menu_share; every other
     * filtered item is removed.
     */
    public ActionToolbar(FrameLayout rootView, int menuRes, ToolbarCallbacks listener, Object action) {
        this.rootView = rootView;
        // With a null root, every other field keeps its default and the object is inert, since the
        // later methods guard on toolbar or rootView.
        if (rootView == null) return;
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar == null) return;
        this.toolbar = toolbar;
        titleWrapper = toolbar.findViewById(R.id.titleWrapper);
        target = action;

        this.listener = listener;
        setTitleClickable(true);

        // -1 means "no menu resource". Click listeners, search setup, navigation setup and colors
        // are still applied below.
        if (menuRes != -1) {
            toolbar.inflateMenu(menuRes);
            Menu menu = toolbar.getMenu();
            if (menu != null) {
                // Done, send and save are not left in the overflow. showMainActionIcon hides the
                // menu item and puts its icon on the single R.id.menu_main_action view. It tags
                // that view with the item so onClick can route the tap back through
                // onMenuItemClick.
                if (!(action instanceof DoneAction)) {
                    menu.removeItem(R.id.menu_done);
                } else {
                    showMainActionIcon(findMenuItem(R.id.menu_done), R.drawable.ic_done_circle_32);
                }
                if (!(action instanceof SendAction)) {
                    menu.removeItem(R.id.menu_send);
                } else {
                    showMainActionIcon(findMenuItem(R.id.menu_send), R.drawable.ic_send_circle_32);
                }
                if (!(action instanceof SaveAction)) {
                    menu.removeItem(R.id.menu_save);
                } else {
                    showMainActionIcon(findMenuItem(R.id.menu_save), R.drawable.ic_save_circle_32);
                }
                // Actions and action-settings share one text view. If a target implements both
                // interfaces, the later call here overwrites the text and tag, so only the
                // action-settings item stays reachable from that view.
                if (!(action instanceof ActionsMenuMarker)) {
                    menu.removeItem(R.id.menu_actions);
                } else {
                    showMainTextAction(findMenuItem(R.id.menu_actions));
                }

                if (!(action instanceof ActionSettingsAction)) {
                    menu.removeItem(R.id.menu_action_settings);
                } else {
                    showMainTextAction(findMenuItem(R.id.menu_action_settings));
                }

                // The remaining checks only remove items; no other setup is done for them. Calling
                // removeItem with an id that is not in the inflated menu leaves the menu
                // unchanged.
                if (!(action instanceof ShareAction)) {
                    menu.removeItem(R.id.menu_share);
                }
                if (!(action instanceof SetPhotoAction)) {
                    menu.removeItem(R.id.menu_set_photo);
                }
                if (!(action instanceof EditAction)) {
                    menu.removeItem(R.id.menu_edit);
                }
                if (!(action instanceof ClearAction)) {
                    menu.removeItem(R.id.menu_clear);
                }
                if (!(action instanceof ContactAddIconAction)) {
                    menu.removeItem(R.id.menu_contact_add_icon);
                }
                if (!(action instanceof CategoryAddAction)) {
                    menu.removeItem(R.id.menu_category_add);
                }
                if (!(action instanceof AdminAddAction)) {
                    menu.removeItem(R.id.menu_admin_add);
                }
                // Removed whatever the target is, so the matching switch case below is never
                // reached from this menu.
                menu.removeItem(R.id.menu_apply_template);
                if (!(action instanceof CameraAction)) {
                    menu.removeItem(R.id.menu_camera);
                }

                if (!(action instanceof ViewModuleAction)) {
                    menu.removeItem(R.id.menu_view_module);
                }

                if (!(action instanceof ForwardAction)) {
                    menu.removeItem(R.id.menu_forward);
                }
                if (!(action instanceof DeleteAction)) {
                    menu.removeItem(R.id.menu_delete);
                }
                if (!(action instanceof SettingsAction)) {
                    menu.removeItem(R.id.menu_settings);
                }
                if (!(action instanceof TableReportAction)) {
                    menu.removeItem(R.id.menu_table_report);
                }
                if (!(action instanceof HtmlReportAction)) {
                    menu.removeItem(R.id.menu_html_report);
                }
                if (!(action instanceof PdfReportAction)) {
                    menu.removeItem(R.id.menu_pdf_report);
                }
                if (!(action instanceof LocationReportAction)) {
                    menu.removeItem(R.id.menu_location_report);
                }
                if (!(action instanceof ChatAction)) {
                    menu.removeItem(R.id.menu_chat);
                }
                if (!(action instanceof CallAction)) {
                    menu.removeItem(R.id.menu_call);
                }
                if (!(action instanceof VideoCallAction)) {
                    menu.removeItem(R.id.menu_video_call);
                }
                if (!(action instanceof UpdateNameAction)) {
                    menu.removeItem(R.id.menu_update_name);
                }
                if (!(action instanceof UpdateStatusAction)) {
                    menu.removeItem(R.id.menu_update_status);
                }
                if (!(action instanceof UpdatePhotoAction)) {
                    menu.removeItem(R.id.menu_update_photo);
                }
                if (!(action instanceof RemovePhotoAction)) {
                    menu.removeItem(R.id.menu_remove_photo);
                }

                if (!(action instanceof CreateChannelAction)) {
                    menu.removeItem(R.id.menu_create_channel);
                }

                if (!(action instanceof CreateGroupAction)) {
                    menu.removeItem(R.id.menu_create_group);
                }

                // The same SearchListener check also gates the search toolbar setup further down.
                if (!(action instanceof SearchListener)) {
                    menu.removeItem(R.id.menu_search);
                }

                if (!(action instanceof NextAction)) {
                    menu.removeItem(R.id.menu_next);
                }
                if (!(action instanceof PreviousAction)) {
                    menu.removeItem(R.id.menu_previous);
                }
                if (!(action instanceof CopyAction)) {
                    menu.removeItem(R.id.menu_copy);
                }
                if (!(action instanceof PasteAction)) {
                    menu.removeItem(R.id.menu_paste);
                }
                if (!(action instanceof LinkedPostsAction)) {
                    menu.removeItem(R.id.menu_linked_posts);
                }
                if (!(action instanceof WallpaperAction)) {
                    menu.removeItem(R.id.menu_set_wallpaper);
                }
                if (!(action instanceof GroupIconAction)) {
                    menu.removeItem(R.id.menu_set_group_icon);
                }
                if (!(action instanceof ViewInGalleryAction)) {
                    menu.removeItem(R.id.menu_view_in_gallery);
                }
                if (!(action instanceof RotateLeftAction)) {
                    menu.removeItem(R.id.menu_rotate_left);
                }
                if (!(action instanceof RotateRightAction)) {
                    menu.removeItem(R.id.menu_rotate_right);
                }
                if (!(action instanceof RefreshAction)) {
                    menu.removeItem(R.id.menu_refresh);
                }
                if (!(action instanceof FilterAction)) {
                    menu.removeItem(R.id.menu_filter);
                }
                if (!(action instanceof AllPlanAction)) {
                    menu.removeItem(R.id.menu_all_plan);
                }
                if (!(action instanceof RequestCouponAction)) {
                    menu.removeItem(R.id.menu_request_coupon);
                }
                if (!(action instanceof SalesSupportAction)) {
                    menu.removeItem(R.id.menu_sales_support);
                }
                if (!(action instanceof PasteEnterpriseAction)) {
                    menu.removeItem(R.id.menu_paste_enterprise);
                }

                if (!(action instanceof ExportReportAction)) {
                    menu.removeItem(R.id.menu_export_report);
                }
                if (!(action instanceof CopyRowAction)) {
                    menu.removeItem(R.id.menu_copy_row);
                }
                if (!(action instanceof DeleteRowAction)) {
                    menu.removeItem(R.id.menu_delete_row);
                }

                if (!(action instanceof PagerAction)) {
                    menu.removeItem(R.id.menu_show_pager);
                }

                if (!(action instanceof EmailInfoAction)) {
                    menu.removeItem(R.id.menu_email_this_info);
                }

                if (!(action instanceof SortAction)) {
                    menu.removeItem(R.id.menu_sort);
                }

                if (!(action instanceof ShowJoinDemoAction)) {
                    menu.removeItem(R.id.menu_show_join_demo);
                }

                if (!(action instanceof ClearSelectable)) {
                    menu.removeItem(R.id.menu_clear_selection);
                }

                if (!(action instanceof AttachmentMarker)) {
                    menu.removeItem(R.id.menu_attachment);
                }
            }
        }
        // Registered even when no menu was inflated, so items added to the menu later still reach
        // onMenuItemClick.
        toolbar.setOnMenuItemClickListener(this);

        // The view is looked up twice: once to test it and once to attach the listener, which
        // receives this wrapper.
        if (toolbar.findViewById(R.id.indicatorWrapper) != null) {
            toolbar.findViewById(R.id.indicatorWrapper).setOnClickListener(new SearchClickListener(this));
        }

        if (target instanceof SearchListener) {
            searchToolbar = this.rootView.findViewById(R.id.searchToolbar);
            if (searchToolbar != null) {
                ((ImageView) searchToolbar.findViewById(R.id.navigation_icon)).setOnClickListener(new SearchCloseListener(this));

                // The search toolbar's own menu routes clicks into the same onMenuItemClick. Ids
                // from it that the switch does not handle end up at listener.
                searchToolbar.inflateMenu(R.menu.search_toolbar);
                searchToolbar.setOnMenuItemClickListener(this);
                searchView = searchToolbar.findViewById(R.id.searchView);
                if (searchView != null) {
                    searchView.setSubmitButtonEnabled(false);
                    // The field stays expanded the whole time; showing and hiding the search bar
                    // is done by changing searchToolbar's visibility in animateSearchReveal. The
                    // close button starts disabled because no query exists yet.
                    searchView.setIconified(false);
                    tintSearchCloseButton(false);
                    EditText searchText = searchView.findViewById(R.id.search_src_text);
                    searchText.setHint(searchToolbar.getResources().getString(R.string.str_search));
                    searchText.setHintTextColor(searchToolbar.getResources().getColor(R.color.bkg_transparent_3));
                    searchText.setTextColor(searchToolbar.getResources().getColor(R.color.syncapp_text_1));

                    // Focus is cleared once setup is done. It is requested again only from the
                    // menu_search click.
                    searchView.clearFocus();

                    View plate = searchView.findViewById(R.id.search_plate);

                    plate.setBackgroundColor(searchToolbar.getResources().getColor(android.R.color.transparent));

                    // The cast relies on the support SearchView's search_src_text being an
                    // AutoCompleteTextView, which is a TextView subclass and so holds the field
                    // set below.
                    AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchText;
                    // No public API for the cursor drawable here, so set the private field directly
                    try {
                        Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                        mCursorDrawableRes.setAccessible(true);
                        mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Every query change goes to a SearchQueryListener that holds this wrapper.
                    searchView.setOnQueryTextListener(new SearchQueryListener(this));

                    ImageView searchMagIcon = searchView.findViewById(R.id.search_button);
                    searchMagIcon.setVisibility(View.GONE);

                    // The LayoutParams object is taken from the plate's parent, then edited and
                    // applied to the plate. It makes the plate fill the width, centers it
                    // vertically and leaves a quarter-gap margin at its end.
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) ((LinearLayout) plate.getParent()).getLayoutParams();
                    layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.setMargins(0, 0, (int) toolbar.getResources().getDimension(R.dimen.default_quarter_gap), 0);
                    plate.setLayoutParams(layoutParams);

                    // Leaves room for the search toolbar's own navigation_icon view before the
                    // search field begins.
                    searchToolbar.setContentInsetStartWithNavigation((int) searchToolbar.getResources().getDimension(R.dimen.default_button_size_one_and_half));

                    // Blanks the title so only the search field shows in the search toolbar.
                    searchToolbar.setTitle("");
                }
            }
        }

        // This uses a separate R.id.navigationIcon view, not Toolbar's navigation icon. Its clicks
        // go to onClick and then to onNavigationIconClick, while Toolbar's own navigation icon
        // reports to listener.onNavigationClick. The zero inset lets the title start right after
        // that view.
        if (target instanceof NavigationClickable) {
            toolbar.setContentInsetStartWithNavigation(0);
            View navIcon = this.rootView.findViewById(R.id.navigationIcon);
            navIcon.setVisibility(View.VISIBLE);
            navIcon.setOnClickListener(this);
        }

        // With all three arguments at -1 no color changes. The call still sets navIconColor to -1,
        // so navigation icons stay untinted until applyStyle or applyColors supplies a color.
        applyColors(-1, -1, -1);

        // Passing false returns at once, so no LayoutTransition is installed here.
        enableLayoutTransition(false);
    }

    /**
     * A static form of tintSearchCloseButton for callers that hold only the wrapper. It needs a
     * non-null actionToolbar.
     */
    public static void updateSearchCloseButton(ActionToolbar actionToolbar, boolean hasQuery) {
        actionToolbar.tintSearchCloseButton(hasQuery);
    }

    /**
     * Prefers the layout's custom EmojiTextView with id R.id.title, aligned to END in
     * right-to-left layouts and START otherwise. A null or empty title hides that view instead of
     * showing blank text. Toolbar's built-in title is used only when the layout has no such view.
     */
    public void setTitle(String title) {
        if (toolbar == null) return;

        EmojiTextView tv = (EmojiTextView) toolbar.findViewById(R.id.title);
        if (tv != null) {
            tv.setGravity(AndroidUtils.isRtlLayout() ? Gravity.END : Gravity.START);
        }

        if (tv != null) {
            if (title == null || title.isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                ActivityLauncher.setEmojiText(tv, title);
            }
        } else {
            toolbar.setTitle(title);
        }
    }

    /**
     * With a query, the close button is tinted color_primary_light_3 and enabled; without one it
     * takes bkg_primary and is disabled, so it cannot be tapped on an empty field. The drawable
     * the button already holds is re-tinted on each call.
     */
    public final void tintSearchCloseButton(boolean hasQuery) {
        if (searchToolbar == null || searchView == null) return;

        int tintId = hasQuery ? R.color.color_primary_light_3 : R.color.bkg_primary;

        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);

        closeBtn.setImageDrawable(ActivityLauncher.tintDrawable(closeBtn.getDrawable(), tintId, toolbar.getContext()));

        closeBtn.setEnabled(hasQuery);
    }

    /**
     * The title click goes to a TitleClickable target, otherwise to listener.onTitleClick, if a
     * listener was given. Only the clickable flag changes between calls.
     */
    public void setTitleClickable(boolean clickable) {
        // A new listener replaces the old one on each call. It checks target and listener when
        // clicked, not when installed, so later changes to these fields take effect.
        if (toolbar == null) return;

        if (titleWrapper == null) return;

        titleWrapper.setClickable(clickable);
        titleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target instanceof TitleClickable) {
                    ((TitleClickable) target).onTitleClick();
                } else if (listener != null) {
                    listener.onTitleClick();
                }
            }
        });
    }

    /**
     * With a stored color the arrow is tinted here before being handed to setNavigationIcon. With
     * -1 it goes through setNavigationIconRes untinted.
     */
    public void showNavigationBack() {
        if (toolbar == null) return;

        if (navIconColor != -1) {
            setNavigationIcon(ActivityLauncher.tintDrawable(
                    toolbar.getResources().getDrawable(R.drawable.ic_ab_arrow_back),
                    navIconColor,
                    toolbar.getContext())
            );
        } else {
            setNavigationIconRes(R.drawable.ic_ab_arrow_back);
        }
    }

    /**
     * Before the first layout pass getHeight is 0. measure(0, 0) passes MeasureSpec value 0, which
     * is UNSPECIFIED mode, so the measured height is the toolbar's preferred height. Returns 0
     * when there is no toolbar.
     */
    public int getToolbarHeight() {
        if (toolbar == null) return 0;

        if (toolbar.getHeight() == 0) {
            toolbar.measure(0, 0);
            return toolbar.getMeasuredHeight();
        }

        return toolbar.getHeight();
    }

    public Menu getMenu() {
        // Null both when the toolbar is missing and when it has no menu, so callers need only one
        // check.
        return toolbar == null || toolbar.getMenu() == null ? null : toolbar.getMenu();
    }

    public EditText getSearchText() {
        return searchView == null ? null : searchView.findViewById(R.id.search_src_text);
    }

    /**
     * Does nothing without a listener, so a listener is required to refresh. Every remaining item
     * except menu_done is made visible again, including items that showMainActionIcon or
     * showMainTextAction had hidden. menu_done stays hidden because its visible form is the
     * main-action icon. onMenuRefreshed then gets the menu and can hide items again.
     */
    public void refreshMenuItems() {
        if (toolbar == null || listener == null) return;

        Menu menu = toolbar.getMenu();

        if (menu == null) return;

        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (toolbar.getMenu().getItem(i).getItemId() != R.id.menu_done) {
                toolbar.getMenu().getItem(i).setVisible(true);
            }
        }

        listener.onMenuRefreshed(toolbar.getMenu());
    }

    public boolean isSearchVisible() {
        return searchToolbar != null && searchToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Handles three kinds of views: the navigation icon, the search toolbar's main action icon,
     * and the main action icon or text view. For the last kind, the view's tag holds a MenuItem.
     * If that tag is null, onMenuItemClick receives null and returns false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigationIcon:
                if (target instanceof NavigationClickable) {
                    ((NavigationClickable) target).onNavigationIconClick();
                }
                break;
            case R.id.search_menu_main_action:
                if (target instanceof SearchListener) {
                    ((SearchListener) target).onSearchAction();
                }
                break;
            default:
                onMenuItemClick((MenuItem) v.getTag());
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // False when there is no item, or when there is neither a target nor a listener to pass it
        // to.
        if (item == null || (target == null && listener == null)) return false;

        if (target == null) return listener.onMenuItemClick(item);

        switch (item.getItemId()) {
            case R.id.menu_done:
                ((DoneAction) target).done();
                break;
            case R.id.menu_send:
                ((SendAction) target).send();
                break;
            case R.id.menu_save:
                ((SelectorFormFragment) target).done();
                break;
            case R.id.menu_actions: {
                // Editing is finished before the keyboard is hidden and the fragment's host pops
                // back, so onEditDone runs while the fragment is still on screen.
                PollDetailsEditFragment detailsFragment = (PollDetailsEditFragment) target;
                detailsFragment.onEditDone();
                AndroidUtils.hideKeyboard(detailsFragment.getActivity());
                detailsFragment.host.popBack();
                break;
            }
            case R.id.menu_action_settings:
                ((PollCreatorFragment) target).send();
                break;
            case R.id.menu_apply_template:
                break;
            // The attachment submenu is cleared and rebuilt on every click. Media entries are
            // added only when detailLines is empty or its first line has type 32. The action entry
            // is added only for pollType 71, and settings is always added. For example, empty
            // detailLines with pollType 71 gives seven entries: gallery, camera, audio, location,
            // document, action and settings. Only the gallery entry gets pollCreator as its click
            // listener.
            case R.id.menu_attachment: {
                PollCreatorFragment pollCreator = (PollCreatorFragment) target;

                MenuItem item2 = pollCreator.toolbar.findMenuItem(R.id.menu_attachment);

                // Null when the constructor removed the item because the target does not implement
                // AttachmentMarker.
                if (item2 == null) break;

                SubMenu menu = item2.getSubMenu();

                menu.clear();

                if (pollCreator.pollBuilder.state.detailLines.size() == 0 || pollCreator.pollBuilder.state.detailLines.get(0).type == 32) {
                    menu.add(R.string.str_gallery).setIcon(R.drawable.ic_label_gallery).setOnMenuItemClickListener(pollCreator);
                    menu.add(R.string.str_camera).setIcon(R.drawable.ic_label_camera);
                    menu.add(R.string.str_audio).setIcon(R.drawable.ic_label_audio);
                    menu.add(R.string.str_location).setIcon(R.drawable.ic_label_location);
                    menu.add(R.string.str_document).setIcon(R.drawable.ic_label_document);
                }

                if (pollCreator.pollBuilder.state.pollType == 71) {
                    menu.add(R.string.str_action).setIcon(R.drawable.ic_poll_plus_one);
                }

                menu.add(R.string.str_settings).setIcon(ActivityLauncher.getTintedDrawable(R.drawable.ic_ab_settings,
                        R.color.syncapp_text_4, pollCreator.getActivity()));
            }
            break;
            case R.id.menu_share:
                ((ShareAction) target).share();
                break;
            case R.id.menu_edit:
                ((EditAction) target).edit();
                break;
            case R.id.menu_copy:
                ReportPagerFragment reportPagerFragment = (ReportPagerFragment) target;
                // Copies the text of the row at currentPage, so currentPage must be a valid index
                // into rows.
                AndroidUtils.copyToClipboard(reportPagerFragment.getActivity(), reportPagerFragment.rows.get(reportPagerFragment.currentPage).text, true);
                break;
            case R.id.menu_copy_row:
                ReportFragment subsidiaryReportFragment = (ReportFragment) target;
                // Copies the selected rows of the report, then refreshes the menu so dependent
                // items update.
                subsidiaryReportFragment.copyRows();
                subsidiaryReportFragment.updateMenu();
                // Returns true directly, the same result the shared return at the end of the
                // switch gives.
                return true;
            case R.id.menu_export_report:
                ((ExportReportAction) target).export();
                break;
            case R.id.menu_delete:
                ((DeleteAction) target).deleteItem();
                break;
            case R.id.menu_delete_row:
                DeleteRowAction deleteRowAction = (DeleteRowAction) target;
                deleteRowAction.delete();
                break;
            case R.id.menu_refresh:
                RefreshAction refreshAction = (RefreshAction) target;
                refreshAction.refresh();
                break;
            case R.id.menu_paste_enterprise:
                PasteEnterpriseAction pasteEnterpriseAction = (PasteEnterpriseAction) target;
                pasteEnterpriseAction.paste();
                break;
            case R.id.menu_all_plan:
                AllPlanAction allPlanAction = (AllPlanAction) target;
                allPlanAction.showAllPlans();
                break;
            case R.id.menu_request_coupon:
                RequestCouponAction couponAction = (RequestCouponAction) target;
                couponAction.requestCoupon();
                break;
            case R.id.menu_sales_support:
                SalesSupportAction supportAction = (SalesSupportAction) target;
                supportAction.requestSupport();
                break;
            case R.id.menu_filter:
                FilterAction filterAction = (FilterAction) target;
                filterAction.filter();
                break;
            case R.id.menu_clear:
                ClearAction clearAction = (ClearAction) target;
                clearAction.clear();
                break;
            case R.id.menu_contact_add_icon:
                ((ContactAddIconAction) target).addContactIcon();
                break;
            case R.id.menu_set_photo:
                ((SetPhotoAction) target).setPhoto();
                break;
            case R.id.menu_category_add:
                ((CategoryAddAction) target).addCategory();
                break;
            case R.id.menu_admin_add:
                ((AdminAddAction) target).addAdmin();
                break;
            case R.id.menu_camera:
                CameraAction cameraAction = (CameraAction) target;
                cameraAction.openCamera();
                break;
            case R.id.menu_view_module:
                ((ViewModuleAction) target).viewModule();
                break;
            case R.id.menu_forward:
                ForwardAction forwardAction = (ForwardAction) target;
                forwardAction.forward();
                break;
            case R.id.menu_email_this_info: {
                EmailInfoAction emailInfoAction = (EmailInfoAction) target;
                emailInfoAction.sendEmail();
                break;
            }
            case R.id.menu_settings:
                SettingsAction settingsAction = (SettingsAction) target;
                settingsAction.openSettings();
                break;
            case R.id.menu_sort:
                ((SortAction) target).sort();
                break;
            case R.id.menu_table_report:
                ((TableReportAction) target).showTableReport();
                break;
            case R.id.menu_html_report:
                ((VotesTabFragment) (HtmlReportAction) target).getVotesActivity().showReportContent();
                break;
            case R.id.menu_pdf_report:
                ((VotesTabFragment) (PdfReportAction) target).getVotesActivity().showReportContent();
                break;
            case R.id.menu_location_report:
                ((VotesTabFragment) (LocationReportAction) target).getVotesActivity().showReportContent();
                break;
            case R.id.menu_chat: {
                // The action's boolean becomes this method's result, so a false return tells the
                // toolbar the click was not handled.
                return ((ChatAction) target).openChat();
            }
            case R.id.menu_call: {
                CallAction callAction = (CallAction) target;
                return callAction.call();
            }
            case R.id.menu_video_call: {
                return ((VideoCallAction) target).startVideoCall();
            }
            case R.id.menu_update_name:
                ((UpdateNameAction) target).updateName();
                break;
            case R.id.menu_update_status:
                ((UpdateStatusAction) target).updateStatus();
                break;
            case R.id.menu_update_photo:
                ((UpdatePhotoAction) target).updatePhoto();
                break;
            case R.id.menu_remove_photo:
                ((RemovePhotoAction) target).removePhoto();
                break;
            case R.id.menu_create_channel:
                return ((CreateChannelAction) target).createChannel();
            case R.id.menu_create_group:
                return ((CreateGroupAction) target).createGroup();
            case R.id.menu_previous:
                ((PreviousAction) target).goPrevious();
                break;
            case R.id.menu_next:
                ((NextAction) target).goNext();
                break;
            case R.id.menu_paste:
                PasteAction pasteAction = (PasteAction) target;
                return pasteAction.paste();
            case R.id.menu_linked_posts:
                LinkedPostsAction linkedPostsAction = (LinkedPostsAction) target;
                linkedPostsAction.openLinkedPosts();
                break;
            case R.id.menu_set_wallpaper:
                ((WallpaperAction) target).setWallpaper();
                break;
            case R.id.menu_set_group_icon:
                ((GroupIconAction) target).setGroupIcon();
                break;
            case R.id.menu_view_in_gallery:
                ((ViewInGalleryAction) target).viewInGallery();
                break;
            case R.id.menu_rotate_left:
                ((RotateLeftAction) target).rotateLeft();
                break;
            case R.id.menu_rotate_right:
                ((RotateRightAction) target).rotateRight();
                break;
            // The search bar is shown at once and searchView asks for focus right away. The posted
            // runnable runs 100 ms later, after the 200 ms reveal has started.
            // onSearchToggled(false) means search opened, and it is called even when there is no
            // search toolbar to show. closeSearch reports true when search closes.
            case R.id.menu_search:
                if (searchView != null && searchToolbar != null) {
                    if (autoFocusSearch) {
                        toolbar.postDelayed(new SearchFocusRunnable(this), 100);
                    }

                    animateSearchReveal(true);

                    searchView.requestFocus();
                }
                ((SearchListener) target).onSearchToggled(false);
                break;
            case R.id.menu_show_pager: {
                PagerAction pagerAction = (PagerAction) target;
                VotesTabFragment fragment = (VotesTabFragment) pagerAction;
                // A fresh ReportPagerFragment is created on every click.
                fragment.getVotesActivity().showFragment(new ReportPagerFragment());
                break;
            }
            case R.id.menu_show_join_demo: {
                ShowJoinDemoAction showJoinDemoAction = (ShowJoinDemoAction) target;
                showJoinDemoAction.showJoinDemo();
            }
            break;
            // This expects the target to be a VotesTableFragment whose report source is a
            // GridSession. It clears the column-axis selection and then refreshes the fragment so
            // the table redraws.
            case R.id.menu_clear_selection: {
                VotesTableFragment votesTableFragment = (VotesTableFragment) target;
                ((GridSession) votesTableFragment.getReportState().reportSource).getColAxis().selection.clear();
                votesTableFragment.refresh();
            }
            break;
            default:
                // Ids without a case are passed to the listener, or reported as unhandled when
                // there is no listener.
                if (listener != null)
                    return listener.onMenuItemClick(item);
                return false;
        }
        return true;
    }

    /**
     * Each style passes a background, navigation-icon and text color resource id to applyColors. A
     * null style throws NullPointerException at the switch, because switching on an enum calls its
     * ordinal.
     */
    public void applyStyle(ToolbarStyle style) {
        switch (style) {
            case PRIMARY:
                applyColors(
                        R.color.color_primary,
                        R.color.bkg_primary,
                        R.color.syncapp_text_inverse_1
                );
                break;
            case SECONDARY:
                applyColors(
                        R.color.bkg_primary,
                        R.color.color_primary_light_3,
                        R.color.syncapp_text_1
                );
                break;
            case TRANSPARENT:
                applyColors(
                        android.R.color.transparent,
                        R.color.bkg_primary,
                        R.color.bkg_primary
                );
                break;
        }
    }


    /**
     * The search toolbar's menu icons are tinted first. The main toolbar's navigation icon,
     * overflow icon and menu icons are tinted only when it has a menu. The navigation icon passes
     * through setNavigationIcon, which also replaces its click listener.
     */
    public final void applyIconTint(int color) {
        if (searchToolbar != null && searchToolbar.getMenu() != null) {
            tintMenuIcons(color, searchToolbar.getMenu());
        }

        if (toolbar != null && getMenu() != null) {
            setNavigationIcon(ActivityLauncher.tintDrawable(toolbar.getNavigationIcon(), color, toolbar.getContext()));
            toolbar.setOverflowIcon(ActivityLauncher.tintDrawable(toolbar.getOverflowIcon(), color, toolbar.getContext()));
            tintMenuIcons(color, getMenu());
        }
    }

    /**
     * The arguments are resource ids, not ARGB values, and each -1 skips that part. navIconColor
     * is stored even when it is -1, which turns navigation icon tinting off for later calls. The
     * background goes to the root when there is one, otherwise to the toolbar. A failure, such as
     * an unknown resource id, is logged, and the remaining steps in the try are skipped.
     */
    public final void applyColors(int backgroundColor, int navColor, int textColor) {
        if (toolbar == null) return;

        navIconColor = navColor;

        try {
            if (backgroundColor != -1) {
                if (rootView != null) {
                    rootView.setBackgroundColor(toolbar.getResources().getColor(backgroundColor));
                } else {
                    toolbar.setBackgroundColor(toolbar.getResources().getColor(backgroundColor));
                }
            }

            if (textColor != -1) {
                TextView tv = toolbar.findViewById(R.id.title);
                if (tv != null) {
                    tv.setTextColor(toolbar.getResources().getColor(textColor));
                }
                TextView tv2 = toolbar.findViewById(R.id.subtitle);
                if (tv2 != null) {
                    tv2.setTextColor(toolbar.getResources().getColor(textColor));
                }
            }

            if (navColor != -1) {
                applyIconTint(navColor);
            }
        } catch (Exception e) {
            AppLogger.logError(e, "ActionToolbar");
        }
    }

    /**
     * Only installs a new LayoutTransition on the title wrapper. Passing false does not remove one
     * that is already there.
     */
    public void enableLayoutTransition(boolean enable) {
        if (titleWrapper == null || !enable) return;

        titleWrapper.setLayoutTransition(new LayoutTransition());
    }

    /**
     * The resource's drawable goes through setNavigationIcon, so it is tinted when navIconColor is
     * set.
     */
    public void setNavigationIconRes(int res) {
        if (toolbar == null) return;
        setNavigationIcon(toolbar.getResources().getDrawable(res));
    }

    // Shows the back arrow and the given icon side by side as the navigation icon
    public void setLayeredNavigationIcon(Drawable icon) {
        if (toolbar == null) return;

        // A missing icon, or a BitmapDrawable without a bitmap, falls back to the plain back
        // arrow.
        if (icon == null || (icon instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) icon).getBitmap() == null)) {
            setNavigationIconRes(R.drawable.ic_ab_arrow_back);
            return;
        }

        // Sizes in pixels. The layer is inset = 36 + 24 + 2 dp wide. Bitmap icons are scaled to 36
        // dp square; other drawables keep their intrinsic size.
        final int size = AndroidUtils.dpToPx(36);
        final int padding = AndroidUtils.dpToPx(24);
        final int pad = AndroidUtils.dpToPx(2);

        Drawable drawable2 = toolbar.getResources().getDrawable(R.drawable.ic_left);

        if (icon instanceof android.graphics.drawable.BitmapDrawable) {
            icon = new android.graphics.drawable.BitmapDrawable(toolbar.getResources(), Bitmap.createScaledBitmap(((android.graphics.drawable.BitmapDrawable) icon).getBitmap(), size, size, true));
        }

        Drawable[] drawables;
        // In right-to-left layouts the icon comes first and the arrow second, so the arrow always
        // sits on the leading side.
        if (AndroidUtils.isRtlLayout()) {
            drawables = new Drawable[]{icon, drawable2};
        } else {
            drawables = new Drawable[]{drawable2, icon};
        }

        int inset = size + padding + pad;

        // Layers are centered vertically against this height, which is measured if the toolbar has
        // not been laid out yet.
        int height = getToolbarHeight();

        LayerDrawable layerDrawable = new LayerDrawable(drawables);

        int delta = 0;

        // Layers are placed one after another from the left. Example at density 1 with a 24×24
        // arrow, the 36×36 scaled icon and height 56: the arrow gets left 0, top 16, right
        // 62-24-0=38, bottom 16. The icon gets left 24, top 10, right 62-36-24=2, bottom 10.
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            int width = drawable.getIntrinsicWidth();
            // An odd remainder goes to the bottom. For example, offsetY 21 gives a top inset of 10
            // and a bottom inset of 11.
            int offsetY = (height - drawable.getIntrinsicHeight());
            layerDrawable.setLayerInset(i, delta, offsetY / 2, inset - width - delta, offsetY - (offsetY / 2));
            delta += width;
        }

        // setNavigationIcon does not tint a LayerDrawable, so the user icon keeps its own colors.
        setNavigationIcon(layerDrawable);

        // Leaves room for the wider two-part icon before the title begins.
        toolbar.setContentInsetStartWithNavigation((int) toolbar.getResources().getDimension(R.dimen.default_button_size_one_and_half));
    }

    /**
     * Works like setTitle but sets plain text on R.id.subtitle. Null or empty hides the view, and
     * Toolbar's own subtitle is used only when that view is absent.
     */
    public void setSubtitle(String subtitle) {
        if (toolbar == null) return;

        TextView tv = (TextView) toolbar.findViewById(R.id.subtitle);

        if (tv != null) {
            tv.setGravity(AndroidUtils.isRtlLayout() ? Gravity.END : Gravity.START);
        }

        if (tv != null) {
            if (subtitle == null || subtitle.isEmpty()) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(subtitle);
            }
        } else {
            toolbar.setSubtitle(subtitle);
        }
    }

    /**
     * Back to the blank bar: no title or subtitle and the search closed, with the back arrow for
     * navigation.
     */
    public void reset() {
        if (toolbar == null) return;

        // Search is closed first, so onSearchToggled(true) fires before the title and subtitle are
        // cleared.
        closeSearch();
        setTitle(null);
        setSubtitle(null);
        showNavigationBack();
    }

    /**
     * Tints with navIconColor unless it is -1 or the icon is a LayerDrawable. Each call installs a
     * new click listener that reports to listener.onNavigationClick, and does nothing when there
     * is no listener.
     */
    public void setNavigationIcon(Drawable navigationIcon) {
        if (toolbar == null) return;

        if (navIconColor != -1 && !(navigationIcon instanceof LayerDrawable)) {
            toolbar.setNavigationIcon(ActivityLauncher.tintDrawable(navigationIcon, navIconColor, toolbar.getContext()));
        } else {
            toolbar.setNavigationIcon(navigationIcon);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNavigationClick();
                }
            }
        });
    }

    /**
     * Only acts while the search bar is visible. The icon's clicks go to onClick, which calls the
     * SearchListener's onSearchAction.
     */
    public void setMainActionIcon(int icon, boolean show) {
        if (searchToolbar == null || !isSearchVisible()) return;

        ImageView mainActionIcon = (ImageView) rootView.findViewById(R.id.search_menu_main_action);
        mainActionIcon.setImageResource(icon);
        mainActionIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        mainActionIcon.setOnClickListener(this);
    }

    /**
     * All callers share one ImageView. Each call overwrites its image and tag, so only the last
     * item shown is reachable from the icon.
     */
    public final void showMainActionIcon(MenuItem menuItem, int icon) {
        if (rootView == null || menuItem == null) return;

        menuItem.setVisible(false);
        ImageView mainActionIcon = (ImageView) rootView.findViewById(R.id.menu_main_action);
        mainActionIcon.setImageResource(icon);
        mainActionIcon.setVisibility(View.VISIBLE);
        mainActionIcon.setTag(menuItem);
        mainActionIcon.setOnClickListener(this);
    }

    /**
     * The item is always hidden in the menu. The shared icon is cleared only if it currently
     * stands for this item, so hiding one action leaves another's icon in place.
     */
    public final void hideMainActionIcon(MenuItem menuItem) {
        if (rootView == null || menuItem == null) return;

        menuItem.setVisible(false);
        ImageView mainActionIcon = (ImageView) rootView.findViewById(R.id.menu_main_action);
        if (menuItem.equals(mainActionIcon.getTag())) {
            mainActionIcon.setVisibility(View.GONE);
            mainActionIcon.setTag(null);
            mainActionIcon.setOnClickListener(null);
        }
    }

    /**
     * Same pattern as showMainActionIcon, but with a text view showing the item's title. The last
     * caller owns the view.
     */
    public final void showMainTextAction(MenuItem menuItem) {
        if (rootView == null || menuItem == null) return;

        menuItem.setVisible(false);
        EmojiTextView mainTextAction = (EmojiTextView) rootView.findViewById(R.id.menu_main_text_action);
        mainTextAction.setText(menuItem.getTitle());
        mainTextAction.setVisibility(View.VISIBLE);
        mainTextAction.setTag(menuItem);
        mainTextAction.setOnClickListener(this);
    }

    /**
     * Returns true only when a visible search bar was closed. The query is cleared before the hide
     * animation starts. The keyboard is hidden after 200 ms, matching the animation length. This
     * path assumes target is a SearchListener, which holds whenever searchToolbar was set up.
     */
    public boolean closeSearch() {
        if (searchToolbar != null && isSearchVisible()) {
            EditText searchText = searchView.findViewById(R.id.search_src_text);
            searchText.setText("");

            animateSearchReveal(false);

            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Needs the root view's context to be an Activity.
                    AndroidUtils.hideKeyboard((Activity) rootView.getContext());
                }
            }, 200);


            ((SearchListener) target).onSearchToggled(true);
            return true;
        }

        return false;
    }

    /**
     * The reveal is centered on the search menu item when it exists: half its right edge plus its
     * x on screen. For example, right 48 at screen x 300 gives centerX 324, which is also used as
     * the radius. On API 21 and up a circular reveal is used. Older versions slide the bar
     * vertically by -centerY*2, which for a height of 56 is -56.
     */
    public final void animateSearchReveal(boolean zoomIn) {
        final View searchBar = searchToolbar;

        View menuSearch = toolbar.findViewById(R.id.menu_search);

        int centerX;
        if (menuSearch != null) {
            View searchIcon = menuSearch;
            int[] location = new int[2];
            searchIcon.getLocationOnScreen(location);
            centerX = searchIcon.getRight() / 2 + location[0];
        } else {
            centerX = searchBar.getWidth() / 2;
        }

        int centerY = searchBar.getHeight() / 2;

        Animator searchAnimator;
        if (Build.VERSION.SDK_INT >= 21) {
            if (zoomIn) {
                searchAnimator =
                        ViewAnimationUtils.createCircularReveal(searchBar, centerX, centerY, 0, centerX);
            } else {
                searchAnimator =
                        ViewAnimationUtils.createCircularReveal(searchBar, centerX, centerY, centerX, 0);
            }
        } else {
            if (zoomIn) {
                searchAnimator = ObjectAnimator.ofFloat(searchBar, "translationY", -centerY * 2, 0);
            } else {
                searchAnimator = ObjectAnimator.ofFloat(searchBar, "translationY", 0, -centerY * 2);
            }
        }

        // 200 ms, the same delay closeSearch waits before hiding the keyboard.
        searchAnimator.setDuration(200);
        searchAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When hiding, the bar becomes INVISIBLE only after the animation ends, so the
                // shrinking reveal stays visible. When showing, it is made visible before start
                // below.
                if (!zoomIn) {
                    super.onAnimationEnd(animation);
                    searchBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        if (zoomIn) {
            searchBar.setVisibility(View.VISIBLE);
        }
        searchAnimator.start();
    }

    /**
     * Items removed by the constructor are not found, so the call does nothing for them. Done,
     * save and send toggle the shared main-action icon instead of their own visibility. The two
     * text actions toggle the shared text view, and every other id simply sets its own visibility.
     */
    public void setMenuItemVisible(int menuItemId, boolean visible) {
        if (getMenu() == null) return;

        MenuItem menuItem = getMenu().findItem(menuItemId);
        if (menuItem == null) return;

        switch (menuItemId) {
            case R.id.menu_done:
                if (visible) {
                    showMainActionIcon(menuItem, R.drawable.ic_done_circle_32);
                } else {
                    hideMainActionIcon(menuItem);
                }
                break;
            case R.id.menu_save:
                if (visible) {
                    showMainActionIcon(menuItem, R.drawable.ic_save_circle_32);
                } else {
                    hideMainActionIcon(menuItem);
                }
                break;
            case R.id.menu_send:
                if (visible) {
                    showMainActionIcon(menuItem, R.drawable.ic_send_circle_32);
                } else {
                    hideMainActionIcon(menuItem);
                }
                break;
            case R.id.menu_actions:
            case R.id.menu_action_settings:
                if (visible) {
                    showMainTextAction(menuItem);
                } else {
                    // The inline hide for the text view. It clears the view only when the view
                    // currently stands for this item.
                    if (rootView == null) break;

                    menuItem.setVisible(false);
                    EmojiTextView mainTextAction = (EmojiTextView) rootView.findViewById(R.id.menu_main_text_action);
                    if (menuItem.equals(mainTextAction.getTag())) {
                        mainTextAction.setVisibility(View.GONE);
                        mainTextAction.setTag(null);
                        mainTextAction.setOnClickListener(null);
                    }
                }
                break;
            default:
                menuItem.setVisible(visible);
                break;
        }
    }

    /**
     * Null when the toolbar or its menu is missing, or when the item was removed.
     */
    public MenuItem findMenuItem(int menuItemId) {
        return getMenu() == null ? null : getMenu().findItem(menuItemId);
    }

    /**
     * Every item's icon is tinted except menu_done, so that icon keeps its own colors. The
     * toolbar's context is used even for the search toolbar's menu.
     */
    public final void tintMenuIcons(int color, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            boolean visibleIcon = menuItem.getItemId() == R.id.menu_done;
            if (!visibleIcon) {
                menuItem.setIcon(ActivityLauncher.tintDrawable(menuItem.getIcon(), color, toolbar.getContext()));
            }
        }
    }

    /**
     * A marker with no methods. The menu_save click is handled by casting the target to
     * SelectorFormFragment.
     */
    public interface SaveAction {
    }

    public interface AttachmentMarker {
    }

    /**
     * Extends OnMenuItemClickListener so that items with no target, or with no case in the switch,
     * can be passed on to the listener.
     */
    public interface ToolbarCallbacks extends Toolbar.OnMenuItemClickListener {

        void onTitleClick();

        void onDismiss();

        void onMenuRefreshed(Menu menu);

        void onNavigationClick();
    }

    public interface ActionsMenuMarker {
    }

    public interface ActionSettingsAction {
    }

    public interface DoneAction {
        void done();
    }

    public interface SendAction {
        void send();
    }

    public interface ShareAction {
        void share();
    }

    public interface SetPhotoAction {
        void setPhoto();
    }

    public interface EditAction {
        void edit();
    }

    public interface DeleteAction {
        void deleteItem();
    }

    public interface ClearAction {
        void clear();
    }

    public interface ContactAddIconAction {
        void addContactIcon();
    }

    public interface CategoryAddAction {
        void addCategory();
    }

    public interface AdminAddAction {
        void addAdmin();
    }

    public interface CameraAction {
        void openCamera();
    }

    public interface ViewModuleAction {
        void viewModule();
    }

    public interface ForwardAction {
        void forward();
    }

    public interface SettingsAction {
        void openSettings();
    }

    public interface TableReportAction {
        void showTableReport();
    }

    /**
     * A report marker with no methods. Its click expects the target to also be a VotesTabFragment.
     */
    public interface HtmlReportAction {
    }

    public interface PdfReportAction {
    }

    public interface LocationReportAction {
    }

    public interface UpdateNameAction {
        void updateName();
    }

    public interface UpdateStatusAction {
        void updateStatus();
    }

    public interface UpdatePhotoAction {
        void updatePhoto();
    }

    public interface RemovePhotoAction {
        void removePhoto();
    }

    public interface ChatAction {
        boolean openChat();
    }

    public interface CallAction {
        boolean call();
    }

    public interface VideoCallAction {
        boolean startVideoCall();
    }

    /**
     * onSearchToggled gets false when the search bar opens and true when closeSearch hides it.
     * onSearchAction comes from the search toolbar's main action icon.
     */
    public interface SearchListener {
        void onSearchToggled(boolean val);

        void onSearchAction();

        void onSearchQueryChanged(String query);
    }

    public interface CreateChannelAction {
        boolean createChannel();
    }

    public interface CreateGroupAction {
        boolean createGroup();
    }

    public interface PreviousAction {
        void goPrevious();
    }

    public interface NextAction {
        void goNext();
    }

    public interface PasteAction {
        boolean paste();
    }

    public interface CopyAction {
    }

    public interface LinkedPostsAction {
        void openLinkedPosts();
    }

    public interface WallpaperAction {
        void setWallpaper();
    }

    public interface GroupIconAction {
        void setGroupIcon();
    }

    public interface ViewInGalleryAction {
        void viewInGallery();
    }

    public interface RotateLeftAction {
        void rotateLeft();
    }

    public interface RotateRightAction {
        void rotateRight();
    }

    public interface RefreshAction {
        void refresh();
    }

    public interface FilterAction {
        void filter();
    }

    public interface AllPlanAction {
        void showAllPlans();
    }

    public interface SalesSupportAction {
        void requestSupport();
    }

    public interface RequestCouponAction {
        void requestCoupon();
    }

    public interface PasteEnterpriseAction {
        void paste();
    }

    /**
     * Takes clicks on the layout's separate navigationIcon view. Toolbar's own navigation icon
     * reports to ToolbarCallbacks.onNavigationClick instead.
     */
    public interface NavigationClickable {
        void onNavigationIconClick();
    }

    /**
     * When the target implements this, it receives the title click instead of the listener.
     */
    public interface TitleClickable {
        void onTitleClick();
    }

    public interface ExportReportAction {
        void export();
    }

    /**
     * A marker that keeps menu_copy_row. Its click expects the target to be a ReportFragment.
     */
    public interface CopyRowAction {
    }

    public interface DeleteRowAction {
        void delete();
    }

    /**
     * A marker that keeps menu_show_pager. Its click expects the target to also be a
     * VotesTabFragment.
     */
    public interface PagerAction {
    }

    public interface EmailInfoAction {
        void sendEmail();
    }

    public interface SortAction {
        void sort();
    }

    public interface ShowJoinDemoAction {
        void showJoinDemo();
    }

    /**
     * A marker that keeps menu_clear_selection. Its click expects the target to be a
     * VotesTableFragment backed by a GridSession.
     */
    public interface ClearSelectable {
    }

    /**
     * Each constant maps to one set of background, icon and text colors in applyStyle.
     */
    public enum ToolbarStyle {
        PRIMARY, SECONDARY, TRANSPARENT
    }
}
