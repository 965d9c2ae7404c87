/*
 * Starts, for one runtime type, an authentication service and Payara Micro serving the WAR as two
 * child processes, and stops them again after the tests. before() picks free ports, gives both
 * processes the same gRPC port and token secret, and waits until /login answers 200. Tests then
 * drive the JSF pages at the url that before() sets, through get, post and login, using a
 * cookie-keeping client from client(). post loads the page first to read its view state, then
 * submits the form with it.
 */
package com.company.aionx.web.security;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/** The stand-in service and Payara Micro with the WAR, as the README starts them. */
public class App extends ExternalResource {

    /**
     * Captures the value attribute of the hidden input whose id ends in ViewState:0; group 1 stops
     * at the closing quote.
     */
    private static final Pattern VIEW_STATE = Pattern.compile("ViewState:0\" value=\"([^\"]*)\"");

    /**
     * Passed to Payara as aion.runtime and put into the log file names, so the logs of the two
     * runtimes don't overwrite each other.
     */
    private final String runtime;
    private final List<Process> processes = new ArrayList<>();
    /**
     * Set by before(), so get, post and login only work once the rule has started.
     */
    private String url;

    public App(String runtime) {
        this.runtime = runtime;
    }

    /** A browser on localhost, which sends Secure cookies over http too. */
    public static HttpClient client() {
        // Each call builds a new client with its own cookie store, so requests that must share a
        // session have to reuse one client.
        return HttpClient.newBuilder().cookieHandler(new CookieManager() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                return super.get(URI.create("https" + uri.toString().substring(4)), headers);
            }
        }).build();
    }

    public HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
        // headers are name/value pairs; when there are none the builder is used as is.
        return send(client, headers.length > 0 ? request.headers(headers) : request);
    }

    /** Submits the form of the page at path, with its view state. */
    public HttpResponse<String> post(HttpClient client, String path, String form, String... fields) throws Exception {
        // Loads the page with the same client, so the view state belongs to that client's session.
        // If the page holds no view state, group(1) below throws IllegalStateException.
        Matcher viewState = VIEW_STATE.matcher(get(client, path).body());
        viewState.find();
        // The form's own name as a parameter marks which form was sent, and form:submit names its
        // button. For example, form "login" with fields email=a@b gives
        // login=login&login:submit=&javax.faces.ViewState=...&login:email=a%40b.
        String body = form + "=" + form + "&" + form + ":submit=&javax.faces.ViewState=" + URLEncoder.encode(viewState.group(1), StandardCharsets.UTF_8);
        // fields come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            body += "&" + form + ":" + fields[i] + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8);
        }
        return send(client, HttpRequest.newBuilder(URI.create(url + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public HttpResponse<String> login(HttpClient client, String email, String password) throws Exception {
        return post(client, "/login", "login", "email", email, "password", password, "rememberMe", "on");
    }

    @Override
    protected void before() throws Throwable {
        String http = String.valueOf(freePort());
        // The gRPC port is also set in this JVM's properties, so code running in the test JVM that
        // reads aion.grpc.port sees the same port as both children.
        System.setProperty("aion.grpc.port", String.valueOf(freePort()));
        String grpc = "-Daion.grpc.port=" + System.getProperty("aion.grpc.port");
        String java = System.getProperty("java.home") + "/bin/java";
        url = "http://localhost:" + http + "/security";
        try {
            // ProcessBuilder runs no shell, so the java launcher itself expands the classpath
            // wildcard.
            start("service", java, "-Daion.token.secret=test", grpc, "-cp", "target/classes:target/security/WEB-INF/lib/*",
                "com.company.rightrend.server.AuthenticationServer", "stubs/users.properties");
            start("payara", java, "-Daion.token.secret=test", grpc, "-Daion.runtime=" + runtime,
                "-jar", "target/payara-micro.jar", "--nocluster", "--disablephonehome", "--port", http, "--deploy", "target/security.war");
            // Polls once a second and gives up after 300 failed tries, about five minutes.
            for (int i = 0; !ready(); i++) {
                if (i == 300) {
                    throw new IllegalStateException("Payara did not start");
                }
                Thread.sleep(1000);
            }
        } catch (Throwable e) {
            after();
            throw e;
        }
    }

    @Override
    protected void after() {
        // All processes are destroyed before any is awaited, so they shut down together and the
        // rule returns only once all of them have exited.
        processes.forEach(process -> process.destroy());
        processes.forEach(process -> process.onExit().join());
    }

    private void start(String name, String... command) throws IOException {
        // stdout and stderr go together into one file, such as target/payara-PRODUCTION.log.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/" + name + "-" + runtime + ".log")).start());
    }

    private boolean ready() throws Exception {
        try {
            // A refused connection means Payara is not listening yet; a 200 on /login means the
            // WAR is deployed.
            return get(client(), "/login").statusCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        // The client's default redirect policy does not follow redirects, which is why tests can
        // read the Location header.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed so that a child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
