package eu.chainfire.libdslr;

/** The outcome of one camera command: its operation and response code. */
public class CommandResult {
    public int operation;
    public int responseCode;

    public CommandResult(int operation, int responseCode) {
        this.operation = operation;
        this.responseCode = responseCode;
    }

    public void recycle() {
        operation = 0;
        responseCode = 0;
    }
}
