/*
 * Drives the application's window end to end: the JavaFX toolkit starts once, then each test
 * clears the preferences node and starts a fresh Main on a new Stage. The helpers fx, collect and
 * node run work on the FX thread, walk the scene graph and pick controls by their text, one of
 * their options or their tooltip, so the tests need no ids. The answer helper fires a menu item
 * from a queued task and polls the open windows for its dialog. Assertions read the preferences
 * node directly to check what the application stored.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Start, the settings toolbars and the Settings menu through Main.start on a real Stage, firing the toggles and menu items and answering the dialogs.
public class MainTest {
	/**
	 * The user-root node named "Main": the tests clear it, seed it and read back from it what the
	 * application stored, and it persists beyond the test run.
	 */
	static Preferences prefs = Preferences.userRoot().node("Main");
	// the settings fields, found by their tooltips
	static final String PAD = "Set padding around edge of stamp.", SIZE = "Resizing value.";
	static final String SUFFIX = "Append a suffix to filename during batch processing.";
	static final String PATHB = "Set a target folder for saving batch-processed files.";
	Main main;
	Stage stage;

	/**
	 * Platform.startup throws if the toolkit is already running, so it runs once for the class.
	 * Turning implicit exit off keeps the toolkit alive when each test closes its only window.
	 */
	@BeforeAll
	static void startFx() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		Platform.setImplicitExit(false);
		started.await();
	}

	@BeforeEach
	void start() throws Exception {
		// Because the node is cleared before start, every key a test sees was written either
		// during start or by the test itself.
		prefs.clear();
		restart();
	}

	@AfterEach
	void close() throws Exception {
		fx(() -> { stage.close(); return null; });
	}

	void restart() throws Exception {
		// A fresh Main each time, so no field state survives a restart. start is called on the FX
		// thread because it builds and shows the window.
		main = new Main();
		stage = fx(() -> {
			Stage s = new Stage();
			main.start(s);
			return s;
		});
	}

	static <T> T fx(Callable<T> call) throws Exception {
		// Nested helpers call fx while already on the FX thread. There the callable runs directly,
		// since queueing it and then blocking on its result would never finish.
		if (Platform.isFxApplicationThread()) return call.call();
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		// An exception from the callable, including a helper's AssertionError, comes back wrapped
		// in ExecutionException. An FX thread that stays busy for ten seconds fails the test with
		// TimeoutException.
		return task.get(10, TimeUnit.SECONDS);
	}

	// every node of the window, the items of its toolbars included
	static List<Node> collect(Node node, List<Node> nodes) {
		nodes.add(node);
		if (node instanceof ToolBar) {
			for (Node item : ((ToolBar) node).getItems()) collect(item, nodes);
		} else if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) collect(child, nodes);
		}
		return nodes;
	}

	<T extends Node> T node(Class<T> type, String text) throws Exception {
		// Returns the first match in depth-first order, by Labeled text, by any option of a
		// ChoiceBox or by tooltip text; a null text takes the first node of the type. Since a
		// ChoiceBox matches any of its options, choice(".tiff") and choice(".bmp") reach the same
		// box whatever its current value.
		return fx(() -> {
			for (Node n : collect(stage.getScene().getRoot(), new ArrayList<Node>())) {
				if (!type.isInstance(n)) continue;
				if (text == null) return type.cast(n);
				if (n instanceof Labeled && text.equals(((Labeled) n).getText())) return type.cast(n);
				if (n instanceof ChoiceBox && ((ChoiceBox<?>) n).getItems().contains(text)) return type.cast(n);
				if (n instanceof Control && ((Control) n).getTooltip() != null && text.equals(((Control) n).getTooltip().getText())) return type.cast(n);
			}
			throw new AssertionError("no " + type.getSimpleName() + " " + text);
		});
	}

	MenuItem item(String text) throws Exception {
		// Looks only at the top-level items of each menu of the first MenuBar found.
		MenuBar menuBar = node(MenuBar.class, null);
		for (Menu menu : menuBar.getMenus()) {
			for (MenuItem item : menu.getItems()) {
				if (item.getText().equals(text)) return item;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	TextField field(String tooltip) throws Exception {
		return node(TextField.class, tooltip);
	}

	@SuppressWarnings("unchecked")
	ChoiceBox<String> choice(String item) throws Exception {
		return node(ChoiceBox.class, item);
	}

	boolean shown(Node item) throws Exception {
		// Reports the visibility of the first toolbar that lists the node, not of the node itself,
		// so it tells which settings toolbar the toggles left showing.
		return fx(() -> {
			for (Node n : collect(stage.getScene().getRoot(), new ArrayList<Node>())) {
				if (n instanceof ToolBar && ((ToolBar) n).getItems().contains(item)) return n.isVisible();
			}
			throw new AssertionError("in no toolbar: " + item);
		});
	}

	// fires a menu item that opens a dialog, fills the dialog's fields, presses OK or Cancel and waits for the handler
	void answer(String text, Consumer<List<Node>> steps, boolean ok) throws Exception {
		MenuItem item = item(text);
		CountDownLatch done = new CountDownLatch(1);
		// Firing from runLater lets the handler hold the FX thread while its dialog is open. The
		// latch counts down only once fire returns, so it marks the end of the handler.
		Platform.runLater(() -> { item.fire(); done.countDown(); });
		DialogPane pane = null;
		// Polls every 100 ms for up to 100 rounds, about ten seconds, and takes the first showing
		// window whose root is a DialogPane.
		for (int i = 0; pane == null && i < 100; i++) {
			Thread.sleep(100);
			pane = fx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) return (DialogPane) w.getScene().getRoot();
				}
				return null;
			});
		}
		assertNotNull(pane, text + " opened no dialog");
		DialogPane dialog = pane;
		fx(() -> {
			steps.accept(collect(dialog, new ArrayList<Node>()));
			// OK is taken to be the dialog's first button type, while Cancel is looked up as
			// ButtonType.CANCEL, so the dialog must list it.
			ButtonType type = ok ? dialog.getButtonTypes().get(0) : ButtonType.CANCEL;
			((Button) dialog.lookupButton(type)).fire();
			return null;
		});
		// Waiting here makes the handler's preference writes finish before the caller's assertions
		// read them.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	void startShowsTheWindowAndWritesFactoryDefaults() throws Exception {
		assertEquals("PMGS StampFix", stage.getTitle());
		assertTrue(stage.isShowing());
		assertEquals(List.of("Images", "Settings"), fx(() -> {
			List<String> names = new ArrayList<String>();
			for (Menu menu : node(MenuBar.class, null).getMenus()) names.add(menu.getText());
			return names;
		}));
		for (String text : new String[] {"Load", "Save", "Batch Folder", "Batch File", "Reprocess"}) node(Button.class, text);
		node(ToggleButton.class, "Image");
		node(ToggleButton.class, "Batch");
		node(Labeled.class, "v1.10");
		// The node was cleared before start, so these values come from start itself; the padding
		// field shows the same 10.
		assertEquals("10", prefs.get("PADDING", null));
		assertEquals("0", prefs.get("ROTATION", null));
		assertEquals("0", prefs.get("PREROTATION", null));
		assertEquals("false", prefs.get("USEBATCHPATH", null));
		assertEquals("None", prefs.get("SIZEOPT", null));
		assertEquals("Open to OS Default Folder", prefs.get("CHOOSEROPT", null));
		assertEquals("Source", prefs.get("FORMAT", null));
		assertEquals("_fixed", prefs.get("SUFFIX", null));
		assertEquals("500", prefs.get("SIZE", null));
		assertEquals("240", prefs.get("THRESHOLDW", null));
		assertEquals("100", prefs.get("THRESHOLDB", null));
		assertEquals("/Users/", prefs.get("BATCHPATH", null));
		assertEquals("10", field(PAD).getText());
	}

	@Test
	void settingsToolbarsFollowTheToggles() throws Exception {
		// Each box is found by one of its options. Both toolbars start hidden. Image shows the
		// size box, Batch then swaps it for the format box, and firing the selected Batch again
		// leaves neither shown.
		ChoiceBox<String> chSize = choice("Percentage"), chExt = choice(".tiff");
		assertFalse(shown(chSize) || shown(chExt));
		fx(() -> { node(ToggleButton.class, "Image").fire(); return null; });
		assertTrue(shown(chSize) && !shown(chExt));
		fx(() -> { node(ToggleButton.class, "Batch").fire(); return null; });
		assertTrue(shown(chExt) && !shown(chSize));
		fx(() -> { node(ToggleButton.class, "Batch").fire(); return null; });
		assertFalse(shown(chSize) || shown(chExt));
	}

	@Test
	void saveDefaultSettingsComeBackAfterRestart() throws Exception {
		// One FX call makes all the edits and then fires Save Default Settings; the nested helpers
		// run directly because fx is already on the FX thread.
		fx(() -> {
			field(PAD).setText("25");
			field(SIZE).setText("50");
			field(SUFFIX).setText("_s");
			choice("Percentage").setValue("Percentage");
			choice(".tiff").setValue(".tiff");
			node(CheckBox.class, "Target").setSelected(true);
			item("Save Default Settings").fire();
			return null;
		});
		assertEquals("25", prefs.get("PADDING", null));
		assertEquals("50", prefs.get("SIZE", null));
		assertEquals("_s", prefs.get("SUFFIX", null));
		assertEquals("Percentage", prefs.get("SIZEOPT", null));
		assertEquals(".tiff", prefs.get("FORMAT", null));
		assertEquals("true", prefs.get("USEBATCHPATH", null));
		close();
		restart();
		assertEquals("25", field(PAD).getText());
		assertEquals("Percentage", choice("Percentage").getValue());
		assertEquals(".tiff", choice(".tiff").getValue());
		assertTrue(node(CheckBox.class, "Target").isSelected());
	}

	@Test
	void loadDefaultSettingsFillsTheFields() throws Exception {
		prefs.put("PADDING", "7");
		prefs.put("SIZEOPT", "Percentage");
		prefs.put("FORMAT", ".tiff");
		prefs.put("USEBATCHPATH", "true");
		prefs.put("BATCHPATH", "/data/out/");
		// The keys are put after start, so the fields can only follow them if Load Default
		// Settings reads the node when it is fired.
		fx(() -> { item("Load Default Settings").fire(); return null; });
		assertEquals("7", field(PAD).getText());
		assertEquals("Percentage", choice("Percentage").getValue());
		assertEquals(".tiff", choice(".tiff").getValue());
		assertTrue(node(CheckBox.class, "Target").isSelected());
		assertEquals("/data/out/", field(PATHB).getText());
	}

	@Test
	@SuppressWarnings("unchecked")
	void interfaceSettingsSetWhereChoosersOpen() throws Exception {
		// The dialog changes only the option; the stored folder stays, and getFCret then returns
		// it.
		prefs.put("CHOOSER", "/data/scans/");
		answer("Interface Settings", nodes -> {
			for (Node n : nodes) {
				if (n instanceof ChoiceBox) ((ChoiceBox<String>) n).setValue("Open to User Default Folder");
			}
		}, true);
		assertEquals("Open to User Default Folder", prefs.get("CHOOSEROPT", null));
		assertEquals("/data/scans/", prefs.get("CHOOSER", null));
		assertEquals("/data/scans/", main.FC().getFCret());
	}

	@Test
	void thresholdSettingsAreSaved() throws Exception {
		answer("Threshold Settings", nodes -> {
			for (Node n : nodes) {
				// The two threshold fields are told apart by the words white and black in their
				// tooltips.
				if (n instanceof TextField && ((TextField) n).getTooltip().getText().contains("white")) ((TextField) n).setText("200");
				if (n instanceof TextField && ((TextField) n).getTooltip().getText().contains("black")) ((TextField) n).setText("60");
			}
		}, true);
		assertEquals("200", prefs.get("THRESHOLDW", null));
		assertEquals("60", prefs.get("THRESHOLDB", null));
	}

	@Test
	void resetSettingsAsksThenRestoresFactoryDefaults() throws Exception {
		prefs.put("FORMAT", ".bmp");
		prefs.put("THRESHOLDW", "1");
		fx(() -> { field(PAD).setText("33"); return null; });
		// Cancel leaves both the stored format and the edited padding untouched. OK then restores
		// the defaults both in preferences and in the fields, with the format box showing Source.
		answer("Reset Settings", nodes -> {}, false);
		assertEquals(".bmp", prefs.get("FORMAT", null));
		assertEquals("33", field(PAD).getText());
		answer("Reset Settings", nodes -> {}, true);
		assertEquals("Source", prefs.get("FORMAT", null));
		assertEquals("240", prefs.get("THRESHOLDW", null));
		assertEquals("10", field(PAD).getText());
		assertEquals("Source", choice(".bmp").getValue());
	}

	@Test
	void chooserFollowsEachOption() {
		// No dialog is needed here: each option is written straight to preferences and getFCret
		// follows it. The OS default option gives an empty string, the user default gives CHOOSER
		// and the last-folder option gives LASTFOLDER.
		prefs.put("CHOOSER", "/data/scans/");
		prefs.put("LASTFOLDER", "/data/last/");
		prefs.put("CHOOSEROPT", "Open to OS Default Folder");
		assertEquals("", main.FC().getFCret());
		prefs.put("CHOOSEROPT", "Open to User Default Folder");
		assertEquals("/data/scans/", main.FC().getFCret());
		prefs.put("CHOOSEROPT", "Open to Last Folder");
		assertEquals("/data/last/", main.FC().getFCret());
		assertEquals("Open to Last Folder", main.FC().getFC());
	}
}
