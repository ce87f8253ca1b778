package app;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/** Fresh singletons for each test, AsyncTasks run in line, and the app's storage root. */
public final class TestSupport {

	public static Context reset() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setStatic(Dictionary.class, "instance", null);
		setStatic(WordSession.class, "instance", null);
		AppUtils.setCurrentLevel(0);
		return RuntimeEnvironment.getApplication();
	}

	/** Loads the dictionary the way the screens do, and runs what it posts. */
	public static Dictionary loadDictionary(Context context) {
		setStatic(Dictionary.class, "instance", null);
		Dictionary dictionary = Dictionary.getInstance();
		dictionary.init(context, null);
		idle();
		return dictionary;
	}

	public static File root(Context context) {
		return new File(AppUtils.initRootPath(context, true));
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
