import foundation.stack.docker.DockerClient;
import foundation.stack.docker.DockerMachineClient;

/**
 * Connects to the Docker machine named on the command line, creating and starting it when needed,
 * and prints the address of its host.
 */
public class ConnectExample {

	public static void main(String[] args) throws Exception {
		// Try-with-resources closes the client after printing. Running with no argument throws
		// ArrayIndexOutOfBoundsException.
		try (DockerClient client = new DockerMachineClient().connect(args[0])) {
			System.out.println(client.getHostIpAddress());
		}
	}
}
