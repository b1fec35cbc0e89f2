import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stand-in for the game's level server, which can't be had: keeps the levels players share in a
 * folder and serves them back under /levels/. Run as: java stubs/LevelServer.java PORT FOLDER
 *
 * GET /levels/N: up to ten levels from the N-th on, newest first, two lines each,
 * "title:author:note:time" and the id. GET /levels/A/B.png and .dat: the preview and the level
 * with id A * 1000 + B. POST /levels/?title=..&author=..: the body is the 126 x 90 preview as
 * big-endian ARGB ints, then the level; answers the new id.
 */
public final class LevelServer {
    private static final int PREVIEW_BYTES = 126 * 90 * 4;
    private static Path folder;
    private static Path list;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[1]);
        list = folder.resolve("levels.txt");
        Files.createDirectories(folder);
        if (!Files.exists(list)) Files.createFile(list);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/levels/", LevelServer::handle);
        server.start();
        System.out.println("level server on port " + args[0] + ", levels in " + folder);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/levels/".length());
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 200, String.valueOf(share(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("\\d+")) {
                answer(exchange, 200, page(Integer.parseInt(path)).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("\\d+/\\d+\\.(png|dat)") && Files.exists(folder.resolve(path))) {
                answer(exchange, 200, Files.readAllBytes(folder.resolve(path)));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, new byte[0]);
        }
    }

    private static String page(int first) throws IOException {
        List<String> lines = Files.readAllLines(list, StandardCharsets.UTF_8);
        StringBuilder page = new StringBuilder();
        for (int k = lines.size() / 2 - 1 - first, n = 0; k >= 0 && n < 10; k--, n++)
            page.append(lines.get(2 * k)).append('\n').append(lines.get(2 * k + 1)).append('\n');
        return page.toString();
    }

    private static int share(HttpExchange exchange) throws IOException {
        String title = "", author = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
                    .replaceAll("[:\r\n]", "");
            if (parts[0].equals("title")) title = value;
            if (parts[0].equals("author")) author = value;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length < PREVIEW_BYTES) throw new IllegalArgumentException("no preview");
        int id = Files.readAllLines(list, StandardCharsets.UTF_8).size() / 2 + 1;
        BufferedImage preview = new BufferedImage(126, 90, BufferedImage.TYPE_INT_ARGB);
        DataInputStream pixels = new DataInputStream(new ByteArrayInputStream(body, 0, PREVIEW_BYTES));
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 126; x++) preview.setRGB(x, y, pixels.readInt());
        Path png = folder.resolve(id / 1000 + "/" + id % 1000 + ".png");
        Files.createDirectories(png.getParent());
        ImageIO.write(preview, "png", png.toFile());
        Files.write(folder.resolve(id / 1000 + "/" + id % 1000 + ".dat"),
                Arrays.copyOfRange(body, PREVIEW_BYTES, body.length));
        Files.writeString(list, title + ":" + author + "::" + System.currentTimeMillis() + "\n" + id + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        return id;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
