package foundation.stack.docker;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Docker installer downloaded by {@link DockerDownloader} for the current operating system.
 *
 */
public class DockerInstaller {

	private static final Logger logger = LoggerFactory.getLogger(DockerInstaller.class);

	/**
	 * Runs the installer and waits for it to finish.
	 * 
	 * @param installer Docker Toolbox installer on Windows and MacOS, the Docker install script otherwise
	 * @return Exit code of the installer: 0 when installed, 2 when cancelled by the user
	 * @throws IOException If the installer could not be run
	 */
	public static int installDocker(File installer) throws IOException {
		String path = installer.getAbsolutePath();
		ProcessBuilder builder;
		switch (Os.getSystemOs()) {
		case Windows:
			builder = new ProcessBuilder(path);
			break;
		case MacOS:
			// open -W waits until the opened package quits. Without it, waitFor would return as
			// soon as open itself does.
			builder = new ProcessBuilder("open", "-W", path);
			break;
		default:
			// Run through sh, so the script needs no execute permission.
			builder = new ProcessBuilder("sh", path);
		}
		logger.debug("Running installer {}", builder.command());
		try {
			// inheritIO lets the installer use this program's console for input and output.
			int exitCode = builder.inheritIO().start().waitFor();
			logger.debug("Installer exited with {}", exitCode);
			return exitCode;
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag. Setting it again lets callers
			// still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for the installer", e);
		}
	}
}
