package com.dorrinia.workspace.directory;

import java.util.List;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;

/**
 * LDAP template with a search that returns one page of results at a time.
 */
public class PagedLdapTemplate extends LdapTemplate {

    private final int pageSize;

    public PagedLdapTemplate(ContextSource contextSource, int pageSize) {
        super(contextSource);
        this.pageSize = pageSize;
    }

    /**
     * Searches one page.
     * @param base search base DN
     * @param filter encoded LDAP filter
     * @param attributes attributes to return, null for those of the controls
     * @param controls search controls
     * @param mapper maps each entry
     * @param cookie cookie of the previous page, null for the first page
     * @return the page; its cookie holds a null value after the last page
     */
    public PagedResult search(String base, String filter, String[] attributes, SearchControls controls,
            ContextMapper mapper, PagedResultsCookie cookie) {
        SearchControls searchControls = controls;
        if (attributes != null) {
            searchControls = new SearchControls(controls.getSearchScope(), controls.getCountLimit(),
                    controls.getTimeLimit(), attributes, controls.getReturningObjFlag(), controls.getDerefLinkFlag());
        }
        PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pageSize, cookie);
        List<?> result = search(base, filter, searchControls, mapper, processor);
        return new PagedResult(result, processor.getCookie());
    }
}
