package com.dorrinia.workspace.export;

import com.dorrinia.workspace.ProgressCallback;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.logs.LogService;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * Export users and groups into data exchange format into specified stream.
 *
 */
public class UsersAndGroupsExporter {
	/** XML element: list of users */
	static final String EL_USERS = "users";
	/** XML element: one user */
	static final String EL_USER = "user";
	/** XML element: list of groups */
	static final String EL_GROUPS = "groups";
	/** XML element: one group */
	static final String EL_GROUP = "group";
	
	/** XML element: fullname of user or user group */
	static final String EL_FULLNAME = "fullname";
	/** XML element: email address */
	static final String EL_EMAIL = "email";
	/** XML element: description of user or group */
	static final String EL_DESCRIPTION = "description";
	/** XML element: domain */
	static final String EL_DOMAIN = "domain";
	
	/** XML element: list of group members */
	static final String EL_MEMBERS = "members";
	
	/** XML attribute: if object is deleted */
	static final String ATT_DELETED = "deleted";
	/** XML attribute: user's admin role */
	static final String ATT_ADMIN = "admin";
	/** XML attribute: user's content admin role */
	static final String ATT_CONTENT_ADMIN = "contentAdmin";

	/** Hibernate session */
	private final Session session;
	/** XML output */
	private final XMLStreamWriter xmlw;
	/** Thread execution context */
	private final TaskExecutionContext tec;
	/** Progress callback */
	private final ProgressCallback callback;
	
	/**
	 * Construct the exporter with specified thread execution context.
	 * @param tec the thread execution context
	 */
	public UsersAndGroupsExporter(Session session, XMLStreamWriter xmlw, TaskExecutionContext tec, ProgressCallback callback) {
		this.session = session;
		this.xmlw = xmlw;
		this.tec = tec;
		this.callback = callback;
	}
	
	/**
	 * Exports users and groups, including deleted ones.
	 */
	public void export() throws InterruptedException, XMLStreamException {
		// Deleted users and groups are hidden by this session filter, so it is turned off to
		// include them in the export.
		session.disableFilter("notDeletedObjects");
		
		// Users are written before groups, so the ids that group member entries refer to have
		// already appeared in the output.
		exportUsers();
		exportGroups();
		
		// Turns the filter back on so later queries on the same session hide deleted objects
		// again.
		session.enableFilter("notDeletedObjects");
	}
	
	/**
	 * Exports users from database and writes them into XML output stream.
	 * Stops early when the task is stopped.
	 *
	 * @throws XMLStreamException if XML output error occurs
	 */
	private void exportUsers() throws InterruptedException, XMLStreamException {
		Criteria userCriteria = session.createCriteria(User.class);
		// All users are loaded into memory at once. A stop request is only checked between written
		// elements.
		List<User> users = userCriteria.list();
		LogService.backupDebugLogger().debug("Export: write users");
		xmlw.writeStartElement(EL_USERS);
		for(User user : users) {
			// On stop, the loop leaves early but the closing tag below is still written, so the
			// XML stays well-formed but partial. The groups section then opens and closes with no
			// children.
			if(tec.isStopped()) break;
			writeUser(user);
		}
		xmlw.writeEndElement();
	}
	
	/**
	 * Exports one user with all attributes, their subattributes and values.
	 * 
	 * @param user user to export
	 * @throws XMLStreamException if XML stream writer problem occurs
	 */
	private void writeUser(User user) throws XMLStreamException {
		// Every attribute must be written right after the start element, before any child element.
		// So the deleted flag and the fragment's attributes come before fullname and name.
		xmlw.writeStartElement(EL_USER);

		// External guest users are never exported as deleted
		if(user.isExternalGuestUser()){
			xmlw.writeAttribute(ATT_DELETED, Boolean.toString(false));
		}else{
			xmlw.writeAttribute(ATT_DELETED, Boolean.toString(user.isDeleted()));
		}

		writeUserBaseFragment(user);
		
		xmlw.writeStartElement(EL_FULLNAME);
		xmlw.writeCharacters(user.getFullName());
		xmlw.writeEndElement();

		xmlw.writeStartElement("name");
		xmlw.writeCharacters(user.getUserName());
		xmlw.writeEndElement();

		xmlw.writeEndElement();
	}

