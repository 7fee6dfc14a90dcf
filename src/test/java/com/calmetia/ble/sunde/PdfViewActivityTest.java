/*
 * Opens the info PDF from the main screen's menu and checks which asset copy PDFView loaded for
 * the locale. openInfo clicks the menu entry, builds PdfViewActivity from the recorded intent,
 * then idles the looper until the single page is loaded. It returns the cached copy's file name
 * joined with its contents, so one regex checks both.
 */
package com.calmetia.ble.sunde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfViewActivityTest {
    // Opens info from the menu, waits for the load; returns name and text of the asset copy PDFView opened.
    private String openInfo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.llInfo).performClick();
        // The recorded intent from the menu click starts the viewer, carrying whatever extras
        // MainActivity set.
        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PDFView view = pdf.findViewById(R.id.pdfView);
        // Loading runs off the main thread, so it idles and sleeps up to 1000 rounds of 10 ms.
        for (int i = 0; i < 1000 && view.getPageCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, view.getPageCount());
        // Exactly one cached copy must exist, named after its asset with the -pdfview.pdf suffix.
        File[] copies = pdf.getCacheDir().listFiles((d, n) -> n.endsWith("-pdfview.pdf"));
        assertEquals(1, copies.length);
        return copies[0].getName() + new String(Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void infoLoadsEnglishPdf() throws Exception {
        assertTrue(openInfo().matches("(?s)info_en.pdf-pdfview.pdf.*Info \\(English\\).*"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void infoLoadsChinesePdfInChinese() throws Exception {
        // The zh qualifier must select the Chinese asset.
        assertTrue(openInfo().matches("(?s)info_cn.pdf-pdfview.pdf.*Info \\(Chinese\\).*"));
    }

    @Test
    public void backIconClosesInfo() {
        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class).setup().get();
        pdf.findViewById(R.id.ivBack).performClick();
        assertTrue(pdf.isFinishing());
    }
}
