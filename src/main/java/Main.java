/*
 * Loads scanned stamp images, hands each one to a StampFix processor that crops and rotates it
 * using the padding, rotation and threshold settings, shows the original beside the result, and
 * saves single images or whole batches. The static initializer links the OpenCV native libraries
 * for the host OS before any Mat is touched. start then writes defaults for missing Preferences
 * keys, builds the menus, toolbars and settings bars, and wires every handler, with menu items and
 * toolbar buttons running the same flows. Each flow asks FC() where a chooser should open, reads
 * settings from the controls and Preferences, and calls loadImage, fix, resize and save on
 * StampFix, then redraws through updateImage. Batches run as a Task on their own thread with their
 * own StampFix, feeding the shared progress bar and ending with a summary alert.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Application subclass whose start method builds the whole window. Apart from the Preferences node
 * and the OS name, all UI state lives in local variables of start that the anonymous handlers
 * capture, so any handler that needs the controls has to be written inside start.
 */
public class Main extends Application{
	
	/**
	 * Per-user Preferences node named after this class. Every setting, folders and thresholds
	 * included, is kept as a string under keys like PADDING, SIZEOPT or THRESHOLDW and is parsed
	 * only where it is used, so a non-numeric stored value fails at that point rather than when it
	 * is saved.
	 */
	Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	
	/**
	 * Read once when the class loads. Each OS test in this class upper-cases it and looks for
	 * WINDOWS, OS X or LINUX as a substring, so "Windows 10" and "Mac OS X" both reach their
	 * branch.
	 */
	static String os = System.getProperty("os.name");
	
	static {
	    // Runs once when Main is initialized, which happens before main can call launch, so the
	    // OpenCV Java binding is linked before any Mat, MatOfByte or Imgcodecs call. The paths are
	    // relative, and getAbsolutePath resolves them against the process working directory, so
	    // the app has to be started from the folder that holds lib.
	    InputStream in = null;
	    File lib = null;

	    // The JVM's data model as a string such as "64" or "32". It describes the JVM, not the OS,
	    // so a 32-bit JVM on 64-bit Windows takes the x86 folder.
	    String bitness  = System.getProperty("sun.arch.data.model");

	    if (os.toUpperCase().contains("WINDOWS")) {
	    	if (bitness.endsWith("64")) {
	    		// System.mapLibraryName adds the platform prefix and suffix, giving
	    		// opencv_java300.dll on Windows; only the Java binding is loaded for this
	    		// platform.
	    		lib = new File("lib/lib_win/x64/" + System.mapLibraryName("opencv_java300"));
	    	} else {
	    		lib = new File("lib/lib_win/x86/" + System.mapLibraryName("opencv_java300"));
	    	}
		} else if (os.toUpperCase().contains("OS X")) {
			
			// On OS X the binding and twelve module libraries sit in lib/lib_osx; mapLibraryName
			// wraps each base name as lib<name>.dylib, so the version number stays inside the base
			// name.
			lib = new File("lib/lib_osx/" + System.mapLibraryName("opencv_java300"));
            File l1 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_photo.3.0"));
            File l2 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_video.3.0"));
            File l3 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_objdetect.3.0"));
            File l4 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_calib3d.3.0"));
            File l5 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_features2d.3.0"));
            File l6 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_flann.3.0"));
            File l7 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_ml.3.0"));
            File l8 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_highgui.3.0"));
            File l9 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_videoio.3.0"));
            File l10 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgcodecs.3.0"));
            File l11 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgproc.3.0"));
            File l12 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_core.3.0"));

			// System.load accepts only absolute paths, hence getAbsolutePath. The module libraries
			// are loaded here in this fixed order, imgproc first and core last, and the binding
			// held in lib is loaded afterwards by the shared call below the if chain.
			System.load(l11.getAbsolutePath());
			System.load(l1.getAbsolutePath());
			System.load(l2.getAbsolutePath());
			System.load(l3.getAbsolutePath());
			System.load(l4.getAbsolutePath());
			System.load(l5.getAbsolutePath());
			System.load(l6.getAbsolutePath());
			System.load(l7.getAbsolutePath());
			System.load(l8.getAbsolutePath());
            System.load(l9.getAbsolutePath());
            System.load(l10.getAbsolutePath());
            System.load(l12.getAbsolutePath());
		} else if (os.toUpperCase().contains("LINUX")) {
			// Linux, like Windows, loads only the single binding library from its own folder.
			lib = new File("lib/lib_linux/" + System.mapLibraryName("opencv_java300"));
		}
		// Shared last step for every matched platform: links the binding picked above. A failure
		// here is thrown out of the static initializer, so class initialization fails and the
		// application never reaches start.
		System.load(lib.getAbsolutePath());
	}

	/**
	 * Builds the UI on the JavaFX application thread. The order matters: missing Preferences keys
	 * get defaults before any control reads them, handlers are wired before the menus and toolbars
	 * are filled, and root is populated and shown last. The stampFix created below is shared by
	 * the single-image load, save and reprocess actions, while each batch creates its own.
	 */
	@Override



