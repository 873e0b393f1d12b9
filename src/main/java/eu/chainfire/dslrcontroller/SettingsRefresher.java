/*
 * Recomputes the shutter, aperture and ISO read-outs and decides which adjust controls to show.
 * TimeLapseView posts it with runOnUiThread because it changes views.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

class SettingsRefresher implements Runnable {
    final TimeLapseView view;

    SettingsRefresher(TimeLapseView tlv) {
        view = tlv;
    }

    @Override
    public void run() {
        // Shutter is adjustable only when its value is neither 0 nor 12 and the camera offers more
        // than one choice. Aperture needs a non-zero value and more than one choice.
        boolean canChangeShutter = (view.shutterSetting.value != 0)
                && (view.shutterSetting.value != 12)
                && (view.shutterSetting.values.length > 1);
        boolean canChangeAperture = (view.apertureSetting.value != 0)
                && (view.apertureSetting.values.length > 1);
        // A zero ISO reading latches isoUnavailable, which stays true on later refreshes until
        // TimeLapseView.setup clears it.
        if (view.isoSetting.value == 0) {
            view.isoUnavailable = true;
        }
        boolean canChangeIso = !view.isoUnavailable && (view.isoSetting.values.length > 1);

        view.shutterText.setText("快门:\n" + eu.chainfire.libdslr.PropertyFormatter.format(Long.valueOf(53506L), Long.valueOf(view.shutterSetting.value)));
        view.apertureText.setText("光圈:\n" + eu.chainfire.libdslr.PropertyFormatter.format(Long.valueOf(53505L), Long.valueOf(view.apertureSetting.value)));
        view.isoText.setText("ISO:\n" + eu.chainfire.libdslr.PropertyFormatter.format(Long.valueOf(53507L), Long.valueOf(view.isoSetting.value)));

        // INVISIBLE rather than GONE keeps each hidden control's space, so the layout does not
        // shift when availability changes.
        view.shutterAdjust.setVisibility(canChangeShutter ? View.VISIBLE : View.INVISIBLE);
        view.apertureAdjust.setVisibility(canChangeAperture ? View.VISIBLE : View.INVISIBLE);
        view.isoAdjust.setVisibility(canChangeIso ? View.VISIBLE : View.INVISIBLE);
    }
}
