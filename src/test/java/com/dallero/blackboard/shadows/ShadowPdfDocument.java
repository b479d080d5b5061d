// Stand-in for the host's PDF writer (android.graphics.pdf.PdfDocument's native part, which
// Robolectric does not provide: without it every document reads as closed). Registered for all
// tests in robolectric.properties. Each page is a white raster canvas of the page's size in points;
// writeTo emits a real PDF 1.4 file: one page per page with its MediaBox, the page drawn as a JPEG image.
package com.dallero.blackboard.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A document is the list of page bitmaps kept under a numeric handle, from nativeCreateDocument
 * until nativeClose.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Static and atomic, so handles stay unique across all shadow instances and threads; counting
     * starts at 1, so no document gets handle 0.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * The map is static, so pages added through the static nativeStartPage reach the document's
     * list whichever instance created it.
     */
    private static final Map<Long, List<Bitmap>> documents = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long handle = nextHandle.getAndIncrement();
        documents.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
                                          int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // The handle must come from nativeCreateDocument and not yet be closed; otherwise get
        // returns null and this line throws.
        documents.get(document).add(page);
        // A native canvas of its own for the page's PdfCanvas, drawing into the page's bitmap.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    /**
     * There is nothing to do here: the page's bitmap already holds the drawing and stays in the
     * list.
     */
    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
        // Drops the page bitmaps, so a later write with this handle finds no list.
        documents.remove(document);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> pages = documents.get(document);
        Writer w = new Writer(out);
        w.header();
        // Object numbers: 1 is the catalog and 2 the page tree, then each page takes three, so
        // page i has page 3+3i, content 4+3i and image 5+3i; two pages give Kids "3 0 R 6 0 R".
        int pagesObj = 2;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        w.object(pagesObj, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int pageObj = 3 + 3 * i, contentObj = pageObj + 1, imageObj = pageObj + 2;
            int width = page.getWidth(), height = page.getHeight();
            w.object(pageObj, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                    + " /Resources << /XObject << /Im0 " + imageObj + " 0 R >> >> /Contents " + contentObj + " 0 R >>");
            // The cm matrix stretches the image's unit square to width by height points, so the
            // image fills the MediaBox.
            w.stream(contentObj, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // DCTDecode lets the JPEG bytes be embedded in the stream unchanged.
            w.stream(imageObj, "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
        }
        w.trailer(1);
        out.flush();
    }

    /** Writes objects and keeps their offsets for the cross-reference table. */
    private static class Writer {
        private final OutputStream out;
        private final List<Long> offsets = new ArrayList<>();
        /**
         * Bytes written so far; each object's offset in the cross-reference table is this value at
         * the time begin runs.
         */
        private long position = 0;

        Writer(OutputStream out) {
            this.out = out;
        }

        private void write(byte[] bytes) throws IOException {
            out.write(bytes);
            position += bytes.length;
        }

        private void write(String text) throws IOException {
            // ISO-8859-1 writes one byte per character for the ASCII text used here, so string
            // length and byte count agree.
            write(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        void header() throws IOException {
            write("%PDF-1.4\n");
        }

        private void begin(int number) throws IOException {
            while (offsets.size() < number) offsets.add(0L);
            offsets.set(number - 1, position);
            write(number + " 0 obj\n");
        }

        void object(int number, String body) throws IOException {
            begin(number);
            write(body + "\nendobj\n");
        }

        void stream(int number, String dictionary, byte[] data) throws IOException {
            begin(number);
            // Length counts only the data; the newline before endstream lies outside it.
            write("<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
            write(data);
            write("\nendstream\nendobj\n");
        }

        void trailer(int root) throws IOException {
            // startxref has to give the byte offset of the xref keyword, so the offset is taken
            // before the table is written.
            long xref = position;
            // Entry 0 is the head of the free list, with generation 65535; every entry, this one
            // included, is exactly 20 bytes long.
            StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (long offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
            table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root ").append(root)
                    .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            write(table.toString());
        }
    }
}