	public void start(Stage primaryStage) throws Exception{

		primaryStage.setTitle("PMGS StampFix");
		primaryStage.setWidth(810);
		primaryStage.setHeight(500);
		// Not user-resizable; the sizeToScene calls after each load or batch still resize the
		// window to fit its content.
		primaryStage.setResizable(false);


		// Icons and images are read from the classpath root, so each resource has to sit at the
		// top level of the resources folder or jar.
		primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));


		// Shared processor for the interactive image: load and reprocess replace its images, save
		// writes its result, and updateImage is given its originalImage, fixedImage and
		// avgBGColor.
		StampFix stampFix = new StampFix();

		VBox root = new VBox();
		Scene scene = new Scene(root);
		
		// Platform line separator, used to break lines in tooltips, alert texts and the list of
		// failed files.
		String sep = System.getProperty("line.separator");
		
		// get returns the supplied default "" for a key that has never been written, as on first
		// run, so an empty string marks it for the checks below, which store the same factory
		// values Reset Settings writes.
		String initPad = prefs.get("PADDING", "");
		String initRot = prefs.get("ROTATION", "");
		String initPathB = prefs.get("BATCHPATH", "");
		String initPathBopt = prefs.get("USEBATCHPATH", "");
		String initSizeopt = prefs.get("SIZEOPT", "");
		String initChooseropt = prefs.get("CHOOSEROPT", "");
		String initFormat = prefs.get("FORMAT", "");
		String initLastFolder = prefs.get("LASTFOLDER", "");
		String initSuffix = prefs.get("SUFFIX", "");
		String initChooser = prefs.get("CHOOSER", "");
		String initSize = prefs.get("SIZE", "");
		String initPrerot = prefs.get("PREROTATION", "");
		String initThresholdW = prefs.get("THRESHOLDW", "");
		String initThresholdB = prefs.get("THRESHOLDB", "");
		
		if(initPad.equals("")) {
			prefs.put("PADDING", "10");
		}
		if(initRot.equals("")) {
			prefs.put("ROTATION", "0");
		}
		if(initPrerot.equals("")) {
			prefs.put("PREROTATION", "0");
		}
		if(initPathBopt.equals("")) {
			prefs.put("USEBATCHPATH", "false");
		}
		if(initSizeopt.equals("")) {
			prefs.put("SIZEOPT", "None");
		}
		if(initChooseropt.equals("")) {
			prefs.put("CHOOSEROPT", "Open to OS Default Folder");
		}
		if(initFormat.equals("")) {
			prefs.put("FORMAT", "Source");
		}
		if(initSuffix.equals("")) {
			prefs.put("SUFFIX", "_fixed");
		}
		if(initSize.equals("")) {
			prefs.put("SIZE", "500");
		}
		if(initThresholdW.equals("")) {
			prefs.put("THRESHOLDW", "240");
		}
		if(initThresholdB.equals("")) {
			prefs.put("THRESHOLDB", "100");
		}
		// Folder defaults depend on the OS: C:/Users/ on Windows, /Users/ on every other system.
		// Stored folders use forward slashes throughout.
		if(initPathB.equals("")) {
			if(os.toUpperCase().contains("WINDOWS")) {
				prefs.put("BATCHPATH", "C:/Users/");
			} else {
				prefs.put("BATCHPATH", "/Users/");
			}	
		}
		if(initLastFolder.equals("")) {
			if(os.toUpperCase().contains("WINDOWS")) {
				prefs.put("LASTFOLDER", "C:/Users/");
			} else {
				prefs.put("LASTFOLDER", "/Users/");
			}	
		}
		if(initChooser.equals("")) {
			if(os.toUpperCase().contains("WINDOWS")) {
				prefs.put("CHOOSER", "C:/Users/");
			} else {
				prefs.put("CHOOSER", "/Users/");
			}	
		}
		
		// toolbar holds the main action buttons; toolbarI, toolbarB and toolbarG are the image,
		// batch and general settings bars that the toggles show one at a time over the bottom bar.
		ToolBar toolbar = new ToolBar();
		ToolBar toolbarI = new ToolBar();
		
		//toolbarI  items
		TextField txtPrerot = new TextField();
		txtPrerot.setAlignment(Pos.CENTER);
		// Its value is parsed as a double and passed to fix as prerot, separate from the final
		// rotation in txtRot; both are read again on every processing run.
		Label lblPrerot = new Label("Initial Rot. Adj.");
		lblPrerot.setAlignment(Pos.CENTER);
		Tooltip tptxtPrerot = new Tooltip();
		tptxtPrerot.setText("Manually adjust rotation prior to processing."+sep+
							"This is to get the stamp in "+"roughly the"+sep+
							" correct orientation prior to processing.");
		txtPrerot.setTooltip(tptxtPrerot);
		
		TextField txtRot = new TextField();
		txtRot.setAlignment(Pos.CENTER);
		Label lblRot = new Label("Final Rot. Adj.");
		lblRot.setAlignment(Pos.CENTER);
		Tooltip tptxtRot = new Tooltip();
		tptxtRot.setText("Fine-tune rotation after processing.");
		txtRot.setTooltip(tptxtRot);
		
		// Padding text is parsed as a double and passed to fix as pad on every load, reprocess and
		// batch file.
		TextField txtPad = new TextField();
		txtPad.setAlignment(Pos.CENTER);
		Label lblPad = new Label("Pad");
		lblPad.setAlignment(Pos.CENTER);
		Tooltip tptxtPad = new Tooltip();
		tptxtPad.setText("Set padding around edge of stamp.");
		txtPad.setTooltip(tptxtPad);
		
		ToolBar toolbarB = new ToolBar();
		
		//toolbarB items
		TextField txtSuff = new TextField();
		// The suffix is read for each batch file and handed to saveImageB; single-image Save does
		// not use it.
		txtSuff.setAlignment(Pos.CENTER);
		Label lblSuff = new Label("Naming Suffix");
		lblSuff.setAlignment(Pos.CENTER);
		Tooltip tptxtSuff = new Tooltip();
		tptxtSuff.setText("Append a suffix to filename during batch processing.");
		txtSuff.setTooltip(tptxtSuff);
		
		// Batch output format; the selected string, such as ".png" or "Source", is passed
		// unchanged to saveImageB for each batch file.
		ChoiceBox chExt = new ChoiceBox();
		chExt.getItems().addAll("Source", ".jpg", ".jpeg", ".tif", ".tiff", ".png", ".bmp" );
		chExt.getSelectionModel().selectFirst();
		root.getChildren().add(chExt);
		Tooltip tptxtExt = new Tooltip();
		tptxtExt.setText("Select output format.");
		chExt.setTooltip(tptxtExt);			
		
		// Checked, batch saves get dPath true together with the folder in txtPathB; unchecked,
		// txtPathB is still passed but dPath is false.
		CheckBox chkPathB = new CheckBox("Target");
		
		Tooltip tpchkPathB = new Tooltip();
		tpchkPathB.setText("Batch output to a target folder other than the source folder.");
		chkPathB.setTooltip(tpchkPathB);
		
		TextField txtPathB = new TextField();
		txtPathB.setAlignment(Pos.CENTER_LEFT);
		Label lblPathB = new Label("Default Batch Output Path");
		lblPathB.setAlignment(Pos.CENTER);
		// Read-only, so after start the text changes only through the folder button, Load Default
		// Settings or Reset Settings; Save Default Settings writes it back to BATCHPATH.
		txtPathB.setEditable(false);
		Tooltip tptxtPathB = new Tooltip();
		tptxtPathB.setText("Set a target folder for saving batch-processed files.");
		txtPathB.setTooltip(tptxtPathB);
		
		ToolBar toolbarG = new ToolBar();
		
		//Gen toolbar items
		TextField txtName = new TextField();
		// Holds the full path of the image last shown. updateImage writes it and the reprocess
		// actions read it, so it is the record of which file is loaded even though its status bar
		// stays hidden.
		txtName.setAlignment(Pos.CENTER_RIGHT);
		
		Pane tbGSpacer1 = new Pane();
		HBox.setHgrow(tbGSpacer1, Priority.ALWAYS);
			
		ToolBar toolbarCR = new ToolBar();
		
		Label lblVersion = new Label("v1.10");
		lblVersion.setAlignment(Pos.CENTER_RIGHT);
		Label lblCredits = new Label("credits.example");
		lblCredits.setAlignment(Pos.CENTER);
		
		StackPane crPane = new StackPane();
		
		Pane tbCRSpacer1 = new Pane();
		HBox.setHgrow(tbCRSpacer1, Priority.ALWAYS);
		
		Pane tbCRSpacer2 = new Pane();
		HBox.setHgrow(tbCRSpacer2, Priority.ALWAYS);
		
		// Hidden until a batch starts; each batch binds the bar to its running task and its
		// success handler hides it again.
		ProgressBar progressBar = new ProgressBar();
		progressBar.setVisible(false);
		progressBar.setProgress(0);
		

		//toolbarI  items
		Label lblSizeGp = new Label("Resize on Save");
		// Resize mode applied before every save; its label is turned into a one-letter code for
		// StampFix.resize, with txtSize giving the amount.
		ChoiceBox chSize = new ChoiceBox();
		chSize.getItems().addAll("None", "Percentage", "Max H", "Max W", "Longest Side" );
		chSize.getSelectionModel().selectFirst();
		root.getChildren().add(chSize);
		
		TextField txtSize = new TextField();
		txtSize.setAlignment(Pos.CENTER);
		Tooltip tptxtSize = new Tooltip();
		tptxtSize.setText("Resizing value.");
		txtSize.setTooltip(tptxtSize);	
	
		// Controls start from stored values, which the block above has made non-empty.
		txtPad.setText(prefs.get("PADDING", ""));
		txtSuff.setText(prefs.get("SUFFIX", ""));
		txtSize.setText(prefs.get("SIZE", ""));
		txtRot.setText(prefs.get("ROTATION", ""));
		txtPrerot.setText(prefs.get("PREROTATION", ""));
		
		// The stored label is matched by substring in this order. "Max H" is recognized by its
		// capital H and "Max W" by its capital W, since no other label contains those capitals;
		// "Longest Side" fails the first four tests and matches Longest. A value matching nothing
		// leaves the first item selected.
		String strSizeR = prefs.get("SIZEOPT", "");
		if (strSizeR.matches("(.*)None(.*)")) {
			chSize.setValue("None");
		}else if (strSizeR.matches("(.*)Percentage(.*)")) {
			chSize.setValue("Percentage");
		}else if (strSizeR.matches("(.*)H(.*)")) {
			chSize.setValue("Max H");
		}else if (strSizeR.matches("(.*)W(.*)")) {
			chSize.setValue("Max W");
		}else if (strSizeR.matches("(.*)Longest(.*)")) {
			chSize.setValue("Longest Side");
		}
		
		// Matched by substring in this order. jpg is not a substring of jpeg, so ".jpeg" reaches
		// its own test; the tif pattern has no trailing group and needs the value to end in tif,
		// so ".tiff" falls through to the tiff test.
		String strExt = prefs.get("FORMAT", "");
		if (strExt.matches("(.*)Source(.*)")) {
			chExt.setValue("Source");
		}else if (strExt.matches("(.*)jpg(.*)")) {
			chExt.setValue(".jpg");
		}else if (strExt.matches("(.*)jpeg(.*)")) {
			chExt.setValue(".jpeg");
		}else if (strExt.matches("(.*)tif")) {
			chExt.setValue(".tif");
		}else if (strExt.matches("(.*)tiff(.*)")) {
			chExt.setValue(".tiff");
		}else if (strExt.matches("(.*)png(.*)")) {
			chExt.setValue(".png");
		}else if (strExt.matches("(.*)bmp(.*)")) {
			chExt.setValue(".bmp");
		}
		
		txtPathB.setText(prefs.get("BATCHPATH", ""));
		txtPathB.setMinWidth(50);
		// Width is about 7 pixels per character plus 7, kept between 50 and 450: "C:/Users/" has 9
		// characters and gets 70, while a 70-character path asks for 497 and is held at 450. The
		// same sizing is repeated wherever this field's text changes.
		txtPathB.setPrefWidth((txtPathB.getText().length() * 7)+7);
		txtPathB.setMaxWidth(450);
		txtPathB.setAlignment(Pos.CENTER_LEFT);
		
		// Only the exact string true checks the box; anything else leaves it unchecked.
		String useBP = prefs.get("USEBATCHPATH", "");
		if(useBP.equals("true")) {
			chkPathB.setSelected(true);
		} else {
			chkPathB.setSelected(false);
		}
		
		//Toggle buttons
		final ToggleGroup tglGroup = new ToggleGroup();

		// The three toggles share one group, so selecting one deselects the others; only the Image
		// and Batch toggles are placed on the main toolbar.
		ToggleButton tglSettingsI = new ToggleButton("Image");
		ToggleButton tglSettingsB = new ToggleButton("Batch");
		ToggleButton tglSettingsG = new ToggleButton("General");
		tglSettingsI.setToggleGroup(tglGroup);
		tglSettingsB.setToggleGroup(tglGroup);
		tglSettingsG.setToggleGroup(tglGroup);

		// Every settings bar starts hidden and is shown only by the toggle listener.
		toolbarB.setVisible(false);
		toolbarI.setVisible(false);
		toolbarG.setVisible(false);

		// Keeps only the selected toggle's bar visible. new_toggle is null when the selected
		// toggle is clicked again or the batch code deselects them all, and then all three bars
		// hide; a toggle other than Image or Batch shows the General bar.
		tglGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			public void changed(ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle new_toggle) {
				if (new_toggle != null) {
					if(new_toggle == tglSettingsI) {
						toolbarI.setVisible(true);
						toolbarB.setVisible(false);
						toolbarG.setVisible(false);
					}
					else if(new_toggle == tglSettingsB) {
						toolbarB.setVisible(true);
						toolbarI.setVisible(false);
						toolbarG.setVisible(false);
					}
					else {
						toolbarB.setVisible(false);
						toolbarI.setVisible(false);
						toolbarG.setVisible(true);
					}
				} else {
					toolbarB.setVisible(false);
					toolbarI.setVisible(false);
					toolbarG.setVisible(false);
				}
			}
		});

		// Setting Image
		ImageView imgSettingsI = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsi_256.png")));
		// Icons are scaled to 30 pixels high with their aspect ratio kept; the same settings
		// repeat for each toolbar icon below.
		imgSettingsI.setFitHeight(30);
		imgSettingsI.setPreserveRatio(true);
		imgSettingsI.setSmooth(true);
		imgSettingsI.setCache(true);


		// Setting Image tooltip
		Tooltip tptglSettingsI = new Tooltip();
		tptglSettingsI.setText("Set image processing options.");
		tglSettingsI.setTooltip(tptglSettingsI);

		// Settings Icon
		ImageView imgSettingsB = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsb_256.png")));
		imgSettingsB.setFitHeight(30);
		imgSettingsB.setPreserveRatio(true);
		imgSettingsB.setSmooth(true);
		imgSettingsB.setCache(true);


		// Settings Image tooltip
		Tooltip tptglSettingsB = new Tooltip();
		tptglSettingsB.setText("Set batch processing options.");
		tglSettingsB.setTooltip(tptglSettingsB);

		// Settings Icon
		ImageView imgSettingsG = new ImageView(new Image(Main.class.getResourceAsStream("/icon_settingsg_256.png")));
		imgSettingsG.setFitHeight(30);
		imgSettingsG.setPreserveRatio(true);
		imgSettingsG.setSmooth(true);
		imgSettingsG.setCache(true);


		// Settings Image tooltip
		Tooltip tptglSettingsG = new Tooltip();
		tptglSettingsG.setText("Set interface options.");
		tglSettingsG.setTooltip(tptglSettingsG);
		
		
		// Images menu for actions and Settings menu for stored defaults; each Images action also
		// has a toolbar button doing the same work.
		MenuBar menuBar = new MenuBar();

		Menu menuFile = new Menu("Images");
		Menu menuSettings = new Menu("Settings");

		MenuItem open = new MenuItem("Load Image");
		
		// Loads one image, processes it with the current settings and shows it beside the
		// original. Steps: build a chooser with one combined filter plus one per extension, set
		// its start folder from FC(), then load, fix and redraw through updateImage.
		open.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Load Image");
				// The combined filter is added first, so the chooser opens showing all six image
				// types.
				ExtensionFilter extFilterALL = new ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
		        
				// Only two options set a start folder: the user default folder, and the last
				// folder but on Windows only; any other option leaves the chooser at the
				// platform's default.
				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}
				
				// Blocks until the user picks or cancels; a cancel returns null and nothing else
				// happens.
				File file = fileChooser.showOpenDialog(primaryStage);
				if (file != null){
					String fName = file.getName();
					// The image is loaded before the settings are parsed and outside the try, so
					// the shared processor already holds the new file even if fixing it then
					// fails.
					stampFix.loadImage(file.getAbsolutePath(), fName);
				
					String filepath = file.getAbsolutePath();
					try {
						// Pad and both rotations come from the text fields, thresholds from
						// Preferences. Any that does not parse throws NumberFormatException into
						// the catch below, which shows the same threshold message as a failed fix.
						double pad = Double.parseDouble(txtPad.getText());
						double rot = Double.parseDouble(txtRot.getText());
						double prerot = Double.parseDouble(txtPrerot.getText());
						int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
						int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
						stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);	
						// The view is cleared and rebuilt only after fix returns, so a failed
						// image leaves the previous display in place.
						root.getChildren().clear();
						updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, stampFix.avgBGColor);
					} catch(Exception ex) {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("Image Processing");
						alert.setHeaderText("ERROR!");
						alert.setContentText("StampFix was unable to process the selected image." + sep + sep
											+"This is normally caused by an incorrect threshold setting.");
						alert.showAndWait();
					}
					
					
					// Stored after the try, so the folder is remembered even when processing
					// failed. It is the parent folder with a trailing slash and forward slashes:
					// C:\scans\a.jpg becomes C:/scans/.
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")){
					String strFilepathO = filepath.substring(0,filepath.lastIndexOf(File.separator))+"/";
					strFilepathO = strFilepathO.replace("\\", "/");
					prefs.put("LASTFOLDER", strFilepathO);
					}
				}
			}
		});
		
		
		MenuItem folder = new MenuItem("Batch Process Folder");

