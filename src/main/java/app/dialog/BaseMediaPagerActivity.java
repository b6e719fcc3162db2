/*
 * Base screen for paging through media files full screen under a fading toolbar. registerActions
 * both subscribes to the RefreshAudioTrack broadcast and builds the layout and ViewPager, so it
 * must run before createToolbar, which uses the views it finds. Subclasses supply the adapter and
 * the file on the current page; share and set-photo act on that file. Page changes flow through
 * onPageChanged, which here clears the current MediaGate entry. Pages call toggleToolbar on tap to
 * hide or show the toolbar and status bar together.
 */
package app.dialog;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvalix.R;

import java.io.File;

import app.ui.selector.BaseActivity;
import app.chat.forward.SingleUpdate;
import app.contact.activity.ActionToolbar;
import app.transition.DepthPageTransformer;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import chat.media.MediaGate;

public abstract class BaseMediaPagerActivity extends BaseActivity implements
        Toolbar.OnMenuItemClickListener, ActionToolbar.SetPhotoAction,
        ActionToolbar.ShareAction,
        ActionToolbar.ForwardAction,
        ActionToolbar.EditAction, SingleUpdate.SingleUpdateListener {

    public ViewPager pager;
    public MediaPagerAdapter pagerAdapter;
    public LinearLayout toolbarLayout;
    public ProgressBar progressBar;
    public View statusBar;
    public TextView magicStatus;
    /**
     * Tracks whether toolbarLayout and statusBar are faded in; only toggleToolbar flips it.
     */
    public boolean toolbarVisible = true;
    public TextView titleText;

    /**
     * Called once in registerActions; the same adapter is refreshed when RefreshAudioTrack
     * arrives.
     */
    public abstract MediaPagerAdapter createPagerAdapter();

    /**
     * Used by setPhoto and share to pick the file on screen.
     */
    public abstract File currentFile();

    @Override
    public void setPhoto() {
        acceptProfileImage(currentFile(), null);
    }

    @Override
    public void registerActions(IntentFilter filter) {
        filter.addAction("RefreshAudioTrack");
        setContentView(R.layout.browser_media_pager);

        Intent intent = getIntent();
        this.toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
        this.titleText = (TextView) findViewById(R.id.title);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBarForPhoto);
        this.statusBar = findViewById(R.id.statusBar);
        this.magicStatus = (TextView) findViewById(R.id.magicStatus);
        AndroidUtils.setLocaleTextDirection(this.magicStatus);

        // The adapter is created before being set on the pager, once the views it may use are
        // already found.
        pagerAdapter = createPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one built, so neighbours need not be
        // recreated while swiping.
        pager.setOffscreenPageLimit(2);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pos, float ofs, int ofscount) {
            }

            @Override
            public void onPageSelected(int pos) {
                BaseMediaPagerActivity.this.onPageChanged(pos);
            }

        });
        // Index defaults to -1. For Index 3, setCurrentItem(3, false) jumps without animation and
        // the pager reports the selection through the listener, giving onPageChanged(3). For 0 or
        // a missing extra, the pager is already on page 0 and reports nothing, so onPageChanged(0)
        // is called directly.
        int index = intent.getIntExtra("Index", -1);
        if (index > 0) {
            pager.setCurrentItem(index, false);
        } else {
            this.onPageChanged(0);
        }
    }

    @Override
    public void onCloseAction() {
        finish();
    }

    @Override
    public void createToolbar(int titleId) {
        super.createToolbar(titleId);
        titleText.setVisibility(View.VISIBLE);
        // The window background behind the pages is set to color_background_inverse.
        int transparent = getResources().getColor(R.color.color_background_inverse);
        getWindow().setBackgroundDrawable(new ColorDrawable(transparent));
        AndroidUtils.fadeIn(getToolbar().toolbar);
        AndroidUtils.fadeIn(statusBar);
    }

    /**
     * Subclasses override this to react to the new page; the base only resets MediaGate's current
     * item.
     */
    public void onPageChanged(int pos) {
        MediaGate.setCurrent(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever MediaGate still holds once the screen is destroyed.
        MediaGate.releaseAll();
    }

    public void toggleToolbar() {
        if (toolbarVisible) {
            AndroidUtils.fadeOut(toolbarLayout);
            AndroidUtils.fadeOut(statusBar);
            toolbarVisible = false;
        } else {
            AndroidUtils.fadeIn(toolbarLayout);
            AndroidUtils.fadeIn(statusBar);
            toolbarVisible = true;
        }
    }

    @Override
    public void share() {
        ActivityLauncher.shareFile(BaseMediaPagerActivity.this, currentFile(), null);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Only this action is handled; it makes the pager rebuild its pages.
        if (intent.getAction().equals("RefreshAudioTrack")) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deliver(Intent intent) {
        String id = intent.getStringExtra("RpcProgressId");
        // Only a progress id equal to the string form of 13 shows the photo-updated toast; other
        // ids are ignored.
        if (String.valueOf(13).equals(id)) {

            String param = SyncService.INSTANCE.context.getString(R.string.str_photo);
            String str = SyncService.INSTANCE.context.getString(R.string.arg_updated, param);

            AndroidUtils.makeCenteredToast(str);
        }
    }
}
