// Stand-in for the pay platform's verify server: it cannot verify a Google purchase, so it always answers
// unpaid (code 102) in PayResultMessage's shape. Start: java stubs/PayServer.java [port]  (127.0.0.1:8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PlatformPay/googlePay/verifyPurchase", PayServer::verifyPurchase);
        server.start();
    }

    private static void verifyPurchase(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[1].isEmpty()) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String message = "order " + form.get("googleOrderId") + " not verified";
        for (String field : new String[]{"googleOrderId", "originalJson", "userId", "appId"}) {
            message = form.containsKey(field) ? message : "missing " + field;
        }
        byte[] reply = ("{\"code\":102,\"message\":\"" + message.replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
