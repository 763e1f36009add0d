/*
 * The README's example: an app opens the USB card reader with UsbDriver, and the reader library
 * exchanges one report with it through the ILotusCallBack that the driver installed. Robolectric
 * plays Android, ShadowCardReaderConnection (stubs/) plays the reader.
 * Run: mvn -B test -Dtest=UsbExample
 */
package cc.cytano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import cc.cytano.devicedriver.UsbDriver;
import cc.cytano.stubs.ShadowCardReaderConnection;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardReaderConnection.class)
public class UsbExample {

    @Test
    public void exchangesOneReport() throws Exception {
        // The reader is plugged in, and the user has let the app use it.
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(ShadowCardReaderConnection.newReader("/dev/bus/usb/001/002", 0x051A, 0x511B), true);

        // The app's part: open reader 0 with a callback that prints what it gets.
        UsbDriver driver = new UsbDriver();
        boolean bOpened = driver.initDevice(app, 0, new CytaNoDriver.IUsbCallBack() {
            public void onUsbError(String strError) { System.out.println("onUsbError: " + strError); }
            public void onDebugInfo(long nHandle, String strInfo) { System.out.println("onDebugInfo: " + strInfo); }
            public void onUsbAttached(UsbDevice objDevice) { System.out.println("onUsbAttached: " + objDevice.getDeviceName()); }
            public void onUsbDetached(UsbDevice objDevice) { System.out.println("onUsbDetached: " + objDevice.getDeviceName()); }
        });
        System.out.println("initDevice: " + bOpened);
        assertTrue(bOpened);
        UsbDeviceConnection objConnection = driver.getUsbDeviceList().get(0).objConnection;

        // The reader library's part, through the driver's ILotusCallBack: one report out ...
        ILotusCallBack lotus = driver.m_lotusCallBack;
        lotus.callBackDebugProcessInterface(1, "send a report");
        byte[] arrReport = new byte[65];
        byte[] arrCommand = {0x05, 0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        System.arraycopy(arrCommand, 0, arrReport, 0, arrCommand.length);
        assertTrue(lotus.callBackReadWriteProcessInterface(1, false, arrReport));
        byte[] arrSent = new byte[64];
        shadowOf(objConnection).readOutgoingData(arrSent);
        System.out.println("sent:     " + Arrays.toString(arrSent));
        assertArrayEquals(Arrays.copyOf(arrReport, 64), arrSent);

        // ... then a read of the reader's answer, which lands in buf[1..64] with the count in buf[0].
        byte[] arrAnswer = new byte[64];
        arrAnswer[0] = 0x02;
        arrAnswer[1] = (byte) 0x90;
        ShadowCardReaderConnection reader = Shadow.extract(objConnection);
        reader.queueReaderPacket(arrAnswer);
        byte[] arrBuffer = new byte[65];
        assertTrue(lotus.callBackReadWriteProcessInterface(1, true, arrBuffer));
        System.out.println("received: " + Arrays.toString(arrBuffer));
        assertEquals(64, arrBuffer[0]);
        assertArrayEquals(arrAnswer, Arrays.copyOfRange(arrBuffer, 1, 65));
    }
}
