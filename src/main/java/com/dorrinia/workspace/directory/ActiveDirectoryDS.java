package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.UserPictures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;

/**
 * Synchronized Active Directory. A group lists its members in the member attribute; the directory
 * keeps the memberOf attribute of each member in step.
 */
public class ActiveDirectoryDS extends SynchronizedDS {

    public ActiveDirectoryDS(DirectoryServiceConfig config, UserPictures userPictures, Database database)
            throws DirectoryServiceException {
        super(config, userPictures, database);
    }

    @Override
    public Collection<String> userMemberOfUuids(DirectoryUser user) {
        return parentUuids(user.getDn());
    }

    @Override
    public Collection<String> groupMemberOfUuids(DirectoryGroup group) {
        return parentUuids(group.getDn());
    }

    @Override
    protected Collection<String> userMembersUuids(String directoryUuid) {
        return memberUuids(directoryUuid, getUsersSearchBase(), getUserSearchFilter());
    }

    @Override
    protected Collection<String> groupMembersUuids(String directoryUuid) {
        return memberUuids(directoryUuid, getGroupsSearchBase(), getGroupSearchFilter());
    }

    /**
     * @return UUIDs of the groups whose member attribute holds the given DN
     */
    private List<String> parentUuids(String dn) {
        return searchUuids(getGroupsSearchBase(), new AndFilter().and(getGroupSearchFilter()).and(new EqualsFilter("member", dn)));
    }

    /**
     * @return UUIDs of the entries that the filter matches and that are members of the group,
     *         none when the directory holds no such group
     */
    private List<String> memberUuids(String groupUuid, String base, Filter filter) {
        List<?> groups = ldapTemplate.search(getGroupsSearchBase(),
                new AndFilter().and(getGroupSearchFilter()).and(uuidFilter(groupUuid)).encode(),
                new String[] {"objectGUID"}, EXTENDED_CONTROLS, GROUPS_CONTEXT_MAPPER, null).getResultList();
        if (groups.isEmpty()) {
            return new ArrayList<String>();
        }
        String groupDn = ((DirectoryGroup) groups.get(0)).getDn();
        return searchUuids(base, new AndFilter().and(filter).and(new EqualsFilter("memberOf", groupDn)));
    }
}
