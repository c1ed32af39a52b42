package foundation.stack.docker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs external commands and collects their standard output.
 *
 */
public class ProcessRunner {

	private static final Logger logger = LoggerFactory.getLogger(ProcessRunner.class);

	/**
	 * Runs the given command and waits for it to exit. Its error output is discarded.
	 * 
	 * @param command The executable followed by its arguments
	 * @return The lines of the standard output if the command exited with 0, or null otherwise
	 * @throws Exception If the command could not be started or waited for
	 */
	public static List<String> runProcess(String... command) throws Exception {
		logger.debug("Running {}", String.join(" ", command));
		// Error output is discarded so that an unread error pipe cannot fill up and block the
		// child.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		List<String> output;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			// Standard output is read to its end before waitFor. Waiting first could hang once the
			// pipe buffer fills.
			output = reader.lines().collect(Collectors.toList());
		}
		int exitCode = process.waitFor();
		logger.debug("{} exited with {}", command[0], exitCode);
		// Any nonzero exit gives null, even when the command printed output.
		return exitCode == 0 ? output : null;
	}
}
