package app.phonetic;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Hanzi to pinyin through pinyin4j. The tens digit of the phonetic mode picks the tones: 1 for
 * tone marks (nǐ hǎo), 2 for tone numbers (ni3 hao3), 0 for none. Syllables are separated by a
 * space; other characters are kept as they are.
 */
public class LetterBitmapCache {

	public LetterBitmapCache(Context context) {
	}

	public String getPhonetic(String text, int phoneticMode) {
		if (text == null)
			return "";
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		switch (phoneticMode / 10) {
			case 1:
				format.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
				format.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
				break;
			case 2:
				format.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
				break;
			default:
				format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		}
		StringBuilder out = new StringBuilder();
		boolean lastWasSyllable = false;
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			if (readings != null && readings.length > 0) {
				if (out.length() > 0 && out.charAt(out.length() - 1) != ' ')
					out.append(' ');
				out.append(readings[0]);
				lastWasSyllable = true;
			} else {
				if (lastWasSyllable && c != ' ')
					out.append(' ');
				out.append(c);
				lastWasSyllable = false;
			}
		}
		// pinyin4j writes the third tone with a breve; pinyin uses a caron.
		return out.toString().replace('ă', 'ǎ').replace('ĕ', 'ě').replace('ĭ', 'ǐ').replace('ŏ', 'ǒ').replace('ŭ', 'ǔ');
	}
}
