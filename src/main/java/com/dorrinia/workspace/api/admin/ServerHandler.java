/*
 * Serves the server-level admin calls: product information, problem report emails, the trial ID,
 * license upload, active web session listing and the host name. Read calls need AUDITOR and
 * changing calls need FULL_ADMIN. License upload takes a file that fileId names in the servlet
 * temp directory, confirms it resolves inside that directory, then verifies it. It installs the
 * file as license.key and keeps the previous one as license.old. Session listing sorts and pages
 * the list from ServerStatus in place and reports the unpaged count.
 */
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
import com.dorrinia.workspace.version.ProductVersionInfo;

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

public class ServerHandler extends APIHandler {

	/**
	 * Fixed recipient of every report sent by sendBugReport.
	 */
	private static final String BUG_REPORT_ADDRESS = "problem-reports@mail.example";
	private final LicenseHolder licenseHolder;
	private final MailService mailService;
	private final UpdateChecker updateChecker;
	private final ServerStatus serverStatus;

	@Inject
	public ServerHandler(LicenseHolder licenseHolder,
							   MailService mailService,
							   UpdateChecker updateChecker,
							   ServerStatus serverStatus) {

		this.licenseHolder = licenseHolder;
		this.mailService = mailService;
		this.updateChecker = updateChecker;
		this.serverStatus = serverStatus;
	}

	/**
	 * constants gives the web client its validation patterns and server identity, and info
	 * describes the build and host; the OS name is looked up once and used in both. An absent
	 * DirectoryService enabled setting reads as false.
	 */
	@APICall(method = "Server.getProductInfo", adminRole = AdminRole.AUDITOR)
	public JSONObject getProductInfo() throws JSONException, WorkspaceServerException {
		final String osName = OSInfo.getOSFullName();
		JSONObject rv = new JSONObject();
		rv.put("constants", new JSONObject()
			.put("dorrinia_web_UserNameRegExp", "^[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
			.put("dorrinia_web_UserFullNameRegExp", "^ *[^@<> ][^@<>]*$")
			.put("dorrinia_web_EmailRegExp", "^[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+(\\.[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+)*@[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$")
			.put("dorrinia_web_DomainNameRegExp", "^[a-zA-Z0-9]+([-\\.][a-zA-Z0-9]+)*([:][0-9]*)?$")
			.put("dorrinia_web_TimeRegExp", "^([0-9]|[01][0-9]|2[0-3])[:]([0-5][0-9])$")
			.put("dorrinia_web_ServerSoftware", productVersionInfo.getProductName())
			.put("dorrinia_web_ServerOs", osName));
		rv.put("info", new JSONObject()
			.put("productName", productVersionInfo.getProductName())
			.put("version", productVersionInfo.getVersion(false))
			.put("buildNumber", ProductVersionInfo.BUILD_NUMBER)
			.put("osName", osName)
			.put("os", OSInfo.getOSCode())
			.put("releaseType", productVersionInfo.getBuildType())
			.put("newVersionInfoUrl", this.updateChecker.getNewVersionInfoURL())
			.put("hostName", OSInfo.getHostName())
			.put("systemUserName", OSInfo.getSystemUserName())
			.put("isDirectoryServiceEnabled", Boolean.parseBoolean(configuration.getProperty("DirectoryService", "enabled")))
			.put("homeDirectory", configuration.getHomeDirectory().getAbsolutePath())
		);
		return rv;
	}

	/**
	 * description, email, subject and name are required through getString; language is optional.
	 * The body is the description, a --- line, then the language, OS, version and license lines,
	 * each ended with CRLF. The submitter's address and name become the sender. A send failure
	 * becomes OPERATION_FAILED with the cause kept.
	 */
	@APICall(method = "Server.sendBugReport", adminRole = AdminRole.FULL_ADMIN)
	public void sendBugReport(JSONObject params) throws JSONException, WorkspaceServerException {
		StringBuilder text = new StringBuilder(params.getString("description"));
		text.append("\r\n");
		text.append("---\r\n");
		if (params.has("language")) {
			text.append("Language: ").append(params.getString("language")).append("\r\n");
		}
		text.append("OS: ").append(OSInfo.getOSFullName()).append("\r\n");
		text.append("Version: ").append(productVersionInfo.getProductName()).append(" ").append(productVersionInfo.getVersion(true)).append("\r\n");
		
		final String licenseId = licenseHolder.getLicenseId();
		text.append("License Number: ").append(licenseId).append("\r\n");

		try {
			String replyTo = params.getString("email");
			mailService.newMessage(BUG_REPORT_ADDRESS)
					.withSubject(params.getString("subject"))
					.withSender(replyTo, params.getString("name"))
					.withText(text.toString())
					.send();
			LogService.mainLogger().info(String.format("Problem report email sent successfully. Subject: %s", params.optString("subject")));
		} catch (EmailException ex) {
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED,
					NoopTranslator.ENGINE_TRANSLATE("The problem report email could not be sent. See the debug log for details.", "serverMessage"), ex);
		}
	}

	@APICall(method = "Server.setStarterEditionId", adminRole = AdminRole.FULL_ADMIN)
	public void setStarterEditionId(JSONObject params) throws JSONException, WorkspaceServerException {
		// optString yields an empty string for a missing id, so omitting it leaves TrialID
		// unchanged.
		final String id = params.optString("id");
		if (!id.isEmpty()) {
			configuration.setProperty("License", "TrialID", id);
		}
	}

