/*
 * Lists the serial port device paths found by LotusSerialPortFinder and otherwise answers the
 * CytaNoDriver and ILotusCallBack contract with fixed results. Every initDevice overload and
 * unInitDevice return false, and the read/write and extended-ID callbacks report failure. The
 * debug callback reports success, and connect, disconnect and freeActivity do nothing.
 */
package cc.cytano.devicedriver;

import android.app.Activity;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;

import java.util.ArrayList;
import java.util.List;

import lotus_android_serialport_api.LotusSerialPortFinder;

public class Rs232Driver extends CytaNoDriver implements ILotusCallBack {
    /**
     * Within this class only resetApduIndex writes this counter, always setting it back to zero.
     */
    private int m_nCommandInex = 0;

    @Override
    public List<UsbDeviceStruct> getUsbDeviceList() {
        // This driver never enumerates USB devices, so callers always get null here rather than an
        // empty list.
        return null;
    }

    @Override
    public ArrayList<CharSequence> getSerialPortDeviceList() {
        // Stays null unless the finder returns at least one path, so a null array or an empty
        // array both give the caller null instead of an empty list.
        ArrayList<CharSequence> arrResult = null;
        final LotusSerialPortFinder finder = new LotusSerialPortFinder();
        final String[] strsTmp = finder.getAllDevicesPath();
        if (strsTmp != null) {
            for (final String strTmp : strsTmp) {
                if (arrResult == null) {
                    arrResult = new ArrayList<CharSequence>();
                }
                arrResult.add(strTmp);
            }
        }

        return arrResult;
    }

    @Override
    public void resetApduIndex() {
        m_nCommandInex = 0;
    }

    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrBuffer) {
        return false;
    }

    @Override
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer) {
        // Always false, so any transfer routed through this driver is reported as failed.
        return false;
    }

    @Override
    public boolean callBackDebugProcessInterface(long nDeviceHandle, String strDebugInfo) {
        // The debug text is dropped, but true is still returned.
        return true;
    }

    @Override
    public void connectDevice(Activity objContect) {

    }

    @Override
    public void disconnectDevice(Activity objContect, boolean bBluedeviceDisable) {

    }

    @Override
    public boolean initDevice(Object obj, IBleCallBack bleCallBack) {
        return false;
    }

    @Override
    public boolean initDevice(Object obj, int nDeviceIndex, IUsbCallBack UsbCallBack) {
        return false;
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
        return false;
    }
}
