/*
 * Admin API calls for exporting all data. export starts AllDataExporter with a callback that
 * records progress in one static status shared by every handler instance. getStatus and get read
 * that status, while get and set read and write the export path in the "Export"/"BackupPath"
 * configuration entry. The callback's start must install an ExportStatus before progress runs,
 * because progress casts the current status to that type.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.export.AllDataExporter;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.Status;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DataExportHandler extends APIHandler {

    private static final String PATH = "path";
    private static final String STATUS = "status";
   
    /**
     * This is static, so status survives across handler instances and requests. It stays
     * Status.IDDLE until the first export calls start.
     */
    private final static AtomicReference<Status> CURRENT_STATUS = new AtomicReference<Status>(Status.IDDLE);
    private final AllDataExporter dataExporter;

    @Inject
    public DataExportHandler(AllDataExporter dataExporter) {
        this.dataExporter = dataExporter;
    }

    @APICall(method = "DataExport.export", adminRole = AdminRole.FULL_ADMIN)
    public void export() throws JSONException, WorkspaceServerException {
        dataExporter.start(new ProgressCallback() {

            // The exporter reports a double, which is narrowed to float for the synchronized
            // setter.
            @Override
            public void progress(double percent) {
                ((ExportStatus) CURRENT_STATUS.get()).setPercent((float) percent);
            }

            @Override
            public void done() {
                // The status is marked finished first. A FAILED result then calls failed(), a
                // SUCCESSFUL result calls finish() again, and any other result keeps only the
                // first finish.
                CURRENT_STATUS.get().finish();
                switch (dataExporter.getLastExportStatus()) {
                    case FAILED:
                        CURRENT_STATUS.get().failed();
                        break;
                    case SUCCESSFUL:
                        CURRENT_STATUS.get().finish();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void start() {
                // A fresh status at 0 percent replaces the previous run's status, so readers see
                // only the current export.
                CURRENT_STATUS.set(new ExportStatus(0));
            }
        });
    }

    @APICall(method = "DataExport.getStatus", adminRole = AdminRole.AUDITOR)
    public JSONObject getStatus() throws WorkspaceServerException, JSONException {
        JSONObject result = new JSONObject();
        // The status JSON is nested under the "status" key.
        result.put(STATUS, CURRENT_STATUS.get().toJSON());
        return result;
    }

    @APICall(method = "DataExport.get", adminRole = AdminRole.AUDITOR)
    public JSONObject get() throws WorkspaceServerException, JSONException {
        final JSONObject rv = new JSONObject();
        // The path is returned together with the current status, so one call fills the admin view.
        String exportPath = configuration.getProperty("Export", "BackupPath");
        rv.put(PATH, exportPath);
        rv.put(STATUS, CURRENT_STATUS.get().toJSON());

        return rv;
    }
   
    @APICall(method = "DataExport.set", adminRole = AdminRole.FULL_ADMIN)
    public void set(JSONObject params) throws WorkspaceServerException, JSONException {
        // A missing or non-string "path" throws JSONException before anything is written. The full
        // params object is logged.
        configuration.setProperty("Export", "BackupPath", params.getString("path"));
        LogService.configLog(String.format("Export settings changed: %s", params));
    }
    
    /**
     * Progress writes go through a synchronized setter on this instance.
     */
    private class ExportStatus extends Status {

        private ExportStatus(int percent) {
            // The int percent is widened when passed to setProgressRate. Start always passes 0.
            setProgressRate(percent);
        }

        synchronized void setPercent(float percent) {
            setProgressRate(percent);
        }
    }
}
