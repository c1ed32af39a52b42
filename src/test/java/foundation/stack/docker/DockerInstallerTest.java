/*
 * Checks that DockerInstaller returns the exit code of the script it runs, and that DockerDetector
 * finds executables only through the PATH.
 */
package foundation.stack.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerInstallerTest {

	@Test
	void returnsExitCodeOfInstallScript(@TempDir File folder) throws Exception {
		File script = new File(folder, "install.sh");
		// On systems other than Windows and MacOS, the installer runs "sh <script>", so exit 2
		// comes back unchanged.
		Files.writeString(script.toPath(), "exit 2\n");
		assertEquals(2, DockerInstaller.installDocker(script));
	}

	@Test
	void findsExecutableOnPathOnly() throws Exception {
		// which exits nonzero for an unknown name, so runProcess returns null, and so does the
		// lookup.
		assertTrue(DockerDetector.getDockerInstallPathForUnix("docker-machine").endsWith("/stubs/docker-machine"));
		assertNull(DockerDetector.getDockerInstallPathForUnix("no-such-executable"));
	}
}
