/*
 * Collects the user's display name and optional profile photo during registration. onViewCreated
 * sets up the name box with a length filter and a remaining-character counter, routes photo taps
 * to an options dialog handled by PhotoOptionsListener, and attaches the camera and gallery
 * listeners. The begin button needs a non-empty name and then calls saveAndContinue, which records
 * the step, caches the name and asks RegisterActivity to go on. showPhoto refreshes the dialog
 * items and the image after a photo change. The host must be an ActionBarActivityBase, and
 * saveAndContinue casts it to RegisterActivity.
 */
package app.onboarding;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ThrottledClickListener;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;
import app.ui.font.MaxLengthFilter;
import app.ui.util.ActivityLauncher;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.login.RegisterActivity;

import java.io.File;

public class ProfileDetailFragment extends BaseToolbarFragment {

    public ImageView cameraView;
    public ImageView galleryView;
    public ImageView profilePicView;
    public EmojiTextView statusView;
    public EmojiEditText nameInput;
    /**
     * Items for the photo dialog; showPhoto swaps between the with-photo and without-photo arrays,
     * and PhotoOptionsListener gives each index its action.
     */
    public String[] photoOptions;

    public ActionBarActivityBase activity;
    /**
     * Typed name carried across recreation; onViewCreated fills it from saved state, and otherwise
     * from the account user name.
     */
    public String name;

    /**
     * Shared by the length filter and the counter; a negative value hides the counter. With 25 and
     * "Ann" typed, the counter reads 22.
     */
    public int maxNameLength = 25;
    public InputFilter nameLengthFilter;

    public ProfileDetailFragment() {
    }

    public static ProfileDetailFragment newInstance(int countryCode) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putInt("countryCode", countryCode);
        fragment.setArguments(args);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads set activity the same way, so it is bound whichever one the
        // platform invokes.
        if (context instanceof Activity) {
            this.activity = (ActionBarActivityBase) context;
        } else {
            this.activity = (ActionBarActivityBase) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved trimmed; onViewCreated reads it back under the same key.
        outState.putString("name", nameInput.getText().toString().trim());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.setTitle(getResources().getString(R.string.str_almost_there_more));
        cameraView = view.findViewById(R.id.imgCamera);
        galleryView = view.findViewById(R.id.imgGallery);
        profilePicView = view.findViewById(R.id.imgProfilePic);
        statusView = view.findViewById(R.id.textStatus);
        nameInput = view.findViewById(R.id.yourName);

        EditText nameInput = this.nameInput;
        // MaxLengthFilter caps input at maxNameLength, and the counter below counts down from the
        // same value.
        nameLengthFilter = new MaxLengthFilter(maxNameLength);
        nameInput.setFilters(new InputFilter[]{nameLengthFilter});

        FrameLayout beginBtn = view.findViewById(R.id.beginBtn);
        beginBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View view) {
                if (!ProfileDetailFragment.this.nameInput.getOriginal().isEmpty()) {
                    // Move to the next screen
                    saveAndContinue();
                } else {
                    AndroidUtils.showToast(R.string.str_enter_your_name_to_begin);
                }
            }
        });

        // The counter starts at the full allowance and is rewritten on every change, e.g. "Maria"
        // leaves 20 of 25.
        final TextView counterView = view.findViewById(R.id.textCounter);
        counterView.setText(String.valueOf(maxNameLength));
        if (maxNameLength < 0) {
            counterView.setVisibility(View.GONE);
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Updates are skipped while the counter is hidden, which is the case when
                // maxNameLength is negative.
                if (counterView.getVisibility() == View.VISIBLE) {
                    int length = ProfileDetailFragment.this.nameInput.getOriginal().length();
                    counterView.setText(String.valueOf(maxNameLength - length));
                    counterView.invalidate();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        profilePicView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View view) {
                // The dialog reads photoOptions at tap time, so a change made by showPhoto applies
                // from the next tap.
                ActivityLauncher.showItemsDialog(activity, activity.getResources().getString(R.string.str_choose_an_action), photoOptions, new PhotoOptionsListener(ProfileDetailFragment.this));
            }
        });
        // Saved state wins over the field, and the account name is used only when both give null.
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
        }
        if (name == null) {
            name = AndroidUtils.getAccountUserName();
        }

        nameInput.setText(name);
        nameInput.setSelection(this.nameInput.getText().length());
        // Each view creation starts from the without-photo items until showPhoto sees an existing
        // file.
        photoOptions = getResources().getStringArray(R.array.str_arr_select_image_items_without_photo);
        cameraView.setOnClickListener((new CameraClickListener(this)));
        galleryView.setOnClickListener(new GalleryClickListener(this));
        AndroidUtils.hideKeyboard((Activity) activity);
    }

    /**
     * A null or missing file selects the without-photo items. The image request for the file is
     * circle-cropped, with a letter drawable built from the current name as placeholder, and the
     * status line is set to str_perfect in either case.
     */
    public void showPhoto(File file) {
        if (file != null && file.exists()) {
            photoOptions = getResources().getStringArray(R.array.str_arr_select_image_items_with_photo);
        } else {
            photoOptions = getResources().getStringArray(R.array.str_arr_select_image_items_without_photo);
        }
        statusView.setText(getString(R.string.str_perfect));
        RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(activity, file);
        RequestOptions opts = RequestOptions.circleCropTransform().placeholder(BitmapLoader.createLetterDrawable(nameInput.getText().toString(), 0, 0));
        builder.apply(opts);
        builder.into(profilePicView);
    }

    /**
     * Saves the entered name and continues the registration.
     */
    public final void saveAndContinue() {
        // Mark the user detail step as done
        ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
        // Cache the entered name
        ActivityLauncher.getFavoriteCache().putString2("CacheName", nameInput.getText().toString());
        ((RegisterActivity) activity).startPendingEnterpriseFetch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any non-null Activity passes this check; only a null argument falls back to
        // getActivity().
        if (activity instanceof Activity) {
            this.activity = (ActionBarActivityBase) activity;
        } else {
            this.activity = (ActionBarActivityBase) getActivity();
        }
    }

    @Override
    public void createToolbar(int rootView) {
        super.createToolbar(rootView);
        toolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        // default_gap becomes the left and start inset in both absolute and relative form, with
        // zero on the right and end.
        int PADDING = (int) getResources().getDimension(R.dimen.default_gap);
        toolbar.toolbar.setContentInsetsAbsolute(PADDING, 0);
        toolbar.toolbar.setContentInsetsRelative(PADDING, 0);
    }

    @Override
    public void onMenuRefreshed(Menu menu) {
        // The done item shows only while the name box has text; whitespace counts as text here.
        if (nameInput.getText().toString().isEmpty()) {
            menu.findItem(R.id.menu_done).setVisible(false);
        } else {
            menu.findItem(R.id.menu_done).setVisible(true);
        }
    }

}
