/*
 * Gathers the styleable arrays from the generated R class as constants, so views reach them
 * through one class.
 */
package app.ui;

import com.lorvalix.R;

/**
 * The styleable attribute arrays the custom views read in their constructors; each holds one
 * attribute, read at index 0.
 */
public final class ResourceIds {
    public static final int[] TintAbleImageView = R.styleable.TintAbleImageView;
    public static final int[] FlowLayout = R.styleable.FlowLayout;
    public static final int[] FlowLayout_Layout = R.styleable.FlowLayout_Layout;
    public static final int[] CircularProgressBar = R.styleable.CircularProgressBar;
    public static final int[] TypefaceText = R.styleable.TypefaceText;

    /**
     * Private, so the holder is never instantiated.
     */
    private ResourceIds() {
    }
}
