package foundation.stack.docker;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.kohsuke.github.GHAsset;
import org.kohsuke.github.GHRelease;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GHUser;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.PagedIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the Docker installer for the current operating system (Docker Toolbox from the
 * Github releases on Windows and MacOS, the Docker install script otherwise) and returns
 * it as a local File if successful or null otherwise.
 *
 */
public class DockerDownloader {

	private static final Logger logger = LoggerFactory.getLogger(DockerDownloader.class);

	/**
	 * Only MacOS and Windows have an entry; for any other OS get() returns null, so no asset is
	 * returned.
	 */
	private static final Map<Os, String> osToInstallerExtension = new HashMap<>(2);

	private static final String DOCKER_USER = "docker";
	private static final String TOOLBOX_REPOSITORY = "toolbox";
	private static final String PKG_EXTENSION = "pkg";
	private static final String EXE_EXTENSION = "exe";
	private static final String DOCKER_INSTALL_SCRIPT_URL = "https://get.docker.com/";

	static {
		osToInstallerExtension.put(Os.MacOS, PKG_EXTENSION);
		osToInstallerExtension.put(Os.Windows, EXE_EXTENSION);
	}

	/**
	 * @param os Operating system of the asset to be downloaded
	 * @return Asset object describing the latest release of Docker Toolbox from the
	 * Docker Github, or null if it could not retrieved for this operating system.
	 * @throws IOException Typically caught if the network connection is down.
	 */
	private static GHAsset getLatestReleaseAsset(Os os) throws IOException {
		// Connect to Github
		GitHub github = GitHub.connectAnonymously();
		// Get Docker Github user
		GHUser dockerUser = github.getUser(DOCKER_USER);
		if (dockerUser != null) {
			// Get Docker toolbox
			GHRepository toolboxRepository = dockerUser.getRepository(TOOLBOX_REPOSITORY);
			PagedIterable<GHRelease> releases = toolboxRepository.listReleases();
			Iterator<GHRelease> it = releases.iterator();
			// If the newest final release has no matching installer, the loop goes on to older
			// releases.
			while (it.hasNext()) {
				GHRelease release = it.next();
				// Get the latest final release
				if (!release.isDraft() && !release.isPrerelease()) {
					logger.debug("Downloading latest version of Docker Toolbox - {}", release.getName());
					List<GHAsset> assets = release.getAssets();
					if (assets != null) {
						String extension = osToInstallerExtension.get(os);
						if (extension != null) {
							// Search for an installer matching the operating system
							for (GHAsset asset : assets) {
								String downloadUrl = asset.getBrowserDownloadUrl();
								// The installer is chosen by a case-insensitive match on the URL
								// suffix, e.g. a URL ending in ".EXE" matches "exe".
								if (downloadUrl != null && downloadUrl.toLowerCase().endsWith(extension)) {
									logger.debug("Downloading Docker Toolbox from {} ({} MB)", downloadUrl, asset.getSize() / (1024 * 1024));
									return asset;
								}
							}
						}
					}
				}
			}

		}
		logger.debug("Could not download installer for operating system {}", os);
		return null;
	}

	private static File downloadDockerToolbox(BiConsumer<Integer, Integer> progressUpdater, Supplier<Boolean> isCancelled) throws IOException {

		GHAsset asset = getLatestReleaseAsset(Os.getSystemOs());
		if (asset != null) {
			// Get the download url
			String downloadUrl = asset.getBrowserDownloadUrl();
			// Progress is counted in int bytes, so the size must stay below Integer.MAX_VALUE
			// (about 2 GiB) to cast without wrapping.
			int totalSize = (int) asset.getSize();
			return downloadFileAtUrl(progressUpdater, isCancelled, downloadUrl, totalSize);
		}
		return null;
	}

	private static File downloadFileAtUrl(BiConsumer<Integer, Integer> progressUpdater, Supplier<Boolean> isCancelled, String downloadUrl, int totalSize) throws IOException {

		// Get a temporary directory
		File temporaryDirectory = Files.createTempDir();
		if (!temporaryDirectory.exists()) {
			temporaryDirectory.mkdirs();
		}

		// Get the file name at the end of the url
		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/'));
		if (fileName == null || fileName.isEmpty() || "/".equals(fileName)) {
			// Fall back to a default file name for file
			fileName = "install.sh";
		}

		// Create the temporary file
		File downloadedFile = new File(temporaryDirectory, fileName);
		logger.debug("Downloading to {}", downloadedFile);

		// Download and write the file bytes
		try (InputStream downloadStream = new URL(downloadUrl).openStream()) {
			try (FileOutputStream outputStream = new FileOutputStream(downloadedFile)) {
				return ByteStreams.readBytes(downloadStream, new ByteProcessor<File>() {

					int workDone = 0;

					@Override
					public boolean processBytes(byte[] bytes, int off, int len) throws IOException {
						outputStream.write(bytes, off, len);
						workDone += len;
						progressUpdater.accept(workDone, totalSize);
						// Returning false makes readBytes stop, but getResult is still called, so
						// a cancelled download returns the partial file.
						return !isCancelled.get();
					}

					@Override
					public File getResult() {
						if (!isCancelled.get()) {
							logger.debug("Finished downloading to {}", downloadedFile);
						} else {
							logger.debug("Download to {} was cancelled", downloadedFile);
						}
						return downloadedFile;
					}
				});
			}
		}
	}

	public static File downloadDocker(BiConsumer<Integer, Integer> progressUpdater, Supplier<Boolean> isCancelled) throws IOException {
		// Reports progress before any network access, which can take a while.
		progressUpdater.accept(0, 0);
		if (Os.getSystemOs() == Os.Windows || Os.getSystemOs() == Os.MacOS) {
			return downloadDockerToolbox(progressUpdater, isCancelled);
		} else {
			// A total of -1 marks the size as unknown, since the script URL gives no size up
			// front.
			return downloadFileAtUrl(progressUpdater, isCancelled, DOCKER_INSTALL_SCRIPT_URL, -1);
		}
	}
}