//BATCH FOLDER______________________________________________________________________________________________________________________________________________________________________________
		
		folder.setOnAction(new EventHandler<ActionEvent>() {
			// Processes every image directly inside a chosen folder on a background task, saving
			// each result through saveImageB with the current settings.
			@Override
			public void handle(final ActionEvent e) {
				
				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle("Select a Folder");
				
				whatFC result = FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				}
				
				File dir = directoryChooser.showDialog(primaryStage);
				if (dir != null) {		

					// The resize label is reduced to a code for StampFix.resize: None N,
					// Percentage P, Max H H, Max W W, Longest Side L; N stays if nothing matches.
					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					// Parsed on the FX thread before any work starts; text that is not a number
					// throws at this point and no batch runs.
					Double dblX = Double.parseDouble(strSize);
					
					// Effectively final copy that the anonymous Task can capture, since strX is
					// reassigned above and Java does not let an inner class capture such a
					// variable.
					String strX2 = strX;

					// Keeps only direct children whose lower-cased name ends in one of the six
					// image extensions, so SCAN.JPG counts; subfolders are not searched.
					final File[] listOfFiles = dir.listFiles(new FilenameFilter(){
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") 
									|| name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
						}
					});
									
					// At least one image is needed to start a task; otherwise the else branch
					// warns that the folder holds no images.
					if (listOfFiles.length >=1) {

						// Names of files that threw, filled by the worker thread; the success
						// handler reads it only after the task has finished.
						ArrayList<String> strLNP = new ArrayList<String>();
						
						// Runs the batch off the FX thread and returns how many files were saved
						// without an exception.
						Task<Integer> task = new Task<Integer>() {
							// the batch's own processor, apart from the loaded image's
							StampFix stampFix = new StampFix();

							@Override
							protected Integer call() throws Exception {
								// Each file goes through load, fix, resize and saveImageB in that
								// order. Any exception skips that file's remaining steps and
								// records its name, so one bad image does not stop the rest.
								// Settings are re-read from the controls and Preferences for every
								// file, from this worker thread.
								int intCount = 0;
								for (int i = 0; i < listOfFiles.length; i++) {
									try {
										stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());									
										double pad = Double.parseDouble(txtPad.getText());
										double rot = Double.parseDouble(txtRot.getText());
										double prerot = Double.parseDouble(txtPrerot.getText());
										int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
										int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
										stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);

										String suff = txtSuff.getText();
										Boolean dPath = chkPathB.isSelected();
										String PathB = txtPathB.getText();
										String ext = chExt.getValue().toString();
										// Resize runs after fix and before the save, using the
										// mode code and amount captured when the batch started.
										stampFix.resize(strX2, dblX);
										stampFix.saveImageB(suff, ext, dPath, PathB);
										// Posted with runLater because the task is off the FX
										// thread; after each saved file it hides all settings bars
										// and deselects the toggles.
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												toolbarI.setVisible(false);
												toolbarB.setVisible(false);
												toolbarG.setVisible(false);
												tglSettingsI.setSelected(false);
												tglSettingsB.setSelected(false);
												tglSettingsG.setSelected(false);	
											}
										});
										// Progress uses the loop index and moves only on success,
										// so if files 1 and 2 fail and file 3 succeeds the bar
										// jumps from 0 to 3 of n.
										updateProgress(i + 1, listOfFiles.length);
										intCount++;
									} catch(Exception e) {
										String f = listOfFiles[i].getName();
										strLNP.add(f);
									}
								}
								return intCount;
							}
						};

						// bind replaces any binding left by an earlier batch, so the bar follows
						// the newest task.
						progressBar.progressProperty().bind(task.progressProperty());
						progressBar.setVisible(true);
						// The worker is a plain new thread. Task state changes are delivered on
						// the FX thread, which is busy in this handler, so adding the SUCCEEDED
						// handler after start still catches completion.
						new Thread(task).start();
						
						task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
				            @Override
				            public void handle(WorkerStateEvent t) {
				            	int intCountx = task.getValue();
				            	// Full success only when every listed file was counted. Otherwise
				            	// a warning shows the count and an expandable list of failed
				            	// names: 10 files with 2 failures shows "8 of 10" and those two
				            	// names.
				            	if (intCountx == listOfFiles.length) {
				            		Alert alert = new Alert(AlertType.INFORMATION);
					    	        alert.setTitle("Batch Processing");
					    	        alert.setHeaderText("Success!");
					    	        alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
									 	
					    	        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					    	        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
					    	        
					    	        alert.showAndWait();
				            	} else {
				            		Alert alert = new Alert(AlertType.WARNING);
						    	    alert.setTitle("Batch Processing");
						    	    alert.setHeaderText("WARNING!");
						    	    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
						    	        
						    	    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
				
						    	    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						    	    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
						    	    // Joins the failed names, one per line, for the expandable
						    	    // text area.
						    	    String strLNP2= "";
						    	    for(int i=0; i < strLNP.size(); i++)
						    	    	strLNP2 = strLNP2 + strLNP.get(i) + sep;
						    	 
						    	    TextArea textArea = new TextArea(strLNP2);
						    	    textArea.setEditable(false);
						    	    textArea.setWrapText(true);
			
						    	    textArea.setMaxWidth(Double.MAX_VALUE);
						    	    textArea.setMaxHeight(Double.MAX_VALUE);
						    	    GridPane.setVgrow(textArea, Priority.ALWAYS);
						    	    GridPane.setHgrow(textArea, Priority.ALWAYS);
			
						    	    GridPane expContent = new GridPane();
						    	    expContent.setMaxWidth(Double.MAX_VALUE);
						    	    expContent.add(label, 0, 0);
						    	    expContent.add(textArea, 0, 1);
			
						    	// Set expandable list of failed files into the dialog pane.
						    	    alert.getDialogPane().setExpandableContent(expContent);
			
						    	    alert.showAndWait();
				            	}	 			
				            	// Runs after the alert closes, since showAndWait blocks until
				            	// then.
				            	progressBar.setVisible(false);
				            }
						});
						
						// Runs right after the task starts, not after it ends.
						primaryStage.sizeToScene();
												
						// Here the chosen folder itself is stored, with backslashes turned into
						// forward slashes and no trailing slash added.
						if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")){
						String dirO = dir.toString();
						dirO = dirO.replace("\\", "/");
						prefs.put("LASTFOLDER", dirO);
						}
				
					} else {
						// Reached when the folder has no file with one of the listed extensions.
						Alert alert = new Alert(AlertType.WARNING);
						alert.setTitle("Batch Processing");
						alert.setHeaderText("OOPS!");
						alert.setContentText("No images in selected folder.");
								
						Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

						alert.showAndWait();
					}
				}
			}
		});
		
//BATCH FILES_________________________________________________________________________________________________________________________________________________________________________
		
		MenuItem files = new MenuItem("Batch Process Files");

		// Same batch flow as the folder action, except the images come from a multi-select chooser
		// and are processed in the chooser's order.
		files.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Select Files");
				ExtensionFilter extFilterALL = new ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
		        
				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}
				
				// Returns null on cancel, and then nothing happens.
				List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);
				
				if (list != null) {		
					
					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					Double dblX = Double.parseDouble(strSize);
					
					String strX2 = strX;
					
					// Total for progress and the summary; the last chosen file's path is kept for
					// the LASTFOLDER update after the task starts.
					final int intTotal = list.size();
					final String strFP = list.get(intTotal-1).getAbsolutePath();
					ArrayList<String> strLNP = new ArrayList<String>();
					
					Task<Integer> task = new Task<Integer>() {
						// the batch's own processor, apart from the loaded image's
						StampFix stampFix = new StampFix();

						@Override
						protected Integer call() throws Exception {
							int intCount = 0;
							for (File f : list) {
								try {
									// Position of f, found by scanning the list from its start,
									// used for the progress count.
									int intFile = list.indexOf(f);									
									stampFix.loadImage(f.getAbsolutePath(), f.getName());									
									double pad = Double.parseDouble(txtPad.getText());
									double rot = Double.parseDouble(txtRot.getText());
									double prerot = Double.parseDouble(txtPrerot.getText());
									int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
									int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
									stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);

									String suff = txtSuff.getText();
									Boolean dPath = chkPathB.isSelected();
									String PathB = txtPathB.getText();
									String ext = chExt.getValue().toString();
									stampFix.resize(strX2, dblX);
									stampFix.saveImageB(suff, ext, dPath, PathB);
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											toolbarI.setVisible(false);
											toolbarB.setVisible(false);
											toolbarG.setVisible(false);
											tglSettingsI.setSelected(false);
											tglSettingsB.setSelected(false);
											tglSettingsG.setSelected(false);	
										}
									});
									// As in the folder batch, progress moves only on success and
									// uses the file's position, not the success count.
									updateProgress( intFile + 1, intTotal);
									intCount++;
								} catch(Exception e) {
									String strf = f.getName();
									strLNP.add(strf);
								}
							}	
							return intCount;
						}
					};

					progressBar.progressProperty().bind(task.progressProperty());
					progressBar.setVisible(true);
					new Thread(task).start();
	
					task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
			            @Override
			            public void handle(WorkerStateEvent t) {
			 
			            	int intCountx = task.getValue();
			 
			            	// Compared with the number of chosen files to pick the success or
			            	// warning alert.
			            	if (intCountx == intTotal) {
			 
			            		Alert alert = new Alert(AlertType.INFORMATION);
				    	        alert.setTitle("Batch Processing");
				    	        alert.setHeaderText("Success!");
				    	        alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
						 	
				    	        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				    	        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
				    	        
				    	        alert.showAndWait();
			            	} else {
			            		Alert alert = new Alert(AlertType.WARNING);
					    	    alert.setTitle("Batch Processing");
					    	    alert.setHeaderText("WARNING!");
					    	    alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
					    	        
					    	    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
			
					    	    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					    	    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
					    	    String strLNP2= "";
					    	    for(int i=0; i < strLNP.size(); i++)
					    	    	strLNP2 = strLNP2 + strLNP.get(i) + sep;
					    	 
					    	    TextArea textArea = new TextArea(strLNP2);
					    	    textArea.setEditable(false);
					    	    textArea.setWrapText(true);
		
					    	    textArea.setMaxWidth(Double.MAX_VALUE);
					    	    textArea.setMaxHeight(Double.MAX_VALUE);
					    	    GridPane.setVgrow(textArea, Priority.ALWAYS);
					    	    GridPane.setHgrow(textArea, Priority.ALWAYS);
		
					    	    GridPane expContent = new GridPane();
					    	    expContent.setMaxWidth(Double.MAX_VALUE);
					    	    expContent.add(label, 0, 0);
					    	    expContent.add(textArea, 0, 1);
		
					    	    // Set expandable list of failed files into the dialog pane.
					    	    alert.getDialogPane().setExpandableContent(expContent);
		
					    	    alert.showAndWait();
			 
			            	}	 			
			            	progressBar.setVisible(false);
			            }
					});
										
					primaryStage.sizeToScene();
					
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")){
					// Folder of the last chosen file with a trailing slash and forward slashes, so
					// C:\scans\b.png gives C:/scans/.
					String strFilepathO = strFP.substring(0,strFP.lastIndexOf(File.separator))+"/";
					strFilepathO = strFilepathO.replace("\\", "/");
					prefs.put("LASTFOLDER", strFilepathO);
					}
				}
			}
		});		