	@APICall(method = "Server.uploadLicense", adminRole = AdminRole.FULL_ADMIN)
	public void uploadLicense(JSONObject params) throws JSONException, WorkspaceServerException {
		// The temp directory comes from the servlet context attribute; fileId names the uploaded
		// file inside it.
		final File tempdir = (File) apiChannel.getSession().getServletContext().getAttribute("javax.servlet.context.tempdir");
		final File newLicenseFile = new File(tempdir, params.getString("fileId"));
		try {
			// A fileId such as "../license.key" resolves outside the temp directory and is
			// rejected before anything is read; a failure to resolve is reported the same way.
			if (!isInsideDirectory(tempdir, newLicenseFile)) {
				throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS);
			}
		} catch (IOException ex) {
			throw new WorkspaceServerException(ErrorCode.INVALID_PARAMETERS);
		}
		try {
			License newLicense = License.load(newLicenseFile);
			newLicense.verify();
			// Verification and the expiry check run before the license directory is touched, so an
			// invalid or expired upload leaves the installed license in place.
			if (newLicense.getLicenseExpires().isExpired()) {
				throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("License is expired.", "serverMessage"));
			}

			final File licenseDir = configuration.getLicenseDirectory();
			final File oldLicenseFile = new File(licenseDir, "license.old");
			final File licenseFile = new File(licenseDir, "license.key");
			// Only one earlier license is kept: the old license.old is dropped, license.key
			// becomes license.old, and the upload then takes its name.
			FileUtils.deleteQuietly(oldLicenseFile);
			if (licenseFile.exists()) {
				FileUtils.moveFile(licenseFile, oldLicenseFile);
			}
			FileUtils.moveFile(newLicenseFile, licenseFile);

			// The in-memory license changes only after the file move has succeeded.
			licenseHolder.setLicense(newLicense);
			LogService.configLog("License file installed.");
			LogService.licensingDebugLogger().info("New license was uploaded: \n" + newLicense);
		} catch (IOException ex) {
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot save the license file", "serverMessage"), ex);
		} finally {
			// On success the file has already been moved, so this deletes only an upload that was
			// not installed.
			newLicenseFile.delete();
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The appended separator keeps
	 * a sibling such as tmp2 from passing for tmp and keeps the directory itself from counting as
	 * inside. A null dir means the working directory through new File("").
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		final File baseDir = (dir != null) ? dir : new File("");
		final String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	@APICall(method = "Server.getWebSessions", adminRole = AdminRole.AUDITOR)
	public JSONObject getWebSessions(JSONObject params) throws WorkspaceServerException {
		try {
			JSONObject retVal = new JSONObject();
			JSONArray webSessionList = new JSONArray();
			final List<ServerStatus.WebSession> webSessions = serverStatus.getWebSessions();
			// All sessions, not only the page that is returned
			final int totalItems = webSessions.size();

			final JSONObject query = params.optJSONObject("query");
			if (query != null) {
				JSONArray orderBy = query.optJSONArray("orderBy");
				// Collections.sort is stable, so the last orderBy entry becomes the primary key
				// and earlier entries break ties. Any entry stands in to supply the comparator.
				// The whole list is sorted before the page is cut from it.
				if ((orderBy != null) && (webSessions.size() > 1)) {
					ServerStatus.WebSession dummy = webSessions.get(0);
					String lang = getCurrentUser().getAdminLanguage();
					for (int i = 0; i < orderBy.length(); i++) {
						JSONObject jo = orderBy.getJSONObject(i);
						Collections.sort(webSessions, dummy.getComparator(jo.getString("columnName"),
								jo.getInt("direction"), lang));
					}
				}

				// Start of data to be returned
				int start;
				// start applies only above zero, and a start at or past the end empties the list.
				// For example, 25 sessions with start 10 and limit 10 keep entries 10 to 19 of the
				// sorted list, while totalItems stays 25.
				if ((start = query.optInt("start", -1)) > 0) {
					int size = webSessions.size();
					if (start > size) {
						webSessions.clear();
					} else {
						webSessions.subList(0, start).clear();
					}
				}
				// Limit of data to be returned
				int limit;
				// A missing or negative limit means no limit; limit 0 returns an empty list.
				if ((limit = query.optInt("limit", -1)) >= 0) {
					int size = webSessions.size();
					if (size > limit) {
						webSessions.subList(limit, size).clear();
					}
				}
			}

			for (ServerStatus.WebSession webSession : webSessions) {
				webSessionList.put(webSession.toJSON());
			}
			retVal.put("list", webSessionList);
			retVal.put("totalItems", totalItems);
			return retVal;
		} catch (Exception ex) {
			// Any failure, including a malformed query or orderBy entry, is reported as
			// OPERATION_FAILED with the cause kept.
			throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Failed to list active sessions.", "serverMessage"), ex);
		}
	}

	/**
	 * The host name goes to OSInfo unchanged, and the new value is written to the config log.
	 */
	@APICall(method = "Server.setHostName", adminRole = AdminRole.FULL_ADMIN)
	public void setHostName(JSONObject params) throws JSONException, WorkspaceServerException {
		final String hostname = params.getString("hostName");
		OSInfo.setHostName(hostname);
		LogService.configLog(String.format("Internet hostname was set to %s", hostname));
	}
}
