// Stand-in for the two outside services that the SDK calls by fixed addresses: the tracking
// service and the geo-IP lookup (http://freegeoip.net/json/). It is reached as an HTTP proxy, through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, and listens on loopback only.
// Run alone: java stubs/standin/ServiceStandIn.java PORT ADDRESS=COUNTRY...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServiceStandIn {

    public static void main(String[] args) throws IOException {
        Map<String, String> countries = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            countries.put(entry[0], entry[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), countries, System.out);
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Answers a geo-IP request with the country that countries gives for the caller's address
     * (404 without one) and a tracking request with 200, printing one line for each to out.
     */
    public static HttpServer start(int port, Map<String, String> countries, PrintStream out)
            throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            if ("freegeoip.net".equals(uri.getHost()) && "/json/".equals(uri.getPath())) {
                String country = countries.get(ip);
                out.println("geo " + ip + " country_code=" + country);
                reply(exchange, country == null ? 404 : 200, country == null ? ""
                        : "{\"ip\":\"" + ip + "\",\"country_code\":\"" + country + "\"}");
            } else if (uri.getPath().endsWith("/Track.asmx/PushEvent")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                StringBuilder line = new StringBuilder("track");
                for (String key : new String[] {"ecode", "partner", "country", "device", "os", "domain"}) {
                    line.append(' ').append(key).append('=').append(query.get(key));
                }
                out.println(line);
                reply(exchange, 200, "");
            } else {
                reply(exchange, 404, "");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
