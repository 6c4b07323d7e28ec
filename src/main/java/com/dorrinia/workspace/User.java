package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryServiceException;
import com.dorrinia.workspace.directory.DirectoryUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user (table users). The query remoteUsers lists the users imported from a directory.
 */
@Entity
@Table(name = "users")
@PrimaryKeyJoinColumn(name = "id")
@NamedQuery(name = "remoteUsers", query = "from User u where u.domainName is not null")
public class User extends UserBase {

    /** Prefix of a stored password: salted SHA-256, "SHA256:salt:digest" in hex. */
    private static final String HASH_PREFIX = "SHA256:";

    private static final SecureRandom RANDOM = new SecureRandom();

    @Column(name = "user_name", nullable = false)
    private String userName;

    @Column(name = "full_name", nullable = false)
    private String fullName;

    /**
     * The stored password: a salted hash, "LDAP:..." for users whose directory checks it, or empty
     * for the external guest user, who never logs in.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "admin_language")
    private String adminLanguage;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getName() {
        return userName;
    }

    /** User name, with "@domain" for a user imported from a directory. */
    public String getPrincipalName() {
        return getDomainName() == null ? userName : userName + "@" + getDomainName();
    }

    public String getAdminLanguage() {
        return adminLanguage;
    }

    /** The external guest user is the one stored with an empty password. */
    public boolean isExternalGuestUser() {
        return password != null && password.isEmpty();
    }

    /** Stores a salted hash of the given password. */
    public void setPassword(String plainPassword) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltHex = Hex.encodeHexString(salt);
        this.password = HASH_PREFIX + saltHex + ":" + DigestUtils.sha256Hex(saltHex + plainPassword);
    }

    /**
     * @return true if the password matches the stored hash; false for users without a local
     *         password (directory users, the external guest user)
     */
    public boolean checkPassword(String plainPassword) {
        if (plainPassword == null || password == null || !password.startsWith(HASH_PREFIX)) {
            return false;
        }
        String[] parts = password.substring(HASH_PREFIX.length()).split(":", 2);
        if (parts.length != 2) {
            return false;
        }
        byte[] expected = parts[1].getBytes(StandardCharsets.US_ASCII);
        byte[] actual = DigestUtils.sha256Hex(parts[0] + plainPassword).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, actual);
    }

    /** The user as the admin API lists it. */
    public JSONObject toAdminJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("userName", userName);
        json.put("fullName", fullName);
        json.put("email", getEmailAddress() == null ? "" : getEmailAddress());
        json.put("domainName", getDomainName() == null ? "" : getDomainName());
        json.put("enabled", isEnabled());
        json.put("adminRole", getAdminRoleEnum().toString());
        return json;
    }

    /**
     * Copies the user's attributes from its directory entry.
     */
    public void updateFromDirectory(DirectoryUser directoryUser) throws DirectoryServiceException {
        userName = directoryUser.getUserName();
        fullName = directoryUser.getFullName() != null ? directoryUser.getFullName() : userName;
        setEmailAddress(directoryUser.getEmailAddress());
        setDescription(directoryUser.getDescription());
    }
}
