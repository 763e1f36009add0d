/*
 * Connects the CytaNo reader library to a card reader over Bluetooth Low Energy. It scans for a
 * device whose name starts with a configurable prefix, connects over GATT, negotiates the MTU,
 * finds the characteristic with TEST_CHARACTERISTIC_UUID and turns on its notifications. Setup is
 * a chain of asynchronous steps in which the scan callback, Handler messages and the GATT callback
 * each trigger the next, so connectDevice only starts it and readiness is reported through
 * IBleCallBack. The library then does all I/O through callBackReadWriteProcessInterface: outgoing
 * 64-byte reports are gathered into one frame and sent on a background thread in MTU-sized pieces,
 * while reads poll the latest notification stored by the GATT callback. Fields such as
 * m_arrBluedata, m_bHaveBlueData and the write flags are shared without locks between the GATT
 * callback, the Handler and the library's calling thread.
 */
package cc.cytano.devicedriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;
import cc.cytano.lotuscarddriver.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Ble42Driver extends CytaNoDriver implements ILotusCallBack {

    private static final String LOG_TAG = "LOTUS_CARD_DRIVER";
    /**
     * Incremented once per read or write call in callBackReadWriteProcessInterface and reported
     * through onBleCommandIndex; resetApduIndex sets it back to zero.
     */
    private int m_nCommandInex = 0;               // 指令号

    private BluetoothGatt m_BluetoothGatt = null; // 蓝牙实例
    /**
     * Set by disconnectDevice and read when the GATT link reports disconnected; true there also
     * turns the Bluetooth adapter off.
     */
    private boolean m_bBluedeviceDisable = false; // 断开连接时，是否需要关闭蓝牙
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;


    private BluetoothAdapter m_BluetoothAdapter;  // 蓝牙适配器
    private BluetoothManager m_BluetoothManager;  // 蓝牙管理机
    private GattConnectState m_ConnectionState;   // 连接状态
    private BluetoothDevice m_Device;             // 连接的设备
    /**
     * Holds the characteristic found in onServicesDiscovered. It is null until discovery succeeds
     * and again after disconnectReader, and callBackReadWriteProcessInterface refuses all I/O
     * while it is null.
     */
    private BluetoothGattCharacteristic m_TestCharacter; // 通信Characeris实例

    private static final UUID TEST_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int MSG_ADD_LOG = 1;
    private static final int MSG_CONNECTION_STATE_UPDATE = 2;
    private static final int MSG_BLE_CONNECT = 3;
    private static final int MSG_BLE_ENABLE_NOTIFY = 4;

    private int MAX_LOG_BUFFER = 2000;            // 日志记录数
    private Context m_Context = null;             // 蓝牙上下文
    private boolean m_isConnectDevice = false;    // 是否已连上数据
    /**
     * Passed to requestMtu after connecting; the peer may grant a smaller MTU, and onMtuChanged
     * uses whatever is granted.
     */
    private static int MTU_SIZE_EXPECT = 300;     // 试图设置的MTU
    /**
     * Static, so it is shared by all driver instances. It holds the bytes per characteristic write
     * and is set to the granted MTU minus 3 in onMtuChanged; for example, a granted MTU of 247
     * gives 244-byte pieces, and without that callback it stays 20.
     */
    private static int MTU_PAYLOAD_SIZE_LIMIT = 20;// 蓝牙通信的数据负载, 默认20
    /**
     * Static flag raised by onCharacteristicChanged when a notification arrives. It is cleared
     * when a read consumes a complete response or when a new frame is handed off for sending.
     * Volatile, so a read that sees it raised also sees the array stored before it.
     */
    private static volatile boolean m_bHaveBlueData = false;// 是否已经有数据到达

    /**
     * Holds the latest notification value; each new notification replaces it, so a read only ever
     * sees the most recent packet.
     */
    private byte[] m_arrBluedata = null;          // 返回的蓝牙数据

    /**
     * Handshake with onCharacteristicWrite. sendData clears isWriteCharacteristicOk before each
     * write and spins until the callback sets it, and writeCharacteristicError tells sendData
     * whether to repeat the write. Both are volatile because the GATT callback writes them on
     * another thread.
     */
    private volatile boolean isWriteCharacteristicOk = true;
    private volatile boolean writeCharacteristicError = false;

    /**
     * Holds reassembly state for an outgoing frame across successive write calls. The 256-byte
     * buffer fits the largest frame, whose length byte 255 means 256 bytes.
     */
    private int m_nSendDataIndex = 0;
    private int m_nSendDataLength = 0;
    private byte[] m_arrSendData = new byte[256];
    private ThreadUnpackSend mUnpackThread;
    private boolean isUnpackSending = false;

    IBleCallBack m_bleCallBack = null;

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the driver,
     * and that thread must have one. It runs the connect and notification-setup steps there
     * instead of inside the scan or GATT callbacks.
     */
    final Handler m_Handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (MSG_ADD_LOG == msg.what) {

            } else if (MSG_BLE_CONNECT == msg.what) {
                AddLog("ConnectDevice");
                connectBleDevice(m_Device);
            }else if (MSG_BLE_ENABLE_NOTIFY == msg.what) {
                if (m_TestCharacter != null) {
                    enableNotification(m_BluetoothGatt, m_TestCharacter, true);
                    AddLog("enableNotification");
                }
            }
        }
    };

    public Ble42Driver() {
        // Makes this object the library's read/write/debug callback and sets the default name
        // prefix matched during scanning.
        m_lotusCallBack = this;
        m_strBlueDeviceName = "LotusSmart Reader";
    }

    /**
     * Sends one assembled frame on its own thread, so the library's write call returns without
     * waiting for BLE write confirmations.
     */
    public class ThreadUnpackSend extends Thread
    {
        byte[]datas;

        ThreadUnpackSend(byte[]data)
        {
            datas = data;
        }
        @Override
        public void run()
        {
            int send =0;
            isUnpackSending = true;

            if(m_TestCharacter != null){
                // Pieces are MTU_PAYLOAD_SIZE_LIMIT bytes long, and piece n starts at n times the
                // limit. For example, 100 bytes with a limit of 20 go out as five 20-byte writes,
                // and 45 bytes as 20, 20 and 5. Each sendData call blocks until its write
                // completes, which keeps the pieces in order.
                int dataLen = datas.length;
                byte[] sendData;

                // 按MTU负载大小分包发送
                do{
                    if(dataLen<=MTU_PAYLOAD_SIZE_LIMIT){
                        sendData = new byte[dataLen];
                        System.arraycopy(datas, MTU_PAYLOAD_SIZE_LIMIT*send, sendData, 0, dataLen);
                        dataLen = 0;
                    } else {
                        sendData = new byte[MTU_PAYLOAD_SIZE_LIMIT];
                        System.arraycopy(datas, MTU_PAYLOAD_SIZE_LIMIT*send, sendData, 0, MTU_PAYLOAD_SIZE_LIMIT);
                        dataLen -= MTU_PAYLOAD_SIZE_LIMIT;
                    }
                    sendData(sendData);
                    send++;
                }
                while(dataLen!=0);
                isUnpackSending = false;
            }
        }
    }

    /**
     * This driver serves BLE only: the USB and serial listings return null, and the other
     * initDevice overloads and unInitDevice return false.
     */
    public List<UsbDeviceStruct> getUsbDeviceList() {
        return null;
    }
    public ArrayList<CharSequence> getSerialPortDeviceList(){
        return null;
    }

    public boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrBuffer) {
        return false;
    }

    /**
     * The library calls this for each 64-byte report. With bRead true it fills arrBuffer with the
     * reader's response; with false it stores one report of an outgoing frame. It returns false
     * when there is no characteristic, no link, or when a timeout or size check fails.
     */
    public boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer) {
        byte[] arrTmp = new byte[1024];
        int nReceivCount  = 0;
        int nDataCount = 0;
        int nWaitCount =0;

        if (null == m_TestCharacter){
            return false;
        }

        if (false == m_isConnectDevice) {
            return false;
        }

        int nSendLength;

        // 交易指令循环递增
        m_nCommandInex++;
        if (null != m_bleCallBack) {
            m_bleCallBack.onBleCommandIndex(m_nCommandInex);
        }

        // A read first polls up to about 400 one-millisecond sleeps for any notification, then up
        // to about 1000 more for a complete response; sleep granularity can make the real wait
        // longer. It also resets the write reassembly, so a half-collected outgoing frame is
        // dropped.
        if (true == bRead) {
            m_nSendDataLength = 0;
            m_nSendDataIndex = 0;

            while (!m_bHaveBlueData) {
                nWaitCount++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (nWaitCount > 400) {
                    return false;
                }
            }

            while (true) {
                if (null != m_arrBluedata && m_arrBluedata.length > 0) {
                    // The first byte of a packet is its length minus one, so a packet starting
                    // with 5 counts 6 bytes. Because of the & 0xFF, a first byte of 0xFF (-1
                    // signed) gives 0, which counts as nothing.
                    nDataCount = (m_arrBluedata[0] + 1)&0xFF;
                }

                if (nDataCount > 0 && null != m_arrBluedata && m_arrBluedata.length > 0) {
                    arrTmp = m_arrBluedata;
                    nReceivCount += nDataCount;
                    // 去一个包的头序号
                    if (0 == arrTmp[0]) {
                        nReceivCount--;
                        if (nReceivCount < 0 || nReceivCount + 1 > arrTmp.length) {
                            return false;
                        }
                        System.arraycopy(arrTmp, 1, arrTmp, 0, nReceivCount);
                    }
                }

                // The response is complete when the accumulated byte count equals the frame's own
                // first byte plus one. Example: notification [5, a, b, c, d, e] gives 6 == 5 + 1,
                // so the six bytes land in arrBuffer[1..6] and arrBuffer[0] becomes 64 because 6
                // is at most 64. A 100-byte response would set arrBuffer[0] to 101.
                if (nReceivCount == ((arrTmp[0] + 1)&0xFF)) {
                    if (nReceivCount > arrTmp.length || nReceivCount + 1 > arrBuffer.length) {
                        return false;
                    }
                    m_bHaveBlueData = false;
                    System.arraycopy(arrTmp, 0, arrBuffer, 1, nReceivCount);
                    if (nReceivCount > 64) {
                        arrBuffer[0] = (byte)(nReceivCount + 1);
                    } else {
                        arrBuffer[0] = 64;
                    }
                    break;
                }
                nWaitCount++;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (nWaitCount > 1000) {
                    return false;
                }
            }

            return true;
        }
        else {
            // 第一个包
            if (0 == m_nSendDataIndex) {
                // The first report starts with the frame length minus one, so 99 means a 100-byte
                // frame. Up to 64 bytes, length byte included, are copied from offset 0.
                m_nSendDataLength = (arrBuffer[0]&0xFF) + 1;
                nSendLength = m_nSendDataLength - m_nSendDataIndex <= 64 ? m_nSendDataLength - m_nSendDataIndex : 64;
                System.arraycopy(arrBuffer, 0, m_arrSendData, 0, nSendLength);
                m_nSendDataIndex += nSendLength;
            } else {
                // Each later report is read from arrBuffer[1] onward, taking at most 63 bytes.
                // Example: for a 100-byte frame the first call stores 64 bytes and the second
                // stores the remaining 36, reaching the total.
                nSendLength = m_nSendDataLength - m_nSendDataIndex <= 63 ? m_nSendDataLength - m_nSendDataIndex : 63;
                System.arraycopy(arrBuffer, 1, m_arrSendData, m_nSendDataIndex, nSendLength);
                m_nSendDataIndex += nSendLength;
            }

            // Once the frame is complete it is copied out and the pending-notification flag is
            // cleared, so the next read waits for the reply. The copy is sent on a new
            // ThreadUnpackSend and the indexes are reset for the next frame. The call returns true
            // before the BLE writes finish.
            if (m_nSendDataLength == m_nSendDataIndex && m_nSendDataLength > 0) {
                byte []arrSendBuffer = new byte[m_nSendDataLength];
                System.arraycopy(m_arrSendData,0,arrSendBuffer,0,m_nSendDataLength);
                m_bHaveBlueData = false;
                mUnpackThread = new ThreadUnpackSend(arrSendBuffer);
                mUnpackThread.start();
                m_nSendDataIndex = 0;
                m_nSendDataLength = 0;
            }

            return true;
        }
    }

    /**
     * Forwards the library's debug text to the app; it returns false only when initDevice was
     * given no IBleCallBack.
     */
    public boolean callBackDebugProcessInterface(long nDeviceHandle, String strDebugInfo) {
        if (null == m_bleCallBack) {
            return false;
        }
        m_bleCallBack.onDebugInfo(nDeviceHandle, strDebugInfo);
        return true;
    }

    /**
     * Starts the connection chain: it makes sure the adapter is on, then checks location
     * permission, which BLE scanning needs on Android 6 and later, and scans only if that
     * permission is already granted.
     */
    public void connectDevice(Activity objContect) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // enable() returns before the adapter is actually on, so the second isEnabled check can
        // still fail and the method returns without scanning; the caller then has to call again.
        if( !bluetoothAdapter.isEnabled() ) {
            bluetoothAdapter.enable();
        }

        if( !bluetoothAdapter.isEnabled() ) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(objContect, permission);
            if (result == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission, objContect);
            } else {
                deniedPermissions.add(permission);
            }
        }

        // 申请权限
        if (!deniedPermissions.isEmpty()) {
            // Missing permissions are only requested here under REQUEST_CODE_PERMISSION_LOCATION.
            // Nothing in this class scans after the user grants them, so connectDevice must be
            // called again.
            String[] temp = new String[deniedPermissions.size()];
            ActivityCompat.requestPermissions(objContect, deniedPermissions.toArray(temp), REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * Records whether the adapter should be switched off when the disconnect callback arrives,
     * then tears down the link.
     */
    public void disconnectDevice(Activity objContext,boolean bBluedeviceDisable) {
        m_bBluedeviceDisable = bBluedeviceDisable;
        // 释放连接
        disconnectReader();
    }

    /**
     * Keeps the context and callback, gets the adapter from BluetoothManager, and reports success
     * only if the device supports BLE. The dialog shown for a missing adapter does not stop the
     * method.
     */
    public boolean initDevice(Object objContext,IBleCallBack bleCallBack) {

        requestPhoneInfo((Context)objContext);
        m_bleCallBack = bleCallBack;
        m_Context = (Context)objContext;
        // 通过BluetoothManager获取BluetoothAdapter
        m_BluetoothManager = (BluetoothManager) ((Context)objContext).getSystemService(Context.BLUETOOTH_SERVICE);
        m_BluetoothAdapter = m_BluetoothManager.getAdapter();

        if (m_BluetoothAdapter == null) {
            final Dialog dialog = new AlertDialog.Builder(((Context) objContext))
                    .setMessage("设备不支持蓝牙")
                    .create();
            dialog.show();
        }

        // 检查蓝牙是否存在
        if (false == EnsureBleExist((Context)objContext)) {
            return false;
        }
        AddLog("initDevice ok");

        return true;
    }

    public boolean initDevice(Object objContext, int nDeviceIndex, IUsbCallBack UsbCallBack){
        return false;
    }
    public boolean initDevice(Object objContext, INfcCallBack nfcCallBack){
        return false;
    }
    public boolean initDevice(Object objContext, IRs232CallBack rs232CallBack){
        return false;
    }
    public boolean initDevice(Object objContext, ITcpIpCallBack tcpipCallBack){
        return false;
    }
    public void freeActivity(){

    }
    public boolean unInitDevice(Object objContext) {
        return false;
    }

    /**
     * 初始化命令号
     */
    public void resetApduIndex() {
        m_nCommandInex = 0;
    }

    /* 连接读卡器 */
    private void connectReader(View view) {
        // Any running scan is stopped first, so startLeScan is not started twice with the same
        // callback.
        AddLog("扫描读卡器");
        m_nScanCount = 0;
        // 取消扫描蓝牙
        m_BluetoothAdapter.stopLeScan(m_LeScanCallback);

        if (m_BluetoothAdapter.startLeScan(m_LeScanCallback) == false) {
            AddLog( "启动扫描失败" );
            return;
        }
        else {
            AddLog("启动扫描成功");
        }
    }

    /**
     * Called once for each granted permission. On Android 6 and later with GPS off, it asks the
     * user to open location settings instead of scanning; scanning starts only when GPS is already
     * on or on older versions. The activity is cast to AppCompatActivity, so it must be one.
     */
    private void onPermissionGranted(String permission,Activity objContect) {
        AppCompatActivity appActivty = (AppCompatActivity)objContect;

        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen(objContect)) {
                    new AlertDialog.Builder(objContect)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            appActivty.startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();

                }else{
                    connectReader(null);
                }
                break;
        }
    }

    /**
     * Returns false when there is no LocationManager; otherwise returns whether the GPS provider
     * is enabled.
     */
    private boolean checkGPSIsOpen(Activity objActivity) {
        LocationManager locationManager = (LocationManager) objActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Shows a toast and returns false when the device lacks the BLE system feature.
     */
    private boolean EnsureBleExist(Context objContext) {

        if (!objContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(objContext, "本机不支持BLE", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * A scanned device's name must start with this prefix. It is set in the constructor and can be
     * changed with setBlueDeviceName before scanning.
     */
    private String m_strBlueDeviceName;

    /**
     * Runs for each scan result. Unnamed devices are skipped, and a device whose name matches can
     * still be rejected by onCheckBleDevice. Only the first accepted device is kept: scanning
     * stops, m_Device is set and a connect message is posted, and later results are ignored while
     * m_Device is non-null.
     */
    private BluetoothAdapter.LeScanCallback m_LeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            String strDeviceName = device.getName();
            if(null == strDeviceName) {
                return;
            }
            if (strDeviceName.startsWith(m_strBlueDeviceName)) {
                if(null != m_bleCallBack) {
                    if (false == m_bleCallBack.onCheckBleDevice(device)) {
                        return;
                    }
                }
                AddLog(device.getName() + "," + device.getAddress() + ",RSSI:" + String.valueOf(rssi));
                if (null == m_Device) {
                    m_nScanCount++;
                    //找到设备，停止扫描
                    m_BluetoothAdapter.stopLeScan(m_LeScanCallback);
                    //保存当前设备，准备连接
                    m_Device = device;
                    if (null != m_bleCallBack) {
                        m_bleCallBack.onFindBleDevice(device);
                    }
                    sendConnectMsg();
                }
            }
        }
    };

    /**
     * Posts the connect step to m_Handler so that connectGatt runs on the Handler's thread, not
     * inside the scan callback.
     */
    private void sendConnectMsg() {
        Message msg = new Message();
        msg.what = MSG_BLE_CONNECT;
        m_Handler.sendMessage(msg);
    }

    /**
     * Returns true without reconnecting when m_Device already has a connected GATT link. Otherwise
     * it starts an asynchronous connection with autoConnect off, forcing the LE transport on
     * Android 6 and later; true means only that the attempt started.
     */
    private boolean connectBleDevice(BluetoothDevice Device) {
        if (null == Device) {
            AddLog("ConnectDevice Param is null");
            return false;
        }
        //如果已经连接上，就直接返回
        if ((m_Device != null)&&(BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device,BluetoothProfile.GATT))) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_BluetoothGatt = Device.connectGatt(m_Context, false, m_GattCallback,BluetoothDevice.TRANSPORT_LE);
        }else{
            m_BluetoothGatt = Device.connectGatt(m_Context, false, m_GattCallback);
        }
        return true;
    }

    /**
     * GATT events arrive asynchronously; they continue the setup chain and feed incoming data to
     * the read path.
     */
    private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if(null != m_bleCallBack) {
                m_bleCallBack.onSetMtuSuccess(m_Device, mtu);
            }

            // ATT uses 3 bytes of every packet, so the usable write size is the MTU minus 3.
            // Service discovery is started here so the size is known before any data flows.
            MTU_PAYLOAD_SIZE_LIMIT = mtu - 3;

            AddLog("MtuChanged:"+ mtu);
            m_BluetoothGatt.discoverServices();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            AddLog("onConnectionStateChange  old status is " + status + " the new staus is " + newState);

            // The app is notified only on the first connection. requestMtu exists only from
            // Lollipop, so older versions go straight to service discovery, while newer ones
            // discover after onMtuChanged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                AddLog("STATE_CONNECTED");
                if (false == m_isConnectDevice) {
                    if(null != m_bleCallBack) {
                        m_bleCallBack.onConnectedBleDevice(m_Device);
                    }
                }

                AddLog("SetConnectionState");
                setConnectionState(GattConnectState.STATE_CONNECTED);
                AddLog("读卡器连接成功");

                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AddLog("Attempting to start service discovery:");
                    m_BluetoothGatt.discoverServices();
                } else {
                    AddLog("ttempting to request mtu size, expect mtu size is:");
                    m_BluetoothGatt.requestMtu(MTU_SIZE_EXPECT);
                }
                m_isConnectDevice = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the GATT object is closed and the link flag is cleared, which ends
                // any sendData loops. The adapter is switched off if disconnectDevice asked for
                // it, and m_Device is cleared only when an IBleCallBack exists.
                setConnectionState(GattConnectState.STATE_DISCONNECTED);
                if (null != m_BluetoothGatt) {
                    m_BluetoothGatt.close();
                    m_isConnectDevice = false;

                    if (true == m_bBluedeviceDisable) {
                        m_BluetoothAdapter.disable();
                    }
                }
                if(null != m_bleCallBack) {
                    m_bleCallBack.onDisconnetcedBleDevice(m_Device);
                    m_Device = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            AddLog("onServicesDiscovered the new staus is " + status);

            // Walks every service looking for the characteristic with TEST_CHARACTERISTIC_UUID,
            // and posts the notify-enable step through the Handler for each match.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //查找通信用的FFE1特征
                List<BluetoothGattService> serviceList = gatt.getServices();
                for (BluetoothGattService gattService : serviceList) {
                    List<BluetoothGattCharacteristic> serviceCharacteristicList = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : serviceCharacteristicList) {
                        List<BluetoothGattDescriptor> gattDescriptorList = gattCharacteristic.getDescriptors();
                        for(BluetoothGattDescriptor gattDescriptor : gattDescriptorList) {
                        }

                        if (gattCharacteristic.getUuid().equals(TEST_CHARACTERISTIC_UUID)) {
                            m_TestCharacter = gattCharacteristic;
                            sendEnabelNotifyMsg();
                        }
                    }
                }
                if (GattConnectState.STATE_CHARACTERISTIC_CONNECTED != m_ConnectionState) {
                    setConnectionState(GattConnectState.STATE_CHARACTERISTIC_NOT_FOUND);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Ignores writes to other characteristics. It records whether this write failed, so
            // sendData can repeat it, then releases sendData's wait.
            if (TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCharacteristicError = false;
                } else {
                    writeCharacteristicError = true;
                }

                isWriteCharacteristicOk = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            //Notifiction data arrived
            if (TEST_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // Stores the packet for callBackReadWriteProcessInterface and passes it to
                // onDataArrived before raising m_bHaveBlueData.
                m_arrBluedata = characteristic.getValue();
                if(null != m_bleCallBack) {
                    m_bleCallBack.onDataArrived(m_arrBluedata);
                }

                m_bHaveBlueData = true;
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        }
    };

    private void setConnectionState(GattConnectState state) {
    }

    private enum GattConnectState {
        STATE_INITIAL,
        STATE_DISCONNECTED,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_CHARACTERISTIC_CONNECTED,
        STATE_CHARACTERISTIC_NOT_FOUND
    }

    /**
     * Turns local notification delivery on or off, then writes the matching value to the Client
     * Characteristic Configuration descriptor. The success callback fires when writeDescriptor
     * accepts the request, not when onDescriptorWrite confirms it.
     */
    private void enableNotification(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean bEnable) {
        gatt.setCharacteristicNotification(characteristic, bEnable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(bEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if(gatt.writeDescriptor(descriptor))
        {
            if(null != m_bleCallBack) {
                if (true == bEnable) {
                    m_bleCallBack.onEnableNotifySuccess(m_Device);
                } else {
                    m_bleCallBack.onDisableNotifySuccess(m_Device);
                }
            }
        }
    }

    /**
     * Posts notification setup to the Handler, moving it out of the GATT callback.
     */
    private void sendEnabelNotifyMsg() {
        Message msg = new Message();
        msg.what = MSG_BLE_ENABLE_NOTIFY;
        m_Handler.sendMessage(msg);
    }

    private int m_nScanCount = 0;

    /**
     * Only an active link is torn down: it calls enableNotification with false, disconnects, waits
     * 500 ms for the link to drop, then clears the cached service table. m_Device, the link flag
     * and m_TestCharacter are cleared in every case, so I/O fails until a new connection is made
     * and a send thread still writing pieces stops.
     */
    private void disconnectReader() {

        if ((null != m_Device)) {
            if (BluetoothProfile.STATE_CONNECTED == m_BluetoothManager.getConnectionState(m_Device, BluetoothProfile.GATT)) {
                if (null != m_BluetoothGatt) {
                    if (null != m_TestCharacter) {
                        enableNotification(m_BluetoothGatt, m_TestCharacter, false);
                    }
                    m_BluetoothGatt.disconnect();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    refreshDeviceCache(m_BluetoothGatt);
                }
            }
            m_Device = null;
        }
        m_isConnectDevice = false;
        m_TestCharacter = null;
    }

    /**
     * Blocks the sending thread until this piece is written, repeating the write while
     * onCharacteristicWrite reports an error and the link is up. The inner wait spins without
     * sleeping and issues again a write that the stack refused, for example while another GATT
     * operation is pending. Because of the integer division, 10999 ms still gives 10, so the
     * adapter is switched off from 11000 ms; that ends the link, and the disconnect callback
     * clears m_isConnectDevice, which ends both loops.
     */
    private void sendData(byte[] arrBuffer) {
        long nTimeCost;

        // Starts out as an error so the loop body runs at least once.
        writeCharacteristicError = true;

        while ((true == writeCharacteristicError) && (true == m_isConnectDevice)) {
            nTimeCost = System.currentTimeMillis();

            isWriteCharacteristicOk = false;

            m_TestCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            m_TestCharacter.setValue(arrBuffer);

            boolean bWritten = m_BluetoothGatt.writeCharacteristic(m_TestCharacter);

            // 等待发送完成，超过10秒则关闭蓝牙
            while (!isWriteCharacteristicOk && m_isConnectDevice) {
                if (!bWritten) {
                    bWritten = m_BluetoothGatt.writeCharacteristic(m_TestCharacter);
                }
                if (((System.currentTimeMillis() - nTimeCost) / 1000) > 10) {
                    if (m_BluetoothAdapter.isEnabled()) {
                        m_BluetoothAdapter.disable();
                    }
                }
            }
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to drop the cached services, so a
     * later connection discovers them again. Any failure, including a missing method, is logged
     * and ignored.
     */
    private synchronized void refreshDeviceCache(BluetoothGatt gatt) {
        try
        {
            Method objRefreshMethod = BluetoothGatt.class.getMethod("refresh");
            if (objRefreshMethod != null && gatt != null) {
                boolean bSuccess = (Boolean) objRefreshMethod.invoke(gatt);
                Log.d(LOG_TAG, "refreshDeviceCache, is success:  " + bSuccess);
                return;
            }
        }
        catch (Exception objE) {
            Log.d(LOG_TAG, "exception occur while refreshing device: " + objE.getMessage());
            objE.printStackTrace();
        }
    }

    /**
     * Applies to scans started afterwards, because onLeScan reads the prefix on every result.
     */
    public void setBlueDeviceName(String strBlueDeviceName) {
        m_strBlueDeviceName = strBlueDeviceName;
    }

}
