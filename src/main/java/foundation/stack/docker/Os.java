package foundation.stack.docker;

/**
 * Operating systems that call for different Docker installers and executables.
 *
 */
public enum Os {

	Windows, MacOS, Linux;

	/**
	 * @return The operating system this program runs on, read from the os.name system property
	 */
	public static Os getSystemOs() {
		// A missing property gives "", which yields Linux. Lowercasing lets "Mac OS X" match
		// "mac".
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.startsWith("windows")) {
			return Windows;
		} else if (name.startsWith("mac")) {
			return MacOS;
		}
		return Linux;
	}
}
