package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the cloud API design service: an HTTPS server on 127.0.0.1:443 that answers GET
 * &lt;path&gt; with the file &lt;data folder&gt;&lt;path&gt;.json, 404 where there is none, and 401 when the
 * Authorization header is not "Bearer &lt;token&gt;". Its key is the default SSL context's
 * (javax.net.ssl.keyStore). Arguments: the data folder and the token.
 */
public final class CloudService {

    private CloudService() {
    }

    public static HttpsServer start(Path data, String token) throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = data.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
            int status = !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                    : Files.isRegularFile(file) ? 200 : 404;
            byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        start(Path.of(args[0]), args[1]);
        System.out.println("Serving " + args[0] + " on https://app.localhost");
    }
}
