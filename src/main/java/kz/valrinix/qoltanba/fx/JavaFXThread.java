/*
 * Builds the JavaFX windows for opening a key storage and choosing a key from it. fillStorageInfo
 * creates an always-on-top window through buildStage and createFormPane, fills it in addUIControls
 * and blocks until the submit handler has loaded a KeyStore into the shared StorageInfo and closed
 * the window. keyChooser shows a modal list of key entries and returns the alias of the chosen
 * one. Every visible text is looked up through getMessage with the current locale field at the
 * moment it is built, so setLocale affects only text created afterwards.
 */
package kz.valrinix.qoltanba.fx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import kz.valrinix.qoltanba.BundleLog;
import kz.valrinix.qoltanba.BundleProvider;
import kz.valrinix.qoltanba.exception.ClientException;
import kz.valrinix.qoltanba.type.FileExtension;
import kz.valrinix.qoltanba.type.StorageInfo;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;

/**
 * Klass prednaznachen dlya sozdaniya dialogovih oknov JavaFX s komponentami
 */
public class JavaFXThread {

    /**
     * Formats the certificate validity bounds shown in the key list, as day.month.year and 24-hour
     * time with seconds.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Applied to every text line inside a key list cell.
     */
    Font font = new Font("Arial", 15);

    /**
     * Read by getMessage on each lookup; replaced by setLocale.
     */
    Locale locale;

    public JavaFXThread(Locale locale) {
        this.locale = locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Metod otkryvaet okno vybora hranilisha i zapolnyaet storageInfo
     *
     * @param storageInfo parametr hranilishaya
     */
    public void fillStorageInfo(StorageInfo storageInfo) {
        // A new Stage is built on every call; showAndWait returns when the stage closes, either
        // from the submit handler after a successful load or when the user closes the window,
        // which leaves storageInfo with whatever the handlers had already set, possibly without a
        // KeyStore.
        Stage stage = new Stage();
        // buildStage returns the inner VBox, which is where the form is placed.
        VBox vBox = buildStage(stage);
        GridPane gridPane = createFormPane();
        addUIControls(gridPane, stage, storageInfo);
        vBox.getChildren().addAll(gridPane);
        stage.showAndWait();
    }

    /**
     * Metod dobavlyaet elementy formy hranilisha
     *
     * @param gridPane    parametr panelya
     * @param stage       parametr shtadii
     * @param storageInfo parametr hranilishaya
     */

    private void addUIControls(GridPane gridPane, Stage stage, StorageInfo storageInfo) {

        // The header spans both grid columns at row 0; the controls follow in rows 1 to 3.
        Label headerLabel = new Label(getMessage("storage"));
        headerLabel.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        gridPane.add(headerLabel, 0, 0, 2, 1);
        GridPane.setHalignment(headerLabel, HPos.CENTER);
        GridPane.setMargin(headerLabel, new Insets(20, 0, 20, 0));

        Label nameLabel = new Label(getMessage("storage.path"));
        gridPane.add(nameLabel, 0, 1);

        // Token storages offer the container names from storageInfo in a combo box; other storages
        // let the user pick a PKCS#12 file.
        if (storageInfo.getStorage().isToken()) {
            ObservableList<String> options =
                    FXCollections.observableArrayList(storageInfo.getContainers());
            ComboBox<String> containerComboBox = new ComboBox<>(options);
            containerComboBox.setOnAction((ActionEvent e) -> {
                storageInfo.setContainer(containerComboBox.getSelectionModel().getSelectedItem());
            });
            // Selecting and storing the first entry at once means the container is set even if the
            // user never touches the combo; with an empty list the selection is null, so the
            // container stays null and the submit check rejects it.
            containerComboBox.getSelectionModel().selectFirst();
            storageInfo.setContainer(containerComboBox.getSelectionModel().getSelectedItem());
            gridPane.add(containerComboBox, 1, 1);
        } else {
            final TextField containerField = new TextField();
            // Disabled, so the path can only come from the file chooser below.
            containerField.setDisable(true);
            Button fileBtn = new Button(getMessage("btn.choose") + "..");
            fileBtn.setOnAction(event -> {
                // An empty initial path makes getFile skip setting an initial directory; if the
                // user cancels, f is null and an earlier choice is kept.
                File f = getFile("", FileExtension.pkcs12, stage);
                if (f != null) {
                    containerField.setText(f.getPath());
                    storageInfo.setContainer(f.getPath());
                }
            });

            HBox hb = new HBox();
            hb.setSpacing(1.0);
            hb.getChildren().addAll(containerField, fileBtn);
            // The path field takes the extra width while the button keeps its natural size.
            HBox.setHgrow(containerField, Priority.ALWAYS);
            gridPane.add(hb, 1, 1);
        }

        Label passwordLabel = new Label(getMessage("pwd"));
        gridPane.add(passwordLabel, 0, 2);

        PasswordField passwordField = new PasswordField();
        gridPane.add(passwordField, 1, 2);

        Button submitButton = new Button(getMessage("open"));
        // Being the default button, pressing Enter in the form triggers the same handler.
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(100);
        gridPane.add(submitButton, 0, 3, 2, 1);
        GridPane.setHalignment(submitButton, HPos.CENTER);
        GridPane.setMargin(submitButton, new Insets(10, 0, 10, 0));

        submitButton.setOnAction(event -> {
            // The password is copied from the field on every click before validation, so an empty
            // field gives length 0 and fails the check below.
            storageInfo.setPassword(passwordField.getText());

            // A null container comes from a file storage with no file chosen or a token with no
            // containers.
            if (storageInfo.getContainer() == null || storageInfo.getPassword() == null || storageInfo.getPassword().length == 0) {
                showAlert(Alert.AlertType.ERROR, stage, getMessage("error"), getMessage("error.empty"));
            } else {
                try {
                    // On any failure the window stays open for another try; the return keeps
                    // stage.close from running.
                    storageInfo.setKeyStore(getKeyStore(storageInfo));
                } catch (Exception ex) {
                    showAlert(Alert.AlertType.ERROR, stage, getMessage("error"), ex.getMessage());
                    return;
                }
                // Closing here is what releases showAndWait in fillStorageInfo with a loaded
                // KeyStore.
                stage.close();
            }
        });
    }

    /**
     * Loads the storage with the Kalkan provider and turns a ProviderUtilException into a
     * ClientException with localized text; other exceptions pass through unchanged and their
     * message is shown by the caller.
     */
    private KeyStore getKeyStore(StorageInfo storageInfo) throws Exception {
        try {
            return KeyStoreUtil.getKeyStore(storageInfo.getStorage(), storageInfo.getContainer(), storageInfo.getPassword(), BundleProvider.KALKAN.getProvider());
        } catch (ProviderUtilException providerException) {
            BundleLog.LOG.error(providerException.getMessage(), providerException);

            if (providerException.getCode().equals(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD)) {
                String msg = getMessage("pwd.wrongPin");
                // Only a try count above -1 is appended, so a count of 2 yields the wrong-PIN
                // text, the retry text and 2.
                if (providerException.getTryCount() > -1) {
                    msg += " " + getMessage("pwd.retryCount") + " " + providerException.getTryCount();
                }
                throw new ClientException(msg);
            } else if (providerException.getCode().equals(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD)) {
                throw new ClientException(getMessage("pwd.blocked"));
            } else {
                throw new ClientException(providerException.getMessage());
            }
        }
    }

    /**
     * show does not block, so the submit handler finishes at once; owning the alert by the form
     * window keeps it attached to that window.
     */
    private void showAlert(Alert.AlertType alertType, Window owner, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(owner);
        alert.show();
    }

    /**
     * The label column is right-aligned with minimum and preferred width 150, the control column
     * has 200 and takes all extra width.
     */
    private GridPane createFormPane() {
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(1, 1, 1, 1));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        ColumnConstraints columnOneConstraints = new ColumnConstraints(150, 150, Double.MAX_VALUE);
        columnOneConstraints.setHalignment(HPos.RIGHT);

        ColumnConstraints columnTwoConstraints = new ColumnConstraints(200, 200, Double.MAX_VALUE);
        columnTwoConstraints.setHgrow(Priority.ALWAYS);

        gridPane.getColumnConstraints().addAll(columnOneConstraints, columnTwoConstraints);
        return gridPane;
    }

