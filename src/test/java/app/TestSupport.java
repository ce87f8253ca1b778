package app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import androidx.core.content.FileProvider;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;
import com.android.billingclient.api.BillingClient;
import com.dorvaren.R;
import com.dorvaren.drive_storage_activity;
import com.ralrodor.ClassifyStore;
import com.valrivel.InAppBilling;

import webservices.LocalWebServer;

/** Fresh singletons for each test, AsyncTasks run in line, and the app's storage root. */
public final class TestSupport {

	public static Context reset() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Web requests from the app meet a closed port on this machine: the services are unreachable,
		// but for the stand-in server on the loopback address.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (InetAddress.getLoopbackAddress().getHostAddress().equals(uri.getHost()))
					return List.of(Proxy.NO_PROXY);
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		setStatic(Dictionary.class, "instance", null);
		setStatic(WordSession.class, "instance", null);
		AppUtils.setCurrentLevel(0);
		AppUtils.testItemCount = 10;
		AppUtils.defaultPadding = 16;
		setStatic(ClassifyStore.class, "bookNames", null);
		setStatic(AppUtils.class, "purchaseStateA", 0);
		setStatic(AppUtils.class, "purchaseStateB", 0);
		setStatic(drive_storage_activity.class, "itemList", null);
		// FileProvider keeps the folders of the first test that used it; each test has its own.
		setStatic(FileProvider.class, "sCache", new HashMap<>());
		// A purchase made by one test does not carry into the next.
		BillingClient.clearPurchases();
		setStatic(InAppBilling.class, "instance", null);
		setStatic(WebSpeechTask.class, "lastText", null);
		try {
			// Web speech starts again from its first service.
			setStatic(WebSpeechTask.class, "engine", WebSpeechTask.class.getDeclaredField("engine").getType().getEnumConstants()[0]);
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in for the web services and points each service's setting at it. */
	public static LocalWebServer startWebServices(Context context) throws IOException {
		LocalWebServer server = new LocalWebServer(0, new File("."));
		String at = server.address();
		AppUtils.editPreferences(context).putString("SpeechGoogleAddress", at + "/translate_tts")
				.putString("SpeechBaiduAddress", at + "/text2audio")
				.putString("TranslateGoogleAddress", at + "/translate_a/single?client=gtx&dt=t")
				.putString("TranslateBaiduAddress", at + "/transapi?")
				.putString("TranslateBabylonAddress", at + "/translate/babylon.php")
				.putString("TranslateMicrosoftAddress", at + "/V2/Ajax.svc/Translate")
				.putString("TranslateYoudaoAddress", at + "/openapi.do")
				.putString("BookListAddress", at + "/booklists/").commit();
		return server;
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

	/** The next screen the activity starts, waiting up to a second for a worker thread to start it. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(20);
			idle();
			next = Shadows.shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	/** The popup shown last, waiting up to a second for a worker thread to show one. */
	public static PopupWindow shownPopup() throws InterruptedException {
		PopupWindow popup = null;
		for (int i = 0; i < 50 && popup == null; i++) {
			Thread.sleep(20);
			idle();
			popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		}
		return popup;
	}

	/** Lays the list out and returns the view of its row at this position. */
	public static View row(AbsListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		return list.getChildAt(position);
	}

	/** Clicks the item with this text in the popup menu shown last. */
	public static void clickPopupItem(String text) {
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ArrayList<View> found = new ArrayList<>();
		popup.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View item = found.get(0);
		while (!item.hasOnClickListeners())
			item = (View) item.getParent();
		item.performClick();
		idle();
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the dialog shown last, e.g. AlertDialog.BUTTON_POSITIVE. */
	public static void pressDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

	/** The views of one kind in a view tree, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The edit fields of the dialog shown last. */
	public static List<EditText> dialogFields() {
		return find(latestDialog().getWindow().getDecorView(), EditText.class);
	}

	/** Fills the word session with these words, as a word book does, and asks for a new session. */
	public static void startSession(Context context, String... words) {
		Dictionary dictionary = loadDictionary(context);
		dictionary.resetSelection();
		for (String word : words)
			dictionary.findEntry(word).put("Pk", "1");
		WordSession session = WordSession.getInstance();
		session.resetLevelMask();
		session.setDay(0);
		session.setSelectMode(WordSession.SelectMode.eUserClassify);
		session.requestReshuffle();
	}

	/** Starts a word game on a session of 你好, 谢谢 and 朋友, its board laid out on 480 × 800. */
	public static <T extends Activity> ActivityController<T> startGame(Class<T> type, String kind) {
		Context context = RuntimeEnvironment.getApplication();
		startSession(context, "你好", "谢谢", "朋友");
		ActivityController<T> game = Robolectric.buildActivity(type, new Intent(context, type).putExtra("TestKind", kind)).setup();
		((SurfaceHolder.Callback) game.get().findViewById(R.id.surfaceView1)).surfaceChanged(null, 0, 480, 800);
		return game;
	}

	/** Asks the game for a hint and returns the word it shows. */
	public static String hint(Activity game) {
		game.findViewById(R.id.ivHint).performClick();
		clickPopupItem(game.getString(R.string.testingHintText2));
		return ((TextView) game.findViewById(R.id.tvQuizCount)).getText().toString();
	}

	/** A word game's opening moves: one character is too short, and a pair no word is wrong. */
	public static void tooShortThenNoWord(Consumer<String> submit, String character, String noWord) {
		submit.accept(character);
		Assert.assertEquals(RuntimeEnvironment.getApplication().getString(R.string.two_char_at_least), ShadowToast.getTextOfLatestToast());
		submit.accept(noWord);
		Assert.assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
	}

	/** A field of the object, declared in its class or a superclass. */
	public static Object field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError(name);
	}

	/** Calls a method of the object by name and argument count. */
	public static Object call(Object owner, String name, Object... args) {
		for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				try {
					method.setAccessible(true);
					return method.invoke(owner, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
		throw new AssertionError(name);
	}

	/** Picks, from a board's letter sprites, one for each character of the word. */
	public static List<Object> lettersFor(List<?> sprites, String getter, String word) {
		List<Object> picked = new ArrayList<>();
		for (char ch : word.toCharArray())
			for (Object sprite : sprites)
				if (!picked.contains(sprite) && (char) call(sprite, getter) == ch) {
					picked.add(sprite);
					break;
				}
		return picked;
	}

	/** Two characters from the board's sprites that make no dictionary word; "=" is a wildcard tile. */
	public static String nonWord(List<?> sprites, String getter) {
		for (Object first : sprites)
			for (Object second : sprites) {
				String pair = "" + call(first, getter) + call(second, getter);
				if (first != second && !pair.contains("=") && Dictionary.getInstance().findEntry(pair) == null)
					return pair;
			}
		throw new AssertionError("every pair is a word");
	}
}
