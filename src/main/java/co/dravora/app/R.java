package co.dravora.app;

public final class R {

    public static final class color {
        public static final int acento     = 0x7f010000;
        public static final int barra      = 0x7f010001;
        public static final int fondo      = 0x7f010002;
        public static final int ic_fondo   = 0x7f010003;
        public static final int primario   = 0x7f010004;
    }

    public static final class mipmap {
        public static final int ic_launcher        = 0x7f030000;
        public static final int ic_launcher_frente = 0x7f030001;
        public static final int ic_launcher_round  = 0x7f030002;
    }

    public static final class drawable {
        public static final int ic_gps    = 0x7f020000;
        public static final int ic_tareas = 0x7f020001;
    }

    public static final class xml {
        public static final int copia_android = 0x7f060000;
        public static final int copia_android_12 = 0x7f060001;
    }

    public static final class string {
        public static final int app_name              = 0x7f040000;
        public static final int aviso_captura_texto   = 0x7f040001;
        public static final int aviso_captura_titulo  = 0x7f040002;
        public static final int aviso_gps_texto       = 0x7f040003;
        public static final int aviso_gps_titulo      = 0x7f040004;
        public static final int aviso_puente_texto    = 0x7f040005;
        public static final int aviso_puente_titulo   = 0x7f040006;
        public static final int aviso_tareas_prueba_t = 0x7f040007;
        public static final int aviso_tareas_prueba_x = 0x7f040008;
        public static final int aviso_tareas_sub      = 0x7f040009;
        public static final int canal_gps             = 0x7f04000a;
        public static final int canal_gps_desc        = 0x7f04000b;
        public static final int canal_tareas          = 0x7f04000c;
        public static final int canal_tareas_desc     = 0x7f04000d;
        public static final int elegir_archivo        = 0x7f04000e;
        public static final int enviar_con            = 0x7f04000f;
        public static final int sin_webview           = 0x7f040010;
    }

    public static final class style {
        public static final int Tema = 0x7f050000;
    }
}
