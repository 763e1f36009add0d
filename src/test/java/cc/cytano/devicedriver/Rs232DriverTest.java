package cc.cytano.devicedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Rs232DriverTest {

    /**
     * The list holds the /dev files under the roots of the drivers that /proc/tty/drivers marks
     * as serial (such as /dev/ttyS0 on x86), and is null when the machine has none.
     */
    @Test
    public void listsTheSerialDeviceFilesOfThisMachine() throws Exception {
        List<String> expected = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] fields = line.trim().split(" +");
            if (fields[fields.length - 1].equals("serial")) {
                for (File file : new File("/dev").listFiles()) {
                    if (file.getPath().startsWith(fields[fields.length - 4])) {
                        expected.add(file.getPath());
                    }
                }
            }
        }
        ArrayList<CharSequence> found = new Rs232Driver().getSerialPortDeviceList();
        if (expected.isEmpty()) {
            assertNull(found);
            return;
        }
        List<String> paths = new ArrayList<>();
        for (CharSequence path : found) {
            paths.add(path.toString());
        }
        Collections.sort(expected);
        Collections.sort(paths);
        assertEquals(expected, paths);
    }
}
