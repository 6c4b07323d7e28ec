package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.ldap.core.DirContextOperations;

/**
 * Directory entry of a user or a group, as read from the directory server.
 */
public abstract class DirectoryUserBase {

    private final String directoryUuid;
    private final String dn;
    private final String fullName;
    private final String emailAddress;
    private final String description;
    private final byte[] photo;

    protected DirectoryUserBase(DirContextOperations ctx) {
        directoryUuid = guidToUuid((byte[]) ctx.getObjectAttribute("objectGUID"));
        dn = ctx.getNameInNamespace();
        fullName = ctx.getStringAttribute("displayName");
        emailAddress = ctx.getStringAttribute("mail");
        description = ctx.getStringAttribute("description");
        photo = (byte[]) ctx.getObjectAttribute("thumbnailPhoto");
    }

    /** @return UUID of the entry's objectGUID */
    public String getDirectoryUuid() {
        return directoryUuid;
    }

    /** @return distinguished name of the entry */
    public String getDn() {
        return dn;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getDescription() {
        return description;
    }

    /** @return the thumbnail photo, null when the entry has none */
    public byte[] getPhoto() {
        return photo;
    }

    /**
     * Finds the imported users and groups, those with a domain name, of the given directory UUIDs.
     * Inside a transaction unit they are read in its session.
     */
    @SuppressWarnings("unchecked")
    public static List<UserBase> getImportedSiblings(Collection<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<UserBase>();
        }
        Criteria criteria = TransactionUnit.currentSession().createCriteria(UserBase.class);
        criteria.add(Restrictions.isNotNull("domainName"));
        criteria.add(Restrictions.in("directoryUuid", uuids));
        return criteria.list();
    }

    /**
     * @return the imported user or group of the given directory UUID, null when none was imported
     */
    public static UserBase getImportedSibling(String uuid) {
        List<UserBase> siblings = getImportedSiblings(Collections.singleton(uuid));
        return siblings.isEmpty() ? null : siblings.get(0);
    }

    /**
     * Active Directory stores the first three fields of a GUID little-endian; this turns such bytes
     * into the UUID text and back.
     */
    static String guidToUuid(byte[] guid) {
        ByteBuffer buffer = ByteBuffer.wrap(swapFields(guid));
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    static byte[] uuidToGuid(String uuid) {
        UUID value = UUID.fromString(uuid);
        return swapFields(ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits()).array());
    }

    private static byte[] swapFields(byte[] in) {
        byte[] out = in.clone();
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6};
        for (int i = 0; i < order.length; i++) {
            out[i] = in[order[i]];
        }
        return out;
    }
}
