/*
 * Serves DockerDownloader a canned GitHub API through LocalHttpsServer and checks which Toolbox
 * asset it saves on macOS. Of the three releases, 3 is a draft, 2 is a prerelease and only 1 is
 * final. Release 1 offers an .exe and a .pkg, so the test passes only if the final release and the
 * .pkg for macOS are chosen.
 */
package foundation.stack.docker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DockerDownloaderTest {

	private static final String API = "https://api.github.com";

	/**
	 * The id is reused in the name, so release 1 is named v1. The extra fields are spliced in as
	 * raw JSON.
	 */
	private static String release(int id, String flags) {
		return "{\"id\":" + id + ",\"name\":\"v" + id + "\"," + flags + "}";
	}

	private static String asset(String name) {
		// The size of 7 equals the length of the "package" body served for the download.
		return "{\"name\":\"" + name + "\",\"size\":7,\"browser_download_url\":\"" + API + "/download/" + name + "\"}";
	}

	@Test
	void downloadsPkgOfNewestFinalToolboxReleaseOnMacOs() throws Exception {
		String repository = "\"full_name\":\"docker/toolbox\",\"name\":\"toolbox\",\"url\":\"" + API + "/repos/docker/toolbox\"";
		Map<String, byte[]> bodies = Map.of(
				"/users/docker", "{\"login\":\"docker\",\"id\":1}".getBytes(),
				"/repos/docker/toolbox", ("{\"id\":2," + repository + ",\"owner\":{\"login\":\"docker\"}}").getBytes(),
				"/repos/docker/toolbox/releases", ("[" + release(3, "\"draft\":true") + "," + release(2, "\"prerelease\":true") + ","
						+ release(1, "\"draft\":false,\"prerelease\":false") + "]").getBytes(),
				"/repos/docker/toolbox/releases/1/assets", ("[" + asset("DockerToolbox.exe") + "," + asset("DockerToolbox.pkg") + "]").getBytes(),
				"/download/DockerToolbox.pkg", "package".getBytes());
		String osName = System.getProperty("os.name");
		// The server starts first: the JDK reads os.name once when it first opens a socket
		try (LocalHttpsServer server = new LocalHttpsServer(bodies)) {
			// Restored in finally so later tests in the same JVM see the real os.name.
			System.setProperty("os.name", "Mac OS X");
			// The progress callback ignores its arguments, and the second supplier always answers
			// false.
			File installer = DockerDownloader.downloadDocker((workDone, totalWork) -> {
			}, () -> false);
			assertEquals("DockerToolbox.pkg", installer.getName());
			assertArrayEquals("package".getBytes(), Files.readAllBytes(installer.toPath()));
		} finally {
			System.setProperty("os.name", osName);
		}
	}
}
