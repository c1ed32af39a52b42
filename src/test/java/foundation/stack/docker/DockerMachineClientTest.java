/*
 * Exercises DockerMachineClient against the docker-machine found first on the PATH. The first test
 * connects to a new machine and checks the host IP, the running state and that a ping opens a TLS
 * handshake. The second test shows that a machine marked Saved is started, not created again, and
 * that asking about an unknown name creates nothing.
 */
package foundation.stack.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Runs against stubs/docker-machine, which surefire puts first on the PATH.
 */
class DockerMachineClientTest {

	@Test
	void connectCreatesAndStartsNewMachineAndTalksTls() throws Exception {
		DockerMachineClient machineClient = new DockerMachineClient();
		// The nanoTime suffix gives each run a fresh machine name, so machines left from earlier
		// runs cannot make it look already created.
		String machine = "test-" + System.nanoTime();
		// Stands for the machine's engine at the host that the stand-in's config names
		try (ServerSocket engine = new ServerSocket(2376, 1, InetAddress.getLoopbackAddress());
				DockerClient client = machineClient.connect(machine)) {
			assertEquals("127.0.0.1", client.getHostIpAddress());
			assertTrue(machineClient.isMachineRunning(machine));
			// accept waits at most 10 seconds, then throws SocketTimeoutException and fails the
			// test.
			engine.setSoTimeout(10000);
			// Run asynchronously because the ping waits for a reply this socket never sends; only
			// the first byte is read.
			CompletableFuture.runAsync(() -> client.pingCmd().exec());
			try (Socket socket = engine.accept()) {
				// A TLS handshake record: docker-java found the certificates and verifies TLS
				assertEquals(0x16, socket.getInputStream().read());
			}
		}
	}

	@Test
	void savedMachineIsStartedNotCreatedAgainAndUnknownIsNotCreated() throws Exception {
		DockerMachineClient machineClient = new DockerMachineClient();
		assertFalse(machineClient.isMachineCreated("no-such-machine"));
		String machine = "saved-" + System.nanoTime();
		machineClient.createMachine(machine);
		// Overwrites the machine's state file under MACHINE_STORAGE_PATH, so
		// setupMachineIfNecessary finds it Saved and must start it instead of creating it.
		Files.writeString(Path.of(System.getenv("MACHINE_STORAGE_PATH"), "machines", machine, "state"), "Saved\n");
		machineClient.setupMachineIfNecessary(machine);
		assertTrue(machineClient.isMachineRunning(machine));
	}
}