//SAVE_____________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem save = new MenuItem("Save Image");
		
		// Saves the single image on display, resized by the current mode. The early return skips
		// everything while stampFix.fixedImage is null.
		save.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				if (stampFix.fixedImage == null)
					return;
				
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Save Image");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        // No combined filter here, so the chooser starts on the JPG filter.
		        fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
		        
				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}

				File file = fileChooser.showSaveDialog(primaryStage);
				if (file != null) {
					
					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					// Parsed before saving; text that is not a number throws here and nothing is
					// written.
					Double dblX = Double.parseDouble(strSize);
					
					// Resize and save act on the shared processor, so they use whatever the last
					// load or reprocess produced.
					stampFix.resize(strX, dblX);
					stampFix.saveImage(file.getAbsolutePath());
										
					// Save remembers the folder of the written file in the same format used for
					// loads.
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
						String strFilepath = file.toString();
						strFilepath = strFilepath.substring(0,strFilepath.lastIndexOf(File.separator))+"/";
						strFilepath = strFilepath.replace("\\", "/");
						prefs.put("LASTFOLDER", strFilepath);
					}
				}
			}
		});
		
//REPROCESS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem reprocess = new MenuItem("Reprocess");
		
		// Reruns load and fix on the path in txtName with the current pad, rotations and
		// thresholds, then redraws. txtName stays empty until updateImage first runs, and until
		// then this does nothing; the file name passed to loadImage is empty here.
		reprocess.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				String filepathR = txtName.getText();
				String fName = "";
				if (!filepathR.isEmpty()) {
					stampFix.loadImage(filepathR, fName);
					try {
						double pad = Double.parseDouble(txtPad.getText());
						double rot = Double.parseDouble(txtRot.getText());
						double prerot = Double.parseDouble(txtPrerot.getText());
						int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
						int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
						stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);
						root.getChildren().clear();
						updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, stampFix.avgBGColor);
					} catch(Exception ex) {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("Image Processing");
						alert.setHeaderText("ERROR!");
						alert.setContentText("StampFix was unable to process the selected image." + sep + sep
											+"This is normally caused by an incorrect threshold setting.");
						alert.showAndWait();
					}
				}
			}
		});
		
//SVSETTINGS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem svsettings = new MenuItem("Save Default Settings");
		
		// Writes the current control values into Preferences as they stand, without checking them.
		// Thresholds, chooser option and chooser folder are not touched here; their own dialogs
		// store them.
		svsettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
									
				String strPad = txtPad.getText();
				prefs.put("PADDING", strPad);
				
				String strSuff = txtSuff.getText();
				prefs.put("SUFFIX", strSuff);
				
				String strSize = txtSize.getText();
				prefs.put("SIZE", strSize);
				
				String strSizeR = chSize.getValue().toString();
				prefs.put("SIZEOPT", strSizeR);
				
				String strExt = chExt.getValue().toString();
				prefs.put("FORMAT", strExt);
											
				String strPathB = txtPathB.getText();
				// Backslashes become forward slashes so the stored path matches the format of the
				// defaults.
				strPathB = strPathB.replace("\\", "/");
				prefs.put("BATCHPATH", strPathB);

				String strRot = txtRot.getText();
				prefs.put("ROTATION", strRot);
				
				String strPrerot = txtPrerot.getText();
				prefs.put("PREROTATION", strPrerot);
				
				if (chkPathB.isSelected()) {
					prefs.put("USEBATCHPATH", "true");
				} else {
					prefs.put("USEBATCHPATH", "false");
				}
				
			}
		});

//LDSETTINGS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem ldsettings = new MenuItem("Load Default Settings");
		
		// Pushes the stored values back into the controls, the reverse of Save Default Settings,
		// with the same substring matching and path-field sizing used in start.
		ldsettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				
				txtPad.setText(prefs.get("PADDING", ""));
				txtSuff.setText(prefs.get("SUFFIX", ""));
				txtRot.setText(prefs.get("ROTATION", ""));
				txtPrerot.setText(prefs.get("PREROTATION", ""));
				txtSize.setText(prefs.get("SIZE", ""));
				
				String strSizeR = prefs.get("SIZEOPT", "");
				if (strSizeR.matches("(.*)None(.*)")) {
					chSize.setValue("None");
				}else if (strSizeR.matches("(.*)Percentage(.*)")) {
					chSize.setValue("Percentage");
				}else if (strSizeR.matches("(.*)H(.*)")) {
					chSize.setValue("Max H");
				}else if (strSizeR.matches("(.*)W(.*)")) {
					chSize.setValue("Max W");
				}else if (strSizeR.matches("(.*)Longest(.*)")) {
					chSize.setValue("Longest Side");
				}
				
				String strExt = prefs.get("FORMAT", "");
				if (strExt.matches("(.*)Source(.*)")) {
					chExt.setValue("Source");
				}else if (strExt.matches("(.*)jpg(.*)")) {
					chExt.setValue(".jpg");
				}else if (strExt.matches("(.*)jpeg(.*)")) {
					chExt.setValue(".jpeg");
				}else if (strExt.matches("(.*)tif")) {
					chExt.setValue(".tif");
				}else if (strExt.matches("(.*)tiff(.*)")) {
					chExt.setValue(".tiff");
				}else if (strExt.matches("(.*)png(.*)")) {
					chExt.setValue(".png");
				}else if (strExt.matches("(.*)bmp(.*)")) {
					chExt.setValue(".bmp");
				}

				txtPathB.setText(prefs.get("BATCHPATH", ""));
				txtPathB.setMinWidth(50);
				txtPathB.setPrefWidth((txtPathB.getText().length() * 7)+7);
				txtPathB.setMaxWidth(450);
				txtPathB.setAlignment(Pos.CENTER_LEFT);
				
				String useBP = prefs.get("USEBATCHPATH", "");
				if(useBP.equals("true")) {
					chkPathB.setSelected(true);
				} else {
					chkPathB.setSelected(false);
				}			
			}
		});

//IXSETTINGS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem ixsettings = new MenuItem("Interface Settings");

		// Opens a modeless dialog for where file and folder choosers start; the option and folder
		// are stored only when the dialog closes through OK.
		ixsettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				
				
				// The stored option preselects the choice box; the three item texts are the exact
				// strings FC() and the handlers compare against.
				String strDefault = prefs.get("CHOOSEROPT", "");
				
				// Create the dialog
				Dialog<Pair<String, String>> dialog = new Dialog<>();
				dialog.initOwner(primaryStage);
				dialog.initModality(Modality.NONE);
				dialog.setTitle("PMGS StampFix");
				dialog.setHeaderText("Select File/Folder Chooser Behavior");
				dialog.setGraphic(new ImageView(new Image(Main.class.getResourceAsStream("/icon_question.png"))));
			
				Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
				stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

				// Set the button types.
		        ButtonType btnType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		        dialog.getDialogPane().getButtonTypes().addAll(btnType);

				// Create the layout and add nodes
				GridPane grid = new GridPane();
				grid.setHgap(20);
				grid.setVgap(10);
				grid.setPadding(new Insets(20, 20, 10, 10));
			
				ChoiceBox<String> ixchDef = new ChoiceBox<>();
				ixchDef.getItems().add(0, "Open to OS Default Folder");
				ixchDef.getItems().add(1, "Open to User Default Folder");
				ixchDef.getItems().add(2, "Open to Last Folder");
				ixchDef.setValue(strDefault);		
		
				TextField ixtxtChooser = new TextField();
				ixtxtChooser.setText(prefs.get("CHOOSER", ""));
				// Read-only; after it is filled from CHOOSER, only the folder button beside it
				// changes the text.
				ixtxtChooser.setEditable(false);
				Tooltip tpixtxtChooser = new Tooltip();
				tpixtxtChooser.setText("Set a default folder for file/folder chooser.");
				ixtxtChooser.setTooltip(tpixtxtChooser);
			
				Label ixlblChooser = new Label("Default OS behavior varies by OS."+sep+sep+
						"Later Windows versions default to the \"User Home\"."+sep+sep+
						"Mac OS X defaults to the last folder which was opened,"+sep+
						"so \"Open to Last Folder\" will equal \"Open to OS Default Folder\".");
						
				Button ixbtnFolder = new Button("");
				GridPane.setHalignment(ixbtnFolder, HPos.RIGHT);
				// Picks a folder and shows it with the OS separator appended, so C:\scans shows as
				// C:\scans\ and is stored as C:/scans/ after the slash replacement on OK.
				ixbtnFolder.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						
						DirectoryChooser directoryChooser = new DirectoryChooser();
						directoryChooser.setTitle("Select a Folder");
						File dir = directoryChooser.showDialog(primaryStage);
						if (dir != null) {
							String strOSc="",strPath;
							strPath = dir.getAbsolutePath();
							if(os.toUpperCase().contains("WINDOWS")) {
								strOSc = "\\";
							} else if (os.toUpperCase().contains("OS X")) {
								strOSc = "/";
							} else if (os.toUpperCase().contains("LINUX")) {
								strOSc = "/";
							}
							ixtxtChooser.setText(strPath + strOSc);
							ixtxtChooser.setAlignment(Pos.CENTER_LEFT);
						}				
					}
				});
		
				ImageView imgixFC = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
				imgixFC.setFitHeight(16);
				imgixFC.setPreserveRatio(true);
				imgixFC.setSmooth(true);
				imgixFC.setCache(true);
			
				ixbtnFolder.setGraphic(imgixFC);
				Tooltip tpixbtnFolder = new Tooltip();
				tpixbtnFolder.setText("Set a default folder for file/folder chooser.");
				ixbtnFolder.setTooltip(tpixbtnFolder);
			
				// The explanation label spans three rows on the left; the choice box, folder field
				// and folder button stack in column 1.
				grid.add(ixlblChooser, 0, 0, 1, 3);
				grid.add(ixchDef, 1, 0,  1, 1);
				grid.add(ixtxtChooser, 1, 1, 1, 1);
				grid.add(ixbtnFolder, 1, 2, 1, 1);

			    dialog.getDialogPane().setContent(grid);

		        // Convert the result to an option/path pair when the OK button is clicked.
		        dialog.setResultConverter(button -> {
		            // Any other way of closing gives null, which showAndWait turns into an empty
		            // Optional.
		            if (button == btnType) {
		                return new Pair<>(ixchDef.getValue(), ixtxtChooser.getText() );
		            }
		            return null;
		        });

		        // Blocks this handler until the dialog closes; being modeless, the dialog still
		        // leaves the main window usable meanwhile.
		        Optional<Pair<String, String>> resultd = dialog.showAndWait();

		        resultd.ifPresent(pair -> {
		            String strFCDefOpt = pair.getKey();
		            String strFCDefPath = pair.getValue();
		            // Backslashes are replaced before storing, so the folder later handed to the
		            // choosers uses forward slashes.
		            strFCDefPath = strFCDefPath.replace("\\", "/");
		            prefs.put("CHOOSEROPT", strFCDefOpt);
					prefs.put("CHOOSER", strFCDefPath);
		        });
			}
		});
		
