package com.dorrinia.workspace;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live state of the server: the logged-in web sessions. The web layer adds a session with
 * {@link #addWebSession(WebSession)} when a user logs in and removes it with
 * {@link #removeWebSession(String)} when the user logs out or the HTTP session ends.
 */
@Singleton
public class ServerStatus {

    private final Map<String, WebSession> webSessions = new ConcurrentHashMap<String, WebSession>();

    /**
     * Adds (or replaces) the web session with the same id.
     */
    public void addWebSession(WebSession webSession) {
        webSessions.put(webSession.getId(), webSession);
    }

    /**
     * Removes the web session with the id; nothing happens when there is none.
     */
    public void removeWebSession(String id) {
        webSessions.remove(id);
    }

    /**
     * @return a new mutable list of the logged-in web sessions, oldest first
     */
    public List<WebSession> getWebSessions() {
        List<WebSession> list = new ArrayList<WebSession>(webSessions.values());
        Collections.sort(list, WebSession.BY_START_TIME);
        return list;
    }

    /**
     * One logged-in web session.
     */
    public static class WebSession {

        private static final Comparator<WebSession> BY_START_TIME = new Comparator<WebSession>() {
            @Override
            public int compare(WebSession a, WebSession b) {
                return a.startTime.compareTo(b.startTime);
            }
        };

        private final String id;
        private final String userName;
        private final String remoteAddress;
        private final Date startTime;

        /**
         * @param id the HTTP session's id
         * @param userName the logged-in user's name
         * @param remoteAddress the client's address
         */
        public WebSession(String id, String userName, String remoteAddress) {
            this(id, userName, remoteAddress, new Date());
        }

        public WebSession(String id, String userName, String remoteAddress, Date startTime) {
            this.id = id;
            this.userName = userName;
            this.remoteAddress = remoteAddress;
            this.startTime = startTime;
        }

        public String getId() {
            return id;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * @return {"id", "userName", "remoteAddress", "startTime" (milliseconds since 1970)}
         */
        public JSONObject toJSON() throws JSONException {
            return new JSONObject()
                .put("id", id)
                .put("userName", userName)
                .put("remoteAddress", remoteAddress)
                .put("startTime", startTime.getTime());
        }

        /**
         * Orders web sessions by a column of {@link #toJSON()}.
         * @param columnName userName, remoteAddress or startTime
         * @param direction below 0 for descending, else ascending
         * @param lang the language whose collation orders texts (e.g. "en"); null for the default
         * @throws IllegalArgumentException for another column
         */
        public Comparator<WebSession> getComparator(String columnName, int direction, String lang) {
            final Collator collator = Collator.getInstance(lang == null ? Locale.getDefault() : Locale.forLanguageTag(lang));
            final Comparator<WebSession> comparator;
            if ("userName".equals(columnName)) {
                comparator = new Comparator<WebSession>() {
                    @Override
                    public int compare(WebSession a, WebSession b) {
                        return collator.compare(a.userName, b.userName);
                    }
                };
            } else if ("remoteAddress".equals(columnName)) {
                comparator = new Comparator<WebSession>() {
                    @Override
                    public int compare(WebSession a, WebSession b) {
                        return collator.compare(a.remoteAddress, b.remoteAddress);
                    }
                };
            } else if ("startTime".equals(columnName)) {
                comparator = BY_START_TIME;
            } else {
                throw new IllegalArgumentException("Unknown column '" + columnName + "'");
            }
            return direction < 0 ? Collections.reverseOrder(comparator) : comparator;
        }
    }
}
