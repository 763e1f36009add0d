/*
 * Drives a USB card reader through Android's UsbManager. initDevice picks the matching device with
 * the requested ordinal, opens it by claiming interface 0 and taking its first two endpoints, and
 * registers a receiver for attach and detach broadcasts. Because the constructor installs this
 * object as m_lotusCallBack, the read/write, debug and extended-ID callbacks arrive here.
 * Read/write then moves one 64-byte bulk packet per call and sends errors and debug text to the
 * IUsbCallBack. m_lstUsbDevice and m_nUsbDeviceIndex are shared by init, the transfers and the
 * receiver, so initDevice must run first. unInitDevice or disconnectDevice close the connections
 * and unregister the receiver.
 */
package cc.cytano.devicedriver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbDriver extends CytaNoDriver implements ILotusCallBack {

    /**
     * Both initDevice and the receiver accept only devices whose vendor and product IDs equal this
     * pair, and ignore all others.
     */
    private final int m_nVID = 0x051A;
    private final int m_nPID = 0x511B;
    /**
     * Holds the length byte from a write whose first byte was above 0x40 or negative. Later short
     * writes mix it into their data, and every read clears it to zero.
     */
    private byte m_bytDataLength = 0x00;
    private int m_nCommandInex = 0;

    private USBReceiver m_UsbReceiver;
    private Context m_Context = null;
    private IUsbCallBack m_UsbCallBack = null;
    /**
     * Holds at most one entry after initDevice. Entries keep their UsbDevice even after their
     * connection is closed, so a later transfer can reopen them.
     */
    List<UsbDeviceStruct> m_lstUsbDevice = null;
    private int m_nUsbDeviceIndex = 0;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private String m_strDeviceNode;

    public UsbDriver() {
        // This makes the inherited callback field point at this object, so the transfers requested
        // through CytaNoDriver reach the overrides below.
        m_lotusCallBack = this;
    }

    @Override
    public List<UsbDeviceStruct> getUsbDeviceList() {
        return m_lstUsbDevice;
    }

    @Override
    public ArrayList<CharSequence> getSerialPortDeviceList() {
        return null;
    }

    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrBuffer) {
        AddLog("USB DRIVER callBackExtendIdDeviceProcessInterface");
        return false;
    }

    @Override
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer) {
        int nBufferLength = arrBuffer.length;
        if (null == m_lstUsbDevice) return false;
        if (null == m_UsbCallBack) return false;
        if (m_lstUsbDevice.size() <= m_nUsbDeviceIndex) return false;

        UsbDeviceStruct sttUsbDevice = m_lstUsbDevice.get(m_nUsbDeviceIndex);
        if (null == sttUsbDevice) return false;
        // The connection is opened lazily when missing, for example after closeUsbDevice cleared
        // it, or when the first open failed while permission was still pending.
        if (null == sttUsbDevice.objConnection) {
            if (!openUsbDevice(m_Context, sttUsbDevice)) return false;
        }
        if (null == sttUsbDevice.objConnection) return false;
        if (null == sttUsbDevice.objOutEndpoint) return false;
        if (null == sttUsbDevice.objInEndpoint) return false;
        // The buffer needs at least 65 bytes because a read shifts up to 64 received bytes right
        // by one and stores the count at index 0, which reaches index 64.
        if (nBufferLength < 0x41) return false;

        if (true == bRead) {
            int nResult = 0;
            int nWaitCount = 0;
            // Clearing index 0 before the loop means a failed first transfer leaves a zero count
            // byte rather than stale data.
            m_bytDataLength = 0x00;
            arrBuffer[0] = 0x00;
            // Each pass reads one 64-byte packet with a 2000 ms timeout. A packet whose first byte
            // is 0 is discarded and read again, and after 2001 such packets the read gives up with
            // a timeout error and returns false.
            while (true) {
                nResult = sttUsbDevice.objConnection.bulkTransfer(sttUsbDevice.objInEndpoint, arrBuffer, 0x40, 2000);
                if (nResult <= 0) {
                    AddLog("m_InEndpoint bulkTransfer FALSE! nResult:" + nResult);
                    m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer FALSE! nResult:" + nResult);
                    break;
                } else if (0x00 == arrBuffer[0]) {
                    nWaitCount++;
                    if (2000 < nWaitCount) {
                        m_UsbCallBack.onUsbError("m_InEndpoint bulkTransfer Time Out!");
                        return false;
                    }
                } else {
                    // The copy overlaps, which System.arraycopy allows. For nResult 64, bytes
                    // 0..63 move to 1..64 and index 0 becomes 64, stored as the byte 0x40.
                    System.arraycopy(arrBuffer, 0, arrBuffer, 1, nResult);
                    arrBuffer[0] = (byte) nResult;
                    break;
                }
            }
            if (nResult < 0x40) {
                AddLog("m_InEndpoint bulkTransfer Read:" + nResult);
            }
            // Otherwise the result depends only on the count from the last transfer. A short packet
            // is still shifted into the buffer but returns false.
            return (nResult == 0x40) ? true : false;
        } else { //write
            // A first byte from 0x41 to 0x7F, or any negative byte other than 0xFF, is saved as
            // the length, and the packet goes out with 0xFF in its place.
            if (arrBuffer[0] > 0x40 && arrBuffer[0] != (byte) 0xFF) {
                m_bytDataLength = arrBuffer[0];
                arrBuffer[0] = (byte) 0xFF;
            }
            if (arrBuffer[0] < 0 && arrBuffer[0] != (byte) 0xFF) {
                m_bytDataLength = arrBuffer[0];
                arrBuffer[0] = (byte) 0xFF;
            }
            // A later packet whose first byte n is between 1 and 0x3F has its byte at index n
            // XORed with 0xFF and then with the saved length. With a saved length of 0x50 and n =
            // 0x10, byte 16 is XORed with 0xAF.
            if (arrBuffer[0] > 0 && arrBuffer[0] < 0x40 && m_bytDataLength != 0) {
                arrBuffer[arrBuffer[0]] ^= (byte) 0xFF;
                arrBuffer[arrBuffer[0]] ^= m_bytDataLength;
            }
            // Always sends exactly 64 bytes with a 3000 ms timeout, and succeeds only if all 64
            // are accepted.
            int nResult = sttUsbDevice.objConnection.bulkTransfer(sttUsbDevice.objOutEndpoint, arrBuffer, 0x40, 3000);
            boolean bResult = (nResult == 0x40) ? true : false;
            if (false == bResult) {
                AddLog("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
                m_UsbCallBack.onUsbError("m_OutEndpoint bulkTransfer Write FALSE!" + nResult);
            }
            return bResult;
        }
    }

    @Override
    public boolean callBackDebugProcessInterface(long nDeviceHandle, String strDebugInfo) {
        // Returns false until initDevice has supplied a callback.
        if (null == m_UsbCallBack) {
            return false;
        }
        m_UsbCallBack.onDebugInfo(nDeviceHandle, strDebugInfo);
        return true;
    }

    @Override
    public void connectDevice(Activity objContect) {

    }

    @Override
    public void disconnectDevice(Activity objContect, boolean bBluedeviceDisable) {
        // This only unregisters the receiver and closes connections. The list entries stay, unlike
        // in unInitDevice, which removes them and drops the list.
        if (null != m_Context) {
            unregisterUsbReceiver(m_Context);
        }
        // Before initDevice or after unInitDevice there is no list and nothing to close.
        if (null == m_lstUsbDevice) return;
        for (UsbDeviceStruct sttUsbDevice : m_lstUsbDevice) {
            if (null == sttUsbDevice.objDevice) continue;
            closeUsbDevice(m_Context, sttUsbDevice);
        }
    }

    @Override
    public boolean initDevice(Object obj, IBleCallBack bleCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object obj, int nDeviceIndex, IUsbCallBack UsbCallBack) {
        try {
            // A receiver from an earlier initDevice is dropped, with the context it was registered on.
            unregisterUsbReceiver(m_Context);
            m_Context = (Context) obj;
            m_UsbCallBack = UsbCallBack;
            // The list keeps only the chosen reader, so it stands at index 0 whatever nDeviceIndex is.
            m_nUsbDeviceIndex = 0;
            // The list is recreated before any check, so even a failed init leaves an empty list,
            // not the previous devices.
            m_lstUsbDevice = new ArrayList<UsbDeviceStruct>();
            if (null == obj) {
                AddLog("Param objContect is null!");
                return false;
            }
            // The receiver is registered before the UsbManager check, so a later failure return
            // still leaves it registered.
            registerUsbReceiver((Context) obj);
            final UsbManager objUsbManager = (UsbManager) ((Context) obj).getSystemService(Context.USB_SERVICE);
            if (null == objUsbManager) {
                AddLog("m_UsbManager is null!");
                return false;
            }
            HashMap<String, UsbDevice> deviceList = objUsbManager.getDeviceList();
            if (false == deviceList.isEmpty()) {
                // Counts only matching devices, in the HashMap's unspecified iteration order. For
                // nDeviceIndex 1, the second matching device seen is kept and the loop stops.
                int nSameVidPidDeviceIndex = 0;
                for (UsbDevice device : deviceList.values()) {
                    if (m_nVID == device.getVendorId() && m_nPID == device.getProductId()) {
                        if (nSameVidPidDeviceIndex == nDeviceIndex) {
                            UsbDeviceStruct sttUsbDevice = new UsbDeviceStruct();
                            sttUsbDevice.objDevice = device;
                            m_lstUsbDevice.add(sttUsbDevice);
                            AddLog("find device " + device.getDeviceName());
                            break;
                        }
                        nSameVidPidDeviceIndex++;
                    }
                }
            }
            if (0 == m_lstUsbDevice.size()) {
                return false;
            }
            if (m_lstUsbDevice.size() <= m_nUsbDeviceIndex) {
                return false;
            }
            if (0 == m_lstUsbDevice.size()) {
                return false;
            }
            if (!openUsbDevice((Context) obj, m_lstUsbDevice.get(m_nUsbDeviceIndex)))
                return false;
            return true;
        } catch (Exception objE) {
            AddLog(objE.getMessage());
            return false;
        }
    }

    @Override
    public boolean initDevice(Object obj, INfcCallBack nfcCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object obj, IRs232CallBack rs232CallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object obj, ITcpIpCallBack tcpipCallBack) {
        return false;
    }

    @Override
    public void freeActivity() {

    }

    @Override
    public boolean unInitDevice(Object obj) {
        if (null == obj) {
            return false;
        }
        unregisterUsbReceiver((Context) obj);
        if (null == m_lstUsbDevice) return true;
        // Entries whose objDevice is null are skipped and not removed. Removal goes through the
        // iterator to avoid a ConcurrentModificationException.
        Iterator<UsbDeviceStruct> iterator = m_lstUsbDevice.iterator();
        while (iterator.hasNext()) {
            UsbDeviceStruct sttUsbDevice = iterator.next();
            if (null == sttUsbDevice.objDevice) continue;
            closeUsbDevice((Context) obj, sttUsbDevice);
            iterator.remove();
        }
        // With the list set to null, later read/write calls return false until initDevice builds a
        // new list.
        m_lstUsbDevice = null;
        return true;
    }

    @Override
    public void resetApduIndex() {
        m_nCommandInex = 0;
    }

    private void registerUsbReceiver(Context objContext) {
        if (null == objContext) return;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_UsbReceiver = new USBReceiver();
        // A new receiver object is created on each call and kept in m_UsbReceiver for
        // unregistering; initDevice unregisters the previous one first.
        objContext.registerReceiver(m_UsbReceiver, filter);
    }

    public void unregisterUsbReceiver(Context objContext) {
        if (null == objContext) return;
        if (null != m_UsbReceiver) {
            objContext.unregisterReceiver(m_UsbReceiver);
            // Forgotten once unregistered, so disconnectDevice followed by unInitDevice doesn't
            // unregister it twice (which throws).
            m_UsbReceiver = null;
        }
    }

    private boolean openUsbDevice(Context objContext, UsbDeviceStruct sttUsbDevice) {
        if (null == sttUsbDevice) return false;
        if (null == sttUsbDevice.objDevice) return false;
        final UsbManager objUsbManager = (UsbManager) objContext.getSystemService(Context.USB_SERVICE);
        if (null == objUsbManager) return false;
        if (sttUsbDevice.objDevice.getInterfaceCount() == 0) return false;
        UsbInterface objUsbInterface = null;
        UsbDeviceConnection objUsbDeviceConnection = null;
        // We just use a interface bulkout-bulkin
        try {
            // Only the first interface is used. It is expected to carry one bulk-in and one
            // bulk-out endpoint.
            objUsbInterface = sttUsbDevice.objDevice.getInterface(0);
        } catch (Exception objE) {
            AddLog(objE.getMessage());
            return false;
        }
        if (null == objUsbInterface) return false;

        PendingIntent objPermissionIntent = null;
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
        // there and FLAG_ONE_SHOT on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            objPermissionIntent =
                    PendingIntent.getBroadcast(objContext, 0, new Intent(ACTION_USB_PERMISSION),
                            PendingIntent.FLAG_IMMUTABLE);
        } else {
            objPermissionIntent =
                    PendingIntent.getBroadcast(objContext, 0, new Intent(ACTION_USB_PERMISSION),
                            PendingIntent.FLAG_ONE_SHOT);

        }

        // requestPermission only shows the system prompt and returns at once. If permission was
        // missing, the next check normally still fails and the open returns false; a later
        // transfer retries the open through the lazy path.
        if (objUsbManager.hasPermission(sttUsbDevice.objDevice) == false)
            objUsbManager.requestPermission(sttUsbDevice.objDevice, objPermissionIntent);
        if (objUsbManager.hasPermission(sttUsbDevice.objDevice))
            objUsbDeviceConnection = objUsbManager.openDevice(sttUsbDevice.objDevice);
        if (null == objUsbDeviceConnection) return false;
        // Passing true forces the interface away from any kernel driver. If the claim fails, the
        // connection is closed so it does not leak.
        if (objUsbDeviceConnection.claimInterface(objUsbInterface, true)) {
            sttUsbDevice.objConnection = objUsbDeviceConnection;
            if (null == sttUsbDevice.objConnection) return false;
        } else {
            objUsbDeviceConnection.close();
            return false;
        }
        // Endpoints are taken by position, not by direction: index 1 is used as OUT and index 0 as
        // IN.
        if (null != objUsbInterface.getEndpoint(1)) {
            sttUsbDevice.objOutEndpoint = objUsbInterface.getEndpoint(1);
        }
        if (null != objUsbInterface.getEndpoint(0)) {
            sttUsbDevice.objInEndpoint = objUsbInterface.getEndpoint(0);
        }
        return true;
    }

    private void closeUsbDevice(Context objContext, UsbDeviceStruct sttUsbDevice) {
        // Only the connection and endpoints are cleared. objDevice stays so the same entry can be
        // reopened later.
        if (null != sttUsbDevice.objConnection) {
            sttUsbDevice.objConnection.close();
            sttUsbDevice.objConnection = null;
            sttUsbDevice.objOutEndpoint = null;
            sttUsbDevice.objInEndpoint = null;
        }
    }

    private class USBReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == m_UsbCallBack) return;
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts for other devices are ignored before the callback is notified.
            if (m_nVID != usbDevice.getVendorId() || m_nPID != usbDevice.getProductId()) {
                return;
            }
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    m_UsbCallBack.onUsbAttached(usbDevice);
                    // Only open the attached device when no device is tracked yet
                    if (m_lstUsbDevice.size() == 0) {
                        UsbDeviceStruct sttUsbDevice = new UsbDeviceStruct();
                        sttUsbDevice.objDevice = usbDevice;
                        // The device is added to the list only after it opens, so a failed open,
                        // such as one still awaiting permission, leaves the list empty for the
                        // next attach.
                        if (false == openUsbDevice(m_Context, sttUsbDevice)) {
                            AddLog("ACTION_USB_DEVICE_ATTACHED " + usbDevice.getDeviceName() + " openUsbDevice false");
                        } else {
                            m_lstUsbDevice.add(sttUsbDevice);
                        }
                    }
                    AddLog("ACTION_USB_DEVICE_ATTACHED" + usbDevice.getDeviceName());
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    m_UsbCallBack.onUsbDetached(usbDevice);
                    AddLog("ACTION_USB_DEVICE_DETACHED" + usbDevice.getDeviceName());
                    // Devices are matched by device name, and only the first match is closed and
                    // removed. The immediate break keeps the for-each loop from continuing over
                    // the changed list.
                    for (UsbDeviceStruct sttUsbDevice : m_lstUsbDevice) {
                        if (sttUsbDevice.objDevice.getDeviceName().equals(usbDevice.getDeviceName())) {
                            closeUsbDevice(m_Context, sttUsbDevice);
                            m_lstUsbDevice.remove(sttUsbDevice);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
