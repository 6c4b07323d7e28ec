/*
 * Tests DirectoryServiceManager through a real Guice injector over a temporary home, against an
 * UnboundID in-memory LDAP server holding entries shaped like Active Directory ones. setUp starts
 * the directory, points workspace.home at a new folder, initializes the database and writes the
 * directory settings. tearDown stops the manager, the database and the directory, then deletes the
 * folder. The static helpers build directory entries and matching local users or groups whose
 * directory UUID comes from the same objectGUID bytes, so the sync can pair them;
 * DirectoryMigrationTest reuses them. Tests either let the scheduled sync run and wait on the
 * manager's status, or call syncGroup and syncUser inside a transaction.
 */
package com.dorrinia.workspace.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams.Format;
import com.dorrinia.workspace.modules.ServicesModule;
import com.dorrinia.workspace.utils.Status;
import com.dorrinia.workspace.utils.TransactionUnit;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Synchronization against an in-memory directory holding Active Directory-like entries.
 */
public class DirectorySyncTest {

    /**
     * Root entry of the directory and also the baseDn the sync searches.
     */
    static final String BASE = "DC=example,DC=com";
    /**
     * modifyTimestamp values: the incremental test expects entries stamped NEW to be picked up
     * after ANCHOR and entries stamped OLD to be left alone.
     */
    static final String OLD = "20200101000000.0Z";
    static final String NEW = "20300101000000.0Z";
    /**
     * Stored as the last sync time by configure; a failed sync must leave it unchanged.
     */
    static final Date ANCHOR = new Date(1735689600000L); // 2025-01-01

    InMemoryDirectoryServer ldap;
    File home;
    Injector injector;
    Configuration configuration;
    Database database;
    DirectoryServiceManager manager;

