// Stand-in for the app's API server (api.php), serving only what its operator puts in a data folder:
// act=load_gg answers notice.json, act=app_check answers version.json, any other path is served
// from the folder (the APK, the notice's url). Each request is printed.
// Run: java stubs/server/apiserver/ApiServer.java PORT DATA_FOLDER
package apiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ApiServer {

    public static HttpServer start(int port, final File data, final PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String act = query == null ? "" : query.replaceAll("^(?:.*&)?act=([^&]*).*$", "$1");
            File file = act.equals("load_gg") ? new File(data, "notice.json")
                    : act.equals("app_check") ? new File(data, "version.json")
                    : new File(data, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), System.out);
        System.out.println("serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
