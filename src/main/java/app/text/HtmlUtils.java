package app.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
	private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&#(\\d+);");

	/**
	 * Makes Html.toHtml output readable as text: characters written as numeric references (all
	 * Chinese text) come back as themselves, and the dir="ltr" attributes go.
	 */
	public static String cleanup(String html) {
		Matcher matcher = CHARACTER_REFERENCE.matcher(html.replace(" dir=\"ltr\"", ""));
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			int code = Integer.parseInt(matcher.group(1));
			String text = code >= 0x80 ? new String(Character.toChars(code)) : matcher.group();
			matcher.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