//THRESHSETTINGS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem threshsettings = new MenuItem("Threshold Settings");

		// Edits the white and black thresholds. The text is stored exactly as typed and parsed as
		// an integer only when an image is processed, so a bad value shows up later as a
		// processing error, or as every batch file failing.
		threshsettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {

				// Create the dialog
				Dialog<Pair<String, String>> dialog = new Dialog<>();
				dialog.initOwner(primaryStage);
				dialog.initModality(Modality.NONE);
				dialog.setTitle("PMGS StampFix");
				dialog.setHeaderText("Set White & Black Thresholds");
				dialog.setGraphic(new ImageView(new Image(Main.class.getResourceAsStream("/icon_question.png"))));

				Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
				stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

				// Set the button types.
				ButtonType btnType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
				dialog.getDialogPane().getButtonTypes().addAll(btnType);

				// Create the layout and add nodes
				GridPane grid = new GridPane();
				grid.setHgap(20);
				grid.setVgap(10);
				grid.setPadding(new Insets(20, 20, 10, 10));

				TextField txtThresholdW = new TextField();
				txtThresholdW.setMaxWidth(50);
				txtThresholdW.setAlignment(Pos.CENTER);
				// Fields start from the stored thresholds, 240 white and 100 black by default.
				txtThresholdW.setText(prefs.get("THRESHOLDW", ""));

				Label lblThresholdW = new Label("White");

				Tooltip tpThresholdW = new Tooltip();
				tpThresholdW.setText("Set white background threshold.");
				txtThresholdW.setTooltip(tpThresholdW);

				TextField txtThresholdB = new TextField();
				txtThresholdB.setMaxWidth(50);
				txtThresholdB.setAlignment(Pos.CENTER);
				txtThresholdB.setText(prefs.get("THRESHOLDB", ""));

				Label lblThresholdB = new Label("Black");

				Tooltip tpThresholdB = new Tooltip();
				tpThresholdB.setText("Set black background threshold.");
				txtThresholdB.setTooltip(tpThresholdB);

				Label lblThreshold1 = new Label("These settings are critical to the accuracy of the app."+sep+sep+
						"For this reason, care should be taken in adjusting these "+sep+
						"settings. Incorrect settings won't do permanent damage, "+sep+
						"but will lead to inaccurate rotate/crop results or error messages.");

				Label lblThreshold2 = new Label(sep+"To understand what these settings do, think of a color bar ranging"+
						" from pure black"+sep+" at one end (0), to pure white at the other (255)."+sep+sep+
						"The threshold settings define the point on the bar where the app determines what"+sep+
						"is background and what is stamp -- everything to one side is background, everything "+sep+
						"to the other is stamp.  The setting used depends on the background (white threshold "+sep+
						"for white backgrounds, black threshold for black backgrounds)."+sep+sep+
						"If scanning white stamps on a black background (or vice versa), the \"sweet spot\""+sep+
						"will be large.  For white/white or black/black, however, it will be quite small,"+sep+
						"sometimes a single number.");

				Image imgThresholdBar = new Image(Main.class.getResourceAsStream("/threshold_bar.png"));
				ImageView imgThresholdBar2 = new ImageView(imgThresholdBar);
				imgThresholdBar2.setFitHeight(75);
				imgThresholdBar2.setPreserveRatio(true);
				imgThresholdBar2.setSmooth(true);
				imgThresholdBar2.setCache(true);

				HBox hbImg = new HBox();
				hbImg.getChildren().addAll(imgThresholdBar2);
				hbImg.setAlignment(Pos.CENTER);

				// The warning label spans two rows beside the two fields; the bar image and the
				// long explanation each span all three columns beneath.
				grid.add(lblThreshold1, 0, 0,  1, 2);
				grid.add(txtThresholdW, 1, 0, 1, 1);
				grid.add(lblThresholdW, 2, 0, 1, 1);
				grid.add(txtThresholdB, 1, 1,  1, 1);
				grid.add(lblThresholdB, 2, 1, 1, 1);
				grid.add(hbImg, 0, 2, 3, 1);
				grid.add(lblThreshold2, 0, 3, 3, 1);

				dialog.getDialogPane().setContent(grid);

				// Convert the result to a white/black threshold pair when the OK button is clicked.
				dialog.setResultConverter(button -> {
					if (button == btnType) {
						return new Pair<>(txtThresholdW.getText(), txtThresholdB.getText() );
					}
					return null;
				});

				Optional<Pair<String, String>> resultd = dialog.showAndWait();

				resultd.ifPresent(pair -> {
					String strThresholdW = pair.getKey();
					String strThresholdB = pair.getValue();
					// Stored only on OK, with no number or range check.
					prefs.put("THRESHOLDW", strThresholdW);
					prefs.put("THRESHOLDB", strThresholdB);
				});
			}
		});

//RESETSETTINGS_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem resetsettings = new MenuItem("Reset Settings");
			
		// Asks for confirmation, then overwrites every key with the factory values used on first
		// run, thresholds and chooser settings included, and refreshes the visible controls from
		// them.
		resetsettings.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
			
			 	Alert alert = new Alert(AlertType.CONFIRMATION);
			    alert.setTitle("PMGS StampFix");
			    alert.setHeaderText("Reset Settings");
			    alert.setContentText("Replace user default settings with factory defaults?"+sep+sep);
	
			    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

			    Optional<ButtonType> result = alert.showAndWait();
			    // Only OK resets; any other answer leaves the settings alone.
			    if (result.get() == ButtonType.OK){					
					prefs.put("PADDING", "10");
					prefs.put("ROTATION", "0");
					prefs.put("PREROTATION", "0");
					prefs.put("USEBATCHPATH", "false");
					prefs.put("SIZEOPT", "None");
					prefs.put("CHOOSEROPT", "Open to OS Default Folder");
					prefs.put("FORMAT", "Source");
					prefs.put("SUFFIX", "_fixed");
					prefs.put("SIZE", "500");
					prefs.put("THRESHOLDW", "240");
					prefs.put("THRESHOLDB", "100");
					if(os.toUpperCase().contains("WINDOWS")) {
						prefs.put("BATCHPATH", "C:/Users/");
						prefs.put("LASTFOLDER", "C:/Users/");
						prefs.put("CHOOSER", "C:/Users/");
					} else {
						prefs.put("BATCHPATH", "/Users/");
						prefs.put("LASTFOLDER", "/Users/");
						prefs.put("CHOOSER", "/Users/");
					}
					
			    	  // Controls are refreshed from Preferences rather than from the literals,
			    	  // with the same matching and sizing as Load Default Settings.
			    	  txtPad.setText(prefs.get("PADDING", ""));
					  txtSuff.setText(prefs.get("SUFFIX", ""));
					  txtRot.setText(prefs.get("ROTATION", ""));
					  txtPrerot.setText(prefs.get("PREROTATION", ""));
					  txtSize.setText(prefs.get("SIZE", ""));
					
					String strSizeR = prefs.get("SIZEOPT", "");
					if (strSizeR.matches("(.*)None(.*)")) {
						chSize.setValue("None");
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						chSize.setValue("Percentage");
					}else if (strSizeR.matches("(.*)H(.*)")) {
						chSize.setValue("Max H");
					}else if (strSizeR.matches("(.*)W(.*)")) {
						chSize.setValue("Max W");
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						chSize.setValue("Longest Side");
					}
					
					String strExt = prefs.get("FORMAT", "");
					if (strExt.matches("(.*)Source(.*)")) {
						chExt.setValue("Source");
					}else if (strExt.matches("(.*)jpg(.*)")) {
						chExt.setValue(".jpg");
					}else if (strExt.matches("(.*)jpeg(.*)")) {
						chExt.setValue(".jpeg");
					}else if (strExt.matches("(.*)tif")) {
						chExt.setValue(".tif");
					}else if (strExt.matches("(.*)tiff(.*)")) {
						chExt.setValue(".tiff");
					}else if (strExt.matches("(.*)png(.*)")) {
						chExt.setValue(".png");
					}else if (strExt.matches("(.*)bmp(.*)")) {
						chExt.setValue(".bmp");
					}

					txtPathB.setText(prefs.get("BATCHPATH", ""));
					txtPathB.setMinWidth(50);
					txtPathB.setPrefWidth((txtPathB.getText().length() * 7)+7);
					txtPathB.setMaxWidth(450);
					txtPathB.setAlignment(Pos.CENTER_LEFT);
						
					String useBP = prefs.get("USEBATCHPATH", "");
					if(useBP.equals("true")) {
						chkPathB.setSelected(true);
					} else {
						chkPathB.setSelected(false);
					}			
					}
				}
			});
				
