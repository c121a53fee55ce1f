/*
 * Stand-in for the outside weather service that WeatherHttpClient calls, for this machine only.
 * Start it with: java stubs/WeatherServer.java PORT
 * It answers GET and POST alike:
 *   /data/2.5/weather?lat=LAT&lon=LON  current weather as {"weather":[{"icon":CODE}],"main":{"temp":KELVIN}},
 *                                      both worked out from the coordinates and the current time;
 *   /img/w/CODE.png                    a small solid PNG whose colour follows the code.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class WeatherServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(kv[0], kv[1]);
            }
            double lat, lon;
            try {
                lat = Double.parseDouble(query.get("lat"));
                lon = Double.parseDouble(query.get("lon"));
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", "lat and lon are required\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Warmest at the equator and in the local afternoon (solar time from the longitude).
            double utcHours = (System.currentTimeMillis() / 3600000.0) % 24;
            double localHour = ((utcHours + lon / 15) % 24 + 24) % 24;
            double kelvin = 303.15 - 0.6 * Math.abs(lat) + 5 * Math.cos((localHour - 15) * Math.PI / 12);
            String condition = kelvin < 273.15 ? "13" : kelvin < 288.15 ? "04" : "01";
            String icon = condition + (localHour >= 6 && localHour < 18 ? "d" : "n");
            String json = String.format(java.util.Locale.ROOT,
                    "{\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f}}", icon, kelvin);
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/img/w/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String code = path.substring("/img/w/".length()).replace(".png", "");
            // Clear is yellow, clouds grey, snow light blue, anything else a colour from the code;
            // a night code is darker.
            Color color = code.startsWith("01") ? new Color(0xF5C518)
                    : code.startsWith("04") ? new Color(0x9E9E9E)
                    : code.startsWith("13") ? new Color(0xB3E5FC)
                    : new Color(code.hashCode() & 0xFFFFFF);
            if (code.endsWith("n")) color = color.darker();
            BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 50; x++)
                for (int y = 0; y < 50; y++)
                    image.setRGB(x, y, color.getRGB());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        });
        server.start();
        System.out.println("Weather stand-in listening on port " + args[0]);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
