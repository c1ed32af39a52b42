package foundation.stack.docker;

import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates and interacts with a backing Docker Machine, the various commands of which are invoked by executing the corresponding docker-machine executable.
 * 
 */
public class DockerMachineClient {

	private static final Logger logger = LoggerFactory.getLogger(DockerMachineClient.class);

	private final String machineExecutable;

	private static String getMachineExecutable() throws Exception {
		switch (Os.getSystemOs()) {
		case Windows:
			// On Windows the executable is found under the Docker install directory; elsewhere it
			// is looked up by name.
			return DockerDetector.getDockerInstallPathForWindows() + File.separatorChar + "docker-machine.exe";
		default:
			return DockerDetector.getDockerInstallPathForUnix("docker-machine");
		}
	}

	public DockerMachineClient() throws Exception {
		this.machineExecutable = getMachineExecutable();
	}

	/**
	 * 
	 * @param machine Name of the docker machine
	 * @return True if the machine has already been created
	 * @throws Exception
	 */
	public boolean isMachineCreated(String machine) throws Exception {
		logger.debug("Checking if Docker machine {} has been created", machine);
		List<String> result = ProcessRunner.runProcess(this.machineExecutable, "status", machine);
		// Any status (Running, Stopped, Saved, Paused, Error...) means the machine exists
		if (result != null && result.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param machine Name of the docker machine
	 * @return True if the machine is currently running
	 * @throws Exception
	 */
	public boolean isMachineRunning(String machine) throws Exception {
		logger.debug("Checking if Docker machine {} is running", machine);
		List<String> result = ProcessRunner.runProcess(machineExecutable, "status", machine);
		// Only a first line of exactly "Running" counts; Stopped, Saved or Error count as not
		// running.
		if (result != null && result.size() > 0 && "Running".equals(result.get(0))) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param machine Name of the docker machine
	 * @throws Exception If the machine could not be created
	 */
	public void createMachine(String machine) throws Exception {
		logger.debug("Creating Docker machine {} (this can take a few long minutes)...", machine);
		List<String> result = ProcessRunner.runProcess(machineExecutable, "create", "--driver", "virtualbox", machine);
		// Output is not parsed; success is decided by checking the status again.
		if (result != null && isMachineCreated(machine)) {
			return;
		}
		throw new IllegalStateException("Failed to create a new Docker machine!");
	}

	/**
	 * Creates a new machine with the given name if it has not already been created. Does nothing otherwise.
	 * 
	 * @param machine Name of the docker machine
	 * @throws Exception If the machine could not be created
	 */
	public void createMachineIfNecessary(String machine) throws Exception {
		if (!isMachineCreated(machine)) {
			createMachine(machine);
		}
	}

	/**
	 * 
	 * @param machine Name of the docker machine
	 * @throws Exception If the machine could not be started
	 */
	public void startMachine(String machine) throws Exception {
		logger.debug("Starting Docker machine {}", machine);
		List<String> result = ProcessRunner.runProcess(machineExecutable, "start", machine);
		// Success is decided by checking the status again rather than reading the start output.
		if (result != null && isMachineRunning(machine)) {
			return;
		}
		throw new IllegalStateException("Failed to start Docker machine!");
	}

	/**
	 * Starts a machine with the given name if it has not already started. Does nothing otherwise.
	 * 
	 * @param machine Name of the docker machine
	 * @throws Exception If the machine could not be started
	 */
	public void startDockerMachineIfNecessary(String machine) throws Exception {
		if (!isMachineRunning(machine)) {
			startMachine(machine);
		}
	}

	/**
	 * Creates a new machine with the given name if it has not already been created and starts it if it is not running.
	 * 
	 * @param machine Name of the docker machine
	 * @throws Exception If the machine could not be created or started
	 */
	public void setupMachineIfNecessary(String machine) throws Exception {
		createMachineIfNecessary(machine);
		startDockerMachineIfNecessary(machine);
	}

	/**
	 * Sets up (creates and start) the given Docker machine if it has not already been created or started. Then instantiates a Docker client with a configuration appropriate to the machine.
	 * 
	 * @param machine Name of the docker machine
	 * @return An instance of Docker client, or null if the machine configuration could not be read
	 * @throws Exception
	 */
	public DockerClient connect(String machine) throws Exception {
		// The machine must exist and be running before its config can be read.
		setupMachineIfNecessary(machine);
		List<String> result = ProcessRunner.runProcess(machineExecutable, "config", machine);

		if (result != null && result.size() > 0) {
			ConfigParams configParams;
			// Both branches produce the same tokens, since inferConfigParams also splits each line
			// on spaces.
			if (result.size() == 1) {
				// All config params may come back on a single line
				configParams = inferConfigParams(Arrays.asList(result.get(0).split(" ")));
			} else {
				configParams = inferConfigParams(result);
			}

			DockerClientConfig config = DockerClientConfig.createDefaultConfigBuilder()
				.withDockerTlsVerify(configParams.isTlsVerify())
				.withDockerCertPath(configParams.getClientCertificatePath())
				.withDockerHost(configParams.getHost())
				.build();
			return new DelegatingDockerClient(DockerClientBuilder.getInstance(config).build(), configParams.getHost());
		}
		// Reached when the config command gives no output.
		return null;
	}

	private static ConfigParams inferConfigParams(List<String> configCommandResult) {
		ConfigParams configParams = new ConfigParams();
		for (String config : configCommandResult) {
			for (String param : config.split(" ")) {
				if ("--tlsverify".equals(param.trim())) {
					configParams.setTlsVerify(true);
				} else if (param.startsWith("--tlscert=")) {
					// Example: --tlscert="/m/dev/cert.pem" loses its 10-character prefix, then its
					// quotes, and then everything from the last separator on, giving "/m/dev". The
					// value must be quoted, or its first and last characters are lost.
					String clientCertificatePath = param.substring(10);
					// Chop off the double quotes
					clientCertificatePath = clientCertificatePath.substring(1, clientCertificatePath.length() - 1);
					// Now chop off the name of the certificate
					int dirSeparator = clientCertificatePath.lastIndexOf(File.separatorChar);
					configParams.setClientCertificatePath(clientCertificatePath.substring(0, dirSeparator));
				} else if (param.startsWith("-H=")) {
					configParams.setHost(param.substring(3));
				}
			}
		}
		return configParams;
	}

	/**
	 * Flags missing from the config output leave the defaults: tlsVerify false, and the path and
	 * host null.
	 */
	private static class ConfigParams {

		private boolean tlsVerify;
		private String clientCertificatePath;
		private String host;

		public boolean isTlsVerify() {
			return tlsVerify;
		}

		public void setTlsVerify(boolean tlsVerify) {
			this.tlsVerify = tlsVerify;
		}

		public String getClientCertificatePath() {
			return clientCertificatePath;
		}

		public void setClientCertificatePath(String clientCertificatePath) {
			this.clientCertificatePath = clientCertificatePath;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

	}
}
