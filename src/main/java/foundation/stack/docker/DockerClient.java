package foundation.stack.docker;

/**
 * Defines extensions to the standard {@link com.github.dockerjava.api.DockerClient} according to our modest needs.
 * 
 */
public interface DockerClient extends com.github.dockerjava.api.DockerClient {

	/**
	 * @return IP address of the host where this docker client is interacting with the
	 * Docker server
	 */
	public String getHostIpAddress();
}
