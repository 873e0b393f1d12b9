package eu.chainfire.libdslr;

/** Posted by BindingConnection once the service is bound. */
class BoundRunnable implements Runnable {
    final PTPActivity activity;

    BoundRunnable(PTPActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onServiceBound();
    }
}
