/*
 * Finds the serial port device files: each driver that /proc/tty/drivers marks as serial gives a
 * device root (such as /dev/ttyS), and every file under /dev whose path starts with one of those
 * roots is a serial port (such as /dev/ttyS0).
 */
package lotus_android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LotusSerialPortFinder {

    private static final String TTY_DRIVERS_FILE = "/proc/tty/drivers";

    /**
     * Returns the device roots of the serial drivers. A line reads "name root major minors type",
     * and the name may hold spaces, so the root is taken as the fourth field from the end.
     */
    private List<String> getSerialDriverRoots() throws IOException {
        List<String> lstRoots = new ArrayList<String>();
        try (BufferedReader objReader = new BufferedReader(new FileReader(TTY_DRIVERS_FILE))) {
            String strLine;
            while (null != (strLine = objReader.readLine())) {
                String[] arrFields = strLine.trim().split(" +");
                if (5 <= arrFields.length && "serial".equals(arrFields[arrFields.length - 1])) {
                    lstRoots.add(arrFields[arrFields.length - 4]);
                }
            }
        }
        return lstRoots;
    }

    /**
     * Returns the paths of all serial port device files, or an empty array when the drivers can't
     * be read.
     */
    public String[] getAllDevicesPath() {
        List<String> lstPaths = new ArrayList<String>();
        try {
            File[] arrFiles = new File("/dev").listFiles();
            if (null != arrFiles) {
                for (String strRoot : getSerialDriverRoots()) {
                    for (File objFile : arrFiles) {
                        if (objFile.getAbsolutePath().startsWith(strRoot)) {
                            lstPaths.add(objFile.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (IOException objE) {
            return new String[0];
        }
        return lstPaths.toArray(new String[0]);
    }
}
