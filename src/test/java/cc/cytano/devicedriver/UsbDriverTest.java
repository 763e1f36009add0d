/*
 * Runs UsbDriver under Robolectric, with ShadowCardReaderConnection acting as the reader's
 * connection. plugIn registers a reader with the USB manager, openReader calls initDevice,
 * reader() queues the packets the reader answers with, and sent() reads 64 bytes of what the
 * driver wrote. Each test checks results through the driver's ILotusCallBack methods and through
 * the app callback, which logs its events into one list. The tests cover opening by index and by
 * permission, how a write rewrites bytes, how a read skips empty packets and times out, and how
 * broadcasts, disconnectDevice and unInitDevice change the driver's device list.
 */
package cc.cytano.devicedriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cc.cytano.CytaNoDriver.IUsbCallBack;
import cc.cytano.CytaNoDriver.UsbDeviceStruct;
import cc.cytano.stubs.ShadowCardReaderConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardReaderConnection.class)
public class UsbDriverTest {

    private final Application m_app = RuntimeEnvironment.getApplication();
    private final UsbManager m_usbManager = (UsbManager) m_app.getSystemService(Context.USB_SERVICE);
    private final List<String> m_lstEvents = new ArrayList<>();
    private final IUsbCallBack m_callBack = new IUsbCallBack() {
        public void onUsbError(String strError) { m_lstEvents.add("error"); }
        public void onDebugInfo(long nHandle, String strInfo) { m_lstEvents.add("debug " + strInfo); }
        public void onUsbAttached(UsbDevice objDevice) { m_lstEvents.add("attached " + objDevice.getDeviceName()); }
        public void onUsbDetached(UsbDevice objDevice) { m_lstEvents.add("detached " + objDevice.getDeviceName()); }
    };

    /**
     * Every reader gets vendor 0x051A; the product id decides whether initDevice counts it: 0x511B
     * matches and 0x1234 doesn't, as the tests below show.
     */
    private UsbDevice plugIn(String strName, int nPid, boolean bPermission) {
        UsbDevice objDevice = ShadowCardReaderConnection.newReader(strName, 0x051A, nPid);
        shadowOf(m_usbManager).addOrUpdateUsbDevice(objDevice, bPermission);
        return objDevice;
    }

    private UsbDriver openReader(int nIndex) {
        UsbDriver driver = new UsbDriver();
        assertTrue(driver.initDevice(m_app, nIndex, m_callBack));
        return driver;
    }

    /**
     * The first entry of a driver's list is the reader that this driver opened.
     */
    private static ShadowCardReaderConnection reader(UsbDriver driver) {
        return Shadow.extract(driver.getUsbDeviceList().get(0).objConnection);
    }

    private static byte[] sent(UsbDriver driver) throws Exception {
        byte[] arrSent = new byte[64];
        shadowOf(driver.getUsbDeviceList().get(0).objConnection).readOutgoingData(arrSent);
        return arrSent;
    }

    /**
     * Builds the 65-byte buffer the driver's transfers take, with the given leading bytes and
     * zeros after them.
     */
    private static byte[] packet(int... arrBytes) {
        byte[] arrPacket = new byte[65];
        for (int i = 0; i < arrBytes.length; i++) {
            arrPacket[i] = (byte) arrBytes[i];
        }
        return arrPacket;
    }

    private void broadcast(String strAction, UsbDevice objDevice) {
        m_app.sendBroadcast(new Intent(strAction).putExtra(UsbManager.EXTRA_DEVICE, objDevice));
        // Idling the main looper delivers the broadcast to the receiver the driver registered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initDeviceOpensTheReaderWithItsEndpointsAndForwardsDebugText() {
        plugIn("/dev/bus/usb/001/002", 0x511B, true);
        UsbDriver driver = openReader(0);

        UsbDeviceStruct sttReader = driver.getUsbDeviceList().get(0);
        assertEquals(1, driver.getUsbDeviceList().size());
        assertNotNull(sttReader.objConnection);
        assertEquals(UsbConstants.USB_DIR_IN, sttReader.objInEndpoint.getDirection());
        assertEquals(UsbConstants.USB_DIR_OUT, sttReader.objOutEndpoint.getDirection());
        // Debug text from the reader library goes to the app's onDebugInfo.
        assertTrue(driver.callBackDebugProcessInterface(1, "hello"));
        assertEquals(Arrays.asList("debug hello"), m_lstEvents);
    }

    @Test
    public void initDeviceFailsWithoutContextOrMatchingDevice() {
        // Each case fails: no context, a reader whose product id doesn't match, and index 1 when
        // only one matching reader exists, because the 0x1234 device doesn't count.
        assertFalse(new UsbDriver().initDevice(null, 0, m_callBack));
        plugIn("/dev/bus/usb/001/002", 0x1234, true);
        assertFalse(new UsbDriver().initDevice(m_app, 0, m_callBack));
        plugIn("/dev/bus/usb/001/003", 0x511B, true);
        assertFalse(new UsbDriver().initDevice(m_app, 1, m_callBack));
    }

    @Test
    public void secondReaderIsOpenedAndUsedAtIndexOne() throws Exception {
        plugIn("/dev/bus/usb/001/002", 0x511B, true);
        plugIn("/dev/bus/usb/001/003", 0x511B, true);
        UsbDriver first = openReader(0);
        UsbDriver second = openReader(1);

        // Index 1 opens the second matching reader, and writes go to its connection.
        assertNotEquals(first.getUsbDeviceList().get(0).objDevice, second.getUsbDeviceList().get(0).objDevice);
        assertTrue(second.callBackReadWriteProcessInterface(1, false, packet(0x01, 0x02)));
        assertEquals(0x02, sent(second)[1]);
    }