    private VBox buildStage(Stage stage) {
        // Keeps the form above other windows.
        stage.setAlwaysOnTop(true);
        setIcon(stage);
        stage.setTitle("Qoltanba");
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(10, 10, 10, 10));

        // The Group only satisfies the Scene constructor and is replaced by the BorderPane right
        // after, in a fixed 500 by 250 scene.
        Group root = new Group();

        BorderPane borderPane = new BorderPane();
        BorderPane.setMargin(vbox, new Insets(20, 5, 15, 5));
        borderPane.setCenter(vbox);

        Scene scene = new Scene(root, 500, 250);
        scene.setRoot(borderPane);

        stage.setScene(scene);

        stage.setResizable(false);
        stage.centerOnScreen();
        return vbox;
    }

    /**
     * Metod pokazyvaet dialog vybora klucha
     *
     * @param certificates parametr sertificata klucha
     * @return alias vybrannogo klucha
     */
    public Optional<String> keyChooser(final Collection<Map.Entry<String, KeyStoreEntry>> certificates) {
        // Builds a modal dialog whose result is the alias of the selected entry; showAndWait wraps
        // a null result into an empty Optional.
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(getMessage("key.list"));
        dialog.setHeaderText(getMessage("key.choose"));
        dialog.setGraphic(new ImageView(JavaFXThread.class.getResource("/password_icon.png").toString()));

        // The result converter compares against this exact instance to tell Choose from Cancel.
        ButtonType chooseButtonType = new ButtonType(getMessage("btn.choose"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(chooseButtonType, ButtonType.CANCEL);

        Label mainLabel = new Label(getMessage("chooseKey"));
        mainLabel.setFont(font);

        // Entries with a null value or null subject CN are dropped, so the list may be empty.
        ListView<Map.Entry<String, KeyStoreEntry>> listView = new ListView<>(FXCollections.observableArrayList(
                certificates.stream().filter(m -> m.getValue() != null &&  m.getValue().getSubjectCn() != null).collect(Collectors.toList()))
        );

        listView.setCellFactory(new Callback<ListView<Map.Entry<String, KeyStoreEntry>>, ListCell<Map.Entry<String, KeyStoreEntry>>>() {
            @Override
            public ListCell<Map.Entry<String, KeyStoreEntry>> call(ListView<Map.Entry<String, KeyStoreEntry>> param) {
                return new ListCell<Map.Entry<String, KeyStoreEntry>>() {
                    @Override
                    protected void updateItem(Map.Entry<String, KeyStoreEntry> item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused and may be empty, so all content is cleared when there
                        // is no item to show.
                        if (empty || item == null || item.getKey() == null || item.getValue().getSubjectCn() == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            KeyStoreEntry keyStoreEntry = item.getValue();

                            // New labels are built on each update; the algorithm line always shows
                            // the fixed key.sign text for every entry.
                            Label keyDn = new Label(getMessage("key.dn") + ": " + keyStoreEntry.getSubjectCn());
                            keyDn.setFont(JavaFXThread.this.font);
                            Label keyAlgorithm = new Label(getMessage("key.algorithm") + ": " + getMessage("key.sign"));
                            keyAlgorithm.setFont(JavaFXThread.this.font);
                            Label keySerial = new Label(getMessage("key.serial") + ": " + keyStoreEntry.getKeyId());
                            keySerial.setFont(JavaFXThread.this.font);
                            // The period is the certificate's notBefore and notAfter, formatted
                            // with simpleDateFormat.
                            Label certPeriod = new Label(getMessage("cert.period") + ": "
                                    + simpleDateFormat.format(keyStoreEntry.getX509Certificate().getNotBefore())
                                    + " - "
                                    + simpleDateFormat.format(keyStoreEntry.getX509Certificate().getNotAfter()));
                            certPeriod.setFont(JavaFXThread.this.font);

                            VBox vbox = new VBox();
                            vbox.setSpacing(5);
                            vbox.setPadding(new Insets(5, 3, 10, 3));

                            vbox.getChildren().addAll(keyDn, keyAlgorithm, keySerial, certPeriod);

                            setGraphic(vbox);
                        }
                    }
                };
            }
        });

        // Preselecting the first row lets Choose return it without a click; on an empty list
        // nothing is selected and the converter yields null.
        listView.getSelectionModel().select(0);
        listView.setMinSize(550, 250);

        dialog.getDialogPane().setContent(listView);

        // Returns the map key of the selected entry only for Choose with a selection; Cancel or
        // closing the dialog gives null.
        dialog.setResultConverter(dialogButton -> dialogButton == chooseButtonType && listView.getSelectionModel().getSelectedItem() != null
                ? listView.getSelectionModel().getSelectedItem().getKey() : null );

        return dialog.showAndWait();
    }

    /**
     * Metod vozvrashaet fail
     *
     * @param initialFilePath   nachalnyi put faila
     * @param fileExtension     rasshirenie faila
     * @param stage             parametr stage
     * @return                  vybrannyi fail
     */
    public File getFile(String initialFilePath, FileExtension fileExtension, Stage stage) {
        // A new chooser is made per call, so no previous directory or filter carries over.
        final FileChooser fileChooser = new FileChooser();

        // A null extension or FileExtension.all adds no filter, so every file is listed.
        if (fileExtension != null && !fileExtension.equals(FileExtension.all)) {
            final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(fileExtension.getDesc(), fileExtension.getExts());
            fileChooser.getExtensionFilters().add(extFilter);
        }

        // A blank path is ignored and a given path is used only if it exists on disk.
        if (initialFilePath != null && !initialFilePath.trim().isEmpty()) {
            File initialDir = new File(initialFilePath);

            if (Files.exists(initialDir.toPath())) {
                fileChooser.setInitialDirectory(initialDir);
            }
        }

        fileChooser.setTitle(getMessage("key.choose"));

        // Returns null when the user cancels; the owner stage is blocked while the dialog is open.
        return fileChooser.showOpenDialog(stage);
    }

    /**
     * The icon is optional: a missing resource is skipped and a read error is printed, the window
     * still opens without it.
     */
    private static void setIcon(final Stage stage) {
        try {
            final URL url = JavaFXThread.class.getResource("/icon.png");

            if (url != null) {
                // The stream is closed once the Image has been read from it.
                try (final InputStream is = url.openStream()) {
                    stage.getIcons().add(new Image(is));
                }
            }
        } catch (final IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * The bundle is requested with the current locale on every call; an unknown key makes
     * getString throw MissingResourceException.
     */
    public String getMessage(final String key) {
        return ResourceBundle.getBundle("i18n/UILanguage", locale).getString(key);
    }

}
