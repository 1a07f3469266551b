/*
 * Stand-in for the app's PHP backend: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that answers the GET requests listed in shared/protocolo.md with
 * {"datos": [...]} from its own in-memory state, loaded at start from datos.json (package and
 * subscription catalogs, cards, grace period). Mails are not sent: they go to an outbox.
 * Start: java -cp <test classes + android-all> servidor.Servidor [port], then run the app with
 * -Dservidor=http://127.0.0.1:PORT/
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request goes through atender, which takes the last path segment as the file name, decodes
 * the query with parametros and, holding the instance lock, passes both to responder; that picks a
 * handler from the file name and the accion parameter, while unknown files give 404 and thrown
 * errors 500. Handlers read and change the public rows, which agregarSuscripcion also guards with
 * the same lock. Several handlers answer a one-element array holding "0" when they find nothing.
 * Card handlers split time into study days starting at each user's HR_INICIO_DIA, and AT stores
 * per-card ease, interval and due time that OT and OTR read back.
 */
public class Servidor {

    public static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- State rows (plain public fields; tests may read and edit them between requests) ----

    /** A user (row U of protocolo.md §1); key = CL_USUARIO, the mail. */
    public static class Usuario {
        public String clUsuario, nombre = "", correo = "", nbEstatus = "", universidad = "", pais = "";
        public String contrasena = "";          // encrypted base64 text, exactly as received
        public String token = "";               // CL_TOKEN_FIREBASE ("" = none)
        public int estatus = 1;                 // CL_ESTATUS: 1 registered, 2 active, 3 inactive
        public LocalDateTime feRegistro = LocalDateTime.now(); // move back to get BLOQUEO_POR_ACTIVACION 1
    }

    /** ConfiguracionApp (OCA/ACA), one per user; id globally unique. */
    public static class ConfigApp {
        public int id;
        public String usuario;
        public String hrInicioDia = "05:00:00", hrNotificaciones = "08:00:00";
        public int estatusNotificacion = 1;
    }

    /** PaquetePorUsuario (OCP/GCP); feUltimaConsulta null = not configured yet. */
    public static class PaqueteUsuario {
        public int id, idPaquete, idConfigApp, tarjetasDia = 10, repasosDia = 90;
        public String usuario, mesesAcabar = "8.333333";
        public LocalDateTime feUltimaConsulta;      // FE_ULTIMA_CONSULTA_TARJETAS_NUEVAS
        public LocalDate diaLote;                   // the day of the current batch of new cards
        public List<Integer> lote = new ArrayList<>(); // ids of that day's new cards
    }

    /** A subscription (OS/IS); tipo PBA (trial), MENSUAL or ANUAL. */
    public static class Suscripcion {
        public int id, idPaquete, compraValidada = 1, compraAnticipada, diasConfirmar, diasProrroga, estatusPurchase;
        public String usuario, tipo, token = "", sku = "", orden = "";
        public LocalDateTime inicio, fin;
        public boolean estatus = true, compraConfirmada;
    }

    /** A user's progress on one card; it exists from the first AT on (before it the card is NUEVA). */
    public static class Progreso {
        public String usuario, tipo = "VISTA";
        public int idTarjeta, idPaquete, idConfigPaquete, calificacion, racha, intervalo;
        public double facilidad = 2.5;
        public LocalDateTime ultimaRevision, proxima; // last answer; next due date
    }

    // ---- Public state ----
    /** Users by CL_USUARIO (the mail). */
    public final Map<String, Usuario> usuarios = new ConcurrentHashMap<>();
    /** Every user's ConfiguracionApp. */
    public final List<ConfigApp> configuraciones = new CopyOnWriteArrayList<>();
    /** Every user's PaquetePorUsuario. */
    public final List<PaqueteUsuario> paquetesUsuario = new CopyOnWriteArrayList<>();
    /** Every user's subscriptions (add rows with agregarSuscripcion). */
    public final List<Suscripcion> suscripciones = new CopyOnWriteArrayList<>();
    /** Every user's card progress. */
    public final List<Progreso> progreso = new CopyOnWriteArrayList<>();
    /** The outbox: one line per mail ("BB para=... asunto=... enlace=..."). */
    public final List<String> bandeja = new CopyOnWriteArrayList<>();
    /** Package catalog rows from datos.json (OCATP keys + CL_PAQUETE, NO_TOTAL_TARJETAS, ...). */
    public final List<JSONObject> paquetes = new CopyOnWriteArrayList<>();
    /** Subscription catalog rows from datos.json (OCS keys). */
    public final List<JSONObject> catalogoSuscripciones = new CopyOnWriteArrayList<>();
    /** Cards from datos.json: ID_TARJETA, ID_PAQUETE, DS_PREGUNTA, DS_TARJETA, DS_FUENTE. */
    public final List<JSONObject> tarjetas = new CopyOnWriteArrayList<>();
    /** Days after which an unconfirmed (status 1) account is blocked. */
    public volatile int diasGracia = 30;
    /** Print every request and reply to System.out (main turns it on). */
    public volatile boolean traza;

