/*
 * STAND-IN for the survey server (servidor.example, encuestas.example, servidor-encuestas.example),
 * which can't be had here. It serves HTTPS on 127.0.0.1:443 the three /caracterizacion/ scripts
 * that the app calls, keeps in memory what it receives, answers from that, and writes each section
 * it keeps to <folder>/<section>.json. One line is printed for each request.
 *
 * Run: java -cp gson.jar stubs/ServidorEncuestas.java KEYSTORE.p12 PASSWORD FOLDER
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorEncuestas {

    /** Rows kept by section; victims are keyed by document type and number, the others by ccjefe. */
    static final Map<String, Map<String, JsonObject>> SECCIONES = new LinkedHashMap<>();
    static Path carpeta;

    public static void main(String[] args) throws Exception {
        char[] clave = args[1].toCharArray();
        KeyStore llaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            llaves.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(llaves, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        carpeta = Files.createDirectories(Path.of(args[2]));

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/caracterizacion/app_registrarJson.php", ex -> atender(ex, ServidorEncuestas::registrarJson));
        servidor.createContext("/caracterizacion/app_victimas.php", ex -> atender(ex, ServidorEncuestas::registrarVictima));
        servidor.createContext("/caracterizacion/app_consultar_victima.php", ex -> atender(ex, ServidorEncuestas::consultar));
        servidor.start();
        System.out.println("Servidor de encuestas en https://127.0.0.1:443");
    }

    interface Manejador {
        JsonObject responder(Map<String, String> parametros) throws IOException;
    }

    static synchronized void atender(HttpExchange ex, Manejador manejador) throws IOException {
        Map<String, String> parametros = leerFormulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] cuerpo;
        int estado = 200;
        try {
            cuerpo = manejador.responder(parametros).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            estado = 400;
            cuerpo = ("{\"res\":" + new Gson().toJson(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + parametros.keySet()
                + " -> " + estado + " " + new String(cuerpo, StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // No connection is kept for a next request, so each request finds its own way to the server.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    static Map<String, String> leerFormulario(String cuerpo) {
        Map<String, String> parametros = new LinkedHashMap<>();
        for (String par : cuerpo.split("&")) {
            if (par.isEmpty()) {
                continue;
            }
            int igual = par.indexOf('=');
            String nombre = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            parametros.put(URLDecoder.decode(nombre, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return parametros;
    }

    /** cantidad, json (the rows' JSON text, itself sent as a JSON string) and seccion. */
    static JsonObject registrarJson(Map<String, String> p) throws IOException {
        String seccion = p.getOrDefault("seccion", "");
        if (seccion.isEmpty() || !p.containsKey("json")) {
            throw new IllegalArgumentException("Faltan seccion o json");
        }
        JsonElement json = JsonParser.parseString(p.get("json"));
        if (json.isJsonPrimitive()) {
            json = JsonParser.parseString(json.getAsString());
        }
        JsonArray filas = json.getAsJsonArray();
        for (JsonElement fila : filas) {
            guardar(seccion, fila.getAsJsonObject());
        }
        JsonObject respuesta = new JsonObject();
        respuesta.addProperty("res", "OK");
        respuesta.addProperty("recibidos", filas.size());
        respuesta.addProperty("cantidad", p.get("cantidad"));
        return respuesta;
    }

    /** One victim's fields, as VictimasAdapter sends them. */
    static JsonObject registrarVictima(Map<String, String> p) throws IOException {
        JsonObject respuesta = new JsonObject();
        if (p.getOrDefault("documento", "").isBlank()) {
            respuesta.addProperty("res", "La víctima no tiene documento.");
            return respuesta;
        }
        JsonObject victima = new JsonObject();
        p.forEach((nombre, valor) -> {
            if (!nombre.equals("todo")) {
                victima.addProperty(nombre, valor);
            }
        });
        guardar("victimas", victima);
        respuesta.addProperty("res", "OK");
        return respuesta;
    }

    /** documento and nombre: each kept victim whose document or name contains the text. */
    static JsonObject consultar(Map<String, String> p) {
        String documento = p.getOrDefault("documento", "").trim();
        String nombre = p.getOrDefault("nombre", "").trim().toLowerCase(Locale.ROOT);
        JsonArray victimas = new JsonArray();
        for (JsonObject v : SECCIONES.getOrDefault("victimas", Map.of()).values()) {
            boolean coincide = (!documento.isEmpty() && texto(v, "documento").contains(documento))
                    || (!nombre.isEmpty() && texto(v, "nombre").toLowerCase(Locale.ROOT).contains(nombre));
            if (coincide) {
                JsonObject dato = new JsonObject();
                dato.addProperty("tipodoc", texto(v, "tipodoc"));
                dato.addProperty("documento", texto(v, "documento"));
                dato.addProperty("nombre", texto(v, "nombre"));
                dato.addProperty("nombremunicipio", texto(v, "municipio"));
                dato.addProperty("ccjefe", texto(v, "ccjefe"));
                victimas.add(dato);
            }
        }
        JsonObject respuesta = new JsonObject();
        if (victimas.size() == 0) {
            respuesta.addProperty("res", "Sin resultados");
        } else {
            respuesta.add("victimas", victimas);
        }
        return respuesta;
    }

    static void guardar(String seccion, JsonObject fila) throws IOException {
        String clave = seccion.equals("victimas") ? texto(fila, "tipodoc") + texto(fila, "documento") : texto(fila, "ccjefe");
        Map<String, JsonObject> filas = SECCIONES.computeIfAbsent(seccion, s -> new LinkedHashMap<>());
        filas.put(clave, fila);
        Files.writeString(carpeta.resolve(seccion + ".json"), new Gson().toJson(filas.values()));
    }

    static String texto(JsonObject fila, String campo) {
        JsonElement valor = fila.get(campo);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }
}
