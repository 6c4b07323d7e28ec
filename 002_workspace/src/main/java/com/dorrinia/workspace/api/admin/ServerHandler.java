package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.ServerStatus;
import com.dorrinia.workspace.UpdateChecker;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.licensing.License;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerHandler extends APIHandler
{
    private static final String BUG_REPORT_ADDRESS = "problem-reports@vendor.example";

    private final LicenseHolder licenseHolder;
    private final MailService mailService;
    private final UpdateChecker updateChecker;
    private final ServerStatus serverStatus;

    @Inject
    public ServerHandler(LicenseHolder licenseHolder, MailService mailService, UpdateChecker updateChecker, ServerStatus serverStatus)
    {
        this.licenseHolder = licenseHolder;
        this.mailService = mailService;
        this.updateChecker = updateChecker;
        this.serverStatus = serverStatus;
    }

    @APICall(method = "Server.getProductInfo", adminRole=AdminRole.AUDITOR)
    public JSONObject getProductInfo() throws JSONException, WorkspaceServerException
    {
        String osName = OSInfo.getOSFullName();
        JSONObject rv, consts, info;

        rv = new JSONObject();

        consts = new JSONObject();
        consts
                .put("dorrinia_web_UserNameRegExp", "^[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
                .put("dorrinia_web_UserFullNameRegExp", "^ *[^@<> ][^@<>]*$")
                .put("dorrinia_web_EmailRegExp", "^[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+(\\.[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+)*@[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
                .put("dorrinia_web_DomainNameRegExp", "^[a-zA-Z0-9]+([-\\.][a-zA-Z0-9]+)*([:][0-9]*)?$")
                .put("dorrinia_web_TimeRegExp", "^([0-9]|[01][0-9]|2[0-3])[:]([0-5][0-9])$")
                .put("dorrinia_web_ServerSoftware", productVersionInfo.getProductName())
                .put("dorrinia_web_ServerOs", osName);
        rv.put("constants", consts);

        info = new JSONObject();
        info
                .put("productName", productVersionInfo.getProductName())
                .put("version", productVersionInfo.getVersion(false))
                .put("buildNumber", 2171)
                .put("osName", osName)
                .put("os", OSInfo.getOSCode())
                .put("releaseType", productVersionInfo.getBuildType())
                .put("newVersionInfoUrl", updateChecker.getNewVersionInfoURL())
                .put("hostName", OSInfo.getHostName())
                .put("systemUserName", OSInfo.getSystemUserName())
                .put("isDirectoryServiceEnabled", Boolean.parseBoolean(configuration.getProperty("DirectoryService", "enabled")))
                .put("homeDirectory", configuration.getHomeDirectory().getAbsolutePath());
        rv.put("info", info);

        return rv;
    }

    // Expects: email, subject, description, name and optionally language.
    @APICall(method = "Server.sendBugReport", adminRole=AdminRole.FULL_ADMIN)
    public void sendBugReport(JSONObject params) throws JSONException, WorkspaceServerException
    {
        StringBuilder text = new StringBuilder(params.getString("description"));
        text.append("\r\n");
        text.append("---\r\n");

        if (params.has("language")) {
            text.append("Language: ").append(params.getString("language")).append("\r\n");
        }

        text.append("OS: ").append(OSInfo.getOSFullName()).append("\r\n");
        text.append("Version: ").append(productVersionInfo.getProductName()).append(" ").append(productVersionInfo.getVersion(true)).append("\r\n");
        String licenseId = licenseHolder.getLicenseId();
        text.append("License Number: ").append(licenseId).append("\r\n");


        try {
            mailService
                    .newMessage(BUG_REPORT_ADDRESS)
                    .withSubject( params.getString("subject") )
                    .withSender( params.getString("email"), params.getString("name") )
                    .withText(text.toString())
                    .send();
            LogService.mainLogger().info(String.format("Problem report email sent successfully. Subject: %s", params.optString("subject")));
        } catch (EmailException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("The problem report email could not be sent. See the debug log for details.", "serverMessage"), ex);
        }
    }

    @APICall(method = "Server.setStarterEditionId", adminRole = AdminRole.FULL_ADMIN)
    public void setStarterEditionId(JSONObject params) throws JSONException, WorkspaceServerException {
        String id = params.optString("id");
        if (!id.isEmpty()) {
              configuration.setProperty("License", "TrialID", id);
        }
    }

    @APICall(method = "Server.uploadLicense", adminRole = AdminRole.FULL_ADMIN)
    public void uploadLicense(JSONObject params) throws JSONException, WorkspaceServerException {
        File tempdir = (File) apiChannel.getSession().getServletContext()
            .getAttribute("javax.servlet.context.tempdir");
        File newLicenseFile = new File(tempdir, params.getString("fileId"));

        try {
            License newLicense = License.load(newLicenseFile);
            newLicense.verify();

            if (newLicense.getLicenseExpires().isExpired()) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("License is expired.", "serverMessage"));
            }

            File licenseDir = configuration.getLicenseDirectory();
            File oldLicenseFile = new File(licenseDir, "license.old");
            File licenseFile = new File(licenseDir, "license.key");
            FileUtils.deleteQuietly(oldLicenseFile);

            if (licenseFile.exists()) {
                FileUtils.moveFile(licenseFile, oldLicenseFile);
            }
            FileUtils.moveFile(newLicenseFile, licenseFile);

            licenseHolder.setLicense(newLicense);

            LogService.configLog("License file installed.");
            LogService.licensingDebugLogger().info("New license was uploaded: \n" + newLicense);
        } catch (IOException ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot save the license file", "serverMessage"), ex);
        } finally {
            newLicenseFile.delete();
        }
    }

    @APICall(method = "Server.getWebSessions", adminRole = AdminRole.AUDITOR)
    public JSONObject getWebSessions(JSONObject params) throws WorkspaceServerException {
        try {
            JSONObject retVal = new JSONObject();
            JSONArray webSessionList = new JSONArray();
            List<ServerStatus.WebSession> webSessions = serverStatus.getWebSessions();

            //client might send "query" with parameters for filtering -> expected behavior is implemented here
            JSONObject query;
            if((query = params.optJSONObject("query")) != null) {
                //filter starting records
                int param;
                if((param = query.optInt("start", -1)) > 0) {
                    int size = webSessions.size();
                    if(param > size) {
                        webSessions.clear();
                    } else {
                        webSessions.subList(0, param).clear();
                    }
                }

                //filter ending records
                if((param = query.optInt("limit", -1)) >= 0) {
                    int size = webSessions.size();
                    if(size > param) {
                        webSessions.subList(param, size).clear();
                    }
                }

                //order by
                JSONArray orderBy;
                if((orderBy =  query.optJSONArray("orderBy")) != null && webSessions.size() > 1) {
                    ServerStatus.WebSession dummy = webSessions.get(0);
                    String lang = this.getCurrentUser().getAdminLanguage();
                    for(int i = 0; i < orderBy.length(); i++) {
                        JSONObject jo = orderBy.getJSONObject(i);
                        Collections.sort(webSessions, dummy.getComparator(jo.getString("columnName"), jo.getInt("direction"), lang));
                    }
                }
            }

            //collect the data
            for(ServerStatus.WebSession webSession : webSessions) {
                webSessionList.put(webSession.toJSON());
            }
            retVal.put("list", webSessionList);
            retVal.put("totalItems", webSessions.size());

            return retVal;
        } catch (Exception ex) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to list active sessions.", "serverMessage"), ex);
        }
    }

    @APICall(method = "Server.setHostName", adminRole = AdminRole.FULL_ADMIN)
    public void setHostName(JSONObject params) throws JSONException, WorkspaceServerException {
        String hostname = params.getString("hostName");
        OSInfo.setHostName(hostname);

        LogService.configLog(String.format("Internet hostname was set to %s", hostname));
    }
}
