package com.dorrinia.workspace.directory;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.SingleContextSource;
import org.springframework.ldap.support.LdapUtils;

/**
 * LDAP template with a search that returns one page of results at a time. The pages of one search
 * are read over one connection, as the server's paging cookie belongs to it.
 */
public class PagedLdapTemplate extends LdapTemplate {

    private final int pageSize;
    /** Connections of the searches with pages left, by the cookie that asks for the next page. */
    private final Map<PagedResultsCookie, DirContext> openSearches =
            Collections.synchronizedMap(new IdentityHashMap<PagedResultsCookie, DirContext>());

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
        DirContext context = cookie == null ? null : openSearches.remove(cookie);
        if (context == null) {
            context = getContextSource().getReadOnlyContext();
        }
        PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pageSize, cookie);
        List<?> result;
        try {
            result = new LdapTemplate(new SingleContextSource(context)).search(base, filter, searchControls, mapper, processor);
        } catch (RuntimeException ex) {
            LdapUtils.closeContext(context);
            throw ex;
        }
        PagedResultsCookie next = processor.getCookie();
        if (next != null && next.getCookie() != null) {
            openSearches.put(next, context);
        } else {
            LdapUtils.closeContext(context);
        }
        return new PagedResult(result, next);
    }
}
