/*
 * Stand-in for svibe's backend, the server behind NetworkAdapter.BASE_URL (stubs/, see README):
 * a small HTTP server on a loopback port that serves the articles of a JSON data file.
 * GET articles.json lists them with their current scores and without content,
 * articles/{sourceId}.json gives {"content": ...}, articles/{sourceId}/up and /down change the
 * score by one, images/{name} serves the files in the images folder beside the data file;
 * anything else, an unknown sourceId too, gives 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static final Pattern ARTICLE = Pattern.compile("/articles/([^/]+)(\\.json|/up|/down)");

    /** The paths asked for, in their order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, JSONObject> articles = new LinkedHashMap<String, JSONObject>();
    private final File images;
    private final HttpServer server;

    public Backend(File dataFile) throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < data.length(); i++) {
            articles.put(data.getJSONObject(i).getString("sourceId"), data.getJSONObject(i));
        }
        images = new File(dataFile.getParentFile(), "images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give NetworkAdapter.BASE_URL. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public synchronized int getScore(String sourceId) throws JSONException {
        return articles.get(sourceId).getInt("score");
    }

    /** Takes an article off the list, as the newspaper does with old ones. */
    public synchronized void remove(String sourceId) {
        articles.remove(sourceId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        try {
            body = answer(path);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized byte[] answer(String path) throws JSONException, IOException {
        if (path.equals("/articles.json")) {
            JSONArray list = new JSONArray();
            for (JSONObject article : articles.values()) {
                JSONObject entry = new JSONObject(article.toString());
                entry.remove("content");
                entry.put("imageURL", getUrl() + article.getString("imageURL"));
                list.put(entry);
            }
            return utf8(list.toString());
        }
        if (path.startsWith("/images/")) {
            File image = new File(images, path.substring("/images/".length()));
            return image.isFile() ? Files.readAllBytes(image.toPath()) : null;
        }
        Matcher m = ARTICLE.matcher(path);
        JSONObject article = m.matches() ? articles.get(m.group(1)) : null;
        if (article == null) {
            return null;
        }
        if (m.group(2).equals(".json")) {
            return utf8(new JSONObject().put("content", article.getString("content")).toString());
        }
        article.put("score", article.getInt("score") + (m.group(2).equals("/up") ? 1 : -1));
        return utf8(new JSONObject().put("score", article.getInt("score")).toString());
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
