/*
 * Stand-in for the vendor's graph error report server, which can't be reached from here. It is not
 * part of the app: it listens on 127.0.0.1, accepts the form that ErrorReportThread posts and
 * prints what it got, one "name=value" line per field, then a line "--".
 *
 *     java stubs/ErrorReportReceiver.java PORT      (PORT 0 takes a free port)
 *
 * It first prints the address to put in the app's "error_report_url" setting.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ErrorReportReceiver {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
            for (String field : form.split("&")) {
                out.append(URLDecoder.decode(field, StandardCharsets.UTF_8)).append('\n');
            }
            System.out.print(out.append("--\n"));
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening: http://127.0.0.1:" + server.getAddress().getPort() + "/grapherror.php");
    }
}
