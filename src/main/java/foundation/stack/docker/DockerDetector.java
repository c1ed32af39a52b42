package foundation.stack.docker;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds out whether Docker is installed on this machine and where.
 *
 */
public class DockerDetector {

	private static final Logger logger = LoggerFactory.getLogger(DockerDetector.class);

	private static final String TOOLBOX_PATH_VARIABLE = "DOCKER_TOOLBOX_INSTALL_PATH";
	private static final String TOOLBOX_FOLDER = "Docker Toolbox";

	/**
	 * @return True if the Docker executable can be found on this machine
	 * @throws Exception If the search for the executable could not be run
	 */
	public static boolean isDockerInstalled() throws Exception {
		// On Windows docker.exe must sit directly in the Toolbox folder. Elsewhere any docker on
		// the PATH counts.
		if (Os.getSystemOs() == Os.Windows) {
			String installPath = getDockerInstallPathForWindows();
			return installPath != null && new File(installPath, "docker.exe").exists();
		}
		return getDockerInstallPathForUnix("docker") != null;
	}

	/**
	 * @return The folder Docker Toolbox was installed into, or null if it cannot be found
	 */
	public static String getDockerInstallPathForWindows() {
		// A set variable wins over the default folder and is returned without checking that the
		// folder exists.
		String installPath = System.getenv(TOOLBOX_PATH_VARIABLE);
		String programFiles = System.getenv("ProgramFiles");
		if (installPath == null && programFiles != null) {
			File defaultFolder = new File(programFiles, TOOLBOX_FOLDER);
			installPath = defaultFolder.exists() ? defaultFolder.getPath() : null;
		}
		logger.debug("Docker Toolbox install path: {}", installPath);
		return installPath;
	}

	/**
	 * @param executable Name of the executable to look for on the PATH
	 * @return The full path of the executable, or null if it is not on the PATH
	 * @throws Exception If the search could not be run
	 */
	public static String getDockerInstallPathForUnix(String executable) throws Exception {
		// which exits nonzero when nothing is found, and runProcess then returns null. Empty
		// output is treated the same, and only the first line is used.
		List<String> result = ProcessRunner.runProcess("which", executable);
		String path = result != null && !result.isEmpty() ? result.get(0) : null;
		logger.debug("Path of {}: {}", executable, path);
		return path;
	}
}