    private final AtomicInteger idConfigApp = new AtomicInteger(1), idPaqueteUsuario = new AtomicInteger(1),
            idSuscripcion = new AtomicInteger(1);
    private HttpServer http;
    private ExecutorService hilos;

    // ---- Life cycle ----

    public static Servidor iniciar(int puerto) {
        Servidor s = new Servidor();
        s.cargar();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo abrir el puerto " + puerto, e);
        }
        s.hilos = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "servidor-backend");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.hilos);
        s.http.createContext("/", s::atender);
        s.http.start();
        return s;
    }

    public int puerto() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + puerto() + "/"; }

    public void detener() {
        http.stop(0);
        hilos.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Servidor s = iniciar(args.length > 0 && !args[0].isBlank() ? Integer.parseInt(args[0].trim()) : 8080);
        s.traza = true;
        System.out.println("Backend stand-in en " + s.url());
        System.out.println("Arranca la app con -Dservidor=" + s.url());
        new CountDownLatch(1).await();
    }

    /** Adds a subscription row for a user (tests: e.g. an ended paid MENSUAL); set its token etc. after. */
    public synchronized Suscripcion agregarSuscripcion(String usuario, int idPaquete, String tipo,
                                                       LocalDateTime inicio, LocalDateTime fin) {
        Suscripcion s = new Suscripcion();
        s.id = idSuscripcion.getAndIncrement();
        s.usuario = usuario; s.idPaquete = idPaquete; s.tipo = tipo; s.inicio = inicio; s.fin = fin;
        if (!tipo.equals("PBA")) {
            JSONObject c = catalogoDe(idPaquete, tipo);
            if (c != null) { s.sku = c.optString("ID_C_SUSCRIPCION"); s.diasProrroga = c.optInt("NO_DIAS_PRORROGA"); }
        }
        suscripciones.add(s);
        return s;
    }

    /** The user with this id (also tries a space read as '+', and any case); null if none. */
    public Usuario usuario(String id) {
        if (id == null) return null;
        String k = id.trim();
        Usuario u = usuarios.get(k);
        if (u == null) u = usuarios.get(k.replace(' ', '+'));
        if (u == null) for (Usuario x : usuarios.values())
            if (x.clUsuario.equalsIgnoreCase(k) || x.clUsuario.equalsIgnoreCase(k.replace(' ', '+'))) return x;
        return u;
    }

    /** The user's progress on a card, or null while it is NUEVA. */
    public Progreso progresoDe(String usuario, int idTarjeta) {
        for (Progreso p : progreso) if (p.usuario.equals(usuario) && p.idTarjeta == idTarjeta) return p;
        return null;
    }

    private void cargar() {
        try (InputStream in = Servidor.class.getResourceAsStream("datos.json")) {
            if (in == null) throw new IllegalStateException("Falta servidor/datos.json en el class path");
            JSONObject d = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            diasGracia = d.optInt("DIAS_PERIODO_SUSPENSION", 30);
            for (String[] par : new String[][]{{"paquetes", "p"}, {"suscripciones", "s"}, {"tarjetas", "t"}}) {
                JSONArray a = d.getJSONArray(par[0]);
                List<JSONObject> destino = par[1].equals("p") ? paquetes : par[1].equals("s") ? catalogoSuscripciones : tarjetas;
                for (int i = 0; i < a.length(); i++) destino.add(a.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo leer datos.json: " + e, e);
        }
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) {
        try {
            String ruta = ex.getRequestURI().getRawPath();
            String archivo = ruta == null ? "" : ruta.substring(ruta.lastIndexOf('/') + 1);
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            if (archivo.equals("activar")) {
                String texto;
                synchronized (this) { texto = activar(p.get("usuario")); }
                enviar(ex, texto == null ? 404 : 200, "text/html; charset=utf-8",
                        "<html><body><h1>" + (texto == null ? "Cuenta no encontrada" : texto) + "</h1></body></html>");
                return;
            }
            JSONArray datos;
            synchronized (this) { datos = responder(archivo, p); }
            if (traza) System.out.println("[backend] " + ex.getRequestURI() + " -> " + (datos == null ? "404" : datos));
            if (datos == null) enviar(ex, 404, "text/plain; charset=utf-8", "No existe " + archivo);
            else enviar(ex, 200, "application/json; charset=utf-8", new JSONObject().put("datos", datos).toString());
        } catch (Throwable e) {
            e.printStackTrace();
            try { enviar(ex, 500, "text/plain; charset=utf-8", "Error: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /** Splits the raw query; values are UTF-8 URL-decoded, except that '+' and space in pwd both mean '+'. */
    static Map<String, String> parametros(String crudo) {
        Map<String, String> m = new HashMap<>();
        if (crudo == null) return m;
        crudo = comoUtf8(crudo);
        for (String parte : crudo.split("&")) {
            if (parte.isEmpty()) continue;
            int i = parte.indexOf('=');
            String k = decodificar(i < 0 ? parte : parte.substring(0, i));
            String v = i < 0 ? "" : parte.substring(i + 1);
            if (k.equals("pwd")) v = decodificar(v.replace("+", "%2B")).replace(' ', '+').replaceAll("\\s", "");
            else v = decodificar(v);
            m.put(k, v);
        }
        return m;
    }

    /** The server reads the request line as ISO-8859-1: raw UTF-8 bytes are put back together here. */
    private static String comoUtf8(String s) {
        boolean alto = false;
        for (char c : s.toCharArray()) { if (c > 0xFF) return s; if (c > 0x7F) alto = true; }
        if (!alto) return s;
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return s;
        }
    }

    private static String decodificar(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- Routing ----

    private JSONArray responder(String archivo, Map<String, String> p) throws Exception {
        String accion = p.getOrDefault("accion", ""), tipo = p.getOrDefault("tipo", "");
        switch (archivo) {
            case "loginEjemplo.php": case "login.php": case "loginValrarel.php":
                return login(p, accion);
            case "insertarUsuario.php":
                return registrar(p);
            case "configuracion.php":
                switch (accion) {
                    case "OCA": return oca(usuario(p.get("usuario")));
                    case "ACA": return aca(p);
                    case "OCP": return ocp(usuario(p.get("usuario")));
                    case "GCP": return gcp(p);
                    case "RP": return rp(p);
                    default: return marca("0");
                }
            case "tarjetas.php":
                switch (accion) {
                    case "OT": return ot(usuario(p.get("usuario")));
                    case "OTR": return otr(usuario(p.get("usuario")), entero(p.get("paquete"), -1));
                    case "AT": return at(p);
                    case "OS": return os(usuario(p.get("usuario")));
                    case "IS": return is(p);
                    case "OCS": return lista(catalogoSuscripciones);
                    case "OCATP": return lista(paquetes);
                    default: return marca("0");
                }
            case "usuario.php":
                return accion.equals("CS") ? cs(p) : marca("0");
            case "enviarMail.php":
                return enviarMail(p, tipo);
            case "enviarMailSoporte.php":
                correo("RTC para=" + p.getOrDefault("para", "") + " asunto=Reporte de la tarjeta "
                        + p.getOrDefault("idTarjeta", "") + " mensaje=" + p.getOrDefault("mensaje", ""));
                return marca("1");
            default:
                return null;
        }
    }

    // ---- Users and mails ----

    private JSONArray login(Map<String, String> p, String accion) throws Exception {
        Usuario u = usuario(p.containsKey("user") ? p.get("user") : p.get("usuario"));
        if (u == null) return marca("0");
        boolean ok = !u.contrasena.isEmpty() && u.contrasena.replaceAll("\\s", "").equals(p.getOrDefault("pwd", ""));
        return filas(fila("CL_USUARIO", u.clUsuario, "NB_NOMBRE_COMPLETO", u.nombre, "NB_CORREO", u.correo,
                "NB_ESTATUS", u.nbEstatus, "NB_UNIVERSIDAD", u.universidad, "NB_PAIS", u.pais,
                "CL_ESTATUS", u.estatus, "CL_CONTRASENA", u.contrasena, "CL_ACCION", accion,
                "BLOQUEO_POR_ACTIVACION", bloqueado(u) ? 1 : 0, "CL_TOKEN_FIREBASE", u.token == null ? "" : u.token,
                "USUARIO_AUTENTIFICADO", ok ? 1 : 0));
    }

    private boolean bloqueado(Usuario u) {
        return u.estatus == 1 && u.feRegistro != null && u.feRegistro.isBefore(LocalDateTime.now().minusDays(diasGracia));
    }

    private JSONArray registrar(Map<String, String> p) throws Exception {
        String id = p.getOrDefault("user", "").trim();
        if (id.isEmpty()) return marca("0");
        String pwd = p.getOrDefault("pwd", "");
        Usuario u = usuario(id);
        if (u != null) return filas(fila("CL_EXISTE", 1));
        LocalDateTime ahora = LocalDateTime.now();
        u = new Usuario();
        u.clUsuario = id; u.nombre = p.getOrDefault("nombre", ""); u.correo = p.getOrDefault("correo", id);
        if (u.correo.isEmpty()) u.correo = id;
        u.nbEstatus = p.getOrDefault("estadoActual", ""); u.universidad = p.getOrDefault("universidad", "");
        u.pais = p.getOrDefault("pais", ""); u.contrasena = pwd; u.estatus = 1; u.feRegistro = ahora;
        usuarios.put(id, u);
        ConfigApp c = new ConfigApp();
        c.id = idConfigApp.getAndIncrement(); c.usuario = id;
        configuraciones.add(c);
        for (JSONObject paq : paquetes) {
            if (paq.optInt("PAQUETE_DEFAULT") != 1) continue;
            asegurarPaquete(u, paq.optInt("ID_PAQUETE"));
            agregarSuscripcion(id, paq.optInt("ID_PAQUETE"), "PBA", ahora, ahora.plusDays(paq.optInt("NO_DIAS_PRUEBA")));
        }
        correo("BB para=" + u.correo + " asunto=Bienvenido, activa tu cuenta enlace=" + enlaceActivacion(u));
        return filas(fila("CL_EXISTE", 0, "CONFIG_OK", "1"));
    }

    private String enlaceActivacion(Usuario u) {
        return url() + "activar?usuario=" + URLEncoder.encode(u.clUsuario, StandardCharsets.UTF_8);
    }

    /** The activation address carried by the BB and RCR mails: sets status 2. */
    private String activar(String id) {
        Usuario u = usuario(id);
        if (u == null) return null;
        if (u.estatus == 1) u.estatus = 2;
        return "Cuenta activada";
    }

    private JSONArray enviarMail(Map<String, String> p, String tipo) {
        Usuario u = usuario(p.get("user"));
        if (u == null) return marca("0");
        String para = p.getOrDefault("correo", "").isEmpty() ? u.correo : p.get("correo");
        switch (tipo) {
            case "RC":
                correo("RC para=" + para + " asunto=Recuperación de contraseña contrasena=" + p.getOrDefault("contrasena", ""));
                return marca("1001");
            case "RCR": case "BB":
                correo(tipo + " para=" + para + " asunto=Activa tu cuenta enlace=" + enlaceActivacion(u));
                return marca("1001");
            default:
                return marca("0");
        }
    }

    private void correo(String linea) {
        linea = linea.replaceAll("[\\r\\n]+", " ");
        bandeja.add(linea);
        System.out.println("[correo] " + linea);
    }

    private JSONArray cs(Map<String, String> p) throws Exception {
        Usuario u = usuario(p.get("usuario"));
        if (u == null) return filas(fila("CL_MENSAJE", "1001", "DS_MENSAJE", "No existe el usuario."));
        String t = p.getOrDefault("token", "");
        u.token = t.equals("null") ? "" : t;
        return filas(fila("CL_MENSAJE", "1000", "DS_MENSAJE", "Token actualizado."));
    }

    // ---- Configuration ----

    private ConfigApp configDe(String usuario) {
        for (ConfigApp c : configuraciones) if (c.usuario.equals(usuario)) return c;
        return null;
    }

    private JSONArray oca(Usuario u) throws Exception {
        ConfigApp c = u == null ? null : configDe(u.clUsuario);
        if (c == null) return marca("0");
        return filas(fila("ID_CONFIGURACION_APP", c.id, "CL_USUARIO", c.usuario, "CL_ESTATUS_NOTIFICACION", c.estatusNotificacion,
                "HR_INICIO_DIA", c.hrInicioDia, "HR_NOTIFICACIONES", c.hrNotificaciones == null ? "08:00:00" : c.hrNotificaciones));
    }

    private JSONArray aca(Map<String, String> p) throws Exception {
        int id = entero(p.get("idConfigApp"), -1);
        ConfigApp c = null;
        for (ConfigApp x : configuraciones) if (x.id == id) c = x;
        if (c == null) return marca("0");
        if (p.containsKey("inicioDHora")) {
            try {
                c.hrInicioDia = LocalTime.parse(p.get("inicioDHora").trim()).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            } catch (Exception e) {
                return filas(fila("ID_CONFIGURACION_APP", c.id, "CL_MENSAJE", "1002", "DS_MENSAJE", "Hora no válida."));
            }
        }
        String n = p.get("estatusNotificacion");
        if (n != null) c.estatusNotificacion = (n.equals("1") || n.equalsIgnoreCase("true")) ? 1 : 0;
        return filas(fila("ID_CONFIGURACION_APP", c.id, "CL_MENSAJE", "1000", "DS_MENSAJE", "Configuración guardada."));
    }

    private JSONObject paqueteCatalogo(int id) {
        for (JSONObject p : paquetes) if (p.optInt("ID_PAQUETE") == id) return p;
        return null;
    }

    private List<PaqueteUsuario> paquetesDe(String usuario) {
        List<PaqueteUsuario> l = new ArrayList<>();
        for (PaqueteUsuario pu : paquetesUsuario) if (pu.usuario.equals(usuario)) l.add(pu);
        l.sort(Comparator.comparingInt(pu -> pu.idPaquete));
        return l;
    }

    private PaqueteUsuario paqueteDe(String usuario, int idPaquete) {
        for (PaqueteUsuario pu : paquetesUsuario) if (pu.usuario.equals(usuario) && pu.idPaquete == idPaquete) return pu;
        return null;
    }

    /** The user's row for this package, created (not configured) if missing. */
    private PaqueteUsuario asegurarPaquete(Usuario u, int idPaquete) {
        PaqueteUsuario pu = paqueteDe(u.clUsuario, idPaquete);
        if (pu != null) return pu;
        pu = new PaqueteUsuario();
        pu.id = idPaqueteUsuario.getAndIncrement(); pu.usuario = u.clUsuario; pu.idPaquete = idPaquete;
        ConfigApp c = configDe(u.clUsuario);
        pu.idConfigApp = c == null ? 0 : c.id;
        paquetesUsuario.add(pu);
        return pu;
    }

    private JSONArray ocp(Usuario u) throws Exception {
        if (u == null) return marca("0");
        JSONArray a = new JSONArray();
        for (PaqueteUsuario pu : paquetesDe(u.clUsuario)) {
            JSONObject c = paqueteCatalogo(pu.idPaquete);
            if (c == null) continue;
            a.put(fila("ID_CONFIGURACION_PAQUETE", pu.id, "CL_USUARIO", pu.usuario, "ID_PAQUETE", pu.idPaquete,
                    "NM_PAQUETE", c.optString("NM_PAQUETE"), "DS_PAQUETE", c.optString("DS_PAQUETE"),
                    "CL_PAQUETE", c.optString("CL_PAQUETE"), "NO_MESES_ACABAR", pu.mesesAcabar,
                    "NO_TARJETAS_DIA", pu.tarjetasDia, "NO_REPASOS_DIA", pu.repasosDia,
                    "NO_MAX_MESES", c.optInt("NO_MAX_MESES"), "NO_MIN_MESES", c.optInt("NO_MIN_MESES"),
                    "NO_TOTAL_TARJETAS", c.optInt("NO_TOTAL_TARJETAS"), "MAXIMO_DE_TARJETAS", c.optInt("MAXIMO_DE_TARJETAS"),
                    "MINIMO_DE_TARJETAS", c.optInt("MINIMO_DE_TARJETAS"), "ID_CONFIGURACION_APP", pu.idConfigApp,
                    "FE_ULTIMA_CONSULTA_TARJETAS_NUEVAS", fecha(pu.feUltimaConsulta)));
        }
        return a.length() == 0 ? marca("0") : a;
    }

    private JSONArray gcp(Map<String, String> p) throws Exception {
        Usuario u = usuario(p.get("usuario"));
        if (u == null) return marca("0");
        int idConf = entero(p.get("idConfPaq"), -1), idPaquete = entero(p.get("idPaquete"), -1);
        PaqueteUsuario pu = null;
        for (PaqueteUsuario x : paquetesUsuario) if (x.id == idConf && x.usuario.equals(u.clUsuario)) pu = x;
        if (pu == null && paqueteCatalogo(idPaquete) != null) pu = asegurarPaquete(u, idPaquete);
        if (pu == null) return marca("0");
        int t = entero(p.get("tarjetasDia"), pu.tarjetasDia), r = entero(p.get("noRepasosPorDia"), pu.repasosDia);
        if (t > 0) pu.tarjetasDia = t;
        if (r > 0) pu.repasosDia = r;
        try {
            pu.mesesAcabar = Float.toString(Float.parseFloat(p.get("mesesAcabar")));
        } catch (Exception e) {
            pu.mesesAcabar = Float.toString(2500f / pu.tarjetasDia / 30f);
        }
        if (pu.feUltimaConsulta == null) pu.feUltimaConsulta = LocalDateTime.now();
        return filas(fila("ID_CONFIGURACION_PAQUETE", pu.id, "CL_USUARIO", u.clUsuario, "CL_MENSAJE", "1000",
                "DS_MENSAJE", "Configuración guardada."));
    }

    private JSONArray rp(Map<String, String> p) throws Exception {
        Usuario u = usuario(p.get("usuario"));
        if (u == null) return marca("0");
        int idConf = entero(p.get("idConfPaq"), -1);
        PaqueteUsuario pu = paqueteDe(u.clUsuario, entero(p.get("idPaquete"), -1));
        for (PaqueteUsuario x : paquetesUsuario) if (x.id == idConf && x.usuario.equals(u.clUsuario)) pu = x;
        if (pu == null) return marca("0");
        final PaqueteUsuario fin = pu;
        progreso.removeIf(x -> x.usuario.equals(u.clUsuario) && x.idPaquete == fin.idPaquete);
        pu.lote = new ArrayList<>();
        pu.diaLote = null;
        return filas(fila("ID_CONFIGURACION_PAQUETE", pu.id, "CL_USUARIO", u.clUsuario, "CL_MENSAJE", "1000",
                "DS_MENSAJE", "Progreso reiniciado."));
    }

    // ---- Cards ----

    private LocalTime inicioDia(String usuario) {
        ConfigApp c = configDe(usuario);
        try { return LocalTime.parse(c.hrInicioDia); } catch (Exception e) { return LocalTime.of(5, 0); }
    }

    /** The user's study day of an instant: days start at the user's HR_INICIO_DIA. */
    private LocalDate dia(String usuario, LocalDateTime t) {
        LocalTime h = inicioDia(usuario);
        return t.minusHours(h.getHour()).minusMinutes(h.getMinute()).minusSeconds(h.getSecond()).toLocalDate();
    }

    private JSONObject tarjeta(int id) {
        for (JSONObject t : tarjetas) if (t.optInt("ID_TARJETA") == id) return t;
        return null;
    }

    private JSONObject filaTarjeta(JSONObject t, PaqueteUsuario pu, Progreso pr) throws Exception {
        return fila("ID_TARJETA", t.optInt("ID_TARJETA"), "ID_PAQUETE", t.optInt("ID_PAQUETE"),
                "ID_CONFIG_PAQUETE", pu.id, "ID_PAQUETE_K", t.optInt("ID_PAQUETE"),
                "NO_CALIFICACION", pr == null ? 0 : pr.calificacion,
                "NO_RESPUESTAS_CORRECTAS_CONSECUTIVAS", pr == null ? 0 : pr.racha,
                "NO_FACILIDAD", pr == null ? 2.5 : pr.facilidad,
                "DS_PREGUNTA", t.optString("DS_PREGUNTA"), "DS_TARJETA", t.optString("DS_TARJETA"),
                "DS_FUENTE", t.optString("DS_FUENTE"), "NB_IMAGEN", t.optString("NB_IMAGEN", ""),
                "TIPO_TARJETA", pr == null ? "NUEVA" : "VISTA",
                "FE_FIN_OBTENCION_TARJETAS_VISTAS", fecha(pr == null ? null : pr.proxima),
                "FE_ULTIMA_REVISION", fecha(pr == null ? null : pr.ultimaRevision));
    }

    /** The package's cards for today: the day's batch of new cards not yet answered, then the due reviews. */
    private List<JSONObject> delDia(PaqueteUsuario pu, LocalDateTime ahora) throws Exception {
        String us = pu.usuario;
        LocalDate hoy = dia(us, ahora);
        if (!hoy.equals(pu.diaLote)) {
            pu.lote = new ArrayList<>();
            for (JSONObject t : tarjetas)
                if (pu.lote.size() < pu.tarjetasDia && t.optInt("ID_PAQUETE") == pu.idPaquete
                        && progresoDe(us, t.optInt("ID_TARJETA")) == null) pu.lote.add(t.optInt("ID_TARJETA"));
            pu.diaLote = hoy;
            pu.feUltimaConsulta = ahora;
        }
        List<JSONObject> l = new ArrayList<>();
        for (int id : pu.lote) {
            JSONObject t = tarjeta(id);
            if (t != null && progresoDe(us, id) == null) l.add(filaTarjeta(t, pu, null));
        }
        List<Progreso> repasos = new ArrayList<>();
        for (Progreso pr : progreso)
            if (pr.usuario.equals(us) && pr.idPaquete == pu.idPaquete && pr.proxima != null && !pr.proxima.isAfter(ahora)
                    && (pr.ultimaRevision == null || !dia(us, pr.ultimaRevision).equals(hoy))) repasos.add(pr);
        repasos.sort(Comparator.comparing((Progreso pr) -> pr.proxima).thenComparingInt(pr -> pr.idTarjeta));
        for (Progreso pr : repasos.subList(0, Math.min(repasos.size(), Math.max(0, pu.repasosDia)))) {
            JSONObject t = tarjeta(pr.idTarjeta);
            if (t != null) l.add(filaTarjeta(t, pu, pr));
        }
        return l;
    }

    private JSONArray ot(Usuario u) throws Exception {
        if (u == null) return marca("0");
        JSONArray a = new JSONArray();
        LocalDateTime ahora = LocalDateTime.now();
        for (PaqueteUsuario pu : paquetesDe(u.clUsuario))
            if (pu.feUltimaConsulta != null) for (JSONObject f : delDia(pu, ahora)) a.put(f);
        return a.length() == 0 ? marca("0") : a;
    }

    /** More cards for today in one package: those rated below 3 today (still due), plus any of today's still unanswered. */
    private JSONArray otr(Usuario u, int idPaquete) throws Exception {
        PaqueteUsuario pu = u == null ? null : paqueteDe(u.clUsuario, idPaquete);
        if (pu == null || pu.feUltimaConsulta == null) return marca("0");
        LocalDateTime ahora = LocalDateTime.now();
        LocalDate hoy = dia(u.clUsuario, ahora);
        Map<Integer, JSONObject> filas = new LinkedHashMap<>();
        List<Progreso> bajas = new ArrayList<>();
        for (Progreso pr : progreso)
            if (pr.usuario.equals(u.clUsuario) && pr.idPaquete == idPaquete && pr.calificacion < 3 && pr.ultimaRevision != null
                    && dia(u.clUsuario, pr.ultimaRevision).equals(hoy) && pr.proxima != null && !dia(u.clUsuario, pr.proxima).isAfter(hoy))
                bajas.add(pr);
        bajas.sort(Comparator.comparing((Progreso pr) -> pr.ultimaRevision).thenComparingInt(pr -> pr.idTarjeta));
        for (Progreso pr : bajas) {
            JSONObject t = tarjeta(pr.idTarjeta);
            if (t != null) filas.put(pr.idTarjeta, filaTarjeta(t, pu, pr));
        }
        for (JSONObject f : delDia(pu, ahora)) filas.putIfAbsent(f.optInt("ID_TARJETA"), f);
        if (filas.isEmpty()) return marca("0");
        JSONArray a = new JSONArray();
        for (JSONObject f : filas.values()) a.put(f);
        return a;
    }

    private JSONArray at(Map<String, String> p) throws Exception {
        Usuario u = usuario(p.get("usuario"));
        JSONObject t = tarjeta(entero(p.get("idTarjeta"), -1));
        PaqueteUsuario pu = u == null || t == null ? null : paqueteDe(u.clUsuario, t.optInt("ID_PAQUETE"));
        if (pu == null) return marca("0");
        int cal = Math.max(0, Math.min(4, entero(p.get("calificacion"), 0)));
        int racha = Math.max(0, entero(p.get("respuestaConsecutiva"), 0));
        String tipo = p.getOrDefault("tipoTarjeta", "");
        LocalDateTime ahora = LocalDateTime.now();
        Progreso pr = progresoDe(u.clUsuario, t.optInt("ID_TARJETA"));
        JSONArray ok = filas(fila("CL_MENSAJE", "1000", "DS_MENSAJE", "Tarjeta actualizada."));
        if (pr != null && pr.ultimaRevision != null && Duration.between(pr.ultimaRevision, ahora).getSeconds() < 10
                && (tipo.equals("NUEVA") || (pr.calificacion == cal && pr.racha == racha)))
            return ok; // a retried GET of the rating just stored
        boolean primera = pr == null;
        if (primera) {
            pr = new Progreso();
            pr.usuario = u.clUsuario; pr.idTarjeta = t.optInt("ID_TARJETA"); pr.idPaquete = t.optInt("ID_PAQUETE");
            progreso.add(pr);
        }
        pr.idConfigPaquete = pu.id;
        pr.tipo = "VISTA";
        pr.calificacion = cal;
        pr.racha = racha;
        if (!(primera && cal == 0)) { // SM-2 ease on a 0..4 scale; a new card's first "0" is not a real rating
            int d = 4 - cal;
            pr.facilidad = Math.max(1.3, Math.round((pr.facilidad + 0.1 - d * (0.08 + d * 0.02)) * 100) / 100.0);
        }
        if (cal >= 3) {
            int n = Math.max(1, racha);
            pr.intervalo = n == 1 ? 1 : n == 2 ? 6 : (int) Math.max(pr.intervalo + 1, Math.round(Math.max(1, pr.intervalo) * pr.facilidad));
            pr.proxima = dia(u.clUsuario, ahora).plusDays(pr.intervalo).atTime(inicioDia(u.clUsuario));
        } else {
            pr.intervalo = 0;
            pr.proxima = ahora; // due again today: OTR gives it back
        }
        pr.ultimaRevision = ahora;
        return ok;
    }

    // ---- Subscriptions ----

    private JSONObject catalogoDe(int idPaquete, String periodo) {
        for (JSONObject c : catalogoSuscripciones)
            if (c.optInt("ID_PAQUETE") == idPaquete && c.optString("CL_PERIODO_FACTURACION").equals(periodo)) return c;
        return null;
    }

    private static boolean vigente(Suscripcion s, LocalDateTime ahora) {
        return s.inicio != null && s.fin != null && !s.inicio.isAfter(ahora) && s.fin.isAfter(ahora);
    }

    private JSONArray os(Usuario u) throws Exception {
        JSONArray a = new JSONArray();
        if (u == null) return a;
        LocalDateTime ahora = LocalDateTime.now();
        List<Suscripcion> l = new ArrayList<>();
        for (Suscripcion s : suscripciones) if (s.usuario.equals(u.clUsuario)) l.add(s);
        if (l.isEmpty()) return marca("0");
        l.sort(Comparator.comparing((Suscripcion s) -> vigente(s, ahora) ? 0 : 1).thenComparingInt(s -> s.id));
        for (Suscripcion s : l) {
            JSONObject c = paqueteCatalogo(s.idPaquete);
            a.put(fila("ID_SUSCRIPCION", s.id, "CL_USUARIO", s.usuario, "C_ID_PAQUETE", s.idPaquete,
                    "NM_PAQUETE", c == null ? "" : c.optString("NM_PAQUETE"), "CL_TIPO_SUSCRIPCION", s.tipo,
                    "FE_INICIO", fecha(s.inicio), "FE_FIN", fecha(s.fin), "CL_ESTATUS", s.estatus,
                    "SUSCRIPCION_VENCIDA", s.fin != null && !s.fin.isAfter(ahora) ? 1 : 0,
                    "CL_COMPRA_ANTICIPADA", s.compraAnticipada, "FG_COMPRA_VALIDADA", s.compraValidada,
                    "CL_TOKEN_COMPRA", s.token, "ID_C_SUSCRIPCION", s.sku, "ID_ORDEN_COMPRA", s.orden,
                    "CL_VIGENCIA", vigente(s, ahora) ? "VIGENTE" : "NO VIGENTE",
                    "NO_DIAS_CONFIRMAR_COMPRA", s.diasConfirmar, "NO_DIAS_PRORROGA", s.diasProrroga));
        }
        return a;
    }

    /** Stores a bought (or renewed) subscription; a current paid one for the package answers 1001 (trials do not count). */
    private JSONArray is(Map<String, String> p) throws Exception {
        Usuario u = usuario(p.get("usuario"));
        int idPaquete = entero(p.get("idPaquete"), -1);
        if (u == null || paqueteCatalogo(idPaquete) == null) return marca("0");
        String sku = p.getOrDefault("idSuscripcion", ""), tipo = p.getOrDefault("tipoSuscripcion", "");
        JSONObject cat = null;
        for (JSONObject c : catalogoSuscripciones) if (c.optString("ID_C_SUSCRIPCION").equals(sku)) cat = c;
        if (!tipo.equals("MENSUAL") && !tipo.equals("ANUAL")) {
            if (cat == null) return marca("0");
            tipo = cat.optString("CL_PERIODO_FACTURACION");
        }
        if (cat == null) cat = catalogoDe(idPaquete, tipo);
        String token = p.getOrDefault("tokenCompra", "");
        LocalDateTime ahora = LocalDateTime.now();
        for (Suscripcion s : suscripciones)
            if (s.usuario.equals(u.clUsuario) && s.idPaquete == idPaquete && !s.tipo.equals("PBA") && vigente(s, ahora)) {
                if (!token.isEmpty() && token.equals(s.token))
                    return filas(fila("CL_MENSAJE", "1000", "DS_MENSAJE", "Suscripción registrada.")); // retried GET
                return filas(fila("CL_MENSAJE", "1001", "DS_MENSAJE", "Ya cuentas con una suscripción activa para este paquete."));
            }
        Suscripcion s = agregarSuscripcion(u.clUsuario, idPaquete, tipo, ahora, tipo.equals("ANUAL") ? ahora.plusYears(1) : ahora.plusMonths(1));
        s.token = token;
        s.sku = cat != null ? cat.optString("ID_C_SUSCRIPCION") : sku;
        s.diasProrroga = cat != null ? cat.optInt("NO_DIAS_PRORROGA") : 0;
        s.orden = p.getOrDefault("idOrdenCompra", "");
        s.compraValidada = 1;
        s.compraConfirmada = "true".equals(p.get("compraConfirmada"));
        s.estatusPurchase = entero(p.get("clEstatusPurchase"), 0);
        asegurarPaquete(u, idPaquete);
        return filas(fila("CL_MENSAJE", "1000", "DS_MENSAJE", "Suscripción registrada."));
    }

    // ---- JSON helpers ----

    private static JSONArray marca(String m) { return new JSONArray().put(m); }

    private static JSONArray filas(JSONObject... f) {
        JSONArray a = new JSONArray();
        for (JSONObject o : f) a.put(o);
        return a;
    }

    private static JSONArray lista(List<JSONObject> l) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(new JSONObject(o.toString()));
        return a.length() == 0 ? marca("0") : a;
    }

    /** A row from key/value pairs; a null value becomes JSON null (Android's put(k, null) would drop the key). */
    private static JSONObject fila(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }

    private static String fecha(LocalDateTime t) { return t == null ? null : t.format(FECHA); }

    private static int entero(String s, int porDefecto) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return porDefecto; }
    }
}
