/*
 * Exercises StampFix on synthetic scans written to a JUnit temporary folder. scan draws a filled
 * rotated rectangle on a plain background and writes it with OpenCV, load builds a StampFix from
 * that file, and batch repeats the load, fix, resize and save chain, listing each file that throws
 * instead of stopping. Sizes are compared within five pixels because straightening and cropping a
 * rasterised rotated rectangle is not exact.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

// Load, Save, the batches and Reprocess open the desktop's file dialogs: these tests call the StampFix methods their handlers call, in the same order.
public class StampFixTest {
	static final Scalar WHITE = new Scalar(255, 255, 255), BLACK = new Scalar(16, 16, 16);
	static final Scalar BROWN = new Scalar(32, 48, 128), BUFF = new Scalar(128, 192, 224);

	/**
	 * Each test gets a new empty folder, which the batch folder test's count of five entries
	 * relies on.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void loadNative() throws Exception {
		Class.forName("Main");		// its static block loads the OpenCV library, as in the program
	}

	// A 600x500 scan with a 200x140 stamp turned by 10 degrees.
	static File scan(File dir, String name, Scalar bg, Scalar fg) {
		// Rows come first, so the image is 600 wide and 500 high; with fg null the scan stays
		// blank.
		Mat image = new Mat(500, 600, CvType.CV_8UC3, bg);
		if (fg != null) {
			Point[] corners = new Point[4];
			new RotatedRect(new Point(300, 250), new Size(200, 140), 10).points(corners);
			Imgproc.fillConvexPoly(image, new MatOfPoint(corners), fg);
		}
		File file = new File(dir, name);
		Imgcodecs.imwrite(file.getPath(), image);
		return file;
	}

	static void assertSize(double w, double h, Mat image) {
		assertEquals(w, image.width(), 5, "width");
		assertEquals(h, image.height(), 5, "height");
	}

	static StampFix load(File file, String fName) {
		StampFix stampFix = new StampFix();
		stampFix.loadImage(file.getAbsolutePath(), fName);
		return stampFix;
	}

	// the batch handlers' loop, for the files they list or are given
	static List<String> batch(List<File> files, String strX, double dblX, String suff, String ext, boolean dPath, String PathB) {
		List<String> strLNP = new ArrayList<String>();
		for (File f : files) {
			try {
				StampFix stampFix = load(f, f.getName());
				// These are the same padding, rotations and thresholds as the factory defaults. An
				// exception from any of the four steps lists the file, and the loop goes on.
				stampFix.fix(10, 0, 0, 240, 100);
				stampFix.resize(strX, dblX);
				stampFix.saveImageB(suff, ext, dPath, PathB);
			} catch (Exception e) {
				strLNP.add(f.getName());
			}
		}
		return strLNP;
	}

	@Test
	void loadImageStraightensAndCropsWithPad() {
		StampFix stampFix = load(scan(dir, "stamp.png", WHITE, BROWN), "stamp.png");
		stampFix.fix(10, 0, 0, 240, 100);
		// The straightened 200x140 stamp plus 10 padding on each side is 220x160, while
		// originalImage keeps the whole scan.
		assertSize(220, 160, stampFix.fixedImage);
		assertTrue(stampFix.avgBGColor > 128);
		assertSize(600, 500, stampFix.originalImage);
	}

	@Test
	void saveImageWritesTheResizedStamp() {
		StampFix stampFix = load(scan(dir, "stamp.png", WHITE, BROWN), "stamp.png");
		stampFix.fix(10, 0, 0, 240, 100);
		File saved = new File(dir, "saved.jpg");
		stampFix.resize("P", 50);
		stampFix.saveImage(saved.getAbsolutePath());
		assertSize(110, 80, Imgcodecs.imread(saved.getPath()));
	}

	@Test
	void batchFolderSavesEachImageBesideItsSource() throws Exception {
		scan(dir, "light.png", WHITE, BROWN);
		scan(dir, "dark.jpg", BLACK, BUFF);
		new File(dir, "notes.txt").createNewFile();
		List<File> images = new ArrayList<File>();
		for (File f : dir.listFiles()) {
			if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|tif|tiff|png|bmp)")) {
				images.add(f);
			}
		}
		// Width 110 scales 220x160 to 110x80, and the dark scan works too. The three files plus
		// two outputs, each named with the suffix and its source extension, make five entries.
		assertEquals(List.of(), batch(images, "W", 110, "_fixed", "Source", false, ""));
		assertSize(110, 80, Imgcodecs.imread(new File(dir, "light_fixed.png").getPath()));
		assertSize(110, 80, Imgcodecs.imread(new File(dir, "dark_fixed.jpg").getPath()));
		assertEquals(5, dir.list().length);
	}

	@Test
	void batchFilesSavesToTheTargetFolderInTheChosenFormat() {
		File target = new File(dir, "out");
		target.mkdir();
		List<File> files = List.of(scan(dir, "a.tif", WHITE, BROWN), scan(dir, "b.bmp", WHITE, null));
		// b.bmp holds no stamp, so its fix throws and only its name comes back. Longest side 100
		// turns 220x160 into 100 by about 72.7, read as 73, saved as PNG in the target folder.
		assertEquals(List.of("b.bmp"), batch(files, "L", 100, "_s", ".png", true, target.getAbsolutePath() + "/"));
		assertArrayEquals(new String[] {"a_s.png"}, target.list());
		assertSize(100, 73, Imgcodecs.imread(new File(target, "a_s.png").getPath()));
	}

	@Test
	void reprocessRunsTheLoadedImageWithNewPad() {
		File file = scan(dir, "stamp.png", WHITE, BROWN);
		StampFix stampFix = load(file, "stamp.png");
		stampFix.fix(10, 0, 0, 240, 100);
		// Reprocess reloads the same file with an empty name. The quarter turn makes the stamp
		// 140x200, and 30 padding on each side gives 200x260.
		stampFix.loadImage(file.getAbsolutePath(), "");
		stampFix.fix(30, 0, 90, 240, 100);
		assertSize(200, 260, stampFix.fixedImage);
	}

	@Test
	void initialRotationKeepsAStampNearTheTopOfATallScan() {
		// a 200x1000 scan with a 120x80 stamp turned by 10 degrees near its top, turned a quarter before the crop
		Mat image = new Mat(1000, 200, CvType.CV_8UC3, WHITE);
		Point[] corners = new Point[4];
		new RotatedRect(new Point(100, 100), new Size(120, 80), 10).points(corners);
		Imgproc.fillConvexPoly(image, new MatOfPoint(corners), BROWN);
		File file = new File(dir, "tall.png");
		Imgcodecs.imwrite(file.getPath(), image);
		StampFix stampFix = load(file, "tall.png");
		// The quarter turn makes the stamp 80x120; 10 padding on each side gives 100x140.
		stampFix.fix(10, 0, 90, 240, 100);
		assertSize(100, 140, stampFix.fixedImage);
	}

	@Test
	void thresholdFollowsTheBackground() {
		StampFix light = load(scan(dir, "light.png", WHITE, new Scalar(200, 200, 200)), "light.png");
		// With no padding, the grey-200 stamp gives its bare 200x140 at a white threshold of 240,
		// while 190, below the stamp's grey, makes fix throw.
		light.fix(0, 0, 0, 240, 0);
		assertSize(200, 140, light.fixedImage);
		assertThrows(Exception.class, () -> light.fix(0, 0, 0, 190, 100));

		StampFix dark = load(scan(dir, "dark.png", BLACK, new Scalar(80, 80, 80)), "dark.png");
		// On the dark scan, the grey-80 stamp is found with a black threshold of 50 and lost at
		// 100, which is above its grey.
		dark.fix(0, 0, 0, 255, 50);
		assertSize(200, 140, dark.fixedImage);
		assertThrows(Exception.class, () -> dark.fix(0, 0, 0, 240, 100));
	}

	@Test
	void blankPictureFails() {
		StampFix stampFix = load(scan(dir, "blank.png", WHITE, null), "blank.png");
		assertThrows(Exception.class, () -> stampFix.fix(10, 0, 0, 240, 100));
	}

	@Test
	void finalRotationGoesThroughFix2() {
		StampFix stampFix = load(scan(dir, "stamp.png", WHITE, BROWN), "stamp.png");
		// Bounding 200x140 at 5 degrees gives 200·cos5 + 140·sin5 ≈ 211.4 wide and 200·sin5 +
		// 140·cos5 ≈ 156.9 high. Adding 10 on each side gives about 231 by 177.
		Mat fixed = stampFix.fix(10, 5, 0, 240, 100);
		assertSame(stampFix.fixedImage, fixed);
		// the straightened 200x140 stamp turned by 5 degrees, bounded and padded
		assertSize(231, 177, fixed);
	}

	@Test
	void resizeModes() {
		StampFix stampFix = new StampFix();
		stampFix.fixedImage = new Mat(160, 220, CvType.CV_8UC3, WHITE);
		// N keeps 220x160; P 50 halves it, H sets the height to 80 and W the width to 110, each
		// giving 110x80.
		assertSize(220, 160, stampFix.resize("N", 50));
		assertSize(110, 80, stampFix.resize("P", 50));
		assertSize(110, 80, stampFix.resize("H", 80));
		assertSize(110, 80, stampFix.resize("W", 110));
		assertSize(110, 80, stampFix.resize("L", 110));
		// For a portrait 160x220, L sets the longer side, now the height, to 110, giving 80x110.
		stampFix.fixedImage = new Mat(220, 160, CvType.CV_8UC3, WHITE);
		assertSize(80, 110, stampFix.resize("L", 110));
	}

	@Test
	void batchNamingForSourceInTargetAndFormatBesideSource() {
		File target = new File(dir, "out");
		target.mkdir();
		File file = scan(dir, "x.y.png", WHITE, BROWN);
		// The suffix goes before the last dot, so x.y.png becomes x.y_f.png, and Source keeps .png
		// even in the target folder.
		assertEquals(List.of(), batch(List.of(file), "N", 0, "_f", "Source", true, target.getAbsolutePath() + "/"));
		// With dPath false, the .bmp copy lands beside the source although a folder is given.
		assertEquals(List.of(), batch(List.of(file), "N", 0, "_f", ".bmp", false, "/nowhere/"));
		assertArrayEquals(new String[] {"x.y_f.png"}, target.list());
		assertTrue(new File(dir, "x.y_f.bmp").isFile());
	}
}
