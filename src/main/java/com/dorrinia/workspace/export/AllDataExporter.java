package com.dorrinia.workspace.export;

import com.google.common.io.Closeables;
import com.dorrinia.workspace.ActivityReply;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.Membership;
import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.backup.LastBackupStatus;
import com.dorrinia.workspace.backup.Scheduler;
import com.dorrinia.workspace.backup.StopableTask;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileWriter;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsOutputOption;
import de.schlichtherle.truezip.fs.FsSyncWarningException;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;
import it.sauronsoftware.cron4j.TaskExecutor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports all workspace data into the ZIP file. The ZIP file consists of three
 * parts:
 * <ul>
 * <li>The XML file stored in <code>data.xml</code> entry which contains all
 * objects (except the binary content).</li>
 * <li>Binary file contents (blobs) stored in <code>files/*</code> entries.</li>
 * <li>XSLT stylesheet <code>example.xslt</code> to format the XML file.</li>
 * </ul>
 */
@Singleton
public class AllDataExporter implements Service {

    // element names
    static final String EL_WORKSPACE = "workspace";
    static final String EL_ITEMS = "items";
    static final String EL_ITEM = "item";
    static final String EL_STORY = "story";
    static final String EL_STORIES = "stories";
    static final String EL_REPLY = "reply";
    static final String EL_REPLIES = "replies";
    static final String EL_TYPE = "type";
    static final String EL_NAME = "name";
    static final String EL_TEXT = "text";
    static final String EL_FILE = "file";
    static final String EL_RELATED_ITEM = "relatedItem";
    static final String EL_VALUE = "value";
    static final String EL_LAYOUT = "layout";
    static final String EL_CREATED_BY = "createdBy";
    static final String EL_UPDATED_BY = "updatedBy";
    static final String EL_ACCESS_RIGHTS = "accessRights";
    // element's attribute names
    static final String ATT_ID = "id";
    static final String ATT_ROLE = "role";
    static final String ATT_NAME = "name";
    static final String ATT_CREATED_TS = "createdTS";
    static final String ATT_UPDATED_TS = "updatedTS";
    // JSON namespace name and prefix (we use different namespace for any JSON values in XML)
    static final String NS_JSON = "http://workspace.vendor.example/json";
    static final String NS_JSON_PREFIX = "json";
    // XML Schema specific namesapce and prefix
    static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String NS_XSI_PREFIX = "xsi";
    // XML schema of the export file
    static final String SCHEMA_LOCATION = "http://kb.vendor.example/assets/Workspace/export.xsd";
    // XSLT stylesheet and its name
    static final String XSLT_NAME = "example.xslt";
    
    /** Storage for data */
    private final Database database;
    /** Storage for files */
    private final FileStoreOperations storeOperations;
    /** Interface for scheduling exporter tasks */
    private Scheduler scheduler;
    /** Export task that heredity from {@link Task}, included in scheduler */
    private volatile Task exportTask;
    /**
     * Indicator whether an export is in progress
     */
    volatile boolean exportInProgress;

    private final Configuration configuration;

    /** Progress of all data export */
    volatile int percents;
    /**
     * Items written and the total counted at start; together they set the first half of percents.
     */
    volatile int itemsWritten;
    volatile int itemsAll;
    
    @Inject
    public AllDataExporter(Database database, FileStoreOperations storeOperations,
                           Configuration configuration) {

        this.database = database;
        this.storeOperations = storeOperations;
        this.configuration = configuration;
        // The scheduler is created here but only started in init.
        scheduler = new Scheduler();

    }

    /**
     * Returns only top-level items. Children are reached through writeItem, and the session's
     * enabled filters also apply.
     */
    private List<Item> getAllRootItems(Session session) {
        Criteria criteria = session.createCriteria(Item.class);
        // only top-level items; children are written recursively
        criteria.add(Restrictions.isNull("parent"));
        return criteria.list();
    }

