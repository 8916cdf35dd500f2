/*
 * Holds the License type, whose answers are fixed in code. Every query reports no licence and no
 * feature, whatever text the constructor receives.
 */
package com.melvatro.util;

/**
 * Licence handling of MELVATRO.
 */
public class LicenseSupport {

	/**
	 * A licence as given to MELVATRO, as licence text or read from a licence file.
	 * <p>
	 * This build knows no licence format, so it accepts no licence text: every licence is
	 * {@link #invalid}, grants no feature, and MELVATRO runs in its demo mode (demo watermark and
	 * the status messages of an unlicensed run).
	 */
	public static final class License {

		/**
		 * Version string of this build, shared by every License whatever its data.
		 */
		public static final String VERSION = "1.0-SNAPSHOT";
		/** Build stamp, yyyyMMdd-HHmm (GMT). */
		public static final String BUILD_DATE = "20261214-1200";

		/** True when the licence is missing or not valid. */
		public final boolean invalid = true;
		/** Name of the licensee of a valid licence. */
		public final String registeredTo = null;

		/**
		 * The licence data is ignored and nothing is stored, so all License objects answer alike.
		 */
		public License(String licenseData) {
		}

		public String getLicenseVersion() {
			return null;
		}

		public boolean isFullLicense() {
			return false;
		}

		public boolean isPro() {
			return false;
		}

		public boolean allowsImages() {
			return false;
		}

		public boolean allowsRtf() {
			return false;
		}

		public boolean hasPdfa() {
			return false;
		}

		public boolean hasPdfua() {
			return false;
		}
	}
}