//EXIT_________________________________________________________________________________________________________________________________________________________________________________		
		MenuItem exit = new MenuItem("Exit");
		
		exit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				// Ends the JVM at once, so a running batch thread stops with it.
				System.exit(0);
			}
		});
		
		//Add items to menus
		menuFile.getItems().addAll(open, save, folder, files, reprocess, exit);
		// This order is what the Settings menu shows: load, save, interface, threshold, reset.
		menuSettings.getItems().addAll(ldsettings, svsettings, ixsettings, threshsettings, resetsettings);
		menuBar.getMenus().addAll(menuFile, menuSettings);
		
		
//TOOLBAR_________________________________________________________________________________________________________________________________________________________________________________		
		// Load Image Button
		Button btnLoad = new Button("Load");
		
		// Toolbar version of Load Image with the same flow; its error alert also carries the app
		// icon.
		btnLoad.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Load Image");
				ExtensionFilter extFilterALL = new ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
		        
		        whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}
				
				File file = fileChooser.showOpenDialog(primaryStage);
				
				if (file != null){
					String fName = file.getName();
					stampFix.loadImage(file.getAbsolutePath(), fName);
					
					String filepath = file.getAbsolutePath();
					try {
						double pad = Double.parseDouble(txtPad.getText());
						double rot = Double.parseDouble(txtRot.getText());
						double prerot = Double.parseDouble(txtPrerot.getText());
						int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
						int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
						stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);
						root.getChildren().clear();
						updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, stampFix.avgBGColor);
					} catch(Exception ex) {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("Image Processing");
						alert.setHeaderText("ERROR!");
						alert.setContentText("StampFix was unable to process the selected image." + sep + sep
							    				+"This is normally caused by an incorrect threshold setting.");
						Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
						alert.showAndWait();
					}
					
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")){
						String strFilepathO = filepath.substring(0,filepath.lastIndexOf(File.separator))+"/";
						strFilepathO = strFilepathO.replace("\\", "/");
						prefs.put("LASTFOLDER", strFilepathO);
					}
				}
			}
		});
		ImageView imgLoad = new ImageView(new Image(Main.class.getResourceAsStream("/icon_load_256.png")));
		imgLoad.setFitHeight(30);
		imgLoad.setPreserveRatio(true);
		imgLoad.setSmooth(true);
		imgLoad.setCache(true);


		// Load Image tooltip
		Tooltip tpbtnLoad = new Tooltip();
		tpbtnLoad.setText("Load and process a single image.");
		btnLoad.setTooltip(tpbtnLoad);


		// Save Image Button
		Button btnSave = new Button("Save");
		// Toolbar version of Save Image, including the early return while no fixed image exists.
		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				if (stampFix.fixedImage == null)
					return;
				
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Save Image");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);

		        whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}
				
				File file = fileChooser.showSaveDialog(primaryStage);
				if (file != null) {

					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					Double dblX = Double.parseDouble(strSize);
					
					stampFix.resize(strX, dblX);
					stampFix.saveImage(file.getAbsolutePath());
					
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
						String strFilepath = file.toString();
						strFilepath = strFilepath.substring(0,strFilepath.lastIndexOf(File.separator))+"/";
						strFilepath = strFilepath.replace("\\", "/");
						prefs.put("LASTFOLDER", strFilepath);
					}
				}
			}
		});
		ImageView imgSave = new ImageView(new Image(Main.class.getResourceAsStream("/icon_save_256.png")));
		imgSave.setFitHeight(30);
		imgSave.setPreserveRatio(true);
		imgSave.setSmooth(true);
		imgSave.setCache(true);


		// Save Image tooltip
		Tooltip tpbtnSave = new Tooltip();
		tpbtnSave.setText("Save a single image.");
		btnSave.setTooltip(tpbtnSave);


		// Batch Save Folder Button
		Button btnBatch = new Button("Batch Folder");
		
//BATCH FOLDER TOOLBAR______________________________________________________________________________________________________________________________________________________________________________
		btnBatch.setOnAction(new EventHandler<ActionEvent>() {
			// Toolbar version of Batch Process Folder, step for step, with its own task and
			// processor.
			@Override
			public void handle(ActionEvent event) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle("Select a Folder");
				
				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				}
				
				File dir = directoryChooser.showDialog(primaryStage);
				
				if (dir != null) {
					
					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					Double dblX = Double.parseDouble(strSize);
					
					String strX2 = strX;
					
					final File[] listOfFiles = dir.listFiles(new FilenameFilter(){
						@Override
						public boolean accept(File dir, String name) {
							return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") 
									|| name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
						}
					});
								
					if (listOfFiles.length >= 1) {
		
						ArrayList<String> strLNP = new ArrayList<String>();
						
						// Nothing here waits for an earlier batch; another click starts another
						// task with a fresh processor, and the progress bar is rebound to it.
						Task<Integer> task = new Task<Integer>() {
							// the batch's own processor, apart from the loaded image's
							StampFix stampFix = new StampFix();

							@Override
							protected Integer call() throws Exception {
								int intCount = 0;
								for (int i = 0; i < listOfFiles.length; i++) {	
									try {
										stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());								
										double pad = Double.parseDouble(txtPad.getText());
										double rot = Double.parseDouble(txtRot.getText());
										double prerot = Double.parseDouble(txtPrerot.getText());
										int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
										int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
										stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);

										String suff = txtSuff.getText();
										Boolean dPath = chkPathB.isSelected();
										String PathB = txtPathB.getText();
										String ext = chExt.getValue().toString();
										stampFix.resize(strX2, dblX);
										stampFix.saveImageB(suff, ext, dPath, PathB);
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												toolbarI.setVisible(false);
												toolbarB.setVisible(false);
												toolbarG.setVisible(false);
												tglSettingsI.setSelected(false);
												tglSettingsB.setSelected(false);
												tglSettingsG.setSelected(false);	
											}
										});
										updateProgress(i + 1, listOfFiles.length);
										intCount++;
									} catch(Exception e) {
										String f = listOfFiles[i].getName();
										strLNP.add(f);
									}
								}
								return intCount;
							}
						};
	
						progressBar.progressProperty().bind(task.progressProperty());
						progressBar.setVisible(true);
						new Thread(task).start();
						
						task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
				            @Override
				            public void handle(WorkerStateEvent t) {
				 
				            	int intCountx = task.getValue();
				 
				            	if (intCountx == listOfFiles.length) {
				 
				            		Alert alert = new Alert(AlertType.INFORMATION);
					    	        alert.setTitle("Batch Processing");
					    	        alert.setHeaderText("Success!");
					    	        alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
							 	
					    	        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					    	        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
					    	        
					    	        alert.showAndWait();
				            	} else {
				            		Alert alert = new Alert(AlertType.WARNING);
						    	    alert.setTitle("Batch Processing");
						    	    alert.setHeaderText("WARNING!");
						    	    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
						    	        
						    	    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
		
						    	    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						    	    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

						    	    String strLNP2= "";
						    	    for(int i=0; i < strLNP.size(); i++)
						    	    	strLNP2 = strLNP2 + strLNP.get(i) + sep;
						    	 
						    	  
						    	    TextArea textArea = new TextArea(strLNP2);
						    	    textArea.setEditable(false);
						    	    textArea.setWrapText(true);
		
						    	    textArea.setMaxWidth(Double.MAX_VALUE);
						    	    textArea.setMaxHeight(Double.MAX_VALUE);
						    	    GridPane.setVgrow(textArea, Priority.ALWAYS);
						    	    GridPane.setHgrow(textArea, Priority.ALWAYS);
		
						    	    GridPane expContent = new GridPane();
						    	    expContent.setMaxWidth(Double.MAX_VALUE);
						    	    expContent.add(label, 0, 0);
						    	    expContent.add(textArea, 0, 1);
		
						    	    // Set expandable list of failed files into the dialog pane.
						    	    alert.getDialogPane().setExpandableContent(expContent);
		
						    	    alert.showAndWait();
				 
				            	}	 			
				            	progressBar.setVisible(false);
				            }
						});
											
						primaryStage.sizeToScene();
	
						if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
							String dirO = dir.toString();
							dirO = dirO.replace("\\", "/");
							prefs.put("LASTFOLDER", dirO);
						}
					} else {
						Alert alert = new Alert(AlertType.WARNING);
						alert.setTitle("Batch Processing");
						alert.setHeaderText("OOPS!");
						alert.setContentText("No images in selected folder.");
						 	
						Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

						alert.showAndWait();
					}
				}
			}
		});

		ImageView imgBatch = new ImageView(new Image(Main.class.getResourceAsStream("/icon_batch_256.png")));
		imgBatch.setFitHeight(30);
		imgBatch.setPreserveRatio(true);
		imgBatch.setSmooth(true);
		imgBatch.setCache(true);


		// Batch Save Folder tooltip
		Tooltip tpbtnBatch = new Tooltip();
		tpbtnBatch.setText("Batch process a folder of images.");
		btnBatch.setTooltip(tpbtnBatch);


		// Batch Save Files Button
		Button btnBatchFile = new Button("Batch File");
		
