package foundation.stack.docker;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displayed when an application needs to boot up a Docker container.
 * Provides an UI to download Docker Engine to the user's machine and then install it.
 */
public class BootstrapWizard extends Application {

	private static final Logger logger = LoggerFactory.getLogger(BootstrapWizard.class);

	@Override
	public void start(Stage primaryStage) {

		// Grid layout: logo in row 0, welcome in row 1, message in row 2 across two columns, and
		// the button in row 4, column 1.
		GridPane body = createBody();

		createAndAddLogo(body);

		createAndAddWelcomeText(body);

		createAndAddMessageText(body);

		Button continueButton = createAndAddContinueButton(body);
		continueButton.setOnAction((e) -> {
			handleContinue(primaryStage, continueButton, e);
		});

		Scene scene = new Scene(body);
		primaryStage.setScene(scene);

		// Specify the stage title
		primaryStage.setTitle(Messages.translate("title"));
		// Specify the stage width
		primaryStage.setWidth(680);
		// Disallow resizing because all views are optimized for this dialog size
		primaryStage.setResizable(false);
		// Display the stage
		primaryStage.show();

		// Asks for confirmation; the window closes only if handleClose leaves the event
		// unconsumed.
		primaryStage.setOnCloseRequest(e -> {
			handleClose(e);
		});
	}

