/*
 * Starts a test server once, writes users, a group, three items, access rights, stories and two
 * stored files straight into its database and data directory, then runs one export through the
 * admin client before any test. The setup polls DataExport.getStatus until the run finishes,
 * checks that exactly one ZIP appeared, and parses its data.xml into a shared Document. Most tests
 * only query that Document and the open ZIP with one shared XPath. Two tests start further
 * exports: one into a blocked path, and one by calling AllDataExporter directly. The ZIP is closed
 * and the server stopped once, after all tests.
 */
package com.dorrinia.workspace.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.TestServer;
import com.dorrinia.workspace.backup.LastBackupStatus;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DataExport.* on the running server: one export of items, stories, rights, users, groups and files
 * put into the database and the data directory; the tests read its data.xml back from the ZIP.
 */
public class DataExportTest {

    private static TestServer server;
    private static TestServer.Client admin;
    private static File exportDir;
    private static ZipFile zip;
    /**
     * Parsed namespace-aware, so elements built from JSON keep the AllDataExporter.NS_JSON
     * namespace and tests match them by local-name().
     */
    private static Document xml;
    private static final XPath XPATH = XPathFactory.newInstance().newXPath();

    @BeforeClass
    public static void export() throws Exception {
        server = TestServer.start();
        admin = server.admin();
        // One fixed instant, 10^12 ms after the epoch, is used for every created and updated time.
        Timestamp ts = new Timestamp(1000000000000L);
        // Column prefix shared by the item inserts: each row closes the list itself, with or
        // without parent_id, and gives is_visible as a literal 1 or 0 after the nine placeholders.
        String item = "insert into app.items (id, type, name, item_value, layout, created_ts, updated_ts, created_by, updated_by, is_visible";
        String user = "insert into app.users (id, user_name, full_name) values (?, ?, ?)";
        Database database = server.getInstance(Database.class);
        Session session = database.getSession();
        // Rows go in through raw JDBC on the Hibernate session's connection inside one
        // transaction, committed afterwards so the export run sees all of them.
        session.beginTransaction();
        session.doWork(c -> {
            // Each row is the SQL followed by its parameters in order, and rows run top to bottom:
            // files refer to file_data rows, and items get their file_id only after their files
            // exist. User 1003 exists only in users_base and is the group team. Item 1010 links to
            // 1011, which exists, and to 1999, which does not. Item 1012 is invisible and carries
            // file 1021 and story 1042. Story 1041 is a reply to story 1040 through story_id.
            Object[][] rows = {
                {"insert into app.users_base (id, is_deleted, email_address) values (?, ?, ?)", 1001, 0, "alice@localhost"},
                {"insert into app.users_base (id, is_deleted) values (?, ?)", 1002, 1},
                {"insert into app.users_base (id) values (?)", 1003},
                {user, 1001, "alice", "Alice A"}, {user, 1002, "bob", "Bob B"},
                {"insert into app.user_groups (id, group_name) values (?, ?)", 1003, "team"},
                {"insert into app.group_members (group_id, member_id) values (?, ?)", 1003, 1001},
                {"insert into app.group_members (group_id, member_id) values (?, ?)", 1003, 1002},
                {item + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)", 1010, "page", "Home",
                    "{\"text\": \"see <a href=\\\"/#!/page-1011\\\" class=\\\"in\\\" title=\\\"US$ 5\\\">child</a>, <a title=\\\"x\\\" href='/#!/page-1999'>gone</a>\", \"n\": [1, 2], \"o\": {\"k\": null}}",
                    "{\"cols\": 2}", ts, ts, 1001, 1001},
                {item + ", parent_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 1010)", 1011, "file", "Child", null, null, ts, ts, 1001, 1002},
                {item + ", parent_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1010)", 1012, "file", "Hidden", "{\"text\": \"h\"}", null, ts, ts, 1001, 1001},
                {"insert into app.file_data (id, size) values (?, 5)", 1030}, {"insert into app.file_data (id, size) values (?, 6)", 1031},
                {"insert into app.files (id, item_id, name, created_ts, file_data_id, version) values (?, ?, ?, ?, ?, 1)", 1020, 1011, "a.txt", ts, 1030},
                {"insert into app.files (id, item_id, name, created_ts, file_data_id, version) values (?, ?, ?, ?, ?, 1)", 1021, 1012, "h.txt", ts, 1031},
                {"update app.items set file_id = ? where id = ?", 1020, 1011}, {"update app.items set file_id = ? where id = ?", 1021, 1012},
                {"insert into app.memberships (item_id, user_base_id, role) values (?, ?, ?)", 1010, 1001, "Owner"},
                {"insert into app.memberships (item_id, user_base_id, role) values (?, ?, ?)", 1010, 1002, "Editor"},
                {"insert into app.memberships (item_id, user_base_id, role) values (?, ?, ?)", 1010, 1003, "Reader"},
                {"insert into app.activities_base (id, owning_item_id, related_item_id, created_by, created_ts, text) values (?, ?, ?, ?, ?, ?)", 1040, 1010, 1011, 1001, ts, "one\n\nthree\n"},
                {"insert into app.activities_base (id, owning_item_id, story_id, created_by, created_ts, text) values (?, ?, ?, ?, ?, ?)", 1041, 1010, 1040, 1001, ts, "re"},
                {"insert into app.activities_base (id, owning_item_id, related_item_id, created_by, created_ts, text) values (?, ?, ?, ?, ?, ?)", 1042, 1010, 1012, 1001, ts, "about hidden"},
            };
            for (Object[] row : rows) {
                // JDBC parameters are 1-based, which matches the row layout with the SQL at index
                // 0 and the values from index 1 on.
                try (PreparedStatement st = c.prepareStatement((String) row[0])) {
                    for (int i = 1; i < row.length; i++) {
                        st.setObject(i, row[i]);
                    }
                    st.executeUpdate();
                }
            }
        });
        database.commitTransaction();
        File data = server.getInstance(com.dorrinia.workspace.Configuration.class).getDataDirectory();
        // The bodies go under paths named after file_data ids 1030 and 1031; the export is
        // expected to copy only the first, since the second belongs to the invisible item.
        FileUtils.writeStringToFile(new File(data, "files/30/1030"), "hello", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(data, "files/31/1031"), "secret", StandardCharsets.UTF_8);

