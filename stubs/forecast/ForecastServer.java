// Stand-in for the forecast web service the app asks (it can't be had here): a small local HTTP
// server that answers GET /v1/forecast.json?q=<city>&days=<n> from stubs/forecast/cities.tsv with
// the keys the app reads. Run it from the project's root: java stubs/forecast/ForecastServer.java <port>
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ForecastServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        List<String> cities = Files.readAllLines(Paths.get("stubs/forecast/cities.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/forecast.json", exchange -> answer(exchange, cities));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, List<String> cities) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String[] city = null;
        for (String line : cities) {
            String[] columns = line.split("\t");
            if (!line.startsWith("#") && columns[0].equalsIgnoreCase(query.get("q"))) {
                city = columns;
            }
        }
        if (city == null) {
            send(exchange, 400, "{\"error\":{\"message\":\"No matching location found.\"}}");
        } else {
            send(exchange, 200, forecast(city, Integer.parseInt(query.getOrDefault("days", "1"))));
        }
    }

    static String forecast(String[] city, int days) {
        ZoneId zone = ZoneId.of(city[2]);
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
        LocalTime now = LocalTime.now(zone);
        // Day or night comes from the table's fixed sunrise and sunset against the zone's current
        // clock, the same on every date, whereas real sun times shift from day to day.
        boolean isDay = now.isAfter(LocalTime.parse(city[3], clock)) && now.isBefore(LocalTime.parse(city[4], clock));
        // All of the days entries are this one copy, with no date and the same sunrise, sunset and
        // extremes, whereas a real multi-day forecast gives each day its own date and values.
        String forecastDay = String.format(Locale.ROOT,
                "{\"astro\":{\"sunrise\":\"%s\",\"sunset\":\"%s\"},\"day\":{\"maxtemp_c\":%s,\"mintemp_c\":%s,"
                        + "\"maxtemp_f\":%.1f,\"mintemp_f\":%.1f}}",
                city[3], city[4], city[15], city[16], fahrenheit(city[15]), fahrenheit(city[16]));
        return String.format(Locale.ROOT,
                "{\"location\":{\"name\":\"%s\",\"country\":\"%s\",\"localtime_epoch\":%d,\"tz_id\":\"%s\"},"
                        + "\"current\":{\"last_updated\":\"%s\",\"temp_c\":%s,\"temp_f\":%.1f,\"feelslike_c\":%s,"
                        + "\"feelslike_f\":%.1f,\"wind_kph\":%s,\"pressure_mb\":%s,\"humidity\":%s,\"is_day\":%d,"
                        + "\"cloud\":%s,\"vis_km\":%s,\"precip_mm\":%s,\"condition\":{\"text\":\"%s\",\"code\":%s}},"
                        + "\"forecast\":{\"forecastday\":[%s]}}",
                city[0], city[1], Instant.now().getEpochSecond(), city[2],
                LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                city[5], fahrenheit(city[5]), city[6], fahrenheit(city[6]), city[7], city[8], city[9], isDay ? 1 : 0,
                city[10], city[11], city[12], city[14], city[13],
                String.join(",", Collections.nCopies(days, forecastDay)));
    }

    static double fahrenheit(String celsius) {
        return Double.parseDouble(celsius) * 9 / 5 + 32;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
