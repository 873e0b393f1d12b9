/*
 * Handles long presses on the live-view property buttons. For each button whose view is the
 * pressed one, it may open that property's picker. Depending on the button's property id, it may
 * also arm bulb shooting from the camera's 53680 value, re-apply the 53690 focus setting, or run
 * the camera's action. It reads and changes shared state on LiveViewActivity, such as
 * manualFocusActive, and sends commands through its bound camera.
 */
package eu.chainfire.dslrcontroller;

import android.view.View;

import eu.chainfire.libdslr.BulbMode;
import eu.chainfire.libdslr.CameraProperty;

class LiveViewLongClickListener implements View.OnLongClickListener {
    final LiveViewActivity activity;

    LiveViewLongClickListener(LiveViewActivity act) {
        activity = act;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true while input is locked still consumes the press, so no normal click
        // follows.
        if (activity.inputLocked) {
            return true;
        }
        if (v == null) {
            return true;
        }

        for (PropertyButton button: activity.propertyButtons) {
            if (button.getView() == v) {
                if (button.pickerEnabled) {
                    activity.showPropertyPickerDialog(button.propertyId, button.pickerValues);
                    // Opening the picker for property 53690 also ends any manual focus. Because
                    // manualFocusActive is cleared here, the 53690 block further down then runs in
                    // the same press.
                    if ((button.propertyId == 53690L) && activity.manualFocusActive) {
                        activity.bindingConnection.camera.stopManualFocus();
                        activity.manualFocusActive = false;
                        activity.updateFocusControls(activity.focusControls);
                    }
                }

                if (button.propertyId == 53505L) {
                    CameraProperty evfOutput = activity.bindingConnection.camera.getProperty(53680L);
                    BulbMode bulbparam = BulbMode.高;
                    // Maps the raw value to a bulb mode. For example, 3 gives LCD_高 and 8 gives 中.
                    // Values 6, 7 and anything outside the listed cases fall to 开.
                    switch ((int)evfOutput.value) {
                        case 0: bulbparam = BulbMode.关; break;
                        case 1: bulbparam = BulbMode.LCD; break;
                        case 2: bulbparam = BulbMode.高; break;
                        case 3: bulbparam = BulbMode.LCD_高; break;
                        case 4: bulbparam = BulbMode.低; break;
                        case 5: bulbparam = BulbMode.LCD_低; break;
                        case 8: bulbparam = BulbMode.中; break;
                        case 9: bulbparam = BulbMode.LCD_中; break;
                        default: bulbparam = BulbMode.开;
                    }

                    // Only 关 leaves the touch listener and camera untouched. Every other mode
                    // installs BulbTouchListener on this view.
                    if (bulbparam != BulbMode.关) {
                        v.setOnTouchListener(new BulbTouchListener(this));
                        // each case falls through to the ones below it
                        switch (bulbparam) {
                            // Modes with LCD in their name match no case here, so they skip
                            // straight to the two calls below.
                            case 关: activity.bindingConnection.camera.setBulbMode(BulbMode.LCD_ON);
                            case 开: activity.bindingConnection.camera.setBulbMode(BulbMode.LCD_ON);
                            case 高: activity.bindingConnection.camera.setBulbMode(BulbMode.LCD_高);
                            case 中: activity.bindingConnection.camera.setBulbMode(BulbMode.LCD_中);
                            case 低: activity.bindingConnection.camera.setBulbMode(BulbMode.LCD_低); break;
                        }

                        // These two calls always run last, so the camera ends in bulbparam. For
                        // example, 高 first sends LCD_高, LCD_中 and LCD_低, then sets 53682 to 1,
                        // then sends 高.
                        activity.bindingConnection.camera.setProperty(53682L, 1L);
                        activity.bindingConnection.camera.setBulbMode(bulbparam);
                    }
                }

                if ((button.propertyId == 53690L) && !activity.manualFocusActive) {
                    CameraProperty af_area = activity.bindingConnection.camera.getProperty(53690L);

                    // Example for value 1: a preview 800 by 600 and a focus box 100 by 80 give
                    // moveFocusPoint(350, 260).
                    if (af_area.value == 1) {
                        // move the focus point to the center of the preview
                        activity.bindingConnection.camera.moveFocusPoint(
                            ((activity.previewRect.right - activity.previewRect.left) / 2) - ((activity.focusRect.right - activity.focusRect.left) / 2),
                            ((activity.previewRect.bottom - activity.previewRect.top) / 2) - ((activity.focusRect.bottom - activity.focusRect.top) / 2)
                        );
                    } else if (af_area.value == 3) {
                        // Writes 1 and then 3, so the property ends at 3 again.
                        activity.bindingConnection.camera.setProperty(53690L, 1L);
                        activity.bindingConnection.camera.setProperty(53690L, 3L);
                    }
                }

                if (button.propertyId == 53724L) {
                    activity.bindingConnection.camera.executeAction();
                }
            }
        }

        // Every long press is consumed, whether or not a button matched.
        return true;
    }
}
