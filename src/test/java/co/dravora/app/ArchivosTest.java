/*
 * Robolectric tests that drive the app's bridge (`p.act.panel`) for phone files and PDF plans,
 * then fetch the returned URLs through `MainActivity.responder` the way the page would. `externo`
 * places test files under the emulated external storage, and `plano` builds a small two-page PDF
 * with PDFBox. Some bridge calls return their JSON reply at once. Others report back later as
 * events, which the tests wait for with `Pantalla.esperarEvento` or `Pantalla.esperar`. A plan is
 * checked from storage through page drawing to deletion, and also when it arrives as a VIEW
 * intent.
 */
package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Phone files through the bridge and the archivo/ route; PDF plans and the pdf/ route. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {

    /**
     * Resolves a path against the external storage root and creates only its parent folders. The
     * file itself does not exist until a caller writes it.
     */
    static File externo(String ruta) {
        File f = new File(Environment.getExternalStorageDirectory(), ruta);
        f.getParentFile().mkdirs();
        return f;
    }

    /** Two pages: an A4 whose top-left quarter is red, and a 400 x 300 pt page. */
    static File plano(String ruta) throws Exception {
        File f = externo(ruta);
        try (PDDocument d = new PDDocument()) {
            PDPage a4 = new PDPage(PDRectangle.A4);
            d.addPage(a4);
            try (PDPageContentStream c = new PDPageContentStream(d, a4)) {
                c.setNonStrokingColor(1f, 0f, 0f);
                // PDF coordinates start at the bottom-left. On an A4 page of 595 x 842 pt, a
                // rectangle at y 421 with height 421 and width 297.5 spans x 0–297.5 and y
                // 421–842, which is the top-left quarter.
                c.addRect(0, 421, 297.5f, 421);
                c.fill();
            }
            // The 400 x 300 second page is what the later check of width 400 on `paginas[1]`
            // relies on.
            d.addPage(new PDPage(new PDRectangle(400, 300)));
            d.save(f);
        }
        return f;
    }

    @Test
    public void atajosListarBuscarYEntregar() throws Exception {
        // The accent and mixed case matter: the search below asks for "TOPOGRAFICO" and still
        // expects this file, so matching must ignore both.
        File dwg = externo("Download/obra/Topográfico.dwg");
        Files.write(dwg.toPath(), "dibujo".getBytes(StandardCharsets.UTF_8));
        Pantalla p = new Pantalla();
        String app = p.act.getString(R.string.app_name);
        // Among the shortcuts, the one with id "app" must point at a folder named after the app
        // inside the public Documents directory.
        JSONArray atajos = new JSONArray(p.act.panel.archivosAtajos());
        boolean hay = false;
        for (int i = 0; i < atajos.length(); i++) {
            JSONObject a = atajos.getJSONObject(i);
            if (a.getString("id").equals("app")) {
                hay = true;
                assertEquals(new File(Archivos.publica(Environment.DIRECTORY_DOCUMENTS), app).getAbsolutePath(), a.getString("ruta"));
            }
        }
        assertTrue(hay);

        JSONObject l = new JSONObject(p.act.panel.archivosListar(dwg.getParent()));
        assertTrue(l.getBoolean("ok"));
        assertEquals("Topográfico.dwg", l.getJSONArray("items").getJSONObject(0).getString("n"));
        // A path outside the allowed storage, such as /etc, returns error "ruta" instead of a
        // listing.
        assertEquals("ruta", new JSONObject(p.act.panel.archivosListar("/etc")).getString("error"));
        // Shared storage ignores letter case, so this is the other apps' private folder too.
        File ajeno = externo("android/DATA/otra.app/datos.txt");
        assertEquals("ruta", new JSONObject(p.act.panel.archivosListar(ajeno.getParent())).getString("error"));

        // The search runs in the background. The extensions go in as a JSON array string, and the
        // 7 is a request number echoed back as "pedido" so replies can be matched to requests.
        p.act.panel.archivosBuscar(Environment.getExternalStorageDirectory().getPath(), "TOPOGRAFICO", "[\".dwg\"]", 7);
        JSONObject b = p.esperarEvento("buscar", 5000);
        assertEquals(7, b.getInt("pedido"));
        // Canonical paths are compared because the reported path may reach the same file by a
        // different spelling.
        assertEquals(dwg.getCanonicalPath(), new File(b.getJSONArray("items").getJSONObject(0).getString("ruta")).getCanonicalPath());

        // `archivosEntregar` takes a JSON array of paths and returns one object per path. Each
        // object carries a URL under `BASE`/archivo/, and `responder` serves that file's bytes for
        // it.
        JSONObject e = new JSONArray(p.act.panel.archivosEntregar(new JSONArray().put(dwg.getPath()).toString())).getJSONObject(0);
        assertTrue(e.getString("url").startsWith(MainActivity.BASE + "/archivo/"));
        assertArrayEquals("dibujo".getBytes(StandardCharsets.UTF_8), PanelTest.leer(p.act.responder(e.getString("url")).getData()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void planoGuardadoDibujadoYBorrado() throws Exception {
        File pdf = plano("Download/plano.pdf");
        Pantalla p = new Pantalla();
        // Storing happens in the background. The "pdf" event brings the plan's id and one entry
        // per page with its size.
        p.act.panel.pdfGuardarRuta(pdf.getPath());
        JSONObject g = p.esperarEvento("pdf", 5000);
        assertTrue(g.toString(), g.getBoolean("ok"));
        assertEquals(2, g.getJSONArray("paginas").length());
        assertEquals(400, g.getJSONArray("paginas").getJSONObject(1).getInt("w"));
        String id = g.getString("id");
        assertEquals(2, new JSONObject(p.act.panel.pdfInfo(id)).getInt("total"));

        // Rendering can take longer than storing, hence the 10-second wait. The reply's "ancho"
        // must equal the decoded JPEG's width.
        p.act.panel.pdfDibujar(id, 0, 842);
        JSONObject d = p.esperarEvento("pdfPagina", 10000);
        assertTrue(d.toString(), d.getBoolean("ok"));
        WebResourceResponse r = p.act.responder(d.getString("url"));
        assertEquals("image/jpeg", r.getMimeType());
        Bitmap bmp = BitmapFactory.decodeStream(r.getData());
        assertEquals(d.getInt("ancho"), bmp.getWidth());
        // Samples the centres of the top-left and bottom-right quarters. The top-left should be
        // red (red high, green low). The bottom-right was never filled, so it should be white (red
        // and green high).
        int arriba = bmp.getPixel(bmp.getWidth() / 4, bmp.getHeight() / 4);
        int abajo = bmp.getPixel(bmp.getWidth() * 3 / 4, bmp.getHeight() * 3 / 4);
        assertTrue(Integer.toHexString(arriba), Color.red(arriba) > 200 && Color.green(arriba) < 60);
        assertTrue(Integer.toHexString(abajo), Color.red(abajo) > 200 && Color.green(abajo) > 200);

        assertEquals("true", p.act.panel.pdfBorrar(id));
        // After deletion, no file in the `Pdfs.DIR` folder may start with the id, so every file
        // belonging to that plan is gone.
        for (String n : new File(p.act.getFilesDir(), Pdfs.DIR).list()) assertFalse(n, n.startsWith(id));

        // Lo que no es PDF no se guarda.
        File texto = externo("Download/falso.pdf");
        Files.write(texto.toPath(), "no es un pdf".getBytes(StandardCharsets.UTF_8));
        p.act.panel.pdfGuardarRuta(texto.getPath());
        // A failed store adds a second "pdf" event, so the test waits for two and reads index 1.
        Pantalla.esperar(() -> p.de("pdf").size() == 2, 5000);
        assertEquals("nopdf", p.de("pdf").get(1).getString("error"));
    }

    @Test
    public void pdfCompartidoALaApp() throws Exception {
        File pdf = plano("Download/compartido.pdf");
        // Starting the activity with a VIEW intent and a file URI should store the PDF just like
        // `pdfGuardarRuta`, naming it after the file.
        Intent ver = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        Pantalla p = new Pantalla(ver);
        JSONObject g = p.esperarEvento("pdf", 5000);
        assertTrue(g.toString(), g.getBoolean("ok"));
        assertEquals("compartido.pdf", g.getString("nombre"));
    }
}