    private int countAllItems(Session session) {
        // The count uses the same visibility rule as the item walk, so it serves as the divisor
        // for item progress.
        Query countQuery = session.createQuery("select count(item) from Item item where item.visible = true");
        Number count = (Number) countQuery.uniqueResult();
        return count.intValue();
    }

    /**
     * Export all workspace data to a ZIP file.
     * 
     * @param callback progress callback, can be null
     * @param tec can control the canceled task
     */
    public void exportItemAllItems(ProgressCallback callback, TaskExecutionContext tec) {
        // A call that finds an export running performs no export. It still calls start and done so
        // that callers waiting on the callback finish. The check and the claim are one step.
        synchronized (this) {
            if (exportInProgress) {
                if (callback != null) {
                    callback.start();
                    callback.done();
                }
                return;
            }
            exportInProgress = true;
        }
        // Progress counters are reset before the callback starts so that readers never see values
        // from the previous run.
        percents = 0;
        itemsWritten = 0;
        itemsAll = 0;
        if (callback != null) {
            callback.start();
        }
        TFile zipFile = null;
        Session session = null;
        try {
            //  name ZIP File
            LogService.mainLogger().info("Export task started");
            // TConfig.push gives this export its own TrueZIP settings, and the finally block pops
            // them on every path. GROW lets entries be added to the archive without rewriting what
            // is already in it.
            TConfig config = TConfig.push();
            config.setOutputPreferences(config.getOutputPreferences().set(FsOutputOption.GROW));
            String zipName = "export_" + DateHelper.formatISOZulu(new Date()) + ".zip";
            File exportFile = new File(getExportPath(), zipName);
            // TArchiveDetector.ALL makes the ".zip" path act as an archive, and mkdirs creates it.
            // The name carries the ISO Zulu start time.
            zipFile = new TFile(exportFile, TArchiveDetector.ALL);
            zipFile.mkdirs();

            // copy an example XSLT stylesheet
            TFile dstFile = new TFile(zipFile, XSLT_NAME);
            URL xsltUrl = Thread.currentThread().getContextClassLoader().getResource("com/dorrinia/workspace/export/" + XSLT_NAME);
            TFile.cp(xsltUrl.openStream(), dstFile);
            // start a new transaction in read-only mode that will be commited when it ends
            session = database.getFreshSession();
            session.beginTransaction();
            // These filters apply to every query of this session, including the count, the root
            // item list and the file id list.
            session.enableFilter("notDeletedObjects");
            session.enableFilter("visibleItems");
            // The session is read-only and flushes only on commit, so the export never writes
            // entity changes back.
            session.setDefaultReadOnly(true);
            session.setFlushMode(FlushMode.COMMIT);
            // The count is taken before any item is written because writeItem divides by it.
            itemsAll = countAllItems(session);
            LogService.mainLogger().info("Exporting {} items.", itemsAll);
            // create XML file
            XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
            TFile xmlFile = new TFile(zipFile, "data.xml");
            TFileWriter xmlOutput = new TFileWriter(xmlFile, false, Charset.forName("utf-8"));
            IndentingXMLStreamWriter xmlw = new IndentingXMLStreamWriter(xmlof.createXMLStreamWriter(xmlOutput));
            // write headers and XML namespaces
            xmlw.writeStartDocument("utf-8", "1.0");
            // Binding the prefix first lets JSON elements use "json:" without declaring the
            // namespace on every tag. The declaration itself is written once on the root element.
            xmlw.setPrefix(NS_JSON_PREFIX, NS_JSON);  // set JSON namespace to avoid its serialization to all tags
            xmlw.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"" + XSLT_NAME + "\"");
            xmlw.writeStartElement(EL_WORKSPACE);
            xmlw.writeNamespace(NS_JSON_PREFIX, NS_JSON);
            xmlw.writeNamespace(NS_XSI_PREFIX, NS_XSI);
            xmlw.writeAttribute(NS_XSI, "schemaLocation", SCHEMA_LOCATION);
            // write items
            xmlw.writeStartElement(EL_ITEMS);
            for (Item item : getAllRootItems(session)) {
                writeItem(item, xmlw, tec, session, callback);
            }
            xmlw.writeEndElement();
            // export users and groups
            new UsersAndGroupsExporter(session, xmlw, tec, callback).export();
            // write document end
            xmlw.writeEndElement();
            xmlw.writeEndDocument();
            xmlw.close();
            xmlOutput.close();
            // collect binary files to export
            List<Long> fileDataIds = listFileIds(session);
            // commit the transaction
            database.commitTransaction();
            if (!tec.isStopped()) {
                writeFiles(fileDataIds, zipFile, callback, tec);
            }
            // A stopped export is not complete, so it is recorded as failed.
            if (tec.isStopped()) {
                throw new InterruptedException("Export stopped");
            }
            // flush and close the ZIP archive
            try {
                // umount writes the archive to disk. A sync warning still leaves a usable archive,
                // so it is not treated as a failure.
                TVFS.umount(zipFile);
            } catch (FsSyncWarningException ignored) {}
            percents = 100;
            if (callback != null) {
                callback.progress(percents);
            }
            setLastExportStatus(LastBackupStatus.SUCCESSFUL);
            LogService.mainLogger().info("Export task finished successfully");
        } catch (Exception ex) {
            if (session != null) {
               try {
                    // Rolling back here must not hide the original exception, so its own failure
                    // is only logged.
                    database.rollbackTransaction();
                } catch (Exception e) {
                    LogService.mainLogger().error("Backup database transaction rollback failed", e);
                }
            }
            setLastExportStatus(LastBackupStatus.FAILED);
            try {
                // umount runs even on failure so that the partially written archive is released.
                if (zipFile != null) {
                    TVFS.umount(zipFile);
                }
            } catch (FsSyncWarningException e) {
            } catch (Exception e) {
                LogService.mainLogger().warn("Failed to umount export ZIP file", e);
            }
            LogService.mainLogger().error("Export data failed", ex);
        } finally {
            TConfig.pop();
            // These run in finally so that a later export can start and the callback always gets
            // done, even after an error.
            exportInProgress = false;
            if (callback != null) {
                callback.done();
            }
        }
    }

    /**
     * List all files that will be exported
     */
    private List<Long> listFileIds(Session session) {
        // distinct writes a blob shared by several items only once. Only the current file of each
        // visible item is exported.
        final Query query = session.createQuery("select distinct fd.id from FileData fd, ItemFile if, Item i where i.visible = true and i.currentFile = if and if.fileData = fd");
        return query.list();
    }

    /**
     * Add binary files into the ZIP file.
     * 
     * @param fileDataIds ids of binary files to export
     * @param zipFile zip file to store export into
     * @param callback progress callback, can be null
     * @param tec can control the canceled task
     * @throws InterruptedException this thread was interrupted
     */
    private void writeFiles(List<Long> fileDataIds, TFile zipFile, ProgressCallback callback, TaskExecutionContext tec)
                throws InterruptedException {
        int count = fileDataIds.size();
        int written = 0;
        LogService.backupDebugLogger().debug("Number of files to export: {}", count);
        // write binary files
        for (Long fileDataId : fileDataIds) {
            // A stop request ends the copy early. Files already copied stay in the archive.
            if (tec.isStopped()) {
                break;
            }
            FileStoreItem srcFile = null;
            InputStream srcFileStream = null;
            try {
                srcFile = storeOperations.get(new FileParams(fileDataId));
                // write only when the file really exists
                if (srcFile.exists()) {
                    srcFileStream = srcFile.getContent().getInput();
                    // Entries are spread across up to 100 folders by the id modulo 100. For
                    // example, id 1234 is stored as files/34/1234.
                    TFile dstFile = new TFile(zipFile, String.format("files/%d/%d", fileDataId % 100 , fileDataId));
                    TFile.cp(srcFileStream, dstFile);
                } else { // skip not-existing files to continue with the next file
                    LogService.mainLogger().warn("Cannot export file {}, the file doesn't exist ({})", fileDataId, srcFile.getPath());
                }
            } catch (Exception ex) { // skip files to continue with the next file
                LogService.mainLogger().warn(String.format("Cannot export file %d, path %s",
                    fileDataId, (srcFile != null ? srcFile.getPath() : "<unknown>")), ex);
            } finally {
                // The stream and the store item are closed quietly for every file, whether or not
                // it was copied.
                Closeables.closeQuietly(srcFileStream);
                Closeables.closeQuietly(srcFile);
                written++;
            }
            // Copying files fills the second half. For example, 3 of 4 files gives (int)(0.75 *
            // 50) + 50 = 87. A failed or missing file still counts, so progress can reach 100.
            percents = (int) ((float) written / count * 50.0) + 50;
            if (callback != null) {
                callback.progress(percents);
            }
        }
    }

    private void writeItem(Item item, XMLStreamWriter xmlw,
            TaskExecutionContext tec, Session session, ProgressCallback callback)
                throws InterruptedException, XMLStreamException {
        // A stop request is checked once per item, so a stopped walk writes no further items or
        // subtrees.
        if (tec.isStopped()) {
            return;
        }
        xmlw.writeStartElement(EL_ITEM);
        xmlw.writeAttribute(ATT_ID, Long.toString(item.getId()));
        xmlw.writeAttribute(ATT_CREATED_TS, Long.toString(item.getCreatedTime().getTime()));
        xmlw.writeAttribute(ATT_UPDATED_TS, Long.toString(item.getUpdatedTime().getTime()));
        // write item properties
        xmlw.writeStartElement(EL_TYPE);
        xmlw.writeCharacters(item.getType());
        xmlw.writeEndElement();
        if (item.getName() != null) {
            xmlw.writeStartElement(EL_NAME);
            xmlw.writeCharacters(item.getName());
            xmlw.writeEndElement();
        }
        if (item.getLayout() != null) {
            // An unparsable layout is dropped and the rest of the item is still written.
            try {
                JSONObject layoutJson = new JSONObject(item.getLayout());
                writeJson(null, EL_LAYOUT, layoutJson, xmlw);
            } catch (JSONException ex) {
                // Invalid layout JSON, skip layout
            }
        }
        // write the value JSON with internal links replaced
        JSONObject jsonValue = item.getValueJSON();
        // Only the "text" field is rewritten. A value without it is written as it is.
        if (jsonValue != null) {
            try { // replace internal links
                String text = jsonValue.getString("text");
                jsonValue.put("text", replaceTextLinks(text, item, session));
            } catch (JSONException ex) {
                // doesn't have text attribute
            }
            writeJson(null, EL_VALUE, jsonValue, xmlw);
        }
        ItemFile itemFile = item.getCurrentFile();
        if (itemFile != null) {
            long fileDataId = itemFile.getFileData().getId();
            xmlw.writeStartElement(EL_FILE);
            xmlw.writeAttribute(ATT_ID, Long.toString(fileDataId));
            xmlw.writeCharacters(itemFile.getName());
            xmlw.writeEndElement();
        }
        xmlw.writeStartElement(EL_CREATED_BY);
        xmlw.writeAttribute(ATT_ID, Long.toString(item.getCreatedBy().getId()));
        xmlw.writeCharacters(item.getCreatedBy().getFullName());
        xmlw.writeEndElement();
        xmlw.writeStartElement(EL_UPDATED_BY);
        xmlw.writeAttribute(ATT_ID, Long.toString(item.getUpdatedBy().getId()));
        xmlw.writeCharacters(item.getUpdatedBy().getFullName());
        xmlw.writeEndElement();
        writeAccessRight(item, xmlw, session);
        // write children items
        Set<Item> children = item.getChildren();
        // Children are written before stories, nested inside the parent item element.
        if (!children.isEmpty()) {
            xmlw.writeStartElement(EL_ITEMS);
            for (Item child : children) {
                writeItem(child, xmlw, tec, session, callback);
            }
            xmlw.writeEndElement();
        }
        // write stories and replies
        Criteria crit = session.createCriteria(ActivityStory.class);
        crit.add(Restrictions.eq("owningItem.id", item.getId()));
        List<ActivityStory> activities = crit.list();
        if (!activities.isEmpty()) {
            xmlw.writeStartElement(EL_STORIES);
            for (ActivityStory story : activities) {
                Item relatedItem = story.getRelatedItem();
                // Stories whose related item is invisible are dropped here. writeStoryAndReplies
                // relies on this.
                if (relatedItem == null || relatedItem.isVisible()) {
                    writeStoryAndReplies(story, xmlw);
                } // skip stories with invisible related item
            }
            xmlw.writeEndElement();
        }
        // end of item
        xmlw.writeEndElement();
        itemsWritten++;
        // Writing items fills the first half of the progress range. For example, 30 of 120 items
        // gives (int)(0.25 * 50) = 12.
        percents = (int) ((float) itemsWritten / itemsAll * 50.0);
        if (callback != null) {
            callback.progress(percents);
        }
        // Debug output is limited to once every 100 items.
        if (itemsWritten % 100 == 0) {
            LogService.backupDebugLogger().debug("Export: {} items written", itemsWritten);
        }
    }

    /**
     * Generates an XML representation of JSONObject.
     * @param ns Element name namespace. Can be null.
     * @param name Element name. Cannot be null.
     * @param value Value - JSONObject, JSONArray or JSONArray item.
     * @param xmlw Valid XMLStreamWriter. Cannot be null.
     */
    private void writeJson(String ns, String name, Object value, XMLStreamWriter xmlw)
                    throws XMLStreamException {
        try {
            // Objects become elements holding one child per key. Arrays repeat the element name
            // once per entry, and JSONObject.NULL writes nothing. For example, {"a":[1,2]} gives
            // <json:a>1</json:a><json:a>2</json:a>.
            if (value instanceof JSONObject) {
                // create element if is JSONObject
                if (ns == null) {
                    // Only the top-level call passes a null namespace, so the layout and value
                    // roots stay unqualified.
                    xmlw.writeStartElement(name);
                } else {
                    xmlw.writeStartElement(ns, name);
                }
                // generate all child elements
                JSONObject json = (JSONObject) value;
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    writeJson(NS_JSON, key, json.get(key), xmlw);
                }
                xmlw.writeEndElement();
            } else if (value instanceof JSONArray) {
                // duplicate element if array
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    writeJson(NS_JSON, name, array.get(i), xmlw);
                }
            } else if (! JSONObject.NULL.equals(value)) {
                // create element for any remaining value
                if (ns == null) {
                    xmlw.writeStartElement(name);
                } else {
                    xmlw.writeStartElement(ns, name);
                }
                xmlw.writeCharacters(value.toString());
                xmlw.writeEndElement();
            }
        } catch (JSONException ex) {
            // A JSON error here only loses the current fragment. The XML written so far stays
            // balanced only if no element was left open.
            LogService.backupDebugLogger().debug("Json error", ex);
        }
    }

    /**
     * Replace internal link to item IDs.
     * 
     * @param text source text
     * @param currentItem item that contains text
     * @param session session used to look up linked items
     * @return text with changed link IDs
     */
    private String replaceTextLinks(String text, Item currentItem, Session session) {
        Matcher m = DemoContentImporter.workspaceLinkPattern.matcher(text);
        StringBuffer replText = new StringBuffer();
        while (m.find()) {
            // Only one of groups 2 to 4 holds the linked id. Groups 1 and 5 carry the link's other
            // attributes, which are kept around the rewritten href.
            String linkedItemIdStr = null;
            // the linked item id is in the first matching group of 2 to 4
            for (int i = 2; i <= 4; i++) {
                linkedItemIdStr = m.group(i);
                if (linkedItemIdStr != null) {
                    break;
                }
            }
            long linkedItemId = Long.parseLong(linkedItemIdStr);
            Item linkedItem = session.get(Item.class, linkedItemId);
            // A broken link is not replaced. The next appendReplacement or appendTail copies its
            // original text through unchanged.
            if (linkedItem == null) {
                // display warning if the link is broken
                String currentItemName = currentItem.getName();
                LogService.backupDebugLogger().debug(String.format(
                        "Subitem '%s' (id=%d): Link '%s' is broken",
                        (currentItemName != null) ? currentItemName : "",
                        currentItem.getId(), m.group()));
            } else {
                String replLink = String.format("<a%s href=\"#page-%d\"%s>", m.group(1), linkedItem.getId(), m.group(5));
                m.appendReplacement(replText, Matcher.quoteReplacement(replLink));
            }
        }
        m.appendTail(replText);
        return replText.toString();
    }

    /**
     * Write item permission into XML.
     */
    private void writeAccessRight(Item item, XMLStreamWriter xmlw, Session session) throws XMLStreamException {
        // disable deleted filter to show even "deleted" groups and users
        session.disableFilter("notDeletedObjects");
        // find all permissions
        Criteria membershipCriteria = session.createCriteria(Membership.class);
        membershipCriteria.add(Restrictions.eq("item", item));
        List<Membership> memberships = membershipCriteria.list();
        if (!memberships.isEmpty()) {
            xmlw.writeStartElement(EL_ACCESS_RIGHTS);
            for (Membership membership : memberships) {
                UserBase userBase = membership.getUserBase();
                if (userBase instanceof User) {
                    xmlw.writeStartElement("user");
                } else {
                    xmlw.writeStartElement("group");
                }
                xmlw.writeAttribute(ATT_ID, Long.toString(userBase.getId()));
                xmlw.writeAttribute(ATT_ROLE, membership.getRole());
                xmlw.writeCharacters(userBase.getFullName());
                xmlw.writeEndElement();
            }
            xmlw.writeEndElement();
        }
        session.enableFilter("notDeletedObjects");
    }

    /**
     * Writes activity story with its replies into XML.
     */
    private void writeStoryAndReplies(ActivityStory story, XMLStreamWriter xmlw)
            throws XMLStreamException {

        xmlw.writeStartElement(EL_STORY);
        xmlw.writeAttribute(ATT_CREATED_TS, Long.toString(story.getCreatedTime().getTime()));
        xmlw.writeStartElement(EL_CREATED_BY);
        xmlw.writeAttribute(ATT_ID, Long.toString(story.getCreatedBy().getId()));
        xmlw.writeCharacters(story.getCreatedBy().getFullName());
        xmlw.writeEndElement();
        writeTextLines(story.getText(), xmlw);
        Item relatedItem = story.getRelatedItem();
        // Related items that reach this point are always visible, because writeItem filtered the
        // others.
        if (relatedItem != null) { // invisible related items were skipped in writeItem
            long originalId = relatedItem.getId();
            xmlw.writeStartElement(EL_RELATED_ITEM);
            xmlw.writeAttribute(ATT_ID, Long.toString(originalId));
            xmlw.writeEndElement();
        }
        Set<ActivityReply> replies = story.getComments();
        if (!replies.isEmpty()) {
            xmlw.writeStartElement(EL_REPLIES);
            for (ActivityReply reply : replies) {
                xmlw.writeStartElement(EL_REPLY);
                xmlw.writeAttribute(ATT_CREATED_TS, Long.toString(reply.getCreatedTime().getTime()));
                xmlw.writeStartElement(EL_CREATED_BY);
                xmlw.writeAttribute(ATT_ID, Long.toString(reply.getCreatedBy().getId()));
                xmlw.writeCharacters(reply.getCreatedBy().getFullName());
                xmlw.writeEndElement();
                writeTextLines(reply.getText(), xmlw);
                xmlw.writeEndElement();
            }
            xmlw.writeEndElement();
        }
        xmlw.writeEndElement();
    }

    /**
     * Write text divided to lines into XML.
     */
    private void writeTextLines(String text, XMLStreamWriter xmlw)
                    throws XMLStreamException {

        xmlw.writeStartElement(EL_TEXT);
        // split drops trailing empty strings. "a\n\nb" becomes a, br, br, b; "a\n" gives no br; ""
        // gives an empty text element.
        String[] lines = text.split("\n");
        boolean firstLine = true;
        for (String line : lines) {
            if (! firstLine) {
                xmlw.writeEmptyElement("br");
            }
            if (! line.isEmpty()) {
                xmlw.writeCharacters(line);
            }
            firstLine = false;
        }
        xmlw.writeEndElement();
    }

    /**
     * Launches the export task in background. The export data will be stored
     * as a zip archive in the {@link #getExportPath()} path.
     */
    public synchronized void start(final ProgressCallback callback) {
        // Each call gets a task of its own, bound to its callback.
        exportTask = new StopableTask() {
            @Override
            public void execute(TaskExecutionContext tec) throws RuntimeException {
                exportItemAllItems(callback, tec);
            }
        };
        scheduler.launch(exportTask);
    }
     
    /**
     * Returns progress percents of current export to ZIP File
     * @return Percentage of current export to ZIP File in range <0,100>
     */
    public int getPercents() {
        return percents;
    }

    /**
     * Check whether the export process is made at the moment
     * @return True if export process is in progress, else false
     */
    public boolean isExportInProgress() {
        return exportInProgress;
    }

    /**
     * Starts the service.
     */
    @Override
    @PostConstruct
    public void init() {
        // The scheduler must be started before start() can launch the export task.
        scheduler.start();
        LogService.mainLogger().info("Data Export service started.");
    }

    /**
     * Stops the service.
     */
    @Override
    @PreDestroy
    public void shutdown() {
        LogService.backupDebugLogger().debug("Data Export service shutdown");
        // Running tasks are stopped one by one, and an error from one does not keep the others or
        // the scheduler from stopping.
        if (scheduler.isStarted()) {
            // Get all executing tasks and stop them
            for (TaskExecutor te : scheduler.getExecutingTasks()) {
                try {
                    te.stop();
                } catch (Exception e) {
                    // ignore failures while stopping tasks
                }
            }
            scheduler.stop();
        }
        LogService.mainLogger().info("Data Export service stopped.");
    }

    /**
     * Gets the path for Data export.
     * @return path for Data export.
     */
    private String getExportPath() {
        return configuration.getProperty(AllDataExportConfig.CNF_EXPORT_TABLE,
                "BackupPath");
    }

    /**
     * Sets status of last-made export into configuration
     * @param lastBackupStatus status to store
     */
    private void setLastExportStatus(LastBackupStatus lastBackupStatus) {
        configuration.setProperty(AllDataExportConfig.CNF_EXPORT_TABLE,
                "LastBackupStatus", lastBackupStatus.toString());
    }

    /**
     * Gets status of last-made export from configuration
     * @return last export status
     */
    public LastBackupStatus getLastExportStatus() {
        // NONE is returned as the fallback status when no status is stored.
        return LastBackupStatus.getValue(
            configuration.getProperty(AllDataExportConfig.CNF_EXPORT_TABLE,
            "LastBackupStatus"), LastBackupStatus.NONE);
    }
}