//BATCH FILES TOOLBAR_________________________________________________________________________________________________________________________________________________________________________

		btnBatchFile.setOnAction(new EventHandler<ActionEvent>() {
			// Toolbar version of Batch Process Files, step for step.
			@Override
			public void handle(ActionEvent event) {
				
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Select Files");
				ExtensionFilter extFilterALL = new ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
		        ExtensionFilter extFilterJPG = new ExtensionFilter("JPG files (*.jpg)", "*.jpg");
		        ExtensionFilter extFilterJPEG = new ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
		        ExtensionFilter extFilterTIF = new ExtensionFilter("TIF files (*.tif)", "*.tif");
		        ExtensionFilter extFilterTIFF = new ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
		        ExtensionFilter extFilterPNG = new ExtensionFilter("PNG files (*.png)", "*.png");
		        ExtensionFilter extFilterBMP = new ExtensionFilter("BMP files (*.bmp)", "*.bmp");
		        fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF, extFilterPNG, extFilterBMP);
		        
				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					fileChooser.setInitialDirectory(fChooser);
				}

				List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);
				
				if (list != null) {				
					
					String strX = "N";
					String strSizeR = chSize.getValue().toString();
					if (strSizeR.matches("(.*)None(.*)")) {
						strX = "N";
					}else if (strSizeR.matches("(.*)Percentage(.*)")) {
						strX = "P";
					}else if (strSizeR.matches("(.*)Max H(.*)")) {
						strX = "H";
					}else if (strSizeR.matches("(.*)Max W(.*)")) {
						strX = "W";
					}else if (strSizeR.matches("(.*)Longest(.*)")) {
						strX = "L";
					}
	
					String strSize = txtSize.getText();
					Double dblX = Double.parseDouble(strSize);
					
					String strX2 = strX;
					
					final int intTotal = list.size();
					// Path of the last chosen file, used only for the LASTFOLDER update.
					final String strFP = list.get(intTotal-1).getAbsolutePath();
					
					ArrayList<String> strLNP = new ArrayList<String>();

					Task<Integer> task = new Task<Integer>() {
						// the batch's own processor, apart from the loaded image's
						StampFix stampFix = new StampFix();

						@Override
						protected Integer call() throws Exception {
							int intCount = 0;
							for (File f : list) {
								try {
									int intFile = list.indexOf(f);									
									stampFix.loadImage(f.getAbsolutePath(), f.getName());								
									double pad = Double.parseDouble(txtPad.getText());
									double rot = Double.parseDouble(txtRot.getText());
									double prerot = Double.parseDouble(txtPrerot.getText());
									int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
									int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
									stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);

									String suff = txtSuff.getText();
									Boolean dPath = chkPathB.isSelected();
									String PathB = txtPathB.getText();
									String ext = chExt.getValue().toString();
									stampFix.resize(strX2, dblX);
									stampFix.saveImageB(suff, ext, dPath, PathB);

									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											toolbarI.setVisible(false);
											toolbarB.setVisible(false);
											toolbarG.setVisible(false);
											tglSettingsI.setSelected(false);
											tglSettingsB.setSelected(false);
											tglSettingsG.setSelected(false);
										}
									});
									updateProgress( intFile + 1, intTotal);
									intCount++;
								} catch(Exception e) {
									String strf = f.getName();
									strLNP.add(strf);
								}
							}
							return intCount;
						}
					};

					progressBar.progressProperty().bind(task.progressProperty());
					progressBar.setVisible(true);
					new Thread(task).start();
	
					task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
			            @Override
			            public void handle(WorkerStateEvent t) {
			 
			            	int intCountx = task.getValue();
			 
			            	if (intCountx == intTotal) {
			 
			            		Alert alert = new Alert(AlertType.INFORMATION);
				    	        alert.setTitle("Batch Processing");
				    	        alert.setHeaderText("Success!");
				    	        alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
						 	
				    	        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				    	        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
				    	        
				    	        alert.showAndWait();
			            	} else {
			            		Alert alert = new Alert(AlertType.WARNING);
					    	    alert.setTitle("Batch Processing");
					    	    alert.setHeaderText("WARNING!");
					    	    alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
					    	        
					    	    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
			
					    	    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
					    	    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
					    	    String strLNP2= "";
					    	    for(int i=0; i < strLNP.size(); i++)
					    	    	strLNP2 = strLNP2 + strLNP.get(i) + sep;
					    	 
					    	    TextArea textArea = new TextArea(strLNP2);
					    	    textArea.setEditable(false);
					    	    textArea.setWrapText(true);
		
					    	    textArea.setMaxWidth(Double.MAX_VALUE);
					    	    textArea.setMaxHeight(Double.MAX_VALUE);
					    	    GridPane.setVgrow(textArea, Priority.ALWAYS);
					    	    GridPane.setHgrow(textArea, Priority.ALWAYS);
		
					    	    GridPane expContent = new GridPane();
					    	    expContent.setMaxWidth(Double.MAX_VALUE);
					    	    expContent.add(label, 0, 0);
					    	    expContent.add(textArea, 0, 1);
		
					    	    // Set expandable list of failed files into the dialog pane.
					    	    alert.getDialogPane().setExpandableContent(expContent);
		
					    	    alert.showAndWait();			 
			            	}				 			
			            	progressBar.setVisible(false);
			            }
					});
										
					primaryStage.sizeToScene();
					
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
						String strFilepathO = strFP.substring(0,strFP.lastIndexOf(File.separator))+"/";
						strFilepathO = strFilepathO.replace("\\", "/");
						prefs.put("LASTFOLDER", strFilepathO);
					}
				}
			}
		});

		ImageView imgBatchFile = new ImageView(new Image(Main.class.getResourceAsStream("/icon_batch2_256.png")));
		imgBatchFile.setFitHeight(30);
		imgBatchFile.setPreserveRatio(true);
		imgBatchFile.setSmooth(true);
		imgBatchFile.setCache(true);


		// Batch Save Files tooltip
		Tooltip tpbtnBatchFile = new Tooltip();
		tpbtnBatchFile.setText("Batch process multiple images.");
		btnBatchFile.setTooltip(tpbtnBatchFile);


		// Reprocess Button
		Button btnReprocess = new Button("Reprocess");

//REPROCESS TOOLBAR__________________________________________________________________________________________________________________________________________________________________________

		btnReprocess.setOnAction(new EventHandler<ActionEvent>() {
			// Toolbar version of Reprocess; like the menu item it does nothing until an image has
			// been shown.
			@Override
			public void handle(ActionEvent event) {
					
				String filepathR = txtName.getText();
				String fName = "";
				if (!filepathR.isEmpty()) {
					stampFix.loadImage(filepathR, fName);
					try {
						double pad = Double.parseDouble(txtPad.getText());
						double rot = Double.parseDouble(txtRot.getText());
						double prerot = Double.parseDouble(txtPrerot.getText());
						int intThresholdW = Integer.parseInt(prefs.get("THRESHOLDW", ""));
						int intThresholdB = Integer.parseInt(prefs.get("THRESHOLDB", ""));
						stampFix.fix(pad, rot, prerot, intThresholdW, intThresholdB);
						root.getChildren().clear();
						updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage, stampFix.avgBGColor);
					} catch(Exception ex) {
						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle("Image Processing");
						alert.setHeaderText("ERROR!");
						alert.setContentText("StampFix was unable to process the selected image." + sep + sep
											+"This is normally caused by an incorrect threshold setting.");
						Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
						stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
						alert.showAndWait();
					}
				}
			}
		});

		ImageView imgReprocess = new ImageView(new Image(Main.class.getResourceAsStream("/icon_reprocess_256.png")));
		imgReprocess.setFitHeight(30);
		imgReprocess.setPreserveRatio(true);
		imgReprocess.setSmooth(true);
		imgReprocess.setCache(true);


		// Reprocess tooltip
		Tooltip tpbtnReprocess = new Tooltip();
		tpbtnReprocess.setText("Reprocess the loaded image (useful for quickly changing padding or rotation).");
		btnReprocess.setTooltip(tpbtnReprocess);


		// Folder Chooser Button (Batch Output)
		Button btnFolderChooser = new Button();

//BATCH OUTPUT TOOLBAR_________________________________________________________________________________________________________________________________________________________________________

		btnFolderChooser.setOnAction(new EventHandler<ActionEvent>() {
			// Picks the folder batch saves go to when Target is checked, shows it with a trailing
			// OS separator and resizes the field by the same 7-per-character rule. The folder is
			// not stored here; Save Default Settings writes it to BATCHPATH.
			@Override
			public void handle(ActionEvent event) {
				
				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle("Select a Folder");

				whatFC result= FC();		
				String strFC = result.getFC();
				String strFCret = result.getFCret();
				
				if(strFC.equals("Open to User Default Folder")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				} else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
					File fChooser = new File(strFCret);
					directoryChooser.setInitialDirectory(fChooser);
				}
				
				File dir = directoryChooser.showDialog(primaryStage);		
				if (dir != null) {
					String strOSc="",strPathB;
					strPathB = dir.getAbsolutePath();
					if(os.toUpperCase().contains("WINDOWS")) {
						strOSc = "\\";
					} else if (os.toUpperCase().contains("OS X")) {
						strOSc = "/";
					} else if (os.toUpperCase().contains("LINUX")) {
						strOSc = "/";
					}
					txtPathB.setText(strPathB + strOSc);
					txtPathB.setMinWidth(50);
					txtPathB.setPrefWidth((txtPathB.getText().length() * 7)+7);
					txtPathB.setMaxWidth(450);
					txtPathB.setAlignment(Pos.CENTER_LEFT);				
					
					// With the Last Folder option on Windows, this chooser also updates
					// LASTFOLDER.
					if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
						String dirO = dir.toString();
						dirO = dirO.replace("\\", "/");
						prefs.put("LASTFOLDER", dirO);
					}
				}
			}
		});
		ImageView imgFolderChooser = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));	
		imgFolderChooser.setFitHeight(16);
		imgFolderChooser.setPreserveRatio(true);
		imgFolderChooser.setSmooth(true);
		imgFolderChooser.setCache(true);


		// Folder Chooser (Batch Output) tooltip
		Tooltip tpbtnFolderChooser = new Tooltip();
		tpbtnFolderChooser.setText("Select a folder for batch output.");
		btnFolderChooser.setTooltip(tpbtnFolderChooser);
		
		
