// Stands in for pdfium-android's native PdfiumCore, which is built for Android only; hands the
// work to Apache PDFBox. Only the members the PDF viewer (PDFView, PdfFile, sources) calls.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import com.shockwave.pdfium.util.Size;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfiumCore {
    // open documents by the id kept in PdfDocument.mNativeDocPtr
    private final Map<Long, PDDocument> docs = new HashMap<>();
    private long lastId;
    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public synchronized PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        // the stream is not closed: the descriptor stays PdfDocument's, closed by closeDocument
        PdfDocument doc = newDocument(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), password);
        doc.parcelFileDescriptor = fd;
        return doc;
    }

    public synchronized PdfDocument newDocument(byte[] data, String password) throws IOException {
        PDDocument pd;
        try {
            pd = Loader.loadPDF(data, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
        PdfDocument doc = new PdfDocument();
        doc.mNativeDocPtr = ++lastId;
        docs.put(lastId, pd);
        return doc;
    }

    private PDDocument pd(PdfDocument doc) {
        PDDocument pd = docs.get(doc.mNativeDocPtr);
        if (pd == null) throw new IllegalStateException("document is closed");
        return pd;
    }

    public synchronized int getPageCount(PdfDocument doc) {
        return pd(doc).getNumberOfPages();
    }

    public synchronized long openPage(PdfDocument doc, int pageIndex) {
        pd(doc).getPage(pageIndex); // throws for a page that is not there
        doc.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    /** Page width and height in points, as shown (rotation 90/270 swaps them). */
    private float[] points(PdfDocument doc, int pageIndex) {
        PDPage page = pd(doc).getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0 ? new float[] {box.getWidth(), box.getHeight()}
                : new float[] {box.getHeight(), box.getWidth()};
    }

    /** Page size in pixels at the screen's density. */
    public synchronized Size getPageSize(PdfDocument doc, int pageIndex) {
        float[] pt = points(doc, pageIndex);
        return new Size((int) (pt[0] * dpi / 72), (int) (pt[1] * dpi / 72));
    }

    /** Draws the page, scaled to sizeX x sizeY, at (startX, startY) of the bitmap, clipped to it. */
    public synchronized void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX,
            int startY, int sizeX, int sizeY, boolean renderAnnot) {
        int x0 = Math.max(0, startX), y0 = Math.max(0, startY);
        int w = Math.min(bitmap.getWidth(), startX + sizeX) - x0;
        int h = Math.min(bitmap.getHeight(), startY + sizeY) - y0;
        if (w <= 0 || h <= 0) return;
        float[] pt = points(doc, pageIndex);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(Color.WHITE); // PDFBox clears the page with the background colour
        g.clearRect(0, 0, w, h);
        g.translate(startX - x0, startY - y0);
        PDFRenderer renderer = new PDFRenderer(pd(doc));
        renderer.setAnnotationsFilter(annotation -> renderAnnot);
        try {
            renderer.renderPageToGraphics(pageIndex, g, sizeX / pt[0], sizeY / pt[1]);
        } catch (IOException e) {
            // like pdfium, a page that fails to draw is left as drawn so far
        }
        g.dispose();
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, x0, y0, w, h);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /** Page coordinates (points, y up) to device coordinates of the page drawn at start/size. */
    public synchronized RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY,
            int sizeX, int sizeY, int rotate, RectF coords) {
        PDRectangle box = pd(doc).getPage(pageIndex).getCropBox();
        float sx = sizeX / box.getWidth(), sy = sizeY / box.getHeight();
        float left = box.getLowerLeftX(), top = box.getUpperRightY();
        return new RectF(startX + (coords.left - left) * sx, startY + (top - coords.top) * sy,
                startX + (coords.right - left) * sx, startY + (top - coords.bottom) * sy);
    }

    public synchronized void closeDocument(PdfDocument doc) {
        PDDocument pd = docs.remove(doc.mNativeDocPtr);
        try {
            if (pd != null) pd.close();
            if (doc.parcelFileDescriptor != null) doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
        doc.parcelFileDescriptor = null;
    }
}
