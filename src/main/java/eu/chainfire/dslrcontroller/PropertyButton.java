package eu.chainfire.dslrcontroller;

import android.view.View;

/**
 * A live view button showing one camera property. With the picker enabled, a long press offers
 * pickerValues (the camera's allowed values, refreshed with the property).
 */
class PropertyButton {
    private final View view;
    final long propertyId;
    final String title;
    boolean pickerEnabled;
    long[] pickerValues = new long[0];

    PropertyButton(View view, long propertyId, String title, boolean pickerEnabled) {
        this.view = view;
        this.propertyId = propertyId;
        this.title = title;
        this.pickerEnabled = pickerEnabled;
    }

    View getView() {
        return view;
    }
}
