/*
 * Holds URL patterns as string constants: the three exact API and upload paths that ServletMap
 * serves, and the wildcard patterns that the filters refer to.
 */
package com.dorrinia.workspace.modules;

/**
 * URL patterns of the servlets and of the paths the filters name.
 */
public final class ServletNames {

    public static final String ADMIN_API = "/admin/api";
    public static final String CLIENT_API = "/api/client";
    public static final String UPLOAD = "/admin/upload";

    public static final String FILE = "/file/*";
    public static final String CALENDAR = "/calendar/*";
    public static final String DATA_EXPORT = "/dataexport/*";
    public static final String PREVIEW = "/preview/*";
    public static final String PDF_PREVIEW = "/pdfpreview/*";
    public static final String IMAGE_PREVIEW = "/imagepreview/*";
    public static final String USER_PICTURE = "/userpicture/*";

    private ServletNames() {
    }
}
