/*
 * Stand-in for the message server's file server and the vendor's web site: the two upload URLs
 * https://img.uploads.example/upload.php (chat attachments, cmn/AsyncTasks) and
 * https://img.photohost.example/upload.php (profile photo, config/Profile), both on 443 with the
 * stand-in's certificate: multipart USERID, USERPASS, TYPE, FILE -> JSON {RESULT, PATH, THUMB};
 * the returned paths are downloadable (GET /files/NAME). And
 * http://www.vendor-site.example/version.xml (config/ConfigVersion): element VERSION.
 * Started and stopped by SesServer.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

class FileServer {
    final SesServer ses;
    final HttpsServer https;
    final HttpServer http;
    final Map<String, byte[]> files = new HashMap<>();

    FileServer(SesServer ses, SSLContext ssl, final String version) throws Exception {
        this.ses = ses;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("img.uploads.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/upload.php", new HttpHandler() {
            public void handle(HttpExchange x) {
                upload(x);
            }
        });
        https.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange x) {
                byte[] b;
                synchronized (files) {
                    b = files.get(x.getRequestURI().getPath().substring(7));
                }
                answer(x, b == null ? 404 : 200, b == null ? new byte[0] : b);
            }
        });
        https.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.vendor-site.example"), 80), 0);
        http.createContext("/version.xml", new HttpHandler() {
            public void handle(HttpExchange x) {
                answer(x, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VERSIONINFO><VERSION>" + version
                        + "</VERSION></VERSIONINFO>").getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    void stop() {
        https.stop(0);
        http.stop(0);
    }

    static void answer(HttpExchange x, int code, byte[] body) {
        try {
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            x.close();
        }
    }

    /** Multipart form: text parts by name, the FILE part's bytes and file name. */
    void upload(HttpExchange x) {
        try {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(x.getRequestHeaders().getFirst("Content-Type"));
            m.find();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> parts = new HashMap<>();
            String fileName = "file";
            for (String part : body.split("--" + Pattern.quote(m.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
                if (end < 0 || !n.find()) {
                    continue;
                }
                parts.put(n.group(1), part.substring(end + 4, part.length() - 2));
                if (n.group(3) != null) {
                    fileName = n.group(3).replaceAll("[^A-Za-z0-9._-]", "_");
                }
            }
            JSONObject r = new JSONObject();
            SesServer.Account a;
            synchronized (ses) {
                a = ses.login(trim(parts.get("USERID")), trim(parts.get("USERPASS")));
            }
            if (a == null || parts.get("FILE") == null) {
                r.put("RESULT", 1);
            } else {
                byte[] data = parts.get("FILE").getBytes(StandardCharsets.ISO_8859_1);
                String base = "https://" + x.getRequestHeaders().getFirst("Host").replaceAll(":.*", "") + "/files/";
                String name = ses.ids.incrementAndGet() + "_" + fileName;
                String thumb = name;
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) { // images get a thumbnail, 100 pixels on the longer side
                    int w = Math.max(1, img.getWidth() * 100 / Math.max(img.getWidth(), img.getHeight()));
                    int h = Math.max(1, img.getHeight() * 100 / Math.max(img.getWidth(), img.getHeight()));
                    BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    t.getGraphics().drawImage(img, 0, 0, w, h, null);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(t, "png", png);
                    thumb = "thumb_" + name.replaceAll("\\.[^.]*$", "") + ".png";
                    synchronized (files) {
                        files.put(thumb, png.toByteArray());
                    }
                }
                synchronized (files) {
                    files.put(name, data);
                }
                r.put("RESULT", 0).put("PATH", base + name).put("THUMB", base + thumb);
            }
            answer(x, 200, r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(x, 500, new byte[0]);
        }
    }

    static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
