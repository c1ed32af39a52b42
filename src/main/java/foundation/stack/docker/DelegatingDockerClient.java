/*
 * Wraps a docker-java client and passes each command call straight to it, returning the wrapped
 * client's own command objects untouched. The only added behaviour is getHostIpAddress, which
 * parses the host string supplied at construction. Both fields are set once in the constructor and
 * never change. close() closes the wrapped client, so the wrapped client cannot be used after this
 * wrapper is closed.
 */
package foundation.stack.docker;

import com.github.dockerjava.api.command.*;
import com.github.dockerjava.api.exception.DockerException;
import com.github.dockerjava.api.model.AuthConfig;
import com.github.dockerjava.api.model.Identifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A {@link DockerClient} that forwards every docker-java command to the client it wraps and
 * knows the address of the host that this client talks to.
 *
 */
public class DelegatingDockerClient implements DockerClient {

	/**
	 * Receives every command call. The command objects it returns carry its own connection
	 * settings, so options set on them and their exec() run through it.
	 */
	private final com.github.dockerjava.api.DockerClient delegate;

	/**
	 * Kept only so getHostIpAddress can parse it. Nothing here checks that it matches the host the
	 * delegate is configured for.
	 */
	private final String host;

	/**
	 * @param delegate The docker-java client to which all commands are forwarded
	 * @param host Docker host of the delegate, such as tcp://192.168.99.100:2376
	 */
	public DelegatingDockerClient(com.github.dockerjava.api.DockerClient delegate, String host) {
		// Neither argument is checked. A null delegate fails at the first forwarded call; a null
		// host fails only when getHostIpAddress parses it.
		this.delegate = delegate;
		this.host = host;
	}

	/**
	 * @return The address part of the Docker host, such as 192.168.99.100 for tcp://192.168.99.100:2376
	 */
	@Override
	public String getHostIpAddress() {
		return URI.create(host).getHost();
	}

	/**
	 * The only forwarded method here declared to throw DockerException; whatever the delegate
	 * throws passes through unchanged.
	 */
	@Override
	public AuthConfig authConfig() throws DockerException {
		return delegate.authConfig();
	}

	@Override
	public AuthCmd authCmd() {
		return delegate.authCmd();
	}

	@Override
	public InfoCmd infoCmd() {
		return delegate.infoCmd();
	}

	@Override
	public PingCmd pingCmd() {
		return delegate.pingCmd();
	}

	@Override
	public VersionCmd versionCmd() {
		return delegate.versionCmd();
	}

	/**
	 * The image commands from here to saveImageCmd return the delegate's builders with the
	 * arguments passed as given, with no checks or defaults added.
	 */
	@Override
	public PullImageCmd pullImageCmd(String name) {
		return delegate.pullImageCmd(name);
	}

	@Override
	public PushImageCmd pushImageCmd(String name) {
		return delegate.pushImageCmd(name);
	}

	/**
	 * Overload that takes repository and tag together as an Identifier instead of a single name
	 * string.
	 */
	@Override
	public PushImageCmd pushImageCmd(Identifier identifier) {
		return delegate.pushImageCmd(identifier);
	}

	/**
	 * The stream is handed over unread; this wrapper neither reads nor closes it.
	 */
	@Override
	public CreateImageCmd createImageCmd(String repository, InputStream imageStream) {
		return delegate.createImageCmd(repository, imageStream);
	}

	@Override
	public SearchImagesCmd searchImagesCmd(String term) {
		return delegate.searchImagesCmd(term);
	}

	@Override
	public RemoveImageCmd removeImageCmd(String imageId) {
		return delegate.removeImageCmd(imageId);
	}

	@Override
	public ListImagesCmd listImagesCmd() {
		return delegate.listImagesCmd();
	}

	@Override
	public InspectImageCmd inspectImageCmd(String imageId) {
		return delegate.inspectImageCmd(imageId);
	}

	@Override
	public SaveImageCmd saveImageCmd(String imageId) {
		return delegate.saveImageCmd(imageId);
	}

	/**
	 * Container commands start here. Each takes the container id or name as given and returns the
	 * delegate's command.
	 */
	@Override
	public ListContainersCmd listContainersCmd() {
		return delegate.listContainersCmd();
	}

	@Override
	public CreateContainerCmd createContainerCmd(String image) {
		return delegate.createContainerCmd(image);
	}

	@Override
	public StartContainerCmd startContainerCmd(String containerId) {
		return delegate.startContainerCmd(containerId);
	}

	@Override
	public ExecCreateCmd execCreateCmd(String containerId) {
		return delegate.execCreateCmd(containerId);
	}

	@Override
	public InspectContainerCmd inspectContainerCmd(String containerId) {
		return delegate.inspectContainerCmd(containerId);
	}

	@Override
	public RemoveContainerCmd removeContainerCmd(String containerId) {
		return delegate.removeContainerCmd(containerId);
	}

	@Override
	public WaitContainerCmd waitContainerCmd(String containerId) {
		return delegate.waitContainerCmd(containerId);
	}

	@Override
	public AttachContainerCmd attachContainerCmd(String containerId) {
		return delegate.attachContainerCmd(containerId);
	}

