/*
 * Drives the bootstrap wizard window through TestFX and checks its error and close paths in one
 * ordered run. The first Continue has no server to download from, and answering No to the download
 * error must re-enable Continue. The second Continue serves an installer script from
 * LocalHttpsServer that blocks until a marker file exists and then exits with 3. The test expects
 * the launching notice first and the install error second. Last, a close request answered No must
 * be consumed, keeping the window open.
 */
package foundation.stack.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class BootstrapWizardTest {

	private Stage stage;

	@Start
	void start(Stage stage) {
		this.stage = stage;
		new BootstrapWizard().start(stage);
	}

	/**
	 * Matches only Text nodes whose text equals the translated message exactly; partial text or
	 * other node types do not count.
	 */
	private static boolean shows(FxRobot robot, String key) {
		String text = Messages.translate(key);
		return robot.lookup(node -> node instanceof Text && text.equals(((Text) node).getText())).tryQuery().isPresent();
	}

	/**
	 * Selects the dialog by header text and skips buttons with no scene, which excludes panes
	 * already taken off screen. Polls for up to 20 seconds and then throws a timeout instead of
	 * clicking.
	 */
	private static void awaitDialogAndClick(FxRobot robot, String headerKey, ButtonType buttonType) throws Exception {
		String header = Messages.translate(headerKey);
		Supplier<Optional<Node>> button = () -> robot.lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
				.filter(pane -> header.equals(pane.getHeaderText())).map(pane -> pane.lookupButton(buttonType))
				.filter(node -> node != null && node.getScene() != null).findFirst();
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> button.get().isPresent());
		robot.clickOn(button.get().get());
	}

	@Test
	void failedDownloadAndInstallShowErrorsAndCloseAsksFirst(FxRobot robot) throws Exception {
		assertEquals(Messages.translate("title"), stage.getTitle());
		assertTrue(shows(robot, "welcome") && shows(robot, "message"));
		Button continueButton = robot.lookup(Messages.translate("continue")).queryButton();
		// Nothing serves the download yet: No goes back to the wizard
		robot.clickOn(continueButton);
		awaitDialogAndClick(robot, "downloadErrorMessage", ButtonType.NO);
		WaitForAsyncUtils.waitForFxEvents();
		assertFalse(continueButton.isDisabled());
		// The installer fails once the test has seen the notice and the UI answer while it runs
		Path go = Files.createTempDirectory("install").resolve("go");
		// The script polls every 0.1 seconds, so the installer keeps running until the test
		// creates the marker file. Its exit code of 3 is neither 0 nor 2.
		String installer = "while [ ! -e '" + go + "' ]; do sleep 0.1; done\nexit 3\n";
		try (LocalHttpsServer server = new LocalHttpsServer(Map.of("/", installer.getBytes()))) {
			robot.clickOn(continueButton);
			String notice = Messages.translate("launchingInstallerMessage");
			WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane").queryAllAs(DialogPane.class)
					.stream().anyMatch(pane -> notice.equals(pane.getHeaderText())));
			try {
				// An empty FX task finishing within 5 seconds shows that the UI thread still
				// responds while the installer runs. The finally block creates the marker even if
				// this fails, so the script always ends.
				WaitForAsyncUtils.asyncFx(() -> {}).get(5, TimeUnit.SECONDS);
			} finally {
				Files.createFile(go);
			}
			awaitDialogAndClick(robot, "installErrorMessage", ButtonType.OK);
		}
		WaitForAsyncUtils.waitForFxEvents();
		assertFalse(continueButton.isDisabled());

		WindowEvent close = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
		CompletableFuture<Boolean> kept = new CompletableFuture<>();
		// The handler runs on the FX thread, and kept completes only after it returns. The test
		// thread answers the cancel dialog in the meantime, and a consumed event means the window
		// stays open.
		Platform.runLater(() -> {
			stage.getOnCloseRequest().handle(close);
			kept.complete(close.isConsumed());
		});
		awaitDialogAndClick(robot, "cancelMessage", ButtonType.NO);
		assertTrue(kept.get(10, TimeUnit.SECONDS));
	}
}
