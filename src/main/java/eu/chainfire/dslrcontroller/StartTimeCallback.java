package eu.chainfire.dslrcontroller;

/**
 * Takes the typed start time as hhmm. An hour above 23 or a minute above 59 shows the error
 * instead of starting.
 */
class StartTimeCallback implements IntegerInputCallback {
    final StartTimeDialogListener listener;

    StartTimeCallback(StartTimeDialogListener l) {
        listener = l;
    }

    @Override
    public void onValue(int value) {
        if ((value / 100 > 23) || (value % 100 > 59)) {
            listener.activity.showError("时间格式错误");
        } else {
            listener.activity.startTimelapse(value);
        }
    }
}
