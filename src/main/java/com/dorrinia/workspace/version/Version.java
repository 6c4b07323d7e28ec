package com.dorrinia.workspace.version;

/**
 * Version constants read by ProductVersionInfo. The first letter of BUILD_TYPE must be A, B, R, P
 * or T, or getBuildType throws. BUILD_DATE must be "N/A" or parse with DateHelper.ymdDateFormat,
 * otherwise the build date is null.
 */
class Version {
	/** product version */
	public static final int MAJOR_PRODUCT_VERSION = 2;
	/** product minor version */
	public static final int MINOR_PRODUCT_VERSION = 1;
	/** product revision number */
	public static final int REVISION_NUMBER = 3;
	/**
	 * build type can be: 
	 * <ul>
	 * <li>A1 - alpha 1</li>
	 * <li>B1 - beta 1</li>
	 * <li>P0 - patch 0</li>
	 * <li>R0 - RC 0</li>
	 * <li>T0 - Final</li>
	 * </ul>
	 *
	 */
	public static final String BUILD_TYPE = "T";
	/** date when the build was compiled */
	public static final String BUILD_DATE = "30 Oct 2013";
	/** product build number */
	public static final int BUILD_NUMBER = 2171;
	/** oldest major DC version compatible with current Workspace */ 
	public static final int OLDEST_COMPATIBLE_MAJOR_DC_VERSION = 2;
	/** oldest minor DC version compatible with current Workspace */ 
	public static final int OLDEST_COMPATIBLE_MINOR_DC_VERSION = 1;
	/** oldest revision number compatible with current Workspace */ 
	public static final int OLDEST_COMPATIBLE_REVISION_DC_NUMBER = 0;
	/** oldest build number compatible with current Workspace */
	public static final int OLDEST_COMPATIBLE_BUILD_DC_NUMBER = 1565;
}
