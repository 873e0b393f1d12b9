package eu.chainfire.libdslr;

import java.io.OutputStream;

/** Reads a whole object into memory with 0x9107 in 512 KiB chunks, and writes it to out. */
public class PtpObjectTransfer {
    private final PtpDevice device;
    private final OutputStream out;

    public PtpObjectTransfer(PtpDevice device, OutputStream out) {
        this.device = device;
        this.out = out;
    }

    /** args: {handle, size}; buffer holds at least size bytes. */
    public TransferResult transfer(byte[] buffer, Long[] args) {
        long handle = args[0];
        int size = args[1].intValue();
        int offset = 0;
        boolean success = true;
        device.connection.setExclusive(true);
        try {
            while (success && (offset < size)) {
                int chunk = Math.min(512 * 1024, size - offset);
                int n = device.connection.transact(0x9107, new long[] { handle, offset, chunk, 0 }, buffer, offset, chunk, size, null, 0, true, false, null);
                success = n == chunk;
                offset += Math.max(0, n);
            }
            if (success) {
                out.write(buffer, 0, size);
            }
        } catch (Exception e) {
            success = false;
        } finally {
            device.connection.setExclusive(false);
        }
        return new TransferResult(buffer, offset, success);
    }
}
