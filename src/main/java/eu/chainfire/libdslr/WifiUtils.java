package eu.chainfire.libdslr;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * WiFi addresses as dotted strings, and the WiFi credential of an NFC tag (the WSC record of the
 * WiFi Alliance, MIME type application/vnd.wfa.wsc).
 */
public class WifiUtils {
    public static final String WSC_MIME_TYPE = "application/vnd.wfa.wsc";
    private static final int WSC_CREDENTIAL = 0x100E;
    private static final int WSC_SSID = 0x1045;
    private static final int WSC_NETWORK_KEY = 0x1027;
    private static final int WSC_AUTH_TYPE = 0x1003;
    // WPA-Personal and WPA2-Personal
    private static final int WSC_AUTH_PSK = 0x0002 | 0x0020;

    /** The phone's own address on WiFi, "0.0.0.0" while it has none. */
    public static String getIpAddress(WifiManager wm) {
        DhcpInfo dhcp = wm.getDhcpInfo();
        return formatIpAddress(dhcp == null ? 0 : dhcp.ipAddress);
    }

    /** The WiFi DHCP gateway, where the camera is; null while there is none. */
    public static String getGatewayAddress(WifiManager wm) {
        DhcpInfo dhcp = wm.getDhcpInfo();
        return ((dhcp == null) || (dhcp.gateway == 0)) ? null : formatIpAddress(dhcp.gateway);
    }

    // DhcpInfo holds the address with its first byte lowest.
    static String formatIpAddress(int ip) {
        return String.format("%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    /**
     * The network of the first WSC record in the NDEF messages of a tag intent, or null. A WPA or
     * WPA2 personal network gets its key, anything else is joined as an open network.
     */
    public static WifiConfiguration getNfcConfiguration(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            return null;
        }
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if ((record.getTnf() != NdefRecord.TNF_MIME_MEDIA) || !WSC_MIME_TYPE.equals(new String(record.getType(), StandardCharsets.US_ASCII))) {
                    continue;
                }
                byte[] payload = record.getPayload();
                byte[] ssid = findWscAttribute(payload, 0, payload.length, WSC_SSID);
                if (ssid == null) {
                    continue;
                }
                byte[] key = findWscAttribute(payload, 0, payload.length, WSC_NETWORK_KEY);
                byte[] auth = findWscAttribute(payload, 0, payload.length, WSC_AUTH_TYPE);
                int authType = ((auth != null) && (auth.length == 2)) ? (((auth[0] & 0xFF) << 8) | (auth[1] & 0xFF)) : 0;

                WifiConfiguration config = new WifiConfiguration();
                config.SSID = "\"" + new String(ssid, StandardCharsets.UTF_8) + "\"";
                if ((key != null) && ((authType & WSC_AUTH_PSK) != 0)) {
                    config.preSharedKey = "\"" + new String(key, StandardCharsets.UTF_8) + "\"";
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                return config;
            }
        }
        return null;
    }

    /**
     * WSC attributes are big-endian type (2 bytes), length (2 bytes), value; a credential (0x100E)
     * holds the network's attributes inside its value.
     */
    private static byte[] findWscAttribute(byte[] data, int offset, int end, int type) {
        while (offset + 4 <= end) {
            int attributeType = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            int length = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            int valueOffset = offset + 4;
            if (valueOffset + length > end) {
                return null;
            }
            if (attributeType == type) {
                return Arrays.copyOfRange(data, valueOffset, valueOffset + length);
            }
            if (attributeType == WSC_CREDENTIAL) {
                byte[] found = findWscAttribute(data, valueOffset, valueOffset + length, type);
                if (found != null) {
                    return found;
                }
            }
            offset = valueOffset + length;
        }
        return null;
    }
}
