package com.zallador.install.osgi.profiles;

/**
 * OSGi version: major[.minor[.micro[.qualifier]]]. The numbers are non-negative integers
 * compared numerically; the qualifier (letters, digits, '_' and '-') is compared as text.
 */
public class OSGiVersion implements Comparable<OSGiVersion> {

	/** The version 0.0.0. */
	public static final OSGiVersion emptyVersion = new OSGiVersion(0, 0, 0, "");

	private final int major;
	private final int minor;
	private final int micro;
	private final String qualifier;

	private OSGiVersion(int major, int minor, int micro, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier;
	}

	/**
	 * @param version Version text, e.g. "2.0.0.v20100329".
	 * @throws IllegalArgumentException if the text is not a valid version.
	 */
	public OSGiVersion(String version) {
		String[] parts = version.split("\\.", 4);
		major = parseNumber(parts[0], version);
		minor = parts.length > 1 ? parseNumber(parts[1], version) : 0;
		micro = parts.length > 2 ? parseNumber(parts[2], version) : 0;
		qualifier = parts.length > 3 ? parts[3] : "";
		if (parts.length > 3 && !qualifier.matches("[A-Za-z0-9_-]+")) {
			throw new IllegalArgumentException("Invalid version \"" + version + "\": bad qualifier");
		}
	}

	private static int parseNumber(String number, String version) {
		int value = Integer.parseInt(number);
		if (value < 0) {
			throw new IllegalArgumentException("Invalid version \"" + version + "\": negative number");
		}
		return value;
	}

	/**
	 * @return The version the trimmed text gives, or {@link #emptyVersion} for null or blank text.
	 * @throws IllegalArgumentException if the text is not a valid version.
	 */
	public static OSGiVersion parseVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			return emptyVersion;
		}
		return new OSGiVersion(version.trim());
	}

	@Override
	public int compareTo(OSGiVersion other) {
		if (major != other.major) {
			return Integer.compare(major, other.major);
		}
		if (minor != other.minor) {
			return Integer.compare(minor, other.minor);
		}
		if (micro != other.micro) {
			return Integer.compare(micro, other.micro);
		}
		return qualifier.compareTo(other.qualifier);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OSGiVersion && compareTo((OSGiVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return ((major * 31 + minor) * 31 + micro) * 31 + qualifier.hashCode();
	}

	/**
	 * @return major.minor.micro, followed by .qualifier when there is one.
	 */
	@Override
	public String toString() {
		String result = major + "." + minor + "." + micro;
		return qualifier.isEmpty() ? result : result + "." + qualifier;
	}
}
