/*
 * Stand-in for the USB card reader, a device that isn't rebuilt here. newReader describes the
 * reader as Android lists it (one interface, endpoint 0 bulk IN, endpoint 1 bulk OUT, 64-byte
 * packets). This Robolectric shadow of UsbDeviceConnection (enable it with
 * @Config(shadows = ShadowCardReaderConnection.class)) plays the reader's side of the link: a bulk
 * transfer on an IN endpoint hands over the next packet queued with queueReaderPacket, or -1 when
 * none comes before the timeout; OUT transfers go on to Robolectric's own shadow, whose
 * readOutgoingData gives back the bytes sent.
 */
package cc.cytano.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowCardReaderConnection extends ShadowUsbDeviceConnection {

    public static final int PACKET_SIZE = 0x40;

    private final LinkedBlockingQueue<byte[]> m_queReaderPackets = new LinkedBlockingQueue<byte[]>();

    /**
     * A reader as the USB host lists it, under the given device name and IDs.
     */
    public static UsbDevice newReader(String strDeviceName, int nVid, int nPid) {
        UsbEndpoint objIn = new UsbEndpoint(UsbConstants.USB_DIR_IN | 0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint objOut = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface objInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        objInterface.setEndpoints(new Parcelable[]{objIn, objOut});
        UsbConfiguration objConfiguration = new UsbConfiguration(1, "reader", 0x80, 50);
        objConfiguration.setInterfaces(new Parcelable[]{objInterface});
        return new UsbDevice.Builder(strDeviceName, nVid, nPid, 0, 0, 0, "reader maker", "card reader", "1.0",
                new UsbConfiguration[]{objConfiguration}, "SN-" + strDeviceName, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /**
     * The reader will answer the next IN transfer with this packet.
     */
    public void queueReaderPacket(byte[] arrPacket) {
        m_queReaderPackets.add(arrPacket);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint objEndpoint, byte[] arrBuffer, int nLength, int nTimeout) {
        if (UsbConstants.USB_DIR_IN != objEndpoint.getDirection()) {
            return super.bulkTransfer(objEndpoint, arrBuffer, nLength, nTimeout);
        }
        try {
            byte[] arrPacket = m_queReaderPackets.poll(nTimeout, TimeUnit.MILLISECONDS);
            if (null == arrPacket) {
                return -1;
            }
            int nCount = Math.min(nLength, arrPacket.length);
            System.arraycopy(arrPacket, 0, arrBuffer, 0, nCount);
            return nCount;
        } catch (InterruptedException objE) {
            return -1;
        }
    }
}
