package eu.chainfire.libdslr;

/**
 * The rest of PTPService.onCreate, on a thread: the first camera search, a PTPServiceThread for the
 * connection it makes, then the finder is ready.
 */
class ServiceStarter implements Runnable {
    private final PTPService service;

    ServiceStarter(PTPService service) {
        this.service = service;
    }

    @Override
    public void run() {
        CameraFinder finder = CameraFinder.getInstance(service);
        if (finder.find(null)) {
            service.createMissingThreads();
        }
        finder.setState(1);
    }
}
