/*
 * Tells a SpinnerChoice whenever its spinner reports a selection, even when the same item is
 * selected again; losing the selection does nothing.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

final class PickerSelectionListener implements AdapterView.OnItemSelectedListener {
    private SpinnerChoice picker;

    PickerSelectionListener(SpinnerChoice choice) {
        super();
        this.picker = choice;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.picker.onSelectionChanged();
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