	/**
	 * Takes the id of an exec instance, which is a different value from the containerId taken by
	 * the neighbouring methods.
	 */
	@Override
	public ExecStartCmd execStartCmd(String execId) {
		return delegate.execStartCmd(execId);
	}

	@Override
	public InspectExecCmd inspectExecCmd(String execId) {
		return delegate.inspectExecCmd(execId);
	}

	@Override
	public LogContainerCmd logContainerCmd(String containerId) {
		return delegate.logContainerCmd(containerId);
	}

	@Override
	public CopyArchiveFromContainerCmd copyArchiveFromContainerCmd(String containerId, String resource) {
		return delegate.copyArchiveFromContainerCmd(containerId, resource);
	}

	@Override
	public CopyFileFromContainerCmd copyFileFromContainerCmd(String containerId, String resource) {
		return delegate.copyFileFromContainerCmd(containerId, resource);
	}

	@Override
	public CopyArchiveToContainerCmd copyArchiveToContainerCmd(String containerId) {
		return delegate.copyArchiveToContainerCmd(containerId);
	}

	@Override
	public ContainerDiffCmd containerDiffCmd(String containerId) {
		return delegate.containerDiffCmd(containerId);
	}

	@Override
	public StopContainerCmd stopContainerCmd(String containerId) {
		return delegate.stopContainerCmd(containerId);
	}

	@Override
	public KillContainerCmd killContainerCmd(String containerId) {
		return delegate.killContainerCmd(containerId);
	}

	@Override
	public UpdateContainerCmd updateContainerCmd(String containerId) {
		return delegate.updateContainerCmd(containerId);
	}

	@Override
	public RenameContainerCmd renameContainerCmd(String containerId) {
		return delegate.renameContainerCmd(containerId);
	}

	@Override
	public RestartContainerCmd restartContainerCmd(String containerId) {
		return delegate.restartContainerCmd(containerId);
	}

	@Override
	public CommitCmd commitCmd(String containerId) {
		return delegate.commitCmd(containerId);
	}

	/**
	 * Three build overloads, taking no source, a folder or a tar stream. Each maps to the delegate
	 * overload with the same argument.
	 */
	@Override
	public BuildImageCmd buildImageCmd() {
		return delegate.buildImageCmd();
	}

	@Override
	public BuildImageCmd buildImageCmd(File dockerFolder) {
		return delegate.buildImageCmd(dockerFolder);
	}

	@Override
	public BuildImageCmd buildImageCmd(InputStream tarInputStream) {
		return delegate.buildImageCmd(tarInputStream);
	}

	@Override
	public TopContainerCmd topContainerCmd(String containerId) {
		return delegate.topContainerCmd(containerId);
	}

	@Override
	public TagImageCmd tagImageCmd(String imageId, String repository, String tag) {
		return delegate.tagImageCmd(imageId, repository, tag);
	}

	@Override
	public PauseContainerCmd pauseContainerCmd(String containerId) {
		return delegate.pauseContainerCmd(containerId);
	}

	@Override
	public UnpauseContainerCmd unpauseContainerCmd(String containerId) {
		return delegate.unpauseContainerCmd(containerId);
	}

	@Override
	public EventsCmd eventsCmd() {
		return delegate.eventsCmd();
	}

	@Override
	public StatsCmd statsCmd(String containerId) {
		return delegate.statsCmd(containerId);
	}

	/**
	 * Volume commands are addressed by name, while removeNetworkCmd below takes an id.
	 */
	@Override
	public CreateVolumeCmd createVolumeCmd() {
		return delegate.createVolumeCmd();
	}

	@Override
	public InspectVolumeCmd inspectVolumeCmd(String name) {
		return delegate.inspectVolumeCmd(name);
	}

	@Override
	public RemoveVolumeCmd removeVolumeCmd(String name) {
		return delegate.removeVolumeCmd(name);
	}

	@Override
	public ListVolumesCmd listVolumesCmd() {
		return delegate.listVolumesCmd();
	}

	@Override
	public ListNetworksCmd listNetworksCmd() {
		return delegate.listNetworksCmd();
	}

	/**
	 * Unlike inspectVolumeCmd, this takes no argument, so the network must be chosen on the
	 * returned command.
	 */
	@Override
	public InspectNetworkCmd inspectNetworkCmd() {
		return delegate.inspectNetworkCmd();
	}

	@Override
	public CreateNetworkCmd createNetworkCmd() {
		return delegate.createNetworkCmd();
	}

	@Override
	public RemoveNetworkCmd removeNetworkCmd(String networkId) {
		return delegate.removeNetworkCmd(networkId);
	}

	@Override
	public ConnectToNetworkCmd connectToNetworkCmd() {
		return delegate.connectToNetworkCmd();
	}

	@Override
	public DisconnectFromNetworkCmd disconnectFromNetworkCmd() {
		return delegate.disconnectFromNetworkCmd();
	}

	/**
	 * Closing the wrapper closes the delegate, which is what lets callers hold this in
	 * try-with-resources. Commands obtained before close use the closed client.
	 */
	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
