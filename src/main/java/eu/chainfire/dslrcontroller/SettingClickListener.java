/*
 * Routes clicks on the panel's six step buttons and its cancel button to TimeLapseView: each minus
 * and plus pair calls updateSetting for its setting with false or true, and cancel requests a stop
 * and shows a stopping message.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

/**
 * The interactive panel's buttons: a step of shutter, aperture or ISO on the camera, or stop.
 */
class SettingClickListener implements View.OnClickListener {
    final TimeLapseView view;

    SettingClickListener(TimeLapseView tlv) {
        view = tlv;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the view's fields; a click from any other view
        // does nothing.
        if (v == view.minusShutter) {
            view.updateSetting(view.shutterSetting, false);
        } else if (v == view.plusShutter) {
            view.updateSetting(view.shutterSetting, true);
        } else if (v == view.minusAperture) {
            view.updateSetting(view.apertureSetting, false);
        } else if (v == view.plusAperture) {
            view.updateSetting(view.apertureSetting, true);
        } else if (v == view.minusIso) {
            view.updateSetting(view.isoSetting, false);
        } else if (v == view.plusIso) {
            view.updateSetting(view.isoSetting, true);
        } else if (v == view.cancelButton) {
            view.requestStop();
            // Click callbacks run on the UI thread, so the text can be set directly.
            view.message.setText("停止中 ...");
        }
    }
}
