/*
 * The base of the card reader drivers (USB, BLE, RS-232). A driver sets m_lotusCallBack to itself
 * in its constructor, so the reader library's transfers reach it. The callback interfaces below
 * are the app's to implement: the drivers report through them.
 */
package cc.cytano;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class CytaNoDriver {

    private static final String LOG_TAG = "LOTUS_CARD_DRIVER";

    protected ILotusCallBack m_lotusCallBack = null;

    /**
     * One opened USB reader: the device, its connection and its bulk OUT and IN endpoints.
     */
    public static class UsbDeviceStruct {
        public UsbDevice objDevice = null;
        public UsbDeviceConnection objConnection = null;
        public UsbEndpoint objOutEndpoint = null;
        public UsbEndpoint objInEndpoint = null;
    }

    public interface IUsbCallBack {
        void onUsbError(String strError);

        void onDebugInfo(long nDeviceHandle, String strDebugInfo);

        void onUsbAttached(UsbDevice objDevice);

        void onUsbDetached(UsbDevice objDevice);
    }

    public interface IBleCallBack {
        void onBleCommandIndex(int nCommandIndex);

        void onDebugInfo(long nDeviceHandle, String strDebugInfo);

        /**
         * Returns false to pass over a scanned device whose name matches.
         */
        boolean onCheckBleDevice(BluetoothDevice objDevice);

        void onFindBleDevice(BluetoothDevice objDevice);

        void onSetMtuSuccess(BluetoothDevice objDevice, int nMtu);

        void onConnectedBleDevice(BluetoothDevice objDevice);

        void onDisconnetcedBleDevice(BluetoothDevice objDevice);

        void onDataArrived(byte[] arrData);

        void onEnableNotifySuccess(BluetoothDevice objDevice);

        void onDisableNotifySuccess(BluetoothDevice objDevice);
    }

    public interface INfcCallBack {
    }

    public interface IRs232CallBack {
    }

    public interface ITcpIpCallBack {
    }

    public abstract List<UsbDeviceStruct> getUsbDeviceList();

    public abstract ArrayList<CharSequence> getSerialPortDeviceList();

    public abstract void connectDevice(Activity objContect);

    public abstract void disconnectDevice(Activity objContect, boolean bBluedeviceDisable);

    public abstract boolean initDevice(Object obj, IBleCallBack bleCallBack);

    public abstract boolean initDevice(Object obj, int nDeviceIndex, IUsbCallBack UsbCallBack);

    public abstract boolean initDevice(Object obj, INfcCallBack nfcCallBack);

    public abstract boolean initDevice(Object obj, IRs232CallBack rs232CallBack);

    public abstract boolean initDevice(Object obj, ITcpIpCallBack tcpipCallBack);

    public abstract void freeActivity();

    public abstract boolean unInitDevice(Object obj);

    public abstract void resetApduIndex();

    /**
     * Logs under one tag; a null text (such as an exception without message) is logged as "null".
     */
    protected void AddLog(String strLog) {
        Log.d(LOG_TAG, String.valueOf(strLog));
    }

    /**
     * Logs the phone's maker, model and Android version.
     */
    protected void requestPhoneInfo(Context objContext) {
        AddLog("Phone: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")");
    }
}
