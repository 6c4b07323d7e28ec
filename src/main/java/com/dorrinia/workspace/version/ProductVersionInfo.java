package com.dorrinia.workspace.version;

import com.dorrinia.workspace.DateHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;

/**
 * Holder of information about product version.
 *
 */
public abstract class ProductVersionInfo extends Version {
	/**
	 * Build type. 
	 */
	public enum BuildType {
		alpha, beta, RC, patch, Final;
		/**
		 * Convert beta type preceded string to build type.
		 * @param type string of build type
		 * @return type of version
		 */
		public static BuildType typeToEnum(String type) {
			// Only the first character decides the type, so "B3" gives beta. Lowercase letters
			// throw IllegalArgumentException, and an empty string fails on charAt.
			switch(type.charAt(0)) {
			case 'A':
				return alpha;
			case 'B':
				return beta;
			case 'R':
				return RC;
			case 'P':
				return patch;
			case 'T':
				return Final;
			default:
				throw new IllegalArgumentException("Wrong type '" + type + "'");
			}
		}
	}
	/** holds md5 hash of build number */
	private final String buildHash;

	private Date buildDate = null;

	@SuppressWarnings("deprecation")
	public ProductVersionInfo() {
		// If MD5 is unavailable, the hash stays null. Otherwise it is 32 lowercase hex characters
		// of the digest of the build number's decimal digits.
		String hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			hash = new String(Hex.encodeHex(md.digest(Integer.toString(Version.BUILD_NUMBER).getBytes())));
		} catch(NoSuchAlgorithmException ex) {}
		buildHash = hash;

		// "N/A" means the build date is the time this object is constructed.
		if (BUILD_DATE.equals("N/A")) {
			/**
			 * No build date was set, so use today's date.
			 */
			buildDate = new Date();
		} else {
			try {
				// The shared formatter is locked while parsing. If parsing fails, buildDate stays
				// null.
				synchronized(DateHelper.ymdDateFormat) {
					buildDate = DateHelper.ymdDateFormat.parse(BUILD_DATE);
				}
			} catch(ParseException ex) {}
		}
	}

	public abstract String getProductName();
	public abstract String getSocialLogoUrl();
	public abstract String getDesktopClientName();
	public abstract String getDesktopClientPackagePrefix();

	/**
	 * Produce product version string.
	 * @param includeBuildNumber flag if the build number is appended
	 * @return product version
	 */
	public String getVersion(boolean includeBuildNumber) {
		return getVersion(MAJOR_PRODUCT_VERSION, MINOR_PRODUCT_VERSION, REVISION_NUMBER, BUILD_TYPE, BUILD_NUMBER, includeBuildNumber);
	}

	public String getDCLatestCompatibleVersion(boolean includeBuildNumber) {
		// The empty build type leaves out the type label, giving "2.1.0 build 1565" with the build
		// number included.
		return getVersion(OLDEST_COMPATIBLE_MAJOR_DC_VERSION, OLDEST_COMPATIBLE_MINOR_DC_VERSION, OLDEST_COMPATIBLE_REVISION_DC_NUMBER, "", OLDEST_COMPATIBLE_BUILD_DC_NUMBER, includeBuildNumber);
	}

	/**
	 * Produce full product version like <code>1.0.2 beta 3 build 263</code> or <code>1.0.5 patch 1 build 1208</code>.
	 * @param majorVersion major part of version
	 * @param minorVersion minor part of version
	 * @param revisionNumber revision number of version
	 * @param buildType kind of version like beta. Use empty string '' for release build
	 * @param buildNumber build number
	 * @param includeBuildNumber flag if the build number is appended
	 * @return full product version in string
	 */
	public String getVersion(int majorVersion, int minorVersion, int revisionNumber, String buildType, int buildNumber, boolean includeBuildNumber) {
		final StringBuilder version = new StringBuilder();

		version.append(String.format("%d.%d.%d", majorVersion, minorVersion, revisionNumber));
		// "T" and "T0" count as release types and add no label. For example, type "B3" with 2.1.3
		// and build 2171 gives "2.1.3 beta 3 build 2171", while "T" gives "2.1.3 build 2171".
		if(!buildType.isEmpty() && !buildType.equals("T") && !buildType.equals("T0")) {
			version.append(" ");
			final BuildType type = BuildType.typeToEnum(buildType);
			version.append(type == null ? "unknown" : type);
			version.append(" ");
			version.append(buildType.substring(1));
		}
		if(includeBuildNumber) {
			version.append(" build ");
			version.append(buildNumber);
		}

		return version.toString();
	}

	/**
	 * Get build date.
	 * @return Build date.
	 */
	public Date getBuildDate() {
		return buildDate;
	}

	/**
	 * Returns expiration date for beta version
	 * @return expiration date
	 */
	public Date getBetaExpirationDate() {
		// Beta builds expire three months after the build date.
		return DateHelper.addMonths(buildDate, 3);
	}

	/**
	 * Returns if build is finalized.
	 * @return true if build is finalized
	 */
	public boolean isFinal() {
		// Only types starting with A, B or R count as non-final. Patch, final and empty types
		// count as final.
		return !BUILD_TYPE.matches("[ABR].*");
	}

	/**
	 * Gets information about build type
	 * @return build type
	 */
	public BuildType getBuildType() {
		return BuildType.typeToEnum(BUILD_TYPE);
	}

	/**
	 * Gets MD5 hash of build number
	 * @return Hex representation of MD5 hash as <code>String</code>
	 */
	public String getBuildHash() {
		return buildHash;
	}
}
