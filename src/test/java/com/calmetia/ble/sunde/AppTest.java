/*
 * Checks under Robolectric what the application's start, shutdown, language switch and first
 * settings read leave behind. Each test uses the one application Robolectric built and started, so
 * folders, logs and stored preferences from its onCreate are already there. Activities are built
 * with Robolectric controllers and started intents are read from the application's shadow.
 */
package com.calmetia.ble.sunde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.calmetia.ble.sunde.constant.ConstantParam;
import com.calmetia.ble.sunde.model.SystemSettingModel;
import com.calmetia.ble.sunde.utils.LanguageManager;
import com.calmetia.ble.sunde.utils.SPConfigInfo;
import com.calmetia.ble.sunde.utils.SystemSettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The application Robolectric created for the run; its onCreate has already run, so start-up
     * effects are visible at the first test line.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startCreatesCacheFoldersAndTheLaunchLog() {
        for (String dir : new String[] {ConstantParam.IMAGE_SAVE_CACHE, ConstantParam.FILE_SAVE_CACHE, ConstantParam.LOG_SAVE_CACHE}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // The launch log is named year-month-day_hour-minute-second.log; at least one such file
        // must exist.
        File[] logs = new File(ConstantParam.LOG_SAVE_CACHE).listFiles((d, n) -> n.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertTrue(logs.length > 0);
    }

    @Test
    public void aliveActivitiesAreFinishedAndHomeIsOpened() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity pdf = Robolectric.buildActivity(PdfViewActivity.class).setup().get();
        // The most recently created activity is the current one.
        assertEquals(pdf, app.getCurrentActivity());
        // startLoginActivity must finish the activities still alive, here the PDF viewer.
        app.startLoginActivity();
        assertTrue(pdf.isFinishing());
        app.startHomeActivity();
        assertTrue(main.isFinishing());
        // Robolectric records started intents; the next one must target MainActivity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void terminateSavesTheHciLogBesideTheLog() throws Exception {
        File logs = new File(ConstantParam.LOG_SAVE_CACHE);
        // The log folder is shared for the run, so older copies are deleted first to make the
        // later count exactly one.
        for (File saved : logs.listFiles((d, n) -> n.endsWith("_btsnoop_hci.log"))) {
            saved.delete();
        }
        // A one-byte HCI log in external storage is what onTerminate copies next to the logs.
        Files.write(new File(Environment.getExternalStorageDirectory(), "btsnoop_hci.log").toPath(), new byte[] {1});
        app.onTerminate();
        assertEquals(1, logs.listFiles((d, n) -> n.endsWith("_btsnoop_hci.log")).length);
    }

    @Test
    public void switchLangStoresTheTypeAndSetsTheLocale() {
        // Type 2 is expected to give the German locale.
        LanguageManager.getInstance().switchLang(app, 2);
        assertEquals(2, LanguageManager.getInstance().getLangType());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void firstSettingsReadStoresTheDefaults() {
        // Nothing is stored before the first read; the second read then returns the defaults the
        // first one stored.
        assertNull(SPConfigInfo.getSystemSettingInfo(app));
        SystemSettingManager.getSystemSetting(app);
        SystemSettingModel stored = SystemSettingManager.getSystemSetting(app);
        assertTrue(stored.isTempUnitC() && stored.isAlarmVib());
        assertEquals(5, stored.getAlarmInterval());
    }
}