    @Test
    public void readerWithoutPermissionOpensOnTheNextTransferOnceGranted() throws Exception {
        UsbDevice objDevice = plugIn("/dev/bus/usb/001/002", 0x511B, false);
        UsbDriver driver = new UsbDriver();
        // Without permission, initDevice fails and so does a write. Once permission is granted,
        // the next write opens the reader and sends.
        assertFalse(driver.initDevice(m_app, 0, m_callBack));
        assertFalse(driver.callBackReadWriteProcessInterface(1, false, packet(0x01)));

        m_usbManager.grantPermission(objDevice);
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, packet(0x01, 0x07)));
        assertEquals(0x07, sent(driver)[1]);
    }

    @Test
    public void writeReplacesTheLengthByteAndXorsItIntoALaterPacket() throws Exception {
        plugIn("/dev/bus/usb/001/002", 0x511B, true);
        UsbDriver driver = openReader(0);

        assertTrue(driver.callBackReadWriteProcessInterface(1, false, packet(0x50, 0x11)));
        // A first byte of 0x50 goes out as 0xFF, and the rest is unchanged.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x11}, Arrays.copyOf(sent(driver), 2));
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, packet(0x02, 0x00, 0x33)));
        // The next packet's byte 2 is XORed with 0xFF and with the saved 0x50: 0x33 ^ 0xFF ^ 0x50
        // = 0x9C.
        assertEquals((byte) (0x33 ^ 0xFF ^ 0x50), sent(driver)[2]);

        // A read forgets the saved length: the next short packet goes out as it is.
        reader(driver).queueReaderPacket(new byte[64]);
        reader(driver).queueReaderPacket(packet(0x01));
        // The read skips the empty packet and takes the second queued one.
        driver.callBackReadWriteProcessInterface(1, true, new byte[65]);
        assertTrue(driver.callBackReadWriteProcessInterface(1, false, packet(0x02, 0x00, 0x33)));
        assertEquals(0x33, sent(driver)[2]);
    }

    @Test
    public void readSkipsEmptyPacketsAndReportsShortOrFailedTransfers() {
        plugIn("/dev/bus/usb/001/002", 0x511B, true);
        UsbDriver driver = openReader(0);
        byte[] arrBuffer = new byte[65];

        // Packets starting with 0 are passed over; a short one is shifted in but gives false.
        reader(driver).queueReaderPacket(new byte[64]);
        reader(driver).queueReaderPacket(new byte[]{0x03, 0x0A, 0x0B});
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, arrBuffer));
        // buf[0] holds the packet's byte count 3, not 64, and the packet's bytes follow from
        // buf[1]; no error reaches the app.
        assertArrayEquals(new byte[]{0x03, 0x03, 0x0A, 0x0B}, Arrays.copyOf(arrBuffer, 4));
        assertTrue(m_lstEvents.isEmpty());

        // Only empty packets up to the wait limit: a time-out error for the app, and false.
        for (int i = 0; i <= 2000; i++) {
            // 2001 empty packets in all (i from 0 to 2000).
            reader(driver).queueReaderPacket(new byte[64]);
        }
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, arrBuffer));
        assertEquals(Arrays.asList("error"), m_lstEvents);

        // Nothing from the reader within the timeout: an error for the app.
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, arrBuffer));
        // The queue is empty now, so this read runs into the timeout and the app gets a second
        // error.
        assertEquals(Arrays.asList("error", "error"), m_lstEvents);
        // A 64-byte buffer, one byte shorter than the 65 used elsewhere, also gives false.
        assertFalse(driver.callBackReadWriteProcessInterface(1, true, new byte[64]));
    }

    @Test
    public void attachAndDetachBroadcastsReachTheAppAndTheList() {
        UsbDriver driver = new UsbDriver();
        // A second initDevice replaces the receiver, so each broadcast is handled once.
        assertFalse(driver.initDevice(m_app, 0, m_callBack));
        assertFalse(driver.initDevice(m_app, 0, m_callBack));

        // An attached reader whose product id doesn't match is ignored: no attached event.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, ShadowCardReaderConnection.newReader("/dev/bus/usb/001/009", 0x051A, 0x1234));
        UsbDevice objDevice = plugIn("/dev/bus/usb/001/002", 0x511B, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, objDevice);
        assertEquals(Arrays.asList("attached /dev/bus/usb/001/002"), m_lstEvents);
        // The attach broadcast opened the matching reader, so its connection is now in the list.
        assertNotNull(driver.getUsbDeviceList().get(0).objConnection);

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, objDevice);
        assertEquals("detached /dev/bus/usb/001/002", m_lstEvents.get(1));
        // Detaching removes the reader from the list.
        assertTrue(driver.getUsbDeviceList().isEmpty());
    }

    @Test
    public void disconnectClosesAndUnInitDropsTheList() {
        UsbDevice objDevice = plugIn("/dev/bus/usb/001/002", 0x511B, true);
        UsbDriver driver = openReader(0);

        // disconnectDevice closes the connection but keeps the list entry; after it, a detach
        // broadcast no longer reaches the app.
        driver.disconnectDevice(null, false);
        assertNull(driver.getUsbDeviceList().get(0).objConnection);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, objDevice);
        assertTrue(m_lstEvents.isEmpty());

        // unInitDevice needs the context: with null it returns false, and with the app it returns
        // true and drops the list, after which a write fails.
        assertFalse(driver.unInitDevice(null));
        assertTrue(driver.unInitDevice(m_app));
        assertNull(driver.getUsbDeviceList());
        assertFalse(driver.callBackReadWriteProcessInterface(1, false, packet(0x01)));

        // With the list gone there is nothing left to close.
        driver.disconnectDevice(null, false);
        // A second unInitDevice also returns true.
        assertTrue(driver.unInitDevice(m_app));
    }
}
