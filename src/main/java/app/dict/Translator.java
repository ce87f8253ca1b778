package app.dict;

import android.content.Context;
import android.os.AsyncTask;

import app.dictionary.Dictionary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Web translation by Google or Baidu. The callback runs on the UI thread with the text asked for
 * and its translation. translateGoogle and translateBaidu hand on null when the service fails, so
 * that their caller can ask the other one; translate hands on only a translation.
 */
public class Translator {
	public enum Engine { eGoogle, eBaidu }

	public interface Callback {
		void onTranslated(String text, String result);
	}

	private static final String GOOGLE_ADDRESS = "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t";
	private static final String BAIDU_ADDRESS = "https://fanyi.baidu.com/transapi?";

	/** Chinese text goes into English, other text into the Chinese script shown. */
	public static void translate(Engine engine, String text, Callback callback) {
		boolean chinese = text.codePoints().anyMatch(c -> c >= 0x3400);
		String target = chinese ? "en" : AppUtils.getCurrentLevel() == 1 ? "zh-TW" : "zh-CN";
		Callback translated = (asked, result) -> {
			if (result != null)
				callback.onTranslated(asked, result);
		};
		if (engine == Engine.eGoogle)
			new Translator().translateGoogle("&sl=auto&tl=" + target, text, translated);
		else
			new Translator().translateBaidu("from=auto&to=" + (chinese ? "en" : AppUtils.getCurrentLevel() == 1 ? "cht" : "zh"), text, translated);
	}

	/** langPair as "&sl=zh-CN&tl=en". */
	public void translateGoogle(String langPair, String text, Callback callback) {
		new Request(text, callback, false).execute(address("TranslateGoogleAddress", GOOGLE_ADDRESS) + langPair + "&q=");
	}

	/** langPair as "from=zh&to=en". */
	public void translateBaidu(String langPair, String text, Callback callback) {
		new Request(text, callback, true).execute(address("TranslateBaiduAddress", BAIDU_ADDRESS) + langPair + "&query=");
	}

	/** The address in the setting under this key, by default the service's own. */
	private static String address(String key, String address) {
		Context context = Dictionary.getInstance().getContext();
		return context == null ? address : AppUtils.getPreferences(context).getString(key, address);
	}

	private static class Request extends AsyncTask<String, Void, String> {
		private final String text;
		private final Callback callback;
		private final boolean baidu;

		Request(String text, Callback callback, boolean baidu) {
			this.text = text;
			this.callback = callback;
			this.baidu = baidu;
		}

		@Override
		protected String doInBackground(String... address) {
			try {
				URLConnection connection = new URL(address[0] + URLEncoder.encode(text, "UTF-8")).openConnection();
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				String reply;
				try (InputStream in = connection.getInputStream()) {
					reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				}
				StringBuilder out = new StringBuilder();
				if (baidu) {
					// {"data":[{"dst":"Hello","src":"你好"}, ...]}
					JSONArray data = new JSONObject(reply).getJSONArray("data");
					for (int i = 0; i < data.length(); i++)
						out.append(i > 0 ? "\n" : "").append(data.getJSONObject(i).getString("dst"));
				} else {
					// [[["Hello","你好",...], ...], ...]: the translated pieces come first in each part.
					JSONArray parts = new JSONArray(reply).getJSONArray(0);
					for (int i = 0; i < parts.length(); i++)
						out.append(parts.getJSONArray(i).getString(0));
				}
				return out.toString();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			callback.onTranslated(text, result);
		}
	}
}
