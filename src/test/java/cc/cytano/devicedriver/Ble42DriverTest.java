/*
 * Runs Ble42Driver against Robolectric's Bluetooth shadows, with the test acting as the reader: it
 * feeds scan results, builds the reader's GATT service and calls the driver's GATT callback by
 * hand. setUp turns on the BLE feature and calls initDevice with a callback that logs each event
 * as a short string into one list, and most tests compare that list with the expected order.
 * connectReader runs the full connect sequence that the transfer and disconnect tests start from.
 * Those tests then wrap or replace the driver's GATT callback to watch each written piece.
 * Transfers go through the driver's ILotusCallBack methods in 65-byte buffers.
 */
package cc.cytano.devicedriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import cc.cytano.CytaNoDriver.IBleCallBack;
import cc.cytano.lotuscarddriver.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Ble42DriverTest {

    /**
     * The characteristic the driver writes to and gets notifications from; connectReader puts it
     * in a service with a random UUID, so the driver cannot rely on the service UUID to find it.
     */
    private static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, whose value the driver sets to
     * switch notifications on or off; descriptor() reads it back.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final BluetoothManager m_manager = (BluetoothManager) m_app.getSystemService(Context.BLUETOOTH_SERVICE);
    private final BluetoothAdapter m_adapter = m_manager.getAdapter();
    /**
     * Synchronized because driver callbacks, such as those from its sending thread, can add events
     * off the test thread while the test reads the list.
     */
    private final List<String> m_lstEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * onCheckBleDevice refuses any device whose name ends in "refused", which lets connectReader
     * check that a refused device is never reported as found.
     */
    private final IBleCallBack m_callBack = new IBleCallBack() {
        public void onBleCommandIndex(int nIndex) { m_lstEvents.add("index " + nIndex); }
        public void onDebugInfo(long nHandle, String strInfo) { m_lstEvents.add("debug " + strInfo); }
        public boolean onCheckBleDevice(BluetoothDevice objDevice) { return !objDevice.getName().endsWith("refused"); }
        public void onFindBleDevice(BluetoothDevice objDevice) { m_lstEvents.add("found " + objDevice.getName()); }
        public void onSetMtuSuccess(BluetoothDevice objDevice, int nMtu) { m_lstEvents.add("mtu " + nMtu); }
        public void onConnectedBleDevice(BluetoothDevice objDevice) { m_lstEvents.add("connected"); }
        public void onDisconnetcedBleDevice(BluetoothDevice objDevice) { m_lstEvents.add("disconnected"); }
        public void onDataArrived(byte[] arrData) { m_lstEvents.add("data " + arrData.length); }
        public void onEnableNotifySuccess(BluetoothDevice objDevice) { m_lstEvents.add("notify on"); }
        public void onDisableNotifySuccess(BluetoothDevice objDevice) { m_lstEvents.add("notify off"); }
    };
    private Ble42Driver m_driver;
    private AppCompatActivity m_activity;

    @Before
    public void setUp() {
        // Without this feature initDevice returns false, as initDeviceNeedsBluetoothLe shows, and
        // every test would stop here.
        shadowOf(m_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        m_driver = new Ble42Driver();
        assertTrue(m_driver.initDevice(m_app, m_callBack));
        // connectDevice and disconnectDevice take an Activity, on which the driver requests
        // permissions and shows dialogs.
        m_activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
    }

    /**
     * Simulates a scan hit: names the device and hands it to every LE scan callback the driver has
     * registered. The callbacks are copied first, so a callback that stops the scan, and so
     * unregisters itself, doesn't change the list being looped over.
     */
    private BluetoothDevice scanned(String strAddress, String strName) {
        BluetoothDevice objDevice = m_adapter.getRemoteDevice(strAddress);
        shadowOf(objDevice).setName(strName);
        for (BluetoothAdapter.LeScanCallback objScan : new ArrayList<>(shadowOf(m_adapter).getLeScanCallbacks())) {
            objScan.onLeScan(objDevice, -50, new byte[0]);
        }
        return objDevice;
    }

    /**
     * Scans with the location permission granted and GPS on; the reader (with characteristic FFE1
     * and its 2902 descriptor) answers the connection. Returns the reader's GATT.
     */
    private BluetoothGatt connectReader() {
        // With the permission granted and GPS left on, connectDevice starts scanning instead of
        // asking, unlike in the two tests that check those cases.
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The name works as a prefix: the first device's name only ends in "Reader" and is passed
        // over, "Reader refused" matches but the app's check refuses it, and only "Reader-3" is
        // reported as found.
        m_driver.setBlueDeviceName("Reader");
        m_driver.connectDevice(m_activity);
        scanned("AA:BB:CC:DD:EE:01", "LotusSmart Reader");
        scanned("AA:BB:CC:DD:EE:02", "Reader refused");
        BluetoothDevice objDevice = scanned("AA:BB:CC:DD:EE:03", "Reader-3");
        // Runs the work the driver posted to the main looper, so its GATT connection to Reader-3
        // exists when the next line looks it up.
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothGatt objGatt = shadowOf(objDevice).getBluetoothGatts().get(0);
        // Gives the characteristic write-without-response and notify, the two properties the
        // driver uses for sending pieces and getting answers.
        BluetoothGattCharacteristic objCharacteristic = new BluetoothGattCharacteristic(FFE1,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        objCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService objService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        objService.addCharacteristic(objCharacteristic);
        shadowOf(objGatt).addDiscoverableService(objService);
        // The manager must list the device as connected before the GATT reports the connection.
        // Idling then lets the driver discover the service, set the MTU and enable notifications,
        // which logs "connected", "mtu 300" and "notify on".
        shadowOf(m_manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, objDevice);
        shadowOf(objGatt).notifyConnection(objDevice.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        return objGatt;
    }

    private static BluetoothGattDescriptor descriptor(BluetoothGatt objGatt) {
        return objGatt.getServices().get(0).getCharacteristic(FFE1).getDescriptor(CCC);
    }

    @Test
    public void initDeviceNeedsBluetoothLe() {
        shadowOf(m_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(new Ble42Driver().initDevice(m_app, m_callBack));
        // On a device without BLE, initDevice returns false and the driver shows this toast text.
        assertEquals("本机不支持BLE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectFindsThePrefixedReaderAndEnablesItsNotifications() {
        BluetoothGatt objGatt = connectReader();

        // The driver switched the adapter on itself while connecting.
        assertTrue(m_adapter.isEnabled());
        assertEquals(Arrays.asList("found Reader-3", "connected", "mtu 300", "notify on"), m_lstEvents);
        // Notifications are enabled by writing the standard enable value into FFE1's 2902
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor(objGatt).getValue());
        assertTrue(m_driver.callBackDebugProcessInterface(1, "hello"));
        // Debug text from the reader library reaches onDebugInfo as the fifth event, after the
        // four connect events.
        assertEquals("debug hello", m_lstEvents.get(4));
    }

    @Test
    public void connectAsksForTheLocationPermission() {
        m_driver.connectDevice(m_activity);

        // Without the fine location permission, the driver requests it from the activity and
        // registers no scan callback.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(m_adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectWithGpsOffOffersTheLocationSettings() {
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager objLocation = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(objLocation).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        m_driver.connectDevice(m_activity);

        // With GPS off, the driver shows a dialog built from the app's string resources and
        // doesn't scan; the dialog's positive button opens the location settings for a result.
        AlertDialog objDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_app.getString(R.string.notifyTitle), shadowOf(objDialog).getTitle().toString());
        assertEquals(m_app.getString(R.string.gpsNotifyMsg), shadowOf(objDialog).getMessage().toString());
        assertEquals(m_app.getString(R.string.cancel), objDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(m_adapter).getLeScanCallbacks().isEmpty());
        objDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(m_activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void reportsGoOutAsOneFrameInMtuPiecesAndAReadReturnsTheNotification() throws Exception {
        BluetoothGatt objGatt = connectReader();
        ShadowBluetoothGatt objShadowGatt = shadowOf(objGatt);
        // Keeps the driver's own callback, so each write can be recorded here and then forwarded
        // to the driver.
        BluetoothGattCallback objDriverCallback = objShadowGatt.getGattCallback();
        ByteArrayOutputStream objAir = new ByteArrayOutputStream();
        List<Integer> lstPieces = Collections.synchronizedList(new ArrayList<>());
        objShadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                lstPieces.add(characteristic.getValue().length);
                objAir.write(characteristic.getValue(), 0, characteristic.getValue().length);
                objDriverCallback.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        // The reader grants an MTU of 23: pieces of 20 bytes.
        objDriverCallback.onMtuChanged(objGatt, 23, BluetoothGatt.GATT_SUCCESS);
        // Clears the connect events and whatever the MTU change reported, so the list below holds
        // only the transfer's events.
        m_lstEvents.clear();

        // A 100-byte frame: its first report holds bytes 0..63, the next one bytes 64..99 from index 1.
        byte[] arrFrame = new byte[100];
        for (int i = 0; i < arrFrame.length; i++) {
            arrFrame[i] = (byte) i;
        }
        // The first byte is 99, one less than the frame's 100 bytes. The 64 bytes of the first
        // report and the 36 of the second make up those 100 bytes.
        arrFrame[0] = 99;
        // The stack refuses the first writes (another operation is pending): they are issued again.
        objShadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        byte[] arrReport = Arrays.copyOf(arrFrame, 65);
        // The report is accepted (true) although the stack refuses every write and nothing goes
        // out yet; the pieces are written later, off the calling thread.
        assertTrue(m_driver.callBackReadWriteProcessInterface(1, false, arrReport));
        assertEquals(0, lstPieces.size());
        arrReport = new byte[65];
        // A following report carries its data from index 1: frame bytes 64 to 99 fill indexes 1 to
        // 36, and index 0 stays 0.
        System.arraycopy(arrFrame, 64, arrReport, 1, 36);
        assertTrue(m_driver.callBackReadWriteProcessInterface(1, false, arrReport));
        // After 100 ms of refused writes nothing has been confirmed, yet the send is not given up:
        // once writes succeed, the whole frame arrives.
        Thread.sleep(100);
        assertEquals(0, lstPieces.size());
        objShadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Waits up to 5 s for all 100 bytes instead of a fixed time, because the pieces are
        // written on another thread.
        for (long nEnd = System.currentTimeMillis() + 5000; objAir.size() < 100 && System.currentTimeMillis() < nEnd; ) {
            Thread.sleep(5);
        }
        assertArrayEquals(arrFrame, objAir.toByteArray());
        // With an MTU of 23 a piece holds 23 - 3 = 20 bytes, so the 100 bytes go out as five
        // 20-byte pieces, in order.
        assertEquals(Arrays.asList(20, 20, 20, 20, 20), lstPieces);

        // The reader's answer arrives as a notification; a read returns it from buf[1], count 64 in buf[0].
        BluetoothGattCharacteristic objCharacteristic = objGatt.getServices().get(0).getCharacteristic(FFE1);
        byte[] arrAnswer = {5, 0x11, 0x22, 0x33, (byte) 0x90, 0x00};
        objCharacteristic.setValue(arrAnswer);
        // Delivers the answer the way the stack would; the driver passes its 6 bytes to
        // onDataArrived ("data 6").
        objDriverCallback.onCharacteristicChanged(objGatt, objCharacteristic, arrAnswer);
        byte[] arrBuffer = new byte[65];
        assertTrue(m_driver.callBackReadWriteProcessInterface(1, true, arrBuffer));
        // buf[0] holds 64 even though the answer is only 6 bytes; the answer fills buf[1..6].
        assertEquals(64, arrBuffer[0]);
        assertArrayEquals(arrAnswer, Arrays.copyOfRange(arrBuffer, 1, 7));

        // No new notification: the next read gives false. The command index counts each call.
        assertFalse(m_driver.callBackReadWriteProcessInterface(1, true, arrBuffer));
        m_driver.resetApduIndex();
        m_driver.callBackReadWriteProcessInterface(1, false, new byte[65]);
        // Each call, read or write, failed or not, reports the next index: the two writes give 1
        // and 2, the read 3 and the empty read 4. After resetApduIndex the next write starts again
        // at 1.
        assertEquals(Arrays.asList("index 1", "index 2", "data 6", "index 3", "index 4", "index 1"), m_lstEvents);
    }

    @Test
    public void disconnectStopsASendThreadStillWritingPieces() throws Exception {
        BluetoothGatt objGatt = connectReader();
        ShadowBluetoothGatt objShadowGatt = shadowOf(objGatt);
        BluetoothGattCallback objDriverCallback = objShadowGatt.getGattCallback();
        // MTU 23 again, so a piece holds 20 bytes.
        objDriverCallback.onMtuChanged(objGatt, 23, BluetoothGatt.GATT_SUCCESS);
        // The first piece waits for its confirmation, and the link drop is reported late.
        List<Thread> lstSenders = Collections.synchronizedList(new ArrayList<>());
        // Records the thread that wrote a piece but doesn't forward to the driver, so the driver's
        // sender stays waiting for the first piece's confirmation.
        objShadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                lstSenders.add(Thread.currentThread());
            }
        });
        List<Throwable> lstErrors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler objHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that escapes the driver's sending thread lands in lstErrors instead of
        // going unnoticed; the handler is restored in finally so later tests keep the default.
        Thread.setDefaultUncaughtExceptionHandler((objThread, objError) -> lstErrors.add(objError));
        try {
            byte[] arrReport = new byte[65];
            // First byte 39 makes a 40-byte frame, as in the transfer test, which is more than one
            // 20-byte piece, so the thread has a second piece still to send.
            arrReport[0] = 39;
            assertTrue(m_driver.callBackReadWriteProcessInterface(1, false, arrReport));
            // Waits until the first piece has been written, so the thread is now waiting for its
            // confirmation.
            for (long nEnd = System.currentTimeMillis() + 5000; lstSenders.isEmpty() && System.currentTimeMillis() < nEnd; ) {
                Thread.sleep(5);
            }
            // The confirmation comes after disconnectDevice: the thread stops, the dropped
            // characteristic untouched.
            m_driver.disconnectDevice(m_activity, false);
            // The late confirmation goes to the driver's own callback after the connection has
            // been dropped.
            objDriverCallback.onCharacteristicWrite(objGatt, objGatt.getServices().get(0).getCharacteristic(FFE1), BluetoothGatt.GATT_SUCCESS);
            lstSenders.get(0).join(5000);

            assertFalse(lstSenders.get(0).isAlive());
            assertEquals(Collections.emptyList(), lstErrors);
            // Only the first piece was written: the thread ended without sending the second piece
            // and without raising an error.
            assertEquals(1, lstSenders.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(objHandler);
        }
    }

    @Test
    public void disconnectDisablesNotificationsClosesTheGattAndSwitchesBluetoothOff() {
        BluetoothGatt objGatt = connectReader();
        m_lstEvents.clear();

        // Passing true switches Bluetooth off as well.
        m_driver.disconnectDevice(m_activity, true);

        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptor(objGatt).getValue());
        // The notify-off event comes before the disconnect event.
        assertEquals(Arrays.asList("notify off", "disconnected"), m_lstEvents);
        assertTrue(shadowOf(objGatt).isClosed());
        assertFalse(m_adapter.isEnabled());
        // After the disconnect a read returns false.
        assertFalse(m_driver.callBackReadWriteProcessInterface(1, true, new byte[65]));
    }
}
