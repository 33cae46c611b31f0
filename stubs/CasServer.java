/*
 * Stand-in for a CAS server, for running the example web app and the filters against something
 * local. It is not a CAS server: it signs in whoever types a user name, keeps everything in memory
 * and answers only what the filters and cas-client-core's validation filter ask for.
 *
 *   java stubs/CasServer.java [port]      (8081 by default, bound to localhost)
 *
 * GET /cas/login            without service: 200 (what the filters' heartbeat probes);
 *                           with service: a ticket for a signed-in user, back to the service
 *                           without one for gateway=true, else a login form.
 * GET /cas/serviceValidate  the CAS 2.0 XML answer for ticket and service.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CasServer {

    private static final String COOKIE = "CASTGC";

    /** ticket -> {service, user}; a ticket is removed when it is validated. */
    private final Map<String, String[]> tickets = new HashMap<>();
    /** login cookie value -> user */
    private final Map<String, String> signedIn = new HashMap<>();
    private int ticketCounter = 0;

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        final CasServer cas = new CasServer();
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cas/login", cas::login);
        server.createContext("/cas/serviceValidate", cas::serviceValidate);
        server.start();
        System.out.println("CAS stand-in listening on http://localhost:" + port + "/cas");
    }

    private void login(HttpExchange ex) throws IOException {
        final Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        final String service = params.get("service");
        if (service == null) {
            send(ex, 200, "text/html", "<html><body>CAS stand-in is up.</body></html>");
            return;
        }
        final boolean renew = "true".equals(params.get("renew"));
        String user = params.get("username");
        if (user != null && !user.trim().isEmpty()) {
            user = user.trim();
            final String token = UUID.randomUUID().toString();
            signedIn.put(token, user);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/cas; HttpOnly");
        } else {
            user = renew ? null : signedIn.get(cookie(ex));
        }
        if (user != null) {
            // Service tickets here are sequential ST-1, ST-2 and never expire, whereas CAS issues
            // random, short-lived ones.
            final String ticket = "ST-" + (++ticketCounter);
            tickets.put(ticket, new String[] {service, user});
            redirect(ex, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        } else if ("true".equals(params.get("gateway"))) {
            redirect(ex, service);
        } else {
            send(ex, 200, "text/html", "<html><body><h1>CAS stand-in login</h1>"
                    + "<form method=\"get\" action=\"/cas/login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
                    + (renew ? "<input type=\"hidden\" name=\"renew\" value=\"true\">" : "")
                    + "User name: <input type=\"text\" name=\"username\"> <input type=\"submit\" value=\"Sign in\">"
                    + "</form></body></html>");
        }
    }

    private void serviceValidate(HttpExchange ex) throws IOException {
        final Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        final String ticket = params.get("ticket");
        final String[] issued = tickets.get(ticket);
        final String body;
        // The ticket is removed only on success, so a wrong service leaves it usable. CAS
        // invalidates a service ticket after any validation attempt, reports a service mismatch as
        // INVALID_SERVICE and missing parameters as INVALID_REQUEST rather than INVALID_TICKET,
        // and honours renew on validation, which this code ignores.
        if (issued != null && issued[0].equals(params.get("service"))) {
            tickets.remove(ticket);
            body = "<cas:authenticationSuccess><cas:user>" + escape(issued[1]) + "</cas:user></cas:authenticationSuccess>";
        } else {
            body = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + escape(String.valueOf(ticket))
                    + " not recognized</cas:authenticationFailure>";
        }
        send(ex, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
    }

    private static Map<String, String> params(String rawQuery) throws UnsupportedEncodingException {
        final Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String cookie(HttpExchange ex) {
        final String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String c : header.split(";")) {
            final String[] nv = c.trim().split("=", 2);
            if (nv.length == 2 && COOKIE.equals(nv[0])) return nv[1];
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
