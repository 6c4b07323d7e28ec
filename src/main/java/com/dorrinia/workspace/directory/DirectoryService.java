package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.NamingException;
import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.NotFilter;

/**
 * Connection to the LDAP server that the DirectoryService configuration names, with the
 * searches for its users and groups.
 */
public abstract class DirectoryService {

    /** Entries per page of a paged search. */
    private static final int PAGE_SIZE = 500;

    /** Attributes read into {@link DirectoryUser} and {@link DirectoryGroup}. */
    private static final String[] ENTRY_ATTRIBUTES = {"objectGUID", "sAMAccountName", "cn", "userPrincipalName",
            "displayName", "mail", "description", "thumbnailPhoto"};

    /** Attributes without the photo. */
    private static final String[] ENTRY_ATTRIBUTES_NO_PHOTO = {"objectGUID", "sAMAccountName", "cn",
            "userPrincipalName", "displayName", "mail", "description"};

    /** Subtree search returning the attributes the context mappers read. */
    protected static final SearchControls EXTENDED_CONTROLS = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
            ENTRY_ATTRIBUTES, true, false);

    protected static final ContextMapper USER_CONTEXT_MAPPER = new AbstractContextMapper() {
        @Override
        protected Object doMapFromContext(DirContextOperations ctx) {
            return new DirectoryUser(ctx);
        }
    };

    protected static final ContextMapper GROUPS_CONTEXT_MAPPER = new AbstractContextMapper() {
        @Override
        protected Object doMapFromContext(DirContextOperations ctx) {
            return new DirectoryGroup(ctx);
        }
    };

    /** Maps an entry to its directory UUID. */
    protected static final ContextMapper UUID_CONTEXT_MAPPER = new AbstractContextMapper() {
        @Override
        protected Object doMapFromContext(DirContextOperations ctx) {
            return DirectoryUserBase.guidToUuid((byte[]) ctx.getObjectAttribute("objectGUID"));
        }
    };

    protected final DirectoryServiceConfig config;
    protected final Database database;
    protected final PagedLdapTemplate ldapTemplate;

    /**
     * Sets up the connection; the server is contacted on the first search.
     * @throws DirectoryServiceException when the configuration names no usable server
     */
    public DirectoryService(DirectoryServiceConfig config, Database database) throws DirectoryServiceException {
        this.config = config;
        this.database = database;
        LdapContextSource contextSource = new LdapContextSource();
        contextSource.setUrl(config.getUrl());
        contextSource.setUserDn(config.getBindDn());
        contextSource.setPassword(config.getPassword());
        Map<String, String> environment = new HashMap<String, String>();
        // JNDI returns these as byte arrays only when told so.
        environment.put("java.naming.ldap.attributes.binary", "objectGUID thumbnailPhoto");
        contextSource.setBaseEnvironmentProperties(environment);
        try {
            contextSource.afterPropertiesSet();
        } catch (Exception ex) {
            throw new DirectoryServiceException("Directory service is not configured properly.", ex);
        }
        ldapTemplate = new PagedLdapTemplate(contextSource, PAGE_SIZE);
    }

    public DirectoryServiceConfig getConfig() {
        return config;
    }

    /** @return domain name of the users and groups imported from this directory */
    public String getDomainName() {
        return config.getDomain();
    }

    protected String getUsersSearchBase() {
        return config.getBaseDn();
    }

    protected String getGroupsSearchBase() {
        return config.getBaseDn();
    }

    protected Filter getUserSearchFilter() {
        return new AndFilter().and(new EqualsFilter("objectClass", "user"))
                .and(new NotFilter(new EqualsFilter("objectClass", "computer")));
    }

    protected Filter getGroupSearchFilter() {
        return new EqualsFilter("objectClass", "group");
    }

    /**
     * @return the time in LDAP generalized time syntax, UTC
     */
    protected String formatGeneralizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * @param withPhoto whether the photo is read too
     * @return the user with the given directory UUID, null when the directory holds none
     */
    public DirectoryUser findUserByUuid(String uuid, boolean withPhoto) throws DirectoryServiceException {
        return (DirectoryUser) findByUuid(getUsersSearchBase(), getUserSearchFilter(), uuid, withPhoto, USER_CONTEXT_MAPPER);
    }

    /**
     * @param withPhoto whether the photo is read too
     * @return the group with the given directory UUID, null when the directory holds none
     */
    public DirectoryGroup findGroupByUuid(String uuid, boolean withPhoto) throws DirectoryServiceException {
        return (DirectoryGroup) findByUuid(getGroupsSearchBase(), getGroupSearchFilter(), uuid, withPhoto, GROUPS_CONTEXT_MAPPER);
    }

    private Object findByUuid(String base, Filter filter, String uuid, boolean withPhoto, ContextMapper mapper)
            throws DirectoryServiceException {
        try {
            List<?> found = ldapTemplate.search(base, new AndFilter().and(filter).and(uuidFilter(uuid)).encode(),
                    withPhoto ? null : ENTRY_ATTRIBUTES_NO_PHOTO, EXTENDED_CONTROLS, mapper, null).getResultList();
            return found.isEmpty() ? null : found.get(0);
        } catch (NamingException ex) {
            throw new DirectoryServiceException("Directory entry " + uuid + " could not be read.", ex);
        }
    }

    /**
     * @return filter matching the entry with the given directory UUID
     */
    protected Filter uuidFilter(String uuid) {
        StringBuilder value = new StringBuilder();
        for (byte b : DirectoryUserBase.uuidToGuid(uuid)) {
            value.append(String.format("\\%02x", b & 0xff));
        }
        return new HardcodedFilter("(objectGUID=" + value + ")");
    }

    /**
     * @return directory UUIDs of all entries the search finds, read page by page
     */
    protected List<String> searchUuids(String base, Filter filter) {
        List<String> uuids = new ArrayList<String>();
        PagedResultsCookie cookie = null;
        do {
            PagedResult page = ldapTemplate.search(base, filter.encode(), new String[] {"objectGUID"},
                    EXTENDED_CONTROLS, UUID_CONTEXT_MAPPER, cookie);
            for (Object uuid : page.getResultList()) {
                uuids.add((String) uuid);
            }
            cookie = page.getCookie();
        } while (cookie != null && cookie.getCookie() != null);
        return uuids;
    }
}
