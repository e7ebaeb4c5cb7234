package co.dravora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Package export and import, and the local copy of projects. */
@RunWith(RobolectricTestRunner.class)
public class PaquetesTest {

    static File documentos(Pantalla p, String ruta) {
        File f = new File(new File(Archivos.publica(Environment.DIRECTORY_DOCUMENTS), p.act.getString(R.string.app_name)), ruta);
        f.getParentFile().mkdirs();
        return f;
    }

    @Test
    public void exportarGuardarAbrirEInstalar() throws Exception {
        Pantalla p = new Pantalla();
        byte[] a = "foto a".getBytes(StandardCharsets.UTF_8), b = "foto b".getBytes(StandardCharsets.UTF_8);
        Files.write(documentos(p, "Proyectos/Obra/a.jpg").toPath(), a);
        Files.write(documentos(p, "Proyectos/Obra/b.jpg").toPath(), b);
        String id = "0123456789abcdef01234567";
        File pdf = new File(p.act.pdfs.dir(), id + ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 plano".getBytes(StandardCharsets.UTF_8));
        JSONObject pedido = new JSONObject().put("nombre", "obra").put("copia", "{\"proyecto\":\"Obra\"}")
                .put("manifiesto", new JSONObject().put("proyecto", "Obra"))
                .put("adjuntos", new JSONArray()
                        .put(new JSONObject().put("carpeta", "Proyectos/Obra").put("nombre", "a.jpg"))
                        .put(new JSONObject().put("carpeta", "Proyectos/Obra").put("nombre", "b.jpg"))
                        .put(new JSONObject().put("carpeta", "Proyectos/Obra").put("nombre", "falta.jpg")))
                .put("pdfs", new JSONArray().put(new JSONObject().put("id", id).put("nombre", "plano.pdf")));
        p.act.panel.paqueteArmar(pedido.toString());
        JSONObject r = p.esperarEvento("paquete", 5000);
        assertTrue(r.toString(), r.getBoolean("ok"));
        assertEquals(2, r.getInt("adjuntos"));
        assertEquals(1, r.getInt("pdfs"));
        assertEquals("falta.jpg", r.getJSONArray("faltan").getString(0));
        assertFalse(p.de("paqueteAvance").isEmpty());
        try (ZipFile z = new ZipFile(p.act.paquetes.armado(r.getString("seguro")))) {
            JSONObject m = new JSONObject(new String(z.getInputStream(z.getEntry(Paquete.MANIFIESTO)).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("a.jpg", m.getJSONArray("adjuntos").getJSONObject(0).getString("nombre"));
            assertEquals(id, m.getJSONArray("pdfs").getJSONObject(0).getString("id"));
            assertEquals("falta.jpg", m.getJSONArray("faltan").getString(0));
        }

        p.act.panel.paqueteGuardar(r.getString("seguro"), "obra.sigpaquete");
        assertTrue(p.esperarEvento("paqueteGuardado", 5000).getBoolean("ok"));
        File guardado = documentos(p, "Paquetes/obra.sigpaquete");
        assertTrue(guardado.isFile());

        // Abrirlo e instalarlo en otra carpeta de proyecto; el PDF vuelve a Pdfs.
        assertTrue(pdf.delete());
        p.act.panel.paqueteAbrirRuta(guardado.getPath());
        JSONObject abierto = p.esperarEvento("paqueteAbierto", 5000);
        assertTrue(abierto.toString(), abierto.getBoolean("ok"));
        p.act.panel.paqueteInstalar(abierto.getString("ficha"), "{\"Obra\":\"Obra 2\"}");
        JSONObject inst = p.esperarEvento("paqueteInstalado", 5000);
        assertTrue(inst.toString(), inst.getBoolean("ok"));
        assertEquals(2, inst.getInt("adjuntos"));
        assertEquals(1, inst.getInt("pdfs"));
        assertArrayEquals(a, Files.readAllBytes(documentos(p, "Proyectos/Obra 2/a.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(documentos(p, "Proyectos/Obra 2/b.jpg").toPath()));
        assertTrue(pdf.isFile());
        p.act.panel.paqueteCerrar(abierto.getString("ficha"));
    }

    @Test
    public void unZipQueNoEsLevantamientoSeRechaza() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/fotos.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("hola.txt"));
            z.write("hola".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        Pantalla p = new Pantalla(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip"));
        JSONObject r = p.esperarEvento("paqueteAbierto", 5000);
        assertFalse(r.getBoolean("ok"));
        assertEquals("formato", r.getString("error"));
    }

    @Test
    public void copiaLocalEnColaYEstadoCompleto() throws Exception {
        Pantalla p = new Pantalla();
        String p1 = "{\"id\":\"p1\",\"nombre\":\"Obra Norte\"}", p2 = "{\"id\":\"p2\",\"nombre\":\"Lote\"}";
        // Con el hilo de la copia detenido, la lectura contesta lo pendiente.
        synchronized (p.act.aparteOps) {
            p.act.panel.aparteEscribir("proyectos", "p1", p1);
            assertEquals(p1, p.act.panel.aparteLeer("proyectos", "p1"));
            assertFalse(new File(p.act.aparte, "proyectos/p1.json").exists());
        }
        p.act.panel.aparteEscribir("proyectos", "p2", p2);
        p.act.panel.aparteEscribir("proyectos", "p3", "{\"id\":\"p3\"}");
        p.act.panel.aparteMover("proyectos", "papelera", "p2");
        p.act.panel.aparteBorrar("proyectos", "p3");
        assertEquals("[\"p1\"]", p.act.panel.aparteListar("proyectos"));
        assertEquals("[\"p2\"]", p.act.panel.aparteListar("papelera"));
        assertEquals(p2, p.act.panel.aparteLeer("papelera", "p2"));

        String blob = "{\"formato\":\"cabeceras\",\"v\":0,\"proyectos\":[{\"id\":\"p1\"}],"
                + "\"papelera\":[{\"t\":\"2026-12-16\",\"cab\":{\"id\":\"p2\"}}]}";
        p.act.panel.aparteMarca("e1", blob);
        JSONObject e = new JSONObject(p.act.panel.aparteEstado());
        assertEquals(1, e.getInt("v"));
        assertFalse(e.has("formato"));
        assertEquals("Obra Norte", e.getJSONArray("proyectos").getJSONObject(0).getString("nombre"));
        JSONObject pap = e.getJSONArray("papelera").getJSONObject(0);
        assertEquals("2026-12-16", pap.getString("t"));
        assertEquals("Lote", pap.getJSONObject("p").getString("nombre"));
        p.act.panel.aparteListar("proyectos");
        assertEquals(blob, new String(Files.readAllBytes(new File(p.act.aparte, MainActivity.CABECERAS).toPath()), StandardCharsets.UTF_8));
    }
}