	/**
	 * Attempts to install Docker Engine given the downloaded file
	 * 
	 * @param downloadedFile
	 *            Docker Engine installer
	 * @param continueButton
	 *            Button to be disabled
	 */
	private void attemptInstall(File downloadedFile, Button continueButton) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(Messages.translate("launchingInstallerTitle"));
		alert.setHeaderText(Messages.translate("launchingInstallerMessage"));
		// With no buttons, and close requests consumed below, the user cannot dismiss this alert
		// while the installer runs.
		alert.getButtonTypes().setAll();
		alert.setOnCloseRequest(e -> {
			// Cannot be closed by the user
			e.consume();
		});
		// show() does not block, unlike showAndWait(), so the install task below starts while the
		// alert is up.
		alert.show();
		// The installer runs in a background thread so that the UI stays responsive
		Task<Integer> task = new Task<Integer>() {
			@Override
			public Integer call() {
				// Stays -1 if the installer throws, and -1 is then handled as an install error.
				int result = -1;
				try {
					// Install Docker
					result = DockerInstaller.installDocker(downloadedFile);
				} catch (IOException e) {
					// Ignore exception because it is addressed by the check below
				}
				return result;
			}
		};
		task.setOnSucceeded(event -> {
			int result = task.getValue();
			// Remove the consuming handler first, or close() below would be blocked by it just
			// like a user close.
			alert.setOnCloseRequest(null);
			// A dialog with no buttons closes only once it has a result, so one is set before
			// closing.
			alert.setResult(ButtonType.CANCEL);
			alert.close();
			try {
				// Check if user has cancelled install
				if (result == 2) {
					logger.debug("Docker install was cancelled");
				} else if (result != 0 || !DockerDetector.isDockerInstalled()) {
					// Unable to install Docker
					handleInstallError();
				}
			} catch (Exception e) {
				logger.debug("Error while trying to determine if Docker installation was successful");
				handleInstallError();
			}
			// Re-enabled on every outcome, so the user can start over from Continue.
			continueButton.setDisable(false);
		});
		new Thread(task).start();
	}

	/**
	 * Attempts to download Docker Engine in a background thread while displaying a
	 * progress dialog
	 * 
	 * @param primaryStage
	 *            Parent window (to disable)
	 * @param continueButton
	 *            Button to be disabled
	 */
	private void attemptDownload(Stage primaryStage, Button continueButton) {
		// The progress dialog to be displayed
		ProgressDialog progressDialog = new ProgressDialog();

		// The task executing the downloading of a file in a background thread
		Task<File> task = new Task<File>() {
			@Override
			public File call() throws IOException {
				return DockerDownloader.downloadDocker((workDone, totalWork) -> {
					// updateProgress may be called from this background thread; the task hands the
					// values to the FX thread.
					updateProgress(workDone, totalWork);
				}, () -> {
					// Lets the downloader stop after the current chunk once task.cancel() has been
					// called.
					return isCancelled();
				});
			}
		};

		// Bind the progress dialog to the background task
		progressDialog.activateProgressBar(task);

		// What happens when the downloading is done
		task.setOnSucceeded(e -> {
			// Close the progress dialog
			progressDialog.getDialogStage().close();
			logger.debug("Proceeding to install");
			attemptInstall(task.getValue(), continueButton);
		});

		// What happens when the downloading fails
		task.setOnFailed(e -> {
			// Close the progress dialog
			progressDialog.getDialogStage().close();
			// Re-enabled before the error dialog; choosing to retry disables it again in
			// attemptDownload.
			continueButton.setDisable(false);
			logger.debug("Download failed with exception", task.getException());
			// Show an error dialog
			handleDownloadError(primaryStage, continueButton);
		});

		// What happens when the progress dialog is closed while the download is in
		// progress
		progressDialog.getDialogStage().setOnCloseRequest(e -> {
			// Uses the same confirmation as the main window; the download is cancelled only if the
			// user confirmed, meaning the event was not consumed.
			handleClose(e);
			if (!e.isConsumed()) {
				task.cancel();
				continueButton.setDisable(false);
			}
		});

		// Disable the button used to trigger this action
		continueButton.setDisable(true);
		// Show the progress dialog
		progressDialog.getDialogStage().show();

		// Start the background task
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Handles events when the Continue button is clicked
	 * 
	 * @param primaryStage
	 *            Parent window
	 * @param continueButton
	 *            Button that has been clicked
	 * @param e
	 *            Click event
	 */
	private void handleContinue(Stage primaryStage, Button continueButton, ActionEvent e) {
		// Attempt download
		attemptDownload(primaryStage, continueButton);
	}

	/**
	 * Creates and adds a Continue button to this wizard
	 * 
	 * @param body
	 *            The wizard being built
	 * @return The continue button
	 */
	private Button createAndAddContinueButton(GridPane body) {
		Button continueButton = new Button(Messages.translate("continue"));
		continueButton.setFont(Font.font(Font.getDefault().getName(), FontWeight.BOLD, 18));
		HBox buttonContainer = new HBox(10);
		buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);
		buttonContainer.getChildren().add(continueButton);
		body.add(buttonContainer, 1, 4);
		return continueButton;
	}

	/**
	 * Creates the body of this wizard. Padding, background and alignment are
	 * specified.
	 * 
	 * @return Wizard body with attributes
	 */
	private GridPane createBody() {
		// Create a grid pane layout
		GridPane grid = new GridPane();
		// Background is white
		grid.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
		grid.setAlignment(Pos.CENTER);
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(25, 25, 25, 25));
		return grid;
	}

	/**
	 * Creates and adds the intro text to this wizard
	 * 
	 * @param grid
	 *            Grid pane representing wizard window
	 */
	private void createAndAddMessageText(GridPane grid) {
		String message = Messages.translate("message");
		Text messageText = new Text(message);
		messageText.setFont(Font.font(Font.getDefault().getName(), FontWeight.NORMAL, 16));
		// Fits the fixed stage width: 680 minus 25 padding on each side leaves 630, which is at
		// least 600.
		messageText.setWrappingWidth(600);
		grid.add(messageText, 0, 2, 2, 1);
	}

	/**
	 * Creates and adds the welcome text to this wizard
	 * 
	 * @param grid
	 *            Grid pane representing wizard window
	 */
	private void createAndAddWelcomeText(GridPane grid) {
		String welcome = Messages.translate("welcome");
		Text sceneTitle = new Text(welcome);
		sceneTitle.setFont(Font.font(Font.getDefault().getName(), FontWeight.BOLD, 18));
		grid.add(sceneTitle, 0, 1, 1, 1);
	}

	/**
	 * Creates and adds the logo to this wizard
	 * 
	 * @param grid
	 *            Grid pane representing wizard window
	 */
	private void createAndAddLogo(GridPane grid) {
		// Add Docker logo to wizard
		Image logo = new Image("logo.png");
		ImageView logoView = new ImageView();
		logoView.setImage(logo);
		logoView.setFitWidth(350);
		logoView.setPreserveRatio(true);
		logoView.setSmooth(true);
		logoView.setCache(true);
		grid.add(logoView, 0, 0, 1, 1);
	}

	/**
	 * Handles download error events
	 * 
	 * @param primaryStage
	 *            Parent window (to disable while modal is displayed)
	 * @param continueButton
	 *            Button that initiated the download
	 */
	private void handleDownloadError(Stage primaryStage, Button continueButton) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(Messages.translate("downloadErrorTitle"));
		alert.setHeaderText(Messages.translate("downloadErrorMessage"));
		alert.setContentText(Messages.translate("downloadErrorConfirmation"));
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> result = alert.showAndWait();
		// Any answer other than NO retries, which opens a new progress dialog and starts a new
		// background task.
		if (result.get() != ButtonType.NO) {
			// Reattempt download
			attemptDownload(primaryStage, continueButton);
		}
	}

	/**
	 * Handles installation error events
	 */
	private void handleInstallError() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(Messages.translate("installErrorTitle"));
		alert.setHeaderText(Messages.translate("installErrorMessage"));
		alert.getButtonTypes().setAll(ButtonType.OK);
		alert.showAndWait();
	}

	/**
	 * Warns the user about closing this wizard
	 * 
	 * @param e
	 *            Close event to be consumed if the wizard is not to be closed.
	 */
	private void handleClose(WindowEvent e) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(Messages.translate("cancelTitle"));
		alert.setHeaderText(Messages.translate("cancelMessage"));
		alert.setContentText(Messages.translate("cancelConfirmation"));
		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		Optional<ButtonType> result = alert.showAndWait();
		// Only an explicit NO keeps the window open; any other answer lets the close go ahead.
		if (result.get() == ButtonType.NO) {
			// User did not really mean to close wizard, so don't close it
			e.consume();
		}
	}

	/**
	 * Utility method to launch this wizard.
	 */
	public static void launch() {
		// Launch the wizard
		launch(BootstrapWizard.class);
	}

	/**
	 * Displays a modal dialog with a progress bar.
	 * Provides methods to supply downloading progress and to get a handle to the
	 * underlying dialog so that it can be closed programmatically.
	 *
	 */
	public class ProgressDialog {

		// JavaFx dialog
		private final Stage dialogStage;

		// Displays download in progress
		private final ProgressBar progressBar = new ProgressBar();

		// Displays download progress in megabytes
		private final Label progressMessage = new Label();

		public ProgressDialog() {
			dialogStage = new Stage();
			dialogStage.setTitle(Messages.translate("progressTitle"));
			dialogStage.initStyle(StageStyle.UTILITY);
			dialogStage.setResizable(false);
			// Blocks input to the wizard window while the download is running.
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			Label message = new Label();
			message.setText(Messages.translate("progressMessage"));
			// Stays indeterminate until activateProgressBar binds it to the task's progress.
			progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
			progressMessage.setText("");
			HBox progressLayout = new HBox();
			progressLayout.setSpacing(10);
			progressLayout.getChildren().add(progressBar);
			progressLayout.getChildren().add(progressMessage);
			HBox.setHgrow(progressBar, Priority.ALWAYS);
			VBox layout = new VBox();
			layout.setPadding(new Insets(15, 15, 15, 15));
			layout.setSpacing(10);
			layout.getChildren().add(message);
			layout.getChildren().add(progressLayout);
			// The bar takes the width the label leaves after the 10 px spacing, e.g. 400 wide
			// minus 90 for the label minus 10 gives 300.
			progressBar.prefWidthProperty()
					.bind(progressLayout.widthProperty().subtract(progressMessage.widthProperty()).subtract(10));
			Scene scene = new Scene(layout);
			dialogStage.setScene(scene);
		}

		public void activateProgressBar(final Task<?> task) {
			progressBar.progressProperty().bind(task.progressProperty());
			// Shows bytes as megabytes with one decimal, e.g. 52428800 of 104857600 bytes gives
			// "50.0/100.0 MB".
			progressMessage.textProperty()
					.bind(task.workDoneProperty().divide(1024 * 1024).asString("%.1f").concat("/")
							.concat(task.totalWorkProperty().divide(1024 * 1024).asString("%.1f")).concat(" MB"));
			// The dialog is already shown here, so the later show() call in attemptDownload has no
			// further effect.
			dialogStage.show();
		}

		public Stage getDialogStage() {
			return dialogStage;
		}
	}
}
