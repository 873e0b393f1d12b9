package eu.chainfire.libdslr;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** An object read into memory by PtpObjectTransfer. */
public class TransferResult {
    private final byte[] data;
    private final int length;
    private final boolean successful;

    TransferResult(byte[] data, int length, boolean successful) {
        this.data = data;
        this.length = length;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The bytes read; supports mark and reset. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data, 0, length);
    }
}
