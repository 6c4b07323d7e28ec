package com.dorrinia.workspace;

import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * The web app (src/main/webapp with the classes on the class path) in embedded Jetty on a free
 * port of 127.0.0.1, its home directory (system property workspace.home) a new temp folder unless
 * one is given. Servers may start one after another in one JVM, not side by side. Usage:
 * <pre>
 * TestServer server = TestServer.start();
 * JSONObject info = server.admin().result("Server.getProductInfo", null);
 * server.stop();
 * </pre>
 */
public class TestServer {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin-secret";

    private final File home;
    private final Server jetty;
    private final WebAppContext webApp;
    private Client admin;

    private TestServer(File home) throws Exception {
        this.home = home;
        System.setProperty(Configuration.HOME_PROPERTY, home.getAbsolutePath());
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);
        webApp = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
        webApp.setParentLoaderPriority(true);
        webApp.setTempDirectory(new File(home, "tmp"));
        jetty.setHandler(webApp);
        jetty.start();
        if (webApp.getUnavailableException() != null) {
            jetty.stop();
            throw new IllegalStateException("The web app did not start", webApp.getUnavailableException());
        }
    }

    /** Starts a server with a new, empty home directory (deleted when the JVM exits). */
    public static TestServer start() throws Exception {
        File home = Files.createTempDirectory("workspace-home").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(home)));
        return start(home);
    }

    /** Starts a server over the given home directory. */
    public static TestServer start(File home) throws Exception {
        return new TestServer(home);
    }

    /** Stops the server and starts it again over the same home (on another port). */
    public TestServer restart() throws Exception {
        stop();
        return start(home);
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    public File getHome() {
        return home;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + path;
    }

    /** An object of the running web app's injector, e.g. its Configuration or Database. */
    public <T> T getInstance(Class<T> type) {
        return ((Injector) webApp.getServletContext().getAttribute(Injector.class.getName())).getInstance(type);
    }

    /** A client with a web session of its own, not logged in. */
    public Client client() {
        return new Client();
    }

    /**
     * A client logged in as the first administrator (FULL_ADMIN ADMIN / ADMIN_PASSWORD), created
     * through Setup.createAdmin unless an administrator exists.
     */
    public Client admin() throws IOException {
        if (admin == null) {
            Client client = new Client();
            client.call("Setup.createAdmin", new JSONObject().put("userName", ADMIN).put("password", ADMIN_PASSWORD));
            client.login(ADMIN, ADMIN_PASSWORD);
            admin = client;
        }
        return admin;
    }

    /** Makes requests with its own session cookie. */
    public class Client {

        private String cookie;

        /** Calls the admin API (/admin/api); returns the answer: {id, result} or {id, error: {code, message}}. */
        public JSONObject call(String method, JSONObject params) throws IOException {
            return call("/admin/api", method, params);
        }

        /** Calls the JSON-RPC API at the path, e.g. /api/client. */
        public JSONObject call(String path, String method, JSONObject params) throws IOException {
            JSONObject request = new JSONObject().put("id", 1).put("method", method).put("params", params == null ? new JSONObject() : params);
            HttpURLConnection con = send("POST", path, request.toString().getBytes(StandardCharsets.UTF_8));
            if (con.getResponseCode() != 200) {
                throw new IOException(method + ": HTTP " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }

        /** The result of an admin API call (null for a call without one); AssertionError on an error. */
        public JSONObject result(String method, JSONObject params) throws IOException {
            JSONObject answer = call(method, params);
            if (answer.has("error")) {
                throw new AssertionError(method + ": " + answer.get("error"));
            }
            return answer.optJSONObject("result");
        }

        public void login(String userName, String password) throws IOException {
            result("Session.login", new JSONObject().put("userName", userName).put("password", password));
        }

        /**
         * Sends a request (redirects not followed) with this client's session cookie.
         * @param body sent when not null
         * @param headers name, value, name, value...
         */
        public HttpURLConnection send(String httpMethod, String path, byte[] body, String... headers) throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(httpMethod);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            for (int i = 0; i < headers.length; i += 2) {
                con.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            String setCookie = con.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                cookie = setCookie.split(";", 2)[0];
            }
            return con;
        }
    }
}
