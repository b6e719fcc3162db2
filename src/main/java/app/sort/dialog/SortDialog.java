/*
 * Shows a catalog sort dialog made of a spinner of sort fields plus two direction radios. The
 * constructor builds the field list, preselects the field and direction from the current
 * SortOrder, and labels the radios alphabetically or numerically; the spinner listener keeps those
 * labels and the radios' visibility in step with the chosen index. On OK, onClick turns the chosen
 * label and direction back into a SortOrder and applies it to the browser of the listener, which
 * must be a CatalogBrowser.SortListener.
 */
package app.sort.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.cart.view.CatalogItem;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;

import com.lorvalix.R;
import com.lorvalix.view.selector.catalog.CatalogBrowser;

/**
 * Extension of AlertDialog for catalog sorting
 */
public class SortDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Field labels shown in the spinner; their order fixes the spinner indices used below.
     */
    public String[] sortOptions;
    public Spinner spinner;
    public final RadioButton lowToHighRadio;
    public final RadioButton highToLowRadio;
    public final SortDialogListener listener;

    public interface SortDialogListener {
    }

    /**
     * Create the dialog with the sort option list
     *
     * @param context Context in which to inflate the dialog layout
     */
    public SortDialog(Context context, CatalogItem selected, SortOrder currentSort, SortDialogListener listener) {
        super(context);
        // Must run before the adapter is built, since the adapter reads sortOptions.
        initSortOptions(context, selected);
        setCanceledOnTouchOutside(true);
        setTitle(context.getString(R.string.str_sort));

        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.catalog_sort_dialog, null);
        this.listener = listener;
        spinner = (Spinner) layout.findViewById(R.id.sortSpinner);
        lowToHighRadio = (RadioButton) layout.findViewById(R.id.checkLowToHigh);
        highToLowRadio = (RadioButton) layout.findViewById(R.id.checkHighToLow);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, sortOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        Button okButton = (Button) layout.findViewById(R.id.btnOk);
        Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        int spinnerSelection = 0;
        boolean lowHighChecked = true;
        boolean isAlphaSort = true;
        Resources res = getContext().getResources();
        // Each pair of orders shares one spinner entry and differs only in which radio is checked;
        // the ascending member (oldest first, A to Z, low to high) checks lowToHighRadio. Example:
        // NAME_Z_A selects the name entry, checks highToLowRadio and sets the A-Z and Z-A labels.
        switch (currentSort) {
            case NEWEST_FIRST:
            case OLDEST_FIRST:
                spinnerSelection = ArrayUtils.indexOfElement(sortOptions, res.getString(R.string.sort_catalog_newest));
                isAlphaSort = false;
                lowHighChecked = SortOrder.OLDEST_FIRST == currentSort;
                break;
            case NAME_A_Z:
            case NAME_Z_A:
                spinnerSelection = ArrayUtils.indexOfElement(sortOptions, res.getString(R.string.sort_catalog_name));
                isAlphaSort = true;
                lowHighChecked = SortOrder.NAME_A_Z == currentSort;
                break;
            case PRICE_LOW_HIGH:
            case PRICE_HIGH_LOW:
                spinnerSelection = ArrayUtils.indexOfElement(sortOptions, res.getString(R.string.sort_catalog_price));
                isAlphaSort = false;
                lowHighChecked = SortOrder.PRICE_LOW_HIGH == currentSort;
                break;
            case COMPANY_A_Z:
            case COMPANY_Z_A:
                spinnerSelection = ArrayUtils.indexOfElement(sortOptions, res.getString(R.string.sort_catalog_company));
                isAlphaSort = true;
                lowHighChecked = SortOrder.COMPANY_A_Z == currentSort;
                break;
            default:
                // Any other order, such as NATURAL, selects the first entry with low to high
                // checked and numeric labels.
                spinnerSelection = 0;
                lowHighChecked = true;
                isAlphaSort = false;
        }

        // apply spinner selection, direction and the direction labels
        spinner.setSelection(spinnerSelection);
        lowToHighRadio.setChecked(lowHighChecked);
        highToLowRadio.setChecked(!lowHighChecked);
        if (isAlphaSort) {
            lowToHighRadio.setText(res.getString(R.string.str_a_to_z));
            highToLowRadio.setText(res.getString(R.string.str_z_to_a));
        } else {
            lowToHighRadio.setText(res.getString(R.string.str_low_to_high));
            highToLowRadio.setText(res.getString(R.string.str_high_to_low));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean isAlpha;
                Resources res = getContext().getResources();
                // Indices 2 and 4 get alphabetical labels and every other index gets numeric ones;
                // index 0 also hides both radios.
                switch (i) {
                    case 2:
                    case 4:
                        isAlpha = true;
                        break;
                    default:
                        isAlpha = false;
                }
                if (isAlpha) {
                    lowToHighRadio.setText(res.getString(R.string.str_a_to_z));
                    highToLowRadio.setText(res.getString(R.string.str_z_to_a));
                } else {
                    lowToHighRadio.setText(res.getString(R.string.str_low_to_high));
                    highToLowRadio.setText(res.getString(R.string.str_high_to_low));
                }
                lowToHighRadio.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                highToLowRadio.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The inflated layout becomes the dialog's content view and must be set before the dialog
        // is shown.
        this.setView(layout);
    }

    /**
     * Initialize the list of sort options
     */
    private void initSortOptions(Context ctx, CatalogItem selected) {
        String[] sortOpts = {};
        // Without a selected item the full option list is used unchanged.
        if (selected == null) {
            sortOptions = ActivityLauncher.getSortOptions();
            return;
        }
        Resources res = ctx.getResources();
        for (String opt : ActivityLauncher.getSortOptions()) {
            // The price entry is kept only when the item is selected, and the company entry only
            // when it is expanded; every other entry is always kept, in its original order.
            if (((!res.getString(R.string.sort_catalog_price).equals(opt)) || selected.isSelected()) &&
                    ((!res.getString(R.string.sort_catalog_company).equals(opt)) || selected.isExpanded())) {
                sortOpts = ArrayUtils.appendElement(sortOpts, opt);
            }
        }
        sortOptions = sortOpts;
    }


    /**
     * Action for above okButton and cancelButton clicks respectively
     */
    @Override
    public void onClick(View v) {
        // Both buttons dismiss the dialog; only OK reads the spinner and the radios.
        if (v.getId() == R.id.btnOk) {
            String selectedOpt = (String) spinner.getSelectedItem();
            boolean checkLowToHigh = lowToHighRadio.isChecked();
            // With no listener the dialog just closes without sorting.
            if (this.listener != null) {
                // The chosen label is compared with strings from the app-wide context; a label
                // that matches none of them falls back to NATURAL.
                Resources res = SyncService.INSTANCE.context.getResources();
                SortOrder opt;
                if (res.getString(R.string.sort_natural).equals(selectedOpt)) {
                    opt = SortOrder.NATURAL;
                } else if (res.getString(R.string.sort_catalog_newest).equals(selectedOpt)) {
                    opt = checkLowToHigh ? SortOrder.OLDEST_FIRST : SortOrder.NEWEST_FIRST;
                } else if (res.getString(R.string.sort_catalog_name).equals(selectedOpt)) {
                    opt = checkLowToHigh ? SortOrder.NAME_A_Z : SortOrder.NAME_Z_A;
                } else if (res.getString(R.string.sort_catalog_price).equals(selectedOpt)) {
                    // The checked radio picks the direction: for example, the price entry with
                    // lowToHighRadio checked yields PRICE_LOW_HIGH, and otherwise PRICE_HIGH_LOW.
                    opt = checkLowToHigh ? SortOrder.PRICE_LOW_HIGH : SortOrder.PRICE_HIGH_LOW;
                } else if (res.getString(R.string.sort_catalog_company).equals(selectedOpt)) {
                    opt = checkLowToHigh ? SortOrder.COMPANY_A_Z : SortOrder.COMPANY_Z_A;
                } else {
                    opt = SortOrder.NATURAL;
                }
                // The listener is cast to CatalogBrowser.SortListener, and its browser is sorted
                // by the order's value.
                CatalogBrowser.applySort(((CatalogBrowser.SortListener) this.listener).browser, opt.value);
            }
            this.dismiss();
        } else {
            this.dismiss();
        }
    }
}