    /** Starts the directory without schema checks, so entries may carry any attribute. */
    static InMemoryDirectoryServer startLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("CN=admin", "secret");
        // Without a schema, attributes such as objectGUID and thumbnailPhoto need no definitions;
        // without generated operational attributes, the modifyTimestamp given in entry stays as
        // written.
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        // Port 0 takes a free loopback port, read back later with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry must exist before any child is added under it.
        ldap.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ldap.startListening();
        return ldap;
    }

    static void configure(Configuration configuration, int port) {
        // Key and value pairs for the directory settings table; tests that need a scheduled run
        // lower syncInterval afterwards.
        String[] settings = {"type", "activedirectory", "enabled", "true", "url", "ldap://127.0.0.1:" + port,
            "bindDn", "CN=admin", "password", "secret", "baseDn", BASE, "domain", "example.com", "syncInterval", "3600"};
        for (int i = 0; i < settings.length; i += 2) {
            configuration.setProperty(DirectoryServiceConfig.TABLE, settings[i], settings[i + 1]);
        }
        // Gives incremental searches a fixed starting point that tests can compare against.
        new DirectoryServiceConfig(configuration).setLastSyncTime(ANCHOR);
    }

    @Before
    public void setUp() throws Exception {
        ldap = startLdap();
        home = Files.createTempDirectory("directory").toFile();
        // Set before the injector is created so its services use the temporary home.
        System.setProperty("workspace.home", home.getPath());
        injector = Guice.createInjector(new ServicesModule());
        configuration = injector.getInstance(Configuration.class);
        database = injector.getInstance(Database.class);
        database.init();
        configure(configuration, ldap.getListenPort());
        manager = injector.getInstance(DirectoryServiceManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the manager before the database it works on.
        manager.shutdown();
        database.shutdown();
        ldap.shutDown(true);
        FileUtils.deleteQuietly(home);
    }

    void set(String key, String value) {
        configuration.setProperty(DirectoryServiceConfig.TABLE, key, value);
    }

    /** Adds an entry; its objectGUID is its name padded to 16 bytes. */
    static void entry(InMemoryDirectoryServer ldap, String cn, String objectClass, String modified, String... attributes) throws Exception {
        Entry e = new Entry("CN=" + cn + "," + BASE);
        e.addAttribute("objectClass", "top", objectClass);
        e.addAttribute("cn", cn);
        e.addAttribute("sAMAccountName", cn);
        e.addAttribute("objectGUID", guid(cn));
        e.addAttribute("modifyTimestamp", modified);
        for (int i = 0; i < attributes.length; i += 2) {
            e.addAttribute(attributes[i], attributes[i + 1]);
        }
        ldap.add(e);
    }

    static byte[] guid(String cn) {
        // Pads the name with underscores to 16 ASCII bytes; for example, bob becomes bob plus 13
        // underscores, and a name longer than 16 keeps its full length.
        return String.format("%-16s", cn).replace(' ', '_').getBytes(StandardCharsets.US_ASCII);
    }

    static String dn(String cn) {
        return "CN=" + cn + "," + BASE;
    }

    /** Saves a local user or group; imported ones carry the directory UUID and domain. */
    static <T extends UserBase> T local(Database database, T base, String name, boolean imported, UserBase... memberOf) {
        // Users get the full name "<name> local", which shows whether a sync overwrote it.
        if (base instanceof User) {
            ((User) base).setUserName(name);
            ((User) base).setFullName(name + " local");
        } else {
            ((UserGroup) base).setGroupName(name);
        }
        // Only imported bases get the domain and the UUID built from guid(name), the same bytes
        // their directory entry carries.
        if (imported) {
            base.setDomainName("example.com");
            base.setDirectoryUuid(DirectoryUserBase.guidToUuid(guid(name)));
        }
        Session session = database.getFreshSession();
        session.beginTransaction();
        session.save(base);
        // Each group is merged into this session before the base is added to its members, so a
        // group saved in an earlier session can still take the member.
        for (UserBase group : memberOf) {
            ((UserGroup) session.merge(group)).getMembers().add(base);
        }
        database.commitTransaction();
        return base;
    }

    static <T extends UserBase> T load(Database database, Class<T> type, String name) {
        Session session = database.getFreshSession();
        try {
            // Looks the base up by userName for users and by groupName for groups; only one row
            // may match.
            T found = type.cast(session.createCriteria(type)
                    .add(Restrictions.eq(type == User.class ? "userName" : "groupName", name)).uniqueResult());
            // Touching the collections loads them before the session ends, so callers can read
            // memberships afterwards.
            found.getMemberOf().size();
            if (found instanceof UserGroup) {
                ((UserGroup) found).getMembers().size();
            }
            return found;
        } finally {
            database.commitTransaction();
        }
    }

    static TreeSet<String> names(Iterable<? extends UserBase> bases) {
        TreeSet<String> names = new TreeSet<String>();
        for (UserBase base : bases) {
            // A TreeSet keeps the names sorted and free of duplicates, so sets compare regardless
            // of order.
            names.add(base.getName());
        }
        return names;
    }

    void waitFor(Status.State state) throws InterruptedException {
        Status.State seen = null;
        // Polls the manager's status up to 200 times at 100 ms, about 20 seconds, then asserts on
        // the last state seen.
        for (int i = 0; i < 200 && (seen = manager.get().getStatus().getState()) != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, seen);
    }

    @Test
    public void scheduledIncrementalSyncUpdatesChangedEntries() throws Exception {
        // Only the length of these bytes is checked after the sync.
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        entry(ldap, "alice", "user", NEW, "displayName", "Alice Dir", "mail", "alice@example.com", "memberOf", dn("team"));
        // The photo is added through modify because entry takes only string values.
        ldap.modify(dn("alice"), new Modification(ModificationType.ADD, "thumbnailPhoto", photo));
        entry(ldap, "bob", "user", OLD, "displayName", "Bob Dir", "memberOf", dn("team"));
        entry(ldap, "carol", "user", OLD, "displayName", "Carol Dir");
        // team changed and lists alice and bob, although bob's own entry is stamped OLD.
        entry(ldap, "team", "group", NEW, "member", dn("alice"), "member", dn("bob"), "mail", "team@example.com");
        for (int i = 0; i < 500; i++) { // team comes on the second page of changed groups
            entry(ldap, "g" + i, "group", NEW);
        }
        UserGroup team = local(database, new UserGroup(), "team", true);
        User alice = local(database, new User(), "alice", true);
        local(database, new User(), "bob", true);
        // Locally carol is in team; the sync must replace her with the directory's alice and bob.
        local(database, new User(), "carol", true, team);
        set("syncInterval", "2");

        // init starts the scheduled sync, waitFor blocks until it finishes, and shutdown stops
        // further runs before the checks.
        manager.init();
        waitFor(Status.State.FINISHED);
        manager.shutdown();

        alice = load(database, User.class, "alice");
        assertEquals("Alice Dir", alice.getFullName());
        assertEquals("alice@example.com", alice.getEmailAddress());
        // bob's entry is stamped OLD, so his local full name stays.
        assertEquals("bob local", load(database, User.class, "bob").getFullName());
        team = load(database, UserGroup.class, "team");
        assertEquals("team@example.com", team.getEmailAddress());
        // carol leaves team and bob joins, even though only the team entry changed.
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "bob")), names(team.getMembers()));
        // The thumbnail is stored as alice's picture in the DIRECTORY format.
        assertEquals(photo.length, injector.getInstance(FileStore.class)
                .getInfo(null, new OnPremiseUserPictureParams(alice.getId(), Format.DIRECTORY)).getContentLength());
        // A successful run moves the last sync time past ANCHOR.
        assertTrue(new DirectoryServiceConfig(configuration).getLastSyncTime().after(ANCHOR));
    }

    @Test
    public void unreachableServerFailsAndKeepsTheLastSyncTime() throws Exception {
        // Binding to port 0 and then closing yields a port with no listener, so the sync cannot
        // connect.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        set("url", "ldap://127.0.0.1:" + port);
        set("syncInterval", "1");
        manager.init();
        waitFor(Status.State.FAILED);
        // The failed run leaves ANCHOR as the last sync time.
        assertEquals(ANCHOR, new DirectoryServiceConfig(configuration).getLastSyncTime());
    }

    /**
     * Members of an imported group follow the directory: local and stale members leave, imported
     * users and groups the directory lists join, entries never imported are skipped.
     */
    @Test
    public void groupMembersFollowTheDirectory() throws Exception {
        // The directory's team lists alice, eve and sub; eve has no local user, carol is imported
        // but not listed, and dave is local only.
        entry(ldap, "team", "group", NEW, "member", dn("alice"), "member", dn("eve"), "member", dn("sub"));
        entry(ldap, "sub", "group", NEW, "memberOf", dn("team"));
        entry(ldap, "alice", "user", NEW, "memberOf", dn("team"));
        entry(ldap, "eve", "user", NEW, "memberOf", dn("team"));
        entry(ldap, "carol", "user", NEW);
        final UserGroup team = local(database, new UserGroup(), "team", true);
        local(database, new UserGroup(), "sub", true);
        local(database, new User(), "alice", true);
        local(database, new User(), "carol", true, team);
        local(database, new User(), "dave", false, team);
        manager.init();
        // TransactionUnit runs process in a session, so syncGroup gets a group attached to it; the
        // test expects start to return true.
        assertTrue(new TransactionUnit() {
            @Override
            protected void process(Session session) throws Exception {
                manager.get().syncGroup((UserGroup) session.get(UserGroup.class, team.getId()));
            }
        }.start());
        // After reloading, only alice and the group sub remain members.
        assertEquals(new TreeSet<String>(Arrays.asList("alice", "sub")),
                names(load(database, UserGroup.class, "team").getMembers()));
    }

    /**
     * A user's imported groups follow the directory; groups made locally keep the user, also in
     * the synced user's own set of groups.
     */
    @Test
    public void userMembershipsFollowTheDirectory() throws Exception {
        entry(ldap, "team", "group", NEW, "member", dn("alice"));
        entry(ldap, "sub", "group", NEW, "member", dn("alice"));
        entry(ldap, "old", "group", NEW);
        entry(ldap, "alice", "user", NEW, "memberOf", dn("team"), "memberOf", dn("sub"));
        UserGroup team = local(database, new UserGroup(), "team", true);
        local(database, new UserGroup(), "sub", true);
        // old exists in both places, but the directory lists no members for it.
        UserGroup old = local(database, new UserGroup(), "old", true);
        UserGroup mine = local(database, new UserGroup(), "mine", false);
        // Locally alice is in team, old and mine; the directory puts her in team and sub.
        final User alice = local(database, new User(), "alice", true, team, old, mine);
        final TreeSet<String> synced = new TreeSet<String>();
        manager.init();
        assertTrue(new TransactionUnit() {
            @Override
            protected void process(Session session) throws Exception {
                User user = (User) session.get(User.class, alice.getId());
                manager.get().syncUser(user);
                // The names are read inside the transaction, while the session is still open.
                synced.addAll(names(user.getMemberOf()));
            }
        }.start());
        // Only mine and team are required in this in-session set; the full set is checked after
        // reloading.
        assertTrue(synced.containsAll(Arrays.asList("mine", "team")));
        // After reloading, sub has been added, old is gone and mine stays.
        assertEquals(new TreeSet<String>(Arrays.asList("mine", "sub", "team")),
                names(load(database, User.class, "alice").getMemberOf()));
    }
}
