/*
 * The callbacks through which the reader library moves its 64-byte reports to and from a card
 * reader. Each driver implements them and installs itself as CytaNoDriver.m_lotusCallBack.
 */
package cc.cytano;

public interface ILotusCallBack {
    /**
     * bRead true: fill arrBuffer with the reader's answer; false: send arrBuffer to the reader.
     */
    boolean callBackReadWriteProcessInterface(long nDeviceHandle, boolean bRead, byte[] arrBuffer);

    boolean callBackDebugProcessInterface(long nDeviceHandle, String strDebugInfo);

    boolean callBackExtendIdDeviceProcessInterface(Object objUser, byte[] arrBuffer);
}
