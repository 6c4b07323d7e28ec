/*
 * Creates the database in a fresh server home, saves a linked set of entities, shuts down, and
 * opens the same home again. It then checks that the data was kept and that the mappings, the
 * named query, the filters and the full-text index work on it. The set is one user, a deleted
 * group holding that user, a visible page with a hidden child, a file version with its data, and a
 * membership of the group on the page.
 */
package com.dorrinia.workspace.upgrade.db;

import static org.junit.Assert.*;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.FileData;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Membership;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserGroup;

import java.util.Date;

import org.hibernate.Session;
import org.hibernate.search.Search;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's database: created from the baseline, upgraded, and mapped by the entities.
 */
public class DatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsUpgradesAndMapsTheDatabase() throws Exception {
        Configuration configuration = new Configuration(tmp.getRoot());
        Database database = new Database(configuration);
        // Runs on an empty temporary home, so init has to create the schema.
        database.init();
        Session session = database.getSession();
        session.beginTransaction();
        User user = new User();
        user.setUserName("ann");
        user.setFullName("Ann Smith");
        user.setPassword("secret");
        user.setDomainName("example.test");
        session.save(user);
        UserGroup group = new UserGroup();
        group.setGroupName("team");
        // Marked deleted so that, after reopening, the notDeletedObjects filter hides it.
        group.setDeleted(true);
        group.getMembers().add(user);
        session.save(group);
        Item page = newItem(user, null, true);
        // The child is not visible, so with visibleItems on, the page loads with no children.
        Item hidden = newItem(user, page, false);
        session.save(page);
        session.save(hidden);
        FileData data = new FileData();
        data.setSize(1);
        session.save(data);
        ItemFile file = new ItemFile();
        file.setItem(page);
        file.setFileData(data);
        file.setVersion(1);
        file.setCreatedTime(new Date());
        session.save(file);
        // The page is already saved; Hibernate picks this change up when the transaction commits.
        page.setCurrentFile(file);
        Membership membership = new Membership();
        membership.setItem(page);
        membership.setUserBase(group);
        membership.setRole("Editor");
        session.save(membership);
        database.commitTransaction();
        database.shutdown();

        // opened again: the existing database is kept
        database = new Database(configuration);
        database.init();
        session = database.getFreshSession();
        session.beginTransaction();
        session.enableFilter("notDeletedObjects");
        session.enableFilter("visibleItems");
        // uniqueResult would throw if more than one row matched; here it returns ann.
        User loaded = (User) session.getNamedQuery("remoteUsers").uniqueResult();
        assertTrue(loaded.checkPassword("secret"));
        // Password checks are case-sensitive.
        assertFalse(loaded.checkPassword("Secret"));
        assertTrue(session.createCriteria(UserGroup.class).list().isEmpty());
        // Of the two items, only the page is visible.
        assertEquals(1L, session.createQuery("select count(item) from Item item where item.visible = true").uniqueResult());
        assertEquals(data.getId(), session.createQuery("select distinct fd.id from FileData fd, ItemFile if, Item i "
                + "where i.visible = true and i.currentFile = if and if.fileData = fd").uniqueResult());
        Item root = session.get(Item.class, page.getId());
        assertTrue(root.getChildren().isEmpty());
        // Turned off so the deleted group can be reached through the membership and its member
        // checked.
        session.disableFilter("notDeletedObjects");
        Membership loadedMembership = (Membership) session.createCriteria(Membership.class).uniqueResult();
        assertEquals(loaded.getId(), ((UserGroup) loadedMembership.getUserBase()).getMembers().iterator().next().getId());
        // Forces the pending full-text index work to run before the commit.
        Search.getFullTextSession(session).flushToIndexes();
        database.commitTransaction();
        database.shutdown();
    }

    private static Item newItem(User user, Item parent, boolean visible) {
        Item item = new Item();
        item.setType("page");
        item.setParent(parent);
        item.setVisible(visible);
        item.setCreatedTime(new Date());
        item.setUpdatedTime(new Date());
        item.setCreatedBy(user);
        item.setUpdatedBy(user);
        item.setValue("{\"text\":\"hello\"}");
        return item;
    }
}
