/*
 * Scans for Bluetooth LE advertisements, picks iBeacon frames out of Apple manufacturer data, and
 * keeps the latest reading for each beacon that matches a target. init must run first to supply
 * the context. setTargets decides which UUID, major and minor combinations count. startRanging
 * starts a new scan and clears earlier readings, stopRanging ends it, and getRangedBeacons returns
 * a snapshot. All state is static and guarded by the class lock, which the scan callback also
 * takes through onAdvertisement.
 */
package beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class BeaconManager {

    /**
     * The iBeacon frame sits in manufacturer data under this ID; for advertisements without it
     * getManufacturerSpecificData returns null, which onAdvertisement drops.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private static Context context;
    private static JSONArray targets = new JSONArray();
    /**
     * Keyed by "uuid:major:minor"; a repeat reading replaces the value but keeps the beacon's
     * first-seen position in the LinkedHashMap order.
     */
    private static final Map<String, JSONObject> ranged = new LinkedHashMap<>();
    private static BluetoothLeScanner scanner;

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                onAdvertisement(record.getManufacturerSpecificData(APPLE_COMPANY_ID), result.getRssi());
            }
        }
    };

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static synchronized void setTargets(JSONArray beacons) {
        targets = beacons;
    }

    public static synchronized void startRanging() {
        // init must have run before this, since context is read here.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner != null) {
            // Stopping first unregisters the callback from any earlier scanner, so it is never
            // registered twice, and it drops readings from the previous scan.
            stopRanging();
            scanner = leScanner;
            scanner.startScan(scanCallback);
        }
    }

    public static synchronized void stopRanging() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        ranged.clear();
    }

    public static synchronized JSONArray getRangedBeacons() {
        return new JSONArray(ranged.values());
    }

    // iBeacon layout: 0x02 0x15, 16 bytes of UUID, 2 of major, 2 of minor, 1 of tx power
    private static synchronized void onAdvertisement(byte[] data, int rssi) {
        // A null scanner discards results that arrive after stopRanging. The 22-byte minimum
        // covers the 2 prefix bytes, 16 UUID bytes, 2 major and 2 minor bytes; the tx power byte
        // is never read, so it isn't required.
        if (scanner == null || data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format("%02x", data[i]));
        }
        // 32 hex digits become 8-4-4-4-12 groups; inserting from the right (20, 16, 12, 8) keeps
        // the lower indices pointing at the original digits.
        String uuid = hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-').toString();
        // Masking with 0xff reads each signed byte as 0 to 255, so bytes 0x01 0x02 give 1 * 256 +
        // 2 = 258.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);

        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            // The UUID compare ignores case. optInt defaults to the value just seen, so a target
            // without major or minor matches any value; a target with only uuid and major 5
            // matches every minor of major 5.
            if (target != null && uuid.equalsIgnoreCase(target.optString("uuid"))
                    && target.optInt("major", major) == major && target.optInt("minor", minor) == minor) {
                try {
                    ranged.put(uuid + ":" + major + ":" + minor, new JSONObject()
                            .put("uuid", uuid).put("major", major).put("minor", minor).put("rssi", rssi));
                } catch (JSONException e) {
                    // keys are never null
                }
                // The first matching target ends the search, so each advertisement stores at most
                // one reading.
                return;
            }
        }
    }
}