//DEFAULT FOLDER CHOOSER_________________________________________________________________________________________________________________________________________________________________________
		
		// Folder Chooser Default Set Button
		Button btnFolderChooserDef = new Button();

		btnFolderChooserDef.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				DirectoryChooser directoryChooserDef = new DirectoryChooser();
				directoryChooserDef.setTitle("Select a Folder");
				
				File dirDef = directoryChooserDef.showDialog(primaryStage);		
				if (dirDef != null) {
					String strOScDef="",strPathBDef;
					strPathBDef = dirDef.getAbsolutePath();
					if(os.toUpperCase().contains("WINDOWS")) {
						strOScDef = "\\";
					} else if (os.toUpperCase().contains("OS X")) {
						strOScDef = "/";
					} else if (os.toUpperCase().contains("LINUX")) {
						strOScDef = "/";
					}	
				}
			}
		});
		ImageView imgFolderChooserDef = new ImageView(new Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
		imgFolderChooserDef.setFitHeight(16);
		imgFolderChooserDef.setPreserveRatio(true);
		imgFolderChooserDef.setSmooth(true);
		imgFolderChooserDef.setCache(true);


		// Folder Chooser Default tooltip
		Tooltip tpbtnFolderChooserDef = new Tooltip();
		tpbtnFolderChooserDef.setText("Select default folder for file/folder chooser.");
		btnFolderChooserDef.setTooltip(tpbtnFolderChooserDef);

		
//SPACERS_________________________________________________________________________________________________________________________________________________________________________________		
		
		// Toolbar Spacer (1)
		Pane tb1Spacer = new Pane();
		// ALWAYS spacers share the spare width on either side of the toggles, pushing the settings
		// toggles toward the middle and Reprocess to the right end.
		HBox.setHgrow(tb1Spacer, Priority.ALWAYS);
		
		// Toolbar Spacer (2)
		Pane tb2Spacer = new Pane();
		HBox.setHgrow(tb2Spacer, Priority.ALWAYS);		
		
		// Toolbar I Spacer
		Pane tbISpacer = new Pane();
		HBox.setHgrow(tbISpacer, Priority.SOMETIMES);
		
		// Toolbar I Spacer 2
		Pane tbISpacer2 = new Pane();
		HBox.setHgrow(tbISpacer2, Priority.SOMETIMES);
				
		// Toolbar B Spacer
		Pane tbBSpacer = new Pane();
		HBox.setHgrow(tbBSpacer, Priority.ALWAYS);	
//TOOLBAR_HBOXES_________________________________________________________________________________________________________________________________________________________________________________		
	
		// HB for Image Settings toolbar items
		HBox hbPad = new HBox();
		// Insets are top, right, bottom, left, so the padding and final rotation labels get 15
		// pixels on the left to set the groups apart.
		lblPad.setPadding(new Insets(5,5,5,15));
		lblRot.setPadding(new Insets(5,5,5,15));
		lblPrerot.setPadding(new Insets(5,5,5,5));
		// Shown right-aligned in this order: initial rotation, final rotation, a spacer, then
		// padding.
		hbPad.getChildren().addAll(lblPrerot, txtPrerot, lblRot, txtRot, tbISpacer2, lblPad, txtPad);
		hbPad.setAlignment(Pos.CENTER_RIGHT);

		// Caps the small entry fields' width so each settings bar fits within the fixed window.
		txtSuff.setMaxSize(75, 12);
		txtPad.setMaxSize(45, 12);
		txtRot.setMaxSize(45, 12);
		txtPrerot.setMaxSize(45, 12);
		
		//Add items to toolbars
		toolbar.getItems().addAll(btnLoad, btnSave, btnBatch, btnBatchFile, tb1Spacer, tglSettingsI, tglSettingsB, tb2Spacer, btnReprocess);
		btnLoad.setGraphic(imgLoad);
		btnSave.setGraphic(imgSave);
		btnBatch.setGraphic(imgBatch);
		btnBatchFile.setGraphic(imgBatchFile);
		tglSettingsI.setGraphic(imgSettingsI);
		tglSettingsG.setGraphic(imgSettingsG);
		tglSettingsB.setGraphic(imgSettingsB);
		btnReprocess.setGraphic(imgReprocess);
		btnFolderChooser.setGraphic(imgFolderChooser);
		btnFolderChooserDef.setGraphic(imgFolderChooserDef); 

		// Image bar: resize mode, amount, a spacer, then the rotation and padding group.
		toolbarI.getItems().addAll(lblSizeGp, chSize, txtSize, tbISpacer, hbPad);
		txtSize.setMaxSize(65, 12);

		// Batch bar: suffix, format, a spacer, then the target checkbox, path field and folder
		// button.
		toolbarB.getItems().addAll(lblSuff, txtSuff, chExt, tbBSpacer, chkPathB, txtPathB, btnFolderChooser);
		toolbarB.setVisible(false);
		
		//Credits
		HBox hbCR = new HBox();
		HBox.setHgrow(hbCR, Priority.ALWAYS);
		hbCR.getChildren().addAll(lblCredits);

		StackPane crPanePB = new StackPane();
		crPanePB.getChildren().addAll(progressBar);
		crPanePB.setAlignment(Pos.CENTER);

		// The bottom bar shows the version on the left and the progress bar pushed right by the
		// spacer.
		toolbarCR.getItems().addAll(lblVersion, tbCRSpacer1, crPanePB);
		toolbarCR.setMinHeight(38);

		HBox hbSpacer = new HBox();

		BorderPane bPane = new BorderPane();

		ImageView imgSpacer = new ImageView();
		
		imgSpacer.setFitHeight(358);
		imgSpacer.setFitWidth(850);	
		bPane.setCenter(imgSpacer);		
			
		bPane.setBottom(crPane);		
		// Later children of a StackPane are drawn on top, so a visible settings bar covers the
		// version bar and progress bar beneath it; the credits label sits in the same stack.
		crPane.getChildren().addAll(toolbarCR, lblCredits, toolbarB, toolbarI, toolbarG);
		crPane.setAlignment(Pos.CENTER);

		// Initial layout only: the first successful load clears root, and updateImage rebuilds it
		// with the image grid and without hbSpacer or bPane.
		root.getChildren().add(menuBar);
		root.getChildren().add(toolbar);
		root.getChildren().add(hbSpacer);
		root.getChildren().add(bPane);
		
		primaryStage.setScene(scene);
		// Fits the window to the initial layout before it is shown.
		primaryStage.sizeToScene();
		primaryStage.show();
	}
	
	/**
	 * Rebuilds the window body after a successful fix. It expects root to be empty, then adds the
	 * menu bar, the main toolbar, a grid with the original on the left and the result on the
	 * right, a hidden status bar holding the path, and crPane last.
	 */
	public void updateImage(VBox root, Stage stage, MenuBar menuBar, ToolBar toolbar, ToolBar toolbarI, ToolBar toolbarB, String filepath, TextField txtName, StackPane crPane, Mat originalMat, Mat fixedMat, double avgBGColor) {

		
		GridPane gridPane = new GridPane();
		HBox originalBox = new HBox();
		HBox fixedBox = new HBox();
		
		ImageView originalImageView = new ImageView();
		ImageView fixedImageView = new ImageView();
		
		root.getChildren().add(menuBar);
		root.getChildren().add(toolbar);
		root.getChildren().add(gridPane);
		
		// Stores the path for Reprocess; width is 7 pixels per character, kept between 50 and 450.
		txtName.setText(filepath);
		txtName.setMinWidth(50);
		txtName.setPrefWidth(txtName.getText().length() * 7);
		txtName.setMaxWidth(450);
		
		Pane statusSpacer = new Pane();
		HBox.setHgrow(statusSpacer, Priority.ALWAYS);

		HBox statusbar = new HBox();
		HBox.setHgrow(statusbar, Priority.ALWAYS);
		statusbar.setPadding(new Insets(5, 5, 5, 5));
		statusbar.getChildren().addAll(statusSpacer, txtName);
		// Binding managed to visible keeps the hidden status bar from taking layout space; making
		// it visible would bring it back into the layout.
		statusbar.managedProperty().bind(statusbar.visibleProperty());
		
		statusbar.setVisible(false);
		root.getChildren().add(statusbar);
		root.getChildren().add(crPane);

		
		// Mats become JavaFX Images by encoding to an in-memory BMP and decoding the bytes.
		// byteMat is reused; toArray copies the bytes out before the second encode overwrites
		// them.
		MatOfByte byteMat = new MatOfByte();
		
		Imgcodecs.imencode(".bmp", originalMat, byteMat);
		Image originalImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
		originalImageView.setImage(originalImage);
		
		Imgcodecs.imencode(".bmp", fixedMat, byteMat);
		Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
		fixedImageView.setImage(fixedImage);
		
		double dblFixedW = fixedImage.getWidth();
		double dblFixedH = fixedImage.getHeight();
		double dblFixedR = dblFixedW/dblFixedH;
		
		// The width each image would have if shown 500 pixels high.
		double tmpFW = (dblFixedR * 500);
		
		double dblOriginalW = originalImage.getWidth();
		double dblOriginalH = originalImage.getHeight();
		double dblOriginalR = dblOriginalW/dblOriginalH;
		
		double tmpOW = (dblOriginalR * 500);
		
		// If both at 500 high would need more than 1200 pixels of width, the fixed view is
		// shortened instead. Example: fixed 800x600 (ratio 1.333) needs 667 and original 1200x600
		// (ratio 2) needs 1000; 1667 exceeds 1200, so the fixed view gets height 500/1.333 = 375.
		if((tmpFW+tmpOW)>1200) {
			fixedImageView.setFitHeight(500/dblFixedR);
	
			// The fixed view's laid-out height, 375 in that example, read back from its bounds and
			// given to the original so both sit at one height.
			double boundHeight = fixedImageView.getBoundsInParent().getHeight();
				
			originalImageView.setFitHeight(boundHeight);			
			originalImageView.setPreserveRatio(true);
			fixedImageView.setPreserveRatio(true);
		}
		else {
		// Otherwise both are shown 500 pixels high with their aspect kept.
		originalImageView.setFitHeight(500);
		fixedImageView.setFitHeight(500);

		originalImageView.setPreserveRatio(true);
		fixedImageView.setPreserveRatio(true);
		}
	
		gridPane.setPadding(new Insets(1));
		gridPane.setHgap(1);
		gridPane.setVgap(1);
		
		originalBox.getChildren().add(originalImageView);
		fixedBox.getChildren().add(fixedImageView);
		
		// Original in column 1 and result in column 2 of the same row, with one-pixel gaps and
		// padding.
		gridPane.add(originalBox, 1, 1);
		gridPane.add(fixedBox, 2, 1);
		// When avgBGColor exceeds 128 the grid, and so the gaps and padding around the images, is
		// painted black; otherwise the default background stays.
		if (avgBGColor > 128) {
			gridPane.setStyle("-fx-background-color:black;");
		}	
		
		// Fits the window to the new images; the window is not user-resizable, so this is how it
		// adapts to them.
		stage.sizeToScene();
		
		// setAll replaces the window's icon list with one icon rather than adding another copy.
		stage.getIcons().setAll(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
	}
/**
 * Immutable result of FC(): the stored chooser option, the folder to open with it (empty when none
 * applies), and a third string that FC() always leaves empty.
 */
final class whatFC { 
	    private final String strFC; 
	    private final String strFCret; 
	    private final String strProp; 

	    public whatFC(String strFC, String strFCret, String strProp) { 
	        this.strFC = strFC; 
	        this.strFCret = strFCret; 
	        this.strProp = strProp; 
	    } 
	    
	    public String getFC() { 
	        return strFC; 
	    } 

	    public String getFCret() { 
	        return strFCret; 
	    } 
	    
	    public String getProp() { 
	        return strProp; 
	    } 
	} 
	
	/**
	 * Reads CHOOSEROPT and pairs it with its folder: CHOOSER for the user default folder,
	 * LASTFOLDER for the last folder, and an empty string for anything else. Example: option Open
	 * to Last Folder with LASTFOLDER C:/scans/ returns that pair. Callers use the folder only for
	 * those two options, the last folder only on Windows.
	 */
	public whatFC FC() {
		
		String strPropx="", strFCx,strFCretx;
		strFCx="";
		strFCretx="";

		strFCx = prefs.get("CHOOSEROPT", "");
		if(strFCx.equals("Open to Default OS Folder")) {
			strFCretx = "";
		} else if(strFCx.equals("Open to User Default Folder")) {
			strFCretx = prefs.get("CHOOSER", "");
		} else if(strFCx.equals("Open to Last Folder")) {
			strFCretx = prefs.get("LASTFOLDER", "");
		}
		return new whatFC(strFCx,strFCretx,strPropx);
	}
	/**
	 * Standard JavaFX entry point; launch creates a Main instance and calls start on the FX
	 * thread. The static initializer has already run by then, because main belongs to Main.
	 */
	public static void main(String[] args) {
		launch(args);
	}
}