	/**
	 * Exports user groups from database and writes them into XML output stream.
	 * Stops early when the task is stopped.
	 * 
	 * @throws XMLStreamException if XML output error occurs
	 */
	private void exportGroups() throws InterruptedException, XMLStreamException {
		Criteria groupCriteria = session.createCriteria(UserGroup.class);
		List<UserGroup> groups = groupCriteria.list();
		LogService.backupDebugLogger().debug("Export: write groups");
		xmlw.writeStartElement(EL_GROUPS);
		for(UserGroup group : groups) {
			// Once the task is stopped, this check leaves the groups section empty or cut short,
			// matching the users section.
			if(tec.isStopped()) break;
			writeGroup(group);
		}
		xmlw.writeEndElement();
	}

	/**
	 * Writes members of the group to xml.
	 * 
	 * @param group group to be exported with all attributes
	 * @throws XMLStreamException if XML stream writer problem occurs
	 */
	private void writeGroupMembers(UserGroup group) throws XMLStreamException {
		xmlw.writeStartElement(EL_MEMBERS);
		
		// Members can be users or nested groups. Each entry carries only the member id and full
		// name, under an element named by its type.
		for (final UserBase userBase : group.getMembers()) {
			if (userBase instanceof User) {
				xmlw.writeStartElement(EL_USER);
			} else {
				xmlw.writeStartElement(EL_GROUP);
			}
				xmlw.writeAttribute("id", Long.toString(userBase.getId()));	
				xmlw.writeCharacters(userBase.getFullName());
			xmlw.writeEndElement();
		}
		
		xmlw.writeEndElement();
	}

	/**
	 * Exports one group with all attributes, their subattributes and values.
	 * 
	 * @param group group to export
	 * @throws XMLStreamException if XML stream writer problem occurs
	 */
	private void writeGroup(UserGroup group) throws XMLStreamException {
		xmlw.writeStartElement(EL_GROUP);

		xmlw.writeAttribute(ATT_DELETED, Boolean.toString(group.isDeleted()));

		writeUserBaseFragment(group);
		
		xmlw.writeStartElement("name");
		xmlw.writeCharacters(group.getGroupName());
		xmlw.writeEndElement();
		
		writeGroupMembers(group);
		
		xmlw.writeEndElement();
	}

	/**
	 * Exports part of attributes and values that are identical for UserBase (User, Group).
	 *
	 * @param userBase instance of user or group to export
	 * @throws XMLStreamException if XML stream writer problem occurs
	 */
	private void writeUserBaseFragment(UserBase userBase) throws XMLStreamException {
		// Attributes go first here because the email, description and domain child elements that
		// follow close the attribute phase of the start element.
		xmlw.writeAttribute("id", Long.toString(userBase.getId()));

		xmlw.writeAttribute(ATT_CONTENT_ADMIN, Boolean.toString(userBase.isContentAdmin()));
		xmlw.writeAttribute(ATT_ADMIN, userBase.getAdminRoleEnum().toString());
		
		// Blank values (null, empty or whitespace-only) produce no element at all rather than an
		// empty one. The same rule applies to description and domain below.
		if (StringUtils.isNotBlank(userBase.getEmailAddress())) {
			xmlw.writeStartElement(EL_EMAIL);
			xmlw.writeCharacters(userBase.getEmailAddress());
			xmlw.writeEndElement();
		}

		if (StringUtils.isNotBlank(userBase.getDescription())) {
			xmlw.writeStartElement(EL_DESCRIPTION);
			xmlw.writeCharacters(userBase.getDescription());
			xmlw.writeEndElement();
		}

		if (StringUtils.isNotBlank(userBase.getDomainName())) {
			xmlw.writeStartElement(EL_DOMAIN);
			xmlw.writeCharacters(userBase.getDomainName());
			xmlw.writeEndElement();
		}
	}
}
