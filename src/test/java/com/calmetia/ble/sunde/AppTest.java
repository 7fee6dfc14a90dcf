package com.calmetia.ble.sunde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmetia.ble.sunde.constant.ConstantParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startCreatesCacheFoldersAndLog() {
        for (String dir : new String[] {ConstantParam.IMAGE_SAVE_CACHE, ConstantParam.FILE_SAVE_CACHE, ConstantParam.LOG_SAVE_CACHE}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        File[] logs = new File(ConstantParam.LOG_SAVE_CACHE).listFiles((d, n) -> n.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertTrue(logs.length > 0);
    }
}
