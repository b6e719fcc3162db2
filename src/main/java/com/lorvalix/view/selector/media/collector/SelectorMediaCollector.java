/*
 * Lets the user review a FileSelection of media in a paged full-screen viewer over a five-column
 * thumbnail strip, and delete, crop or rotate items before sending or returning them.
 * registerExtraActions takes the selection from saved state or the intent and builds
 * CollectorPagerAdapter and ThumbnailStripAdapter over the same pager and selection. It also wires
 * the buttons. Edits are kept in the pager adapter's mediaList: deleting removes files, while
 * cropping and rotating map an original file path to a new file in replacements. currentPosition
 * records the page being edited so that results arriving later land on that file.
 */
package com.lorvalix.view.selector.media.collector;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;
import app.contact.activity.ThrottledClickListener;
import app.ui.selector.BaseActivity;
import app.chat.send.GalleryBatch;
import app.transition.DepthPageTransformer;
import app.gallery.album.FileSelection;
import app.selector.media.collector.pager.CollectorPagerAdapter;
import app.selector.media.collector.pager.ThumbnailStripAdapter;
import app.core.view.picker.result.FileResultHelper;

import com.lorvalix.R;

import java.io.File;

public class SelectorMediaCollector extends BaseActivity
{
    public GridLayoutManager gridLayoutManager;
    public RecyclerView imageGrid;
    /**
     * Width of one thumbnail cell: screen width divided by columnCount. It also sets the height of
     * each strip row.
     */
    public int thumbnailSize;
    public int columnCount;
    /**
     * Page index saved when a delete, crop or rotate starts. The rotate worker and
     * handleActivityResult read it later to find the file to replace.
     */
    public int currentPosition;
    public FileSelection selection;
    public View cropButton;
    public View rotateButton;
    /**
     * Read from the intent. It decides whether the done or the send button is shown, what sending
     * does, and whether back drops the first item.
     */
    public int requestCode;
    public CollectorPagerAdapter pagerAdapter;
    public ThumbnailStripAdapter gridAdapter;

    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState)
    {
        // register events
        registerActions(intentFilter);

        // intent data
        String title = getIntent().getStringExtra("Title");
        // With the default of 0, none of the special codes below match, so send hands the batch
        // over and back returns the selection unchanged.
        requestCode = getIntent().getIntExtra("RequestCode", 0);

        // Selection from the saved state, else from the intent
        selection = (FileSelection) (savedInstanceState != null ? savedInstanceState.getParcelable("Selection")
                : getIntent().getParcelableExtra("Selection"));

        // obtain layout
        setContentView(R.layout.selector_media_collector);

        // Set up ViewPager
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(2);
        pager.setPageTransformer(true, new DepthPageTransformer());

        // The pager adapter wraps the selection, and its mediaList is what the delete, crop and
        // rotate handlers change.
        pagerAdapter = new CollectorPagerAdapter(this, pager, selection);
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);

        // Back button
        View backButton = findViewById(R.id.magicBackBtn);
        backButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View target)
            {
                SelectorMediaCollector.this.onBackPressed();
            }
        });

        // Send button
        View sendButton = findViewById(R.id.magicSendBtn);
        View doneButton = findViewById(R.id.magicDoneBtn);
        final View deleteButton = findViewById(R.id.magicDeleteBtn);
        cropButton = findViewById(R.id.magicCropBtn);
        rotateButton = findViewById(R.id.magicRotateBtn);

        // Crop and rotate show only for a multiple selection whose first file name does not
        // contain ".gif". For a first file "clip.gif" both are hidden. getFile(0) needs at least
        // one file in the selection.
        boolean editControlsVisible = selection.multiple && !selection.getFile(0).getName().contains(".gif");
        cropButton.setVisibility(editControlsVisible ? View.VISIBLE : View.GONE);
        rotateButton.setVisibility(editControlsVisible ? View.VISIBLE : View.GONE);

        // For these four codes the done button replaces send, and sendButton is pointed at it so
        // the click listener below goes on the done button.
        if (requestCode == 1005 || requestCode == 1064 || requestCode == 1076 || requestCode == 1070)
        {
            // show done button
            doneButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            sendButton = doneButton;
        }

        sendButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View target)
            {
                // Only 1070 returns the selection as an activity result. Every other code
                // publishes mediaList as a GalleryBatch through albumLoader and finishes without
                // calling setResult.
                if (requestCode == 1070)
                {
                    finishWithSelection();
                }

                else
                {
                    // Hand the selected media over
                    GalleryBatch allMedia = pagerAdapter.mediaList.toSelection();
                    SyncService.INSTANCE.albumLoader.setFilter(allMedia);

                    // Close the sub-activity
                    SelectorMediaCollector.this.finish();
                }
            }
        });

        deleteButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View target)
            {
                // Delete current image
                int imageCount = pagerAdapter.getCount();

                // Deleting the only image empties the selection and returns it at once instead of
                // showing an empty pager.
                if (imageCount == 1)
                {
                    // remove selection
                    selection.removeAt(0);

                    // Close the sub-activity
                    finishWithSelection();
                }

                else
                {
                    // Save pager scroll position
                    currentPosition = pager.getCurrentItem();

                    // Update data source
                    File removed = pagerAdapter.mediaList.files.remove(currentPosition);
                    // remove(int) returns the file at that index, and remove(Object) then drops
                    // the next equal entry. For [a, b, a], deleting index 0 leaves [b], not [b,
                    // a].
                    if (removed != null)
                    {
                        pagerAdapter.mediaList.files.remove(removed);
                    }
                    // Both adapters are told about the removal, and the strip height is recomputed
                    // because the count may fall below columnCount and need only one row.
                    pagerAdapter.notifyDataSetChanged();

                    // update data
                    gridAdapter.notifyDataSetChanged();
                    imageGrid.getLayoutParams().height = computeGridHeight();

                    // Toggle button visibility
                    boolean editControlsVisible = selection.multiple && !selection.getFile(selection.size() - 1).getName().contains(".gif");
                    // After a delete, visibility is judged from the selection's last file, whereas
                    // onPageSelected judges it from the page being shown.
                    setEditControlsVisibility(SelectorMediaCollector.this, editControlsVisible ? View.VISIBLE : View.GONE);
                }
            }
        });

        cropButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View target)
            {
                currentPosition = pager.getCurrentItem();

                File mediaFile = pagerAdapter.mediaList.getFile(currentPosition);
                // currentPosition saved above is what handleActivityResult uses to choose the file
                // that a crop result replaces.
                acceptProfileImage(mediaFile, null);
            }
        });

        rotateButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(final View target)
            {
                currentPosition = pager.getCurrentItem();
                // The progress dialog is dismissed in the UI runnable below, which runs only when
                // rotation returns a file.
                showProgress(R.string.str_working, new Object[0]);

                // Rotation runs on a background thread
                Runnable rotateFile = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final File rotated;
                        File rotatedFile = pagerAdapter.mediaList.getFile(currentPosition);
                        // Rotation runs on a worker thread named "rotateFile", and it reads
                        // currentPosition when the thread runs rather than when the button was
                        // clicked.
                        rotated = AndroidUtils.rotateImageFile(rotatedFile);

                        if(rotated != null)
                        {
                            // back to ui
                            Runnable updateRotatedFile = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dismissProgressDialog();

                                    int itemCount = pagerAdapter.mediaList.size();

                                    // Records the rotation only if the position is still inside
                                    // the list, since a delete may have shortened it. With 3 items
                                    // and position 3, nothing is stored.
                                    if(itemCount > currentPosition)
                                    {
                                        File file = pagerAdapter.mediaList.files.get(currentPosition);
                                        // The rotated file is keyed by the original path, so the
                                        // file list itself keeps the original entry.
                                        pagerAdapter.mediaList.replacements.put(file.getPath(), rotated);
                                    }

                                    pagerAdapter.notifyDataSetChanged();

                                    // update data
                                    gridAdapter.notifyDataSetChanged();
                                }
                            };

                            // Adapter notifications and dialog changes must happen on the UI
                            // thread, so the result is posted there from the worker.
                            runOnUiThread(updateRotatedFile);
                        }
                    }
                };

                AndroidUtils.startNamedThread("rotateFile", rotateFile);
            }
        });

        // Cancel button
        View cancelButton = findViewById(R.id.magicCancelBtn);
        cancelButton.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onClicked(View target)
            {
                // Clear the pending media batch
                SyncService.INSTANCE.albumLoader.setFilter((GalleryBatch) null);

                // Close
                SelectorMediaCollector.this.finish();
            }
        });

        // Setup thumbnail strip grid
        columnCount = 5;
        // For a 1080-pixel-wide screen, each thumbnail is 1080 / 5 = 216 pixels.
        int fullScreenWidth = SyncService.getResources().getDisplayMetrics().widthPixels;
        thumbnailSize = fullScreenWidth / columnCount;

        // Divider
        findViewById(R.id.divider);

        // Grid
        imageGrid = (RecyclerView) findViewById(R.id.imageGrid);

        gridAdapter = new ThumbnailStripAdapter(this, pager, thumbnailSize, selection);

        gridLayoutManager = new GridLayoutManager(this, columnCount);
        imageGrid.setLayoutManager(gridLayoutManager);
        imageGrid.setAdapter(gridAdapter);

        // Sets the strip's starting height from the initial item count; the delete handler sets it
        // again.
        imageGrid.getLayoutParams().height = computeGridHeight();

        // Title
        TextView titleView = (TextView) findViewById(R.id.magicTitle);
        titleView.setText(title);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Toggle edit control visibility
                boolean editControlsVisible = selection.multiple && !selection.getFile(position).getName().contains(".gif");
                // Each page shown rechecks its own file: crop and rotate appear only for multiple
                // selections whose file name does not contain ".gif".
                setEditControlsVisibility(SelectorMediaCollector.this, editControlsVisible ? View.VISIBLE : View.GONE);

                // update data
                gridAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void createToolbar(int layoutId)
    {
        super.createToolbar(layoutId);

        // The window gets the inverse background color, which shows through the transparent
        // toolbar.
        ColorDrawable backgroundDrawable = new ColorDrawable(getResources().getColor(R.color.color_background_inverse));
        getWindow().setBackgroundDrawable(backgroundDrawable);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.TRANSPARENT);
    }

    public final int computeGridHeight()
    {
        // Fewer than columnCount items fit in one row, and anything more gets two. With 4 items at
        // 216 px the height is 216; with 7 items it is 432, and the strip never grows past two
        // rows.
        int rows = pagerAdapter.getCount() < columnCount ? 1 : 2;
        int height = rows * thumbnailSize;
        return height;
    }

    public void finishWithSelection()
    {
        Intent localIntent = new Intent();
        // The whole FileSelection goes back as a Parcelable "Selection" extra with -1 (RESULT_OK).
        localIntent.putExtra("Selection", selection);
        setResult(-1, localIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // For 1064, 1070 and 1076, back first drops the selection's first item. For other codes
        // the selection is returned unchanged.
        if (requestCode == 1064 || requestCode == 1070 || requestCode == 1076)
        {
            // Remove item
            selection.removeAt(0);
        }

        // Return to parent activity
        finishWithSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // registerExtraActions reads this back when the activity is recreated, instead of the
        // intent's original selection.
        outState.putParcelable("Selection", selection);
    }

    /**
     * Crop and rotate are always shown or hidden together.
     */
    public static void setEditControlsVisibility(SelectorMediaCollector activity, int visibility)
    {
        activity.cropButton.setVisibility(visibility);
        activity.rotateButton.setVisibility(visibility);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data)
    {
        super.handleActivityResult(requestCode, data);

        // Cropped image
        if (requestCode == 6709)
        {
            // Get the file
            try
            {
                // Any exception while reading the cropped file is swallowed, and a null file is
                // skipped, so a failed crop leaves the image as it was.
                File croppedFile = FileResultHelper.fromIntent(data);

                if (croppedFile != null)
                {
                    // Uses the page saved when crop was clicked, and maps that file's original
                    // path to the cropped file.
                    File sourceFile = pagerAdapter.mediaList.files.get(currentPosition);
                    pagerAdapter.mediaList.replacements.put(sourceFile.getPath(), croppedFile);
                    pagerAdapter.notifyDataSetChanged();

                    // update data
                    gridAdapter.notifyDataSetChanged();
                }
            }

            catch (Exception ignored)
            {
            }
        }
    }
}
