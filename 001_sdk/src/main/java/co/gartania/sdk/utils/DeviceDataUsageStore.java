/*
 * Keeps one SQLite row of device-wide and mobile-carrier byte counters. START values are fixed
 * when the row is first inserted, and END values are refreshed from each TrafficSnapshotUsage.
 * insertDataUsage is the entry point: it inserts the row when the table is empty and otherwise
 * delegates to updateUsage, which rewrites the END columns of row ID 1 and returns the stored
 * state through getDataUsage. Default SharedPreferences hold shared state: "reboot" chooses
 * between accumulating and replacing device counters, "last_device_rx"/"last_device_tx" carry the
 * previous sample, and "mycarrier_consumed" with its user-input flag adds a stored carrier amount
 * to carrier receive.
 */
package co.gartania.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import co.gartania.sdk.pojo.DataUsageObject;

public class DeviceDataUsageStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "GARTANIA";
    private static final String TABLE_NAME = "DATA_USAGE_DEVICE";

    private SQLiteDatabase database;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor, so a later change to the "reboot" preference takes effect only
     * in a new instance.
     */
    private final boolean rebooted;

    /**
     * Column order matters: getDataUsage reads columns by position, with ID at 0 and the twelve
     * counters at 1 to 12 in this order.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (ID INTEGER PRIMARY KEY, Rx_BYTES_START INTEGER, Tx_BYTES_START INTEGER, TOTAL_BYTES_START INTEGER, Rx_BYTES_END INTEGER, Tx_BYTES_END INTEGER, TOTAL_BYTES_END INTEGER, " +
            "CARRIER_Rx_BYTES_START INTEGER, CARRIER_Tx_BYTES_START INTEGER, CARRIER_TOTAL_BYTES_START INTEGER, " +
            "CARRIER_Rx_BYTES_END INTEGER, CARRIER_Tx_BYTES_END INTEGER, CARRIER_TOTAL_BYTES_END INTEGER" +
            ")";

    public DeviceDataUsageStore(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rebooted = prefs.getBoolean("reboot", false);
        // Opening the writable database calls onCreate only when the file is new. The explicit
        // CREATE_TABLE afterwards also covers an existing version-1 file that lacks this table,
        // and IF NOT EXISTS makes it a no-op otherwise.
        database = this.getWritableDatabase();
        database.execSQL(CREATE_TABLE);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Seeds an all-zero row, only when the table holds no rows at all.
     */
    private void initialize() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("Rx_BYTES_START", 0);
            values.put("Tx_BYTES_START", 0);
            values.put("TOTAL_BYTES_START", 0);
            values.put("Rx_BYTES_END", 0);
            values.put("Tx_BYTES_END", 0);
            values.put("TOTAL_BYTES_END", 0);
            values.put("CARRIER_Rx_BYTES_START", 0);
            values.put("CARRIER_Tx_BYTES_START", 0);
            values.put("CARRIER_TOTAL_BYTES_START", 0);
            values.put("CARRIER_Rx_BYTES_END", 0);
            values.put("CARRIER_Tx_BYTES_END", 0);
            values.put("CARRIER_TOTAL_BYTES_END", 0);
            double id = database.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * With rebooted set, the device counters' growth since the last sample is added onto the stored
     * END values, since the system totals restart from zero after a reboot; otherwise the snapshot
     * replaces them.
     */
    public DataUsageObject updateUsage(TrafficSnapshotUsage trafficSnapshot) {
        DataUsageObject dataUsageObject = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The carrier amount is stored as a string; a non-numeric value makes Double.parseDouble
        // throw NumberFormatException out of this method.
        String cConsumed = prefs.getString("mycarrier_consumed", null);
        boolean cstate = prefs.getBoolean("mycarrier_consumed_userinput", false);
        Double carrierCons = 0.0;
        if (cConsumed != null) {
            carrierCons = Double.parseDouble(cConsumed);
        }
        // The current stored row is needed by the accumulating branch below. It is null when the
        // table is empty, so this method expects the row inserted by insertDataUsage to exist.
        dataUsageObject = getDataUsage();
        double rxBytesEnd = 0;
        double txBytesEnd = 0;
        double totalBytesEnd = 0;
        double carrierRxBytesEnd = 0;
        double carrierTxBytesEnd = 0;
        double carrierTotalBytesEnd = 0;
        if (rebooted) {
            // The counters of the last sample are kept under "last_device_rx" and "last_device_tx";
            // a counter below them has restarted from zero, so all of it is new.
            double lastRx = prefs.getLong("last_device_rx", 0);
            double lastTx = prefs.getLong("last_device_tx", 0);
            if (trafficSnapshot.getDevice().getRx() < lastRx || trafficSnapshot.getDevice().getTx() < lastTx) {
                lastRx = 0;
                lastTx = 0;
            }
            // Example: stored Rx end 5000, last sample 800 and snapshot 1200 give 5000 + 1200 -
            // 800 = 5400. A snapshot of 300 is below 800, so lastRx becomes 0 and the result is
            // 5300.
            rxBytesEnd = dataUsageObject.getRxBytesEnd() + trafficSnapshot.getDevice().getRx() - lastRx;
            txBytesEnd = dataUsageObject.getTxBytesEnd() + trafficSnapshot.getDevice().getTx() - lastTx;
            totalBytesEnd = dataUsageObject.getTotalBytesEnd() + (trafficSnapshot.getDevice().getTx() - lastTx + trafficSnapshot.getDevice().getRx() - lastRx);
            // Carrier END values are carried over unchanged in this branch, so mobile counters do
            // not advance while rebooted is set.
            carrierRxBytesEnd = dataUsageObject.getCarrierRxBytesEnd();
            carrierTxBytesEnd = dataUsageObject.getCarrierTxBytesEnd();
            carrierTotalBytesEnd = dataUsageObject.getCarrierTotalBytesEnd();
        } else {
            // Here the snapshot values are written directly rather than added to the stored ones.
            rxBytesEnd = trafficSnapshot.getDevice().getRx();
            txBytesEnd = trafficSnapshot.getDevice().getTx();
            totalBytesEnd = (trafficSnapshot.getDevice().getTx() + trafficSnapshot.getDevice().getRx());
            // Carrier receive END is the snapshot value plus the parsed "mycarrier_consumed"
            // amount; with an amount of 0 the sum equals the raw value. Example: snapshot 2000
            // with a stored 500 gives 2500.
            if (cstate == false && carrierCons == 0) {
                carrierRxBytesEnd = trafficSnapshot.getDevice().getCarrierRx();
            } else if (cstate == false && carrierCons != 0) {
                carrierRxBytesEnd = trafficSnapshot.getDevice().getCarrierRx() + carrierCons;
            } else {
                carrierRxBytesEnd = trafficSnapshot.getDevice().getCarrierRx() + carrierCons;
                // A set user-input flag is cleared here, so the next update sees cstate false; the
                // amount is still added while "mycarrier_consumed" stays nonzero.
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                ed.putBoolean("mycarrier_consumed_userinput", false);
                ed.apply();
            }
            carrierTxBytesEnd = trafficSnapshot.getDevice().getCarrierTx();
            // Carrier total is recomputed from the two END values, so it includes any added
            // carrier amount.
            carrierTotalBytesEnd = carrierRxBytesEnd + carrierTxBytesEnd;
        }
        ContentValues values = new ContentValues();
        values.put("Rx_BYTES_END", rxBytesEnd);
        values.put("Tx_BYTES_END", txBytesEnd);
        values.put("TOTAL_BYTES_END", totalBytesEnd);
        values.put("CARRIER_Rx_BYTES_END", carrierRxBytesEnd);
        values.put("CARRIER_Tx_BYTES_END", carrierTxBytesEnd);
        values.put("CARRIER_TOTAL_BYTES_END", carrierTotalBytesEnd);
        // Only row ID 1 is updated. SQLite gives the first row inserted into an empty table rowid
        // 1, which also holds after clearData.
        database.update(TABLE_NAME, values, "ID=?", new String[]{"1"});
        // Saves this sample's device counters, truncated to long, as the baseline the rebooted
        // branch subtracts next time.
        prefs.edit().putLong("last_device_rx", (long) trafficSnapshot.getDevice().getRx()).putLong("last_device_tx", (long) trafficSnapshot.getDevice().getTx()).apply();
        // Re-reads the row, so callers get the values as stored in SQLite and read back as longs.
        return getDataUsage();
    }

    public void clearData() {
        // A where clause of "1" matches every row. This empties the table, so the next
        // insertDataUsage inserts a fresh row with new START values.
        database.delete(TABLE_NAME, "1", null);
    }

    public DataUsageObject getDataUsage() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        DataUsageObject dataUsageObject = null;
        // Every row is visited, but each pass replaces the object, so the result reflects the last
        // row; with the single row this class maintains, that is row ID 1.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                dataUsageObject = new DataUsageObject();
                // Indices follow CREATE_TABLE: 1 to 6 are device START then END, and 7 to 12 are
                // carrier START then END.
                dataUsageObject.setRxBytesStart(c.getLong(1));
                dataUsageObject.setTxBytesStart(c.getLong(2));
                dataUsageObject.setTotalBytesStart(c.getLong(3));
                dataUsageObject.setRxBytesEnd(c.getLong(4));
                dataUsageObject.setTxBytesEnd(c.getLong(5));
                dataUsageObject.setTotalBytesEnd(c.getLong(6));
                dataUsageObject.setCarrierRxBytesStart(c.getLong(7));
                dataUsageObject.setCarrierTxBytesStart(c.getLong(8));
                dataUsageObject.setCarrierTotalBytesStart(c.getLong(9));
                dataUsageObject.setCarrierRxBytesEnd(c.getLong(10));
                dataUsageObject.setCarrierTxBytesEnd(c.getLong(11));
                dataUsageObject.setCarrierTotalBytesEnd(c.getLong(12));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        // Null when the table is empty or the query returned no cursor.
        return dataUsageObject;
    }

    public DataUsageObject insertDataUsage(TrafficSnapshotUsage trafficSnapshot) {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cConsumed = prefs.getString("mycarrier_consumed", null);
        boolean cstate = prefs.getBoolean("mycarrier_consumed_userinput", false);
        Double carrierCons = 0.0;
        if (cConsumed != null) {
            carrierCons = Double.parseDouble(cConsumed);
        }
        // The cursor serves only for its row count and is closed before the insert or update.
        int count = c.getCount();
        c.close();
        // First sample: START and END both take the snapshot, so usage since then starts at zero.
        if (count == 0) {
            ContentValues values = new ContentValues();
            values.put("Rx_BYTES_START", trafficSnapshot.getDevice().getRx());
            values.put("Tx_BYTES_START", trafficSnapshot.getDevice().getTx());
            values.put("TOTAL_BYTES_START", trafficSnapshot.getDevice().getTx() + trafficSnapshot.getDevice().getRx());
            values.put("CARRIER_Rx_BYTES_START", trafficSnapshot.getDevice().getCarrierRx());
            values.put("CARRIER_Tx_BYTES_START", trafficSnapshot.getDevice().getCarrierTx());
            values.put("CARRIER_TOTAL_BYTES_START", trafficSnapshot.getDevice().getCarrierRx() + trafficSnapshot.getDevice().getCarrierTx());
            values.put("Rx_BYTES_END", trafficSnapshot.getDevice().getRx());
            values.put("Tx_BYTES_END", trafficSnapshot.getDevice().getTx());
            values.put("TOTAL_BYTES_END", trafficSnapshot.getDevice().getTx() + trafficSnapshot.getDevice().getRx());
            // Unlike updateUsage, this adds the stored carrier amount only when the user-input
            // flag is set, and then clears the flag.
            if (cstate == false) {
                values.put("CARRIER_Rx_BYTES_END", trafficSnapshot.getDevice().getCarrierRx());
            } else {
                values.put("CARRIER_Rx_BYTES_END", trafficSnapshot.getDevice().getCarrierRx() + carrierCons);
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                ed.putBoolean("mycarrier_consumed_userinput", false);
                ed.apply();
            }
            values.put("CARRIER_Tx_BYTES_END", trafficSnapshot.getDevice().getCarrierTx());
            // Carrier total END is the raw receive plus send sum, without the carrier amount that
            // may be added to receive END above.
            values.put("CARRIER_TOTAL_BYTES_END", trafficSnapshot.getDevice().getCarrierRx() + trafficSnapshot.getDevice().getCarrierTx());
            database.insert(TABLE_NAME, null, values);
            // Seeds the baseline that updateUsage subtracts in the rebooted branch.
            prefs.edit().putLong("last_device_rx", (long) trafficSnapshot.getDevice().getRx()).putLong("last_device_tx", (long) trafficSnapshot.getDevice().getTx()).apply();
            return getDataUsage();
        }
        // An existing row is never re-seeded; its START values stay until clearData.
        return updateUsage(trafficSnapshot);
    }

    public int getDataCount() {
        // With insertDataUsage as the only writer besides initialize, this is 0 before the first
        // sample and 1 after.
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        return c.getCount();
    }

    @Override
    public void close() {
        super.close();
    }
}
