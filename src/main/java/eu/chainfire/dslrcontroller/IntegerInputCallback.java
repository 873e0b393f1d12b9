package eu.chainfire.dslrcontroller;

/**
 * Receives the number typed into TimeLapseActivity.showIntegerInput, only when it is above 0.
 */
interface IntegerInputCallback {
    void onValue(int value);
}
