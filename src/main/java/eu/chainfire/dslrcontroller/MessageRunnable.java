package eu.chainfire.dslrcontroller;

/**
 * Sets the interactive panel's message on the UI thread.
 */
class MessageRunnable implements Runnable {
    final TimeLapseView view;
    private final String message;

    MessageRunnable(TimeLapseView tlv, String msg) {
        view = tlv;
        message = msg;
    }

    @Override
    public void run() {
        if (view.message != null) {
            view.message.setText(message);
        }
    }
}
