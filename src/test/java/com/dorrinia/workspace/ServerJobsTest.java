/*
 * Runs the server's API jobs end to end over HTTP against one TestServer shared by every test, so
 * each test starts from the state the earlier ones left. NAME_ASCENDING fixes the order. t1 has to
 * create the administrator that later admin calls rely on. By name, t2_unknownAndMalformedCalls
 * runs before t2_versionWithoutLogin. t9 restarts the server last.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.*;

import com.dorrinia.workspace.login.AdminRole;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Version.*, Setup.*, Session.* and Server.* jobs through HTTP on one server, in name order:
 * t1 sets the server up, t9 restarts it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest {

    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Reads the code of an error answer. It throws a JSONException when the answer has no error
     * object, so a call that unexpectedly succeeds fails the test.
     */
    private static String error(JSONObject answer) {
        return answer.getJSONObject("error").getString("code");
    }

    /**
     * Pairs up alternating keys and values: params("a", 1, "b", 2) gives {"a":1,"b":2}. An odd
     * count reads past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject params(Object... keyValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** Job 2, and until then every request outside the admin's paths goes to the admin. */
    @Test
    public void t1_setupLoginLogout() throws Exception {
        TestServer.Client client = server.client();
        // Before setup, a client API request is redirected to /admin/ and an asset path answers
        // 404.
        HttpURLConnection con = client.send("GET", "/api/client", null);
        assertEquals(302, con.getResponseCode());
        assertTrue(con.getHeaderField("Location").endsWith("/admin/"));
        assertEquals(404, client.send("GET", "/assets/app.js", null).getResponseCode());

        JSONObject admin = client.result("Setup.createAdmin", params("userName", TestServer.ADMIN, "password", TestServer.ADMIN_PASSWORD));
        assertEquals("FULL_ADMIN", admin.getString("adminRole"));
        // Once a FULL_ADMIN exists, SetupHandler.isDone is true, so a second createAdmin is
        // refused.
        assertEquals("INVALID_CALL", error(client.call("Setup.createAdmin", params("userName", "second", "password", "pw2"))));
        assertEquals("ACCESS_DENIED", error(client.call("Session.login", params("userName", TestServer.ADMIN, "password", "wrong"))));
        assertEquals("NOT_LOGGED_IN", error(client.call("Server.getProductInfo", null)));

        client.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        assertNotNull(client.result("Server.getProductInfo", null));
        client.result("Session.logout", null);
        assertEquals("NOT_LOGGED_IN", error(client.call("Server.getProductInfo", null)));

        // The auditor is saved through its own fresh session and transaction, then logs in over
        // HTTP like any user. AUDITOR may read product info, but setHostName answers
        // ACCESS_DENIED.
        Database database = server.getInstance(Database.class);
        Session session = database.getFreshSession();
        session.beginTransaction();
        User auditor = new User();
        auditor.setUserName("auditor");
        auditor.setFullName("Auditor");
        auditor.setPassword("pw3");
        auditor.setAdminRoleEnum(AdminRole.AUDITOR);
        session.save(auditor);
        database.commitTransaction();
        client.login("auditor", "pw3");
        assertNotNull(client.result("Server.getProductInfo", null));
        assertEquals("ACCESS_DENIED", error(client.call("Server.setHostName", params("hostName", "x.example"))));
    }

    /** Job 1. */
    @Test
    public void t2_versionWithoutLogin() throws Exception {
        TestServer.Client client = server.client();
        // The Version calls go to the client API path without a login. Their version and build
        // have to match what t3 later reads through Server.getProductInfo.
        JSONObject product = client.call("/api/client", "Version.getProductDetails", null).getJSONObject("result").getJSONObject("product");
        assertEquals("2.1.3", product.getString("displayNumber"));
        JSONObject api = client.call("/api/client", "Version.getApiVersion", null).getJSONObject("result");
        assertEquals(2171, api.getJSONObject("currentVersion").getInt("build"));
    }

    /** The servlets answer an unknown call, one out of their scope and a malformed one with an error. */
    @Test
    public void t2_unknownAndMalformedCalls() throws Exception {
        TestServer.Client client = server.client();
        assertEquals("INVALID_CALL", error(client.call("No.such", null)));
        assertEquals("INVALID_CALL", error(client.call("/api/client", "Server.getProductInfo", null)));
        // Sent raw so that params can be the number 5 instead of an object. The error answer still
        // echoes the request id 7, which lets a caller match it to its request.
        HttpURLConnection con = client.send("POST", "/admin/api", "{\"id\": 7, \"method\": \"Server.getProductInfo\", \"params\": 5}".getBytes());
        JSONObject answer = new JSONObject(IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("INVALID_PARAMETERS", error(answer));
        assertEquals(7, answer.getInt("id"));
    }

    /** Job 3. */
    @Test
    public void t3_productInfo() throws Exception {
        JSONObject info = server.admin().result("Server.getProductInfo", null).getJSONObject("info");
        assertEquals("2.1.3", info.getString("version"));
        assertEquals(2171, info.getInt("buildNumber"));
        assertEquals(server.getHome().getAbsolutePath(), info.getString("homeDirectory"));
    }

    /** Job 4: the report reaches the configuration's SMTP server; a missing field is refused. */
    @Test
    public void t4_bugReport() throws Exception {
        // dynamicPort lets GreenMail pick a free port on loopback; the port is read back below
        // with getSmtp().getPort().
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        try {
            Configuration configuration = server.getInstance(Configuration.class);
            // The mail settings are read from the Email table at send time, as MailService.send
            // does, so setting them on the running server is enough.
            configuration.setProperty("Email", "SmtpHost", "127.0.0.1");
            configuration.setProperty("Email", "SmtpPort", Integer.toString(mail.getSmtp().getPort()));
            JSONObject report = params("description", "It broke", "email", "ann@mail.example", "name", "Ann");
            // The report has no subject yet, so it is refused. put then adds subject to the same
            // object for the second call, which is accepted.
            assertEquals("INVALID_PARAMETERS", error(server.admin().call("Server.sendBugReport", report)));
            server.admin().result("Server.sendBugReport", report.put("subject", "Broken"));
            MimeMessage[] received = mail.getReceivedMessages();
            // A count of exactly one shows that the refused call sent nothing. The body starts
            // with the description, then a separator line, with CRLF line ends.
            assertEquals(1, received.length);
            assertEquals("Broken", received[0].getSubject());
            assertEquals("problem-reports@mail.example", received[0].getAllRecipients()[0].toString());
            assertTrue(((String) received[0].getContent()).startsWith("It broke\r\n---\r\n"));
        } finally {
            mail.stop();
        }
    }

    /** Job 5. */
    @Test
    public void t5_starterEditionId() throws Exception {
        Configuration configuration = server.getInstance(Configuration.class);
        // An empty id leaves the stored one in place: after T-42 and then "", License/TrialID
        // still reads T-42, the value that LicenseHolder.getLicenseId returns.
        server.admin().result("Server.setStarterEditionId", params("id", "T-42"));
        server.admin().result("Server.setStarterEditionId", params("id", ""));
        assertEquals("T-42", configuration.getProperty("License", "TrialID"));
    }

    /** Job 6: refused for a file failing verification and for a path out of the temp dir. */
    @Test
    public void t6_uploadLicense() throws Exception {
        File installed = new File(server.getHome(), "license/license.key");
        // A known license.key is put in place first, so the checks at the end can show that
        // neither refused call replaced the installed file or backed it up.
        FileUtils.writeStringToFile(installed, "installed", StandardCharsets.UTF_8);
        // An upload without an admin login is refused with 403. The admin's upload answers with
        // the file id as its whole body.
        assertEquals(403, server.client().send("POST", "/admin/upload", "x".getBytes()).getResponseCode());
        HttpURLConnection con = server.admin().send("POST", "/admin/upload", "new license".getBytes());
        String fileId = IOUtils.toString(con.getInputStream(), StandardCharsets.UTF_8);
        // The uploaded bytes are not a valid license, so installing them fails. A fileId that
        // climbs out of the upload folder is refused as a parameter.
        assertEquals("OPERATION_FAILED", error(server.admin().call("Server.uploadLicense", params("fileId", fileId))));
        assertEquals("INVALID_PARAMETERS", error(server.admin().call("Server.uploadLicense", params("fileId", "../license/license.key"))));
        assertEquals("installed", FileUtils.readFileToString(installed, StandardCharsets.UTF_8));
        assertFalse(new File(server.getHome(), "license/license.old").exists());
    }

    /** Job 7: start, limit and orderBy; a logout leaves the list. */
    @Test
    public void t7_webSessions() throws Exception {
        TestServer.Client a = server.client();
        a.login(TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        server.admin();
        JSONObject all = server.admin().result("Server.getWebSessions", null);
        int total = all.getInt("totalItems");
        assertTrue(total >= 3);
        // direction -1 sorts by startTime descending. The test takes the unsorted list as oldest
        // first, so for a total of 5 the sorted order is indexes 4,3,2,1,0, and start 2 skips two
        // entries to land on index 2, which is total - 3.
        JSONObject query = params("start", 2, "limit", 1, "orderBy", new JSONArray().put(params("columnName", "startTime", "direction", -1)));
        JSONObject paged = server.admin().result("Server.getWebSessions", params("query", query));
        JSONArray page = paged.getJSONArray("list");
        assertEquals(1, page.length());
        assertEquals(total, paged.getInt("totalItems"));
        // sorted first, then paged: the third newest
        assertEquals(all.getJSONArray("list").getJSONObject(total - 3).getString("id"), page.getJSONObject(0).getString("id"));
        JSONObject desc = params("orderBy", new JSONArray().put(params("columnName", "startTime", "direction", -1)));
        // With no start or limit, the descending list begins with the newest session, which is the
        // last one of the unsorted list.
        assertEquals(all.getJSONArray("list").getJSONObject(total - 1).getString("id"),
            server.admin().result("Server.getWebSessions", params("query", desc)).getJSONArray("list").getJSONObject(0).getString("id"));
        a.result("Session.logout", null);
        // Logging out client a ends its web session, so the count drops by exactly one.
        assertEquals(total - 1, server.admin().result("Server.getWebSessions", null).getInt("totalItems"));
    }

    /** Job 9: HTTPS redirect when configured; the Basic and session filters refuse a request without credentials. */
    @Test
    public void t8_httpsRedirectAndFilters() throws Exception {
        Configuration configuration = server.getInstance(Configuration.class);
        // The redirect applies only while RedirectToHttps is true. The finally block removes the
        // key so that the later requests stay on plain HTTP.
        configuration.setProperty("Server", "RedirectToHttps", "true");
        try {
            HttpURLConnection con = server.client().send("GET", "/admin/x?a=1", null);
            assertEquals(302, con.getResponseCode());
            assertEquals("https://127.0.0.1/admin/x?a=1", con.getHeaderField("Location"));
        } finally {
            configuration.setProperty("Server", "RedirectToHttps", null);
        }
        String good = "Basic " + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PASSWORD).getBytes());
        String bad = "Basic " + Base64.getEncoder().encodeToString((TestServer.ADMIN + ":nope").getBytes());
        TestServer.Client client = server.client();
        assertEquals(401, client.send("GET", "/file/1", null).getResponseCode());
        assertEquals(401, client.send("GET", "/file/1", null, "Authorization", bad).getResponseCode());
        // 401 without credentials or with a wrong password, and 404 with good ones: the request
        // got past the filter and found nothing at /file/1.
        assertEquals(404, client.send("GET", "/file/1", null, "Authorization", good).getResponseCode());
        // The preview path wants a logged-in session instead: an anonymous client gets 401, and
        // the admin's session gets past the filter to a 404.
        assertEquals(401, client.send("GET", "/preview/1", null).getResponseCode());
        assertEquals(404, server.admin().send("GET", "/preview/1", null).getResponseCode());
    }

    /** Job 8: the host name is reported, also after a restart. */
    @Test
    public void t9_hostNameAcrossRestart() throws Exception {
        server.admin().result("Server.setHostName", params("hostName", "ws.example"));
        assertEquals("ws.example", server.admin().result("Server.getProductInfo", null).getJSONObject("info").getString("hostName"));
        // restart returns a new TestServer. Putting it in the static field keeps stop() in the
        // after-class step aimed at the running instance, and the check below shows the host name
        // was stored.
        server = server.restart();
        assertEquals("ws.example", server.admin().result("Server.getProductInfo", null).getJSONObject("info").getString("hostName"));
    }
}
