/*
 * Tests FirmwareUpgradeManager on its own, built directly rather than through getInstance. The
 * tests cover its version comparison, which depends on the stored hardware version, its MD5 check
 * of the file at FileRepository.firmwarePath, and its once-a-day check schedule kept in default
 * shared preferences.
 */
package com.oblatix.sports.device.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.oblatix.sports.data.FileRepository;
import com.oblatix.sports.noconfusion.response.CameraUpgradeInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FirmwareUpgradeManager manager;

    @Before
    public void setUp() {
        // A fresh instance per test, built without the singleton, so no saved state carries over.
        manager = new FirmwareUpgradeManager(app);
    }

    @Test
    public void newerOnlyForEqualLengthGreaterVersions() {
        // With a hardware version stored: V2.0 is newer than V1.0, equal is not newer, and 3.10.0
        // is not taken as newer than 3.9.0 although its middle number is larger, since the two
        // strings have different lengths.
        DevicesUpgradeSharePreference.setHardwareVersion(app, "H1.0");
        assertTrue(manager.isNewerVersion("V1.0", "V2.0"));
        assertFalse(manager.isNewerVersion("V2.0", "V2.0"));
        assertFalse(manager.isNewerVersion("V2.0", "V1.0"));
        assertFalse(manager.isNewerVersion("3.9.0", "3.10.0"));
        // without a hardware version, a 5-character firmware below 3.0.0 is never upgraded
        DevicesUpgradeSharePreference.setHardwareVersion(app, "");
        assertFalse(manager.isNewerVersion("2.9.8", "2.9.9"));
        // At 3.0.0 the rule above no longer applies, so 3.0.1 counts as newer even without a
        // hardware version.
        assertTrue(manager.isNewerVersion("3.0.0", "3.0.1"));
    }

    @Test
    public void fileValidOnlyWithTheOfferedMd5() throws Exception {
        File file = new File(FileRepository.firmwareDir, "S5_V2.0.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "abc".getBytes());
        // isFileValid works on the file at this static path, so it is pointed at the three bytes
        // just written.
        FileRepository.firmwarePath = file.getPath();
        CameraUpgradeInfo info = new CameraUpgradeInfo();
        info.md5 = "900150983CD24FB0D6963F7D28E17F72";
        assertTrue(manager.isFileValid(info));
        info.md5 = "0123456789abcdef0123456789abcdef";
        assertFalse(manager.isFileValid(info));
        // A mismatching md5 does not just return false: the file is deleted too.
        assertFalse(file.exists());
    }

    @Test
    public void checkDueOncePerDay() {
        assertTrue(manager.isCheckDue(app));
        manager.markCheckedToday(app);
        assertFalse(manager.isCheckDue(app));
        // Replacing the stored day under this key with an earlier one makes the check due again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("check_device_upgrade_date", "2000-01-01").commit();
        assertTrue(manager.isCheckDue(app));
    }
}