        exportDir = new File(server.getHome(), "out");
        // set stores the target folder and export starts the run; the run is polled rather than
        // awaited, so waitFor waits for FINISHED.
        admin.result("DataExport.set", new JSONObject().put("path", exportDir.getPath()));
        admin.result("DataExport.export", null);
        assertEquals("FINISHED", waitFor("FINISHED").getString("state"));
        File[] zips = exportDir.listFiles();
        assertEquals(1, zips.length);
        // The archive name must be export_ followed by eight digits, T, six digits and Z.
        assertTrue(zips[0].getName().matches("export_\\d{8}T\\d{6}Z\\.zip"));
        zip = new ZipFile(zips[0]);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // data.xml holds the whole export; the ZIP stays open for tests that read file entries and
        // is closed in stop.
        xml = factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("data.xml")));
    }

    /**
     * Polls getStatus up to 300 times, 100 ms apart, about 30 seconds in all, and returns the last
     * status seen, so a caller's assertEquals on the state reports the real state instead of only
     * a timeout.
     */
    private static JSONObject waitFor(String state) throws Exception {
        JSONObject status = null;
        for (int i = 0; i < 300; i++) {
            status = admin.result("DataExport.getStatus", null).getJSONObject("status");
            if (status.getString("state").equals(state)) {
                break;
            }
            Thread.sleep(100);
        }
        return status;
    }

    /**
     * Evaluates the expression as a string against the whole export, so count() results come back
     * as text such as "1".
     */
    private static String text(String path) throws Exception {
        return XPATH.evaluate(path, xml);
    }

    @AfterClass
    public static void stop() throws Exception {
        // zip is still null if the setup failed before opening the archive.
        if (zip != null) {
            zip.close();
        }
        server.stop();
    }

    @Test
    public void exportWritesItemsUsersGroupsAndFiles() throws Exception {
        assertEquals("Home", text("/workspace/items/item[@id='1010']/name"));
        // Child items are nested inside their parent's items element, not listed flat.
        assertEquals("Child", text("/workspace/items/item/items/item[@id='1011']/name"));
        // The file element takes the file_data id 1030 as its id and the file name as its text.
        assertEquals("a.txt", text("//item[@id='1011']/file[@id='1030']"));
        // updatedBy names the updating user by id and full name: item 1011 was updated by 1002,
        // Bob B.
        assertEquals("Bob B", text("//item[@id='1011']/updatedBy[@id='1002']"));
        // The three rights of item 1010 come out in this order: 1001 and 1002 as users, and 1003
        // as a group because it is a row of user_groups.
        assertEquals("Owner Editor Reader", text("concat(//accessRights/user[@id='1001']/@role, ' ',"
                + " //accessRights/user[@id='1002']/@role, ' ', //accessRights/group[@id='1003']/@role)"));
        assertEquals("re", text("//story/replies/reply/text"));
        // User 1002 was inserted with is_deleted 1.
        assertEquals("true", text("/workspace/users/user[@id='1002']/@deleted"));
        // externalguest is not inserted by this setup, yet it appears among the users, marked as
        // not deleted.
        assertEquals("false", text("/workspace/users/user[name='externalguest']/@deleted"));
        assertEquals("Alice A,Bob B", text("concat(//groups/group[name='team']/members/user[@id='1001'], ',', "
                + "//groups/group[name='team']/members/user[@id='1002'])"));
        assertEquals("hello", IOUtils.toString(zip.getInputStream(zip.getEntry("files/30/1030")), StandardCharsets.UTF_8));
        assertNotNull(zip.getEntry("example.xslt"));
    }

    @Test
    public void invisibleItemsTheirFilesAndStoriesStayOut() throws Exception {
        // Item 1012 has is_visible 0: it is missing from the XML, its body 1031 is missing from
        // the ZIP, and its story 1042 is dropped. That leaves story 1040 as the only top-level
        // story of 1010, with 1041 nested as its reply.
        assertEquals("0", text("count(//item[@id='1012'])"));
        assertNull(zip.getEntry("files/31/1031"));
        assertEquals("1", text("count(//item[@id='1010']/stories/story)"));
        assertEquals("1011", text("//story/relatedItem/@id"));
    }

    @Test
    public void internalLinksAreRewrittenAndBrokenOnesKept() throws Exception {
        // The link to the existing item 1011 becomes #page-1011 and keeps its other attributes and
        // its double quotes; the link to the missing item 1999 is left exactly as written.
        assertEquals("see <a href=\"#page-1011\" class=\"in\" title=\"US$ 5\">child</a>, <a title=\"x\" href='/#!/page-1999'>gone</a>",
                text("//item[@id='1010']/value/*[local-name()='text']"));
    }

    @Test
    public void textIsSplitIntoLines() throws Exception {
        // The text "one\n\nthree\n" gives four children: one, br, br, three. Each newline between
        // lines becomes a br, and the trailing newline adds nothing.
        NodeList lines = ((Node) XPATH.evaluate("//story/text", xml, XPathConstants.NODE)).getChildNodes();
        assertEquals(4, lines.getLength());
        assertEquals("one", lines.item(0).getTextContent());
        assertEquals("br", lines.item(1).getNodeName());
        assertEquals("br", lines.item(2).getNodeName());
        assertEquals("three", lines.item(3).getTextContent());
    }

    @Test
    public void jsonBecomesElements() throws Exception {
        Node value = (Node) XPATH.evaluate("//item[@id='1010']/value", xml, XPathConstants.NODE);
        // The value element itself has no namespace; only the elements built from the JSON inside
        // it are in NS_JSON.
        assertNull(value.getNamespaceURI());
        // The array n of [1, 2] becomes two sibling elements named n, one per entry, in order.
        NodeList n = (NodeList) XPATH.evaluate("*[local-name()='n']", value, XPathConstants.NODESET);
        assertEquals(2, n.getLength());
        assertEquals(AllDataExporter.NS_JSON, n.item(0).getNamespaceURI());
        assertEquals("2", n.item(1).getTextContent());
        // Object o holds only k with a null value, and no child element is written for it.
        assertEquals("0", text("count(//item[@id='1010']/value/*[local-name()='o']/*)"));
        assertEquals("2", text("//item[@id='1010']/layout/*[local-name()='cols']"));
    }

    @Test
    public void statusAndPathFollowTheExport() throws Exception {
        // After the finished run, get reports the stored path and a status at progress 100.
        JSONObject get = admin.result("DataExport.get", null);
        assertEquals(exportDir.getPath(), get.getString("path"));
        assertEquals(100, get.getJSONObject("status").getInt("progress"));
        File blocked = new File(server.getHome(), "blocked");
        // A plain file at the target path cannot serve as the export folder, so the run must end
        // FAILED and write no data.xml. The path stays changed, so
        // packagedStylesheetAndStoppedExport sets it back before it exports.
        FileUtils.writeStringToFile(blocked, "not a folder", StandardCharsets.UTF_8);
        admin.result("DataExport.set", new JSONObject().put("path", blocked.getPath()));
        admin.result("DataExport.export", null);
        assertEquals("FAILED", waitFor("FAILED").getString("state"));
        assertFalse(new File(blocked, "data.xml").exists());
    }

    /**
     * Proxy whose isStopped returns the given flag and whose every other method returns null.
     */
    private static TaskExecutionContext context(boolean stopped) {
        return (TaskExecutionContext) Proxy.newProxyInstance(TaskExecutionContext.class.getClassLoader(),
                new Class<?>[] {TaskExecutionContext.class}, (proxy, method, args) -> method.getName().equals("isStopped") ? stopped : null);
    }

    /** The export as its task runs it: with the stylesheet packaged in a jar, and stopped. */
    @Test
    public void packagedStylesheetAndStoppedExport() throws Exception {
        AllDataExporter exporter = server.getInstance(AllDataExporter.class);
        admin.result("DataExport.set", new JSONObject().put("path", exportDir.getPath()));
        File jar = new File(server.getHome(), "classes.jar");
        // The jar holds only a stylesheet under XSLT_NAME, at the package path of AllDataExporter.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/dorrinia/workspace/export/" + AllDataExporter.XSLT_NAME));
            out.write("<xsl:stylesheet/>".getBytes(StandardCharsets.UTF_8));
        }
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // The context loader gets a null parent, so resources loaded through it come only from the
        // bootstrap loader or this jar.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, null));
        try {
            // Runs the export directly on the test thread with a context that is not stopped, so
            // it reads the stylesheet through the replaced loader.
            exporter.exportItemAllItems(null, context(false));
            assertEquals(LastBackupStatus.SUCCESSFUL, exporter.getLastExportStatus());
        } finally {
            // The original loader is restored even if the export throws, so later code does not
            // run on the jar-only loader.
            thread.setContextClassLoader(loader);
        }
        // With isStopped true, the run ends FAILED before reaching 100 percent.
        exporter.exportItemAllItems(null, context(true));
        assertEquals(LastBackupStatus.FAILED, exporter.getLastExportStatus());
        assertTrue(exporter.getPercents() < 100);
    }
}
