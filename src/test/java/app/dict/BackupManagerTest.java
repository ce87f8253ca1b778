/*
 * Exercises backing up the app's data root into a zip at a given Uri, then restoring such a zip
 * back under the root. Each backup or restore reports its outcome through a callback that appends
 * to the shared results list, so the list gains one Boolean per operation within a test.
 * TestSupport.reset runs before each test, and TestSupport.idle is called after each operation
 * before anything is asserted.
 */
package app.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {
	private Activity activity;
	/**
	 * Filled by the callbacks in call order: after a backup and then a restore, the first test
	 * expects exactly [true, true].
	 */
	private final List<Boolean> results = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Each restore gets a fresh ProgressDialog. The helper idles afterwards so that the outcome is
	 * already in results when the caller asserts.
	 */
	private void restore(File zip) {
		new BackupManager(activity).restore(Uri.fromFile(zip), new ProgressDialog(activity), results::add);
		TestSupport.idle();
	}

	@Test
	public void backsUpTheRootAndRestoresItIntoAMissingRoot() throws Exception {
		File root = TestSupport.root(activity);
		write(new File(root, "user_dictionary.txt"), "猫=cat\n");
		write(new File(root, "user_classify/greetings"), "你好\n");
		File zip = new File(activity.getCacheDir(), "memo-backup-2026-12-16.zip");

		new BackupManager(activity).backup(Uri.fromFile(zip), new ProgressDialog(activity), results::add);
		TestSupport.idle();
		assertEquals(List.of(true), results);
		try (ZipFile archive = new ZipFile(zip)) {
			assertTrue(archive.getEntry("user_classify/greetings") != null);
		}
		// The backup must leave no temp-backup.zip behind in the cache directory.
		assertFalse(new File(activity.getCacheDir(), "temp-backup.zip").exists());

		// Removes the whole root, children before parents, because File.delete fails on a
		// non-empty directory. The assertTrue on root.delete proves the root is gone, so the
		// restore has to create it again.
		for (File file : new File(root, "user_classify").listFiles())
			file.delete();
		new File(root, "user_classify").delete();
		new File(root, "user_dictionary.txt").delete();
		assertTrue(root.delete());
		restore(zip);
		assertEquals(List.of(true, true), results);
		assertEquals("猫=cat\n", read(new File(root, "user_dictionary.txt")));
		assertEquals("你好\n", read(new File(root, "user_classify/greetings")));
	}

	@Test
	public void restoreWritesNothingOutsideTheRoot() throws Exception {
		File root = TestSupport.root(activity);
		File zip = new File(activity.getCacheDir(), "evil-backup-.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write(1);
		}
		restore(zip);
		assertFalse(new File(root.getParentFile(), "escaped.txt").exists());
	}
}
