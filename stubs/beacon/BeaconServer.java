// Stand-in of the beacon server that CoronaBeacon posts to (the real one can't be had here).
// Start it with: java stubs/beacon/BeaconServer.java 8085
package beacon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Receives beacons on loopback, hands each body on and answers 200 with a short JSON body. */
public class BeaconServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "8085"), System.out::println);
        System.out.println("beacon server on http://localhost:" + server.getAddress().getPort() + "/beacon");
    }

    /** Starts a receiver on the port (0: any free one). */
    public static HttpServer start(int port, Consumer<String> onBeacon) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/beacon", exchange -> {
            onBeacon.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
