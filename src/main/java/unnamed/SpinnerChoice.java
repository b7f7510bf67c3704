/*
 * Android choice control showing a text label over a Spinner, backed by an ArrayAdapter of
 * strings. A second adapter over an initially empty image list is cleared along with it. The
 * constructor sets mode to 4, and nothing else changes mode, so getView, setSelection and
 * getSelectedIndex take their Spinner branches. Selection events go to a PickerSelectionListener
 * built from this control. addItem, getItem and clear work on the item adapter, which refreshes
 * the Spinner on change.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ea.android.eadroid.core.AppManager;

import java.util.ArrayList;
import java.util.Arrays;

public final class SpinnerChoice extends ClickEvent {
    private Spinner spinner;
    private LinearLayout container;
    private ArrayAdapter itemAdapter;
    private ArrayAdapter imageAdapter;
    private ArrayList images;
    private ArrayList items;
    private int mode;
    private Activity activity;

    public SpinnerChoice(String label) {
        this(label, null);
    }

    public SpinnerChoice(String label, String[] items) {
        super(label);
        try {
            this.mode = 4;
            this.activity = AppManager.getInstance().getHost().getActivity();

            // A null item array gives an empty list.
            String[] realItems = items != null ? items : new String[0];
            Image[] realImages = new Image[0];
            // The entries are copied into an ArrayList because Arrays.asList is fixed-size, and
            // the adapter's add and clear need a growable list.
            this.items = new ArrayList(Arrays.asList((Object[])realItems));
            this.images = new ArrayList(Arrays.asList((Object[])realImages));

            itemAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, this.items);
            // With notify-on-change on, each add or clear refreshes the Spinner at once.
            itemAdapter.setNotifyOnChange(true);
            imageAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, this.images);

            spinner = new Spinner(activity);
            spinner.setAdapter(itemAdapter);
            spinner.setOnItemSelectedListener(new PickerSelectionListener(this));
            // the label above the spinner, as a text field shows its label above the field
            container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(activity);
            name.setText(label);
            container.addView(name);
            container.addView(spinner);
        } catch (Exception e) {
            // A failure while building is printed and swallowed, so fields not yet assigned, such
            // as spinner, stay null.
            e.printStackTrace();
        }
    }

    // Mode 4 is the popup spinner; the other modes have no list view behind them.
    @Override
    public final View getView() {
        switch (mode) {
        case 4:
            return container;
        }
        return null;
    }

    public final String getItem(int index) {
        return (String)this.itemAdapter.getItem(index);
    }

    public final int addItem(String item) {
        try {
            if (item != null) {
                itemAdapter.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the count after the add; a null item is skipped, so three items plus null still
        // gives 3.
        return itemAdapter.getCount();
    }

    public final void setSelection(int selection) {
        switch (mode) {
            case 4:
                spinner.setSelection(selection);
                break;
        default:
            ((ListView) null).setItemChecked(selection, true);
            break;
        }
    }

    public final void clear() {
        itemAdapter.clear();
        imageAdapter.clear();
    }

    public final int getSelectedIndex() {
        int x = -1;
        switch (mode) {
        case 2:
            break;
        case 4:
            // The Spinner reports -1 (AdapterView.INVALID_POSITION) when nothing is selected, for
            // example when the list is empty.
            x = spinner.getSelectedItemPosition();
            break;
        default:
            for (int i = 0; i < ((ListView) null).getCount(); i++) {
                if (((ListView) null).isItemChecked(i)) {
                    x = i;
                    break;
                }
            }
            break;
        }

        return x;
    }
}
