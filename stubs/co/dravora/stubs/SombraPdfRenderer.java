/*
 * Stand-in for the framework's PdfRenderer under Robolectric, whose native part does not run on
 * this machine: a shadow of PdfRenderer and its Page, with only the members Pdfs calls, that hands
 * the work on to Apache PDFBox (page count, page size in points, and drawing a page into the
 * given Bitmap).
 */
package co.dravora.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class SombraPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument documento;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor entrada) throws IOException {
        // The descriptor stays open: the caller closes it.
        FileInputStream in = new FileInputStream(entrada.getFileDescriptor());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        try {
            documento = Loader.loadPDF(b.toByteArray());
        } catch (InvalidPasswordException e) {
            throw new SecurityException("clave");
        }
    }

    @Implementation
    protected int getPageCount() {
        return documento.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int indice) {
        if (indice < 0 || indice >= documento.getNumberOfPages()) throw new IllegalArgumentException("pagina");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, indice));
    }

    @Implementation
    protected void close() {
        try { documento.close(); } catch (IOException ignorar) { }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Pagina {
        private SombraPdfRenderer pdf;
        private int indice;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int indice) {
            this.pdf = Shadow.extract(renderer);
            this.indice = indice;
        }

        private PDRectangle caja() {
            return pdf.documento.getPage(indice).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(caja().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(caja().getHeight());
        }

        /** The whole page scaled to the bitmap, the only use Pdfs makes (no clip, no transform). */
        @Implementation
        protected void render(Bitmap destino, Rect recorte, Matrix transformacion, int modo) {
            try {
                int w = destino.getWidth(), h = destino.getHeight();
                BufferedImage img = new PDFRenderer(pdf.documento).renderImage(indice, w / caja().getWidth());
                int[] px = new int[w * h];
                java.util.Arrays.fill(px, 0xFFFFFFFF);
                for (int y = 0; y < h && y < img.getHeight(); y++)
                    for (int x = 0; x < w && x < img.getWidth(); x++) px[y * w + x] = img.getRGB(x, y);
                destino.setPixels(px, 0, w, 0, 0, w, h);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void close() { }
    }
}
