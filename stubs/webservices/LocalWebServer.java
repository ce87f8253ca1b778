// Stand-in for the web services the app calls: web speech (translate_tts, text2audio), the
// translators (Google, Baidu, Babylon, Microsoft, Youdao), the word-book list and its files, and
// any other file asked for by a link or a note picture. One small HTTP server on the loopback
// address answers each service in the format the app's client parses, computed from the request:
// speech is a silent MP3 clip whose length follows the text, translations are built from the app's
// bundled word list, and files come from the sample data in stubs/webservices/data.
// Start it from the project folder: java stubs/webservices/LocalWebServer.java [port]
package webservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LocalWebServer {
	private final HttpServer server;
	private final File dataDir;
	/** Chinese word to its English meaning, and English meaning to the Chinese word. */
	private final Map<String, String> english = new HashMap<>(), chinese = new HashMap<>();
	private int longestWord = 1;

	public LocalWebServer(int port, File projectDir) throws IOException {
		dataDir = new File(projectDir, "stubs/webservices/data").getCanonicalFile();
		// The app's word list: gzip, one base64 line per "word=meaning; meaning".
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				new FileInputStream(new File(projectDir, "src/main/assets/en_chinese.dz"))), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] entry = new String(Base64.getMimeDecoder().decode(line.trim()), StandardCharsets.UTF_8).split("=", 2);
				if (entry.length < 2) continue;
				english.put(entry[0], entry[1].split("; ")[0]);
				longestWord = Math.max(longestWord, entry[0].length());
				for (String meaning : entry[1].split("; ")) {
					chinese.putIfAbsent(meaning.toLowerCase(), entry[0]);
					if (meaning.startsWith("to ")) chinese.putIfAbsent(meaning.substring(3).toLowerCase(), entry[0]);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		LocalWebServer server = new LocalWebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642, new File("."));
		System.out.println("Web services stand-in at " + server.address());
	}

	/** The server's address, as http://host:port without a trailing slash. */
	public String address() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		String text = query.getOrDefault("q", query.getOrDefault("text", query.getOrDefault("query", "")));
		String translation = translate(text);
		String reply = null;
		byte[] body = null;
		switch (path) {
		case "/translate_tts":
		case "/text2audio":
			body = text.isEmpty() ? null : speech(text);
			break;
		case "/translate_a/single":
			reply = translation == null ? null : "[[[" + json(translation, false) + "," + json(text, false) + ",null,null]],null,\"auto\"]";
			break;
		case "/transapi":
			reply = translation == null ? null : "{\"data\":[{\"dst\":" + json(translation, false) + ",\"src\":" + json(text, false) + "}]}";
			break;
		case "/translate/babylon.php":
			reply = query.get("callback") + "({\"translatedText\":" + json(translation == null ? "" : translation, true) + "},200,null,null)";
			break;
		case "/V2/Ajax.svc/Translate":
			reply = translation == null ? null : json(translation, false);
			break;
		case "/openapi.do":
			reply = translation == null ? "{\"errorCode\":302}"
					: "{\"translation\":[" + json(translation, false) + "],\"query\":" + json(text, false) + ",\"errorCode\":0}";
			break;
		default:
			File file = new File(dataDir, path).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(dataDir.getPath() + File.separator))
				body = Files.readAllBytes(file.toPath());
		}
		if (reply != null)
			body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/**
	 * Chinese text goes word by word into English, longest words first; English text word by word
	 * into Chinese. What the list lacks stays as it is; null when nothing was found.
	 */
	private String translate(String text) {
		boolean fromChinese = text.codePoints().anyMatch(c -> c >= 0x3400);
		String[] parts = fromChinese ? text.split("") : text.trim().split("\\s+");
		List<String> out = new ArrayList<>();
		boolean found = false;
		for (int i = 0; i < parts.length; ) {
			int length = Math.min(fromChinese ? longestWord : 4, parts.length - i);
			String word = lookUp(fromChinese, parts, i, length);
			while (length > 1 && word == null)
				word = lookUp(fromChinese, parts, i, --length);
			found |= word != null;
			out.add(word != null ? word : parts[i]);
			i += length;
		}
		return found ? String.join(fromChinese ? " " : "", out) : null;
	}

	private String lookUp(boolean fromChinese, String[] parts, int start, int length) {
		String word = String.join(fromChinese ? "" : " ", Arrays.copyOfRange(parts, start, start + length));
		return fromChinese ? english.get(word) : chinese.get(word.toLowerCase());
	}

	/** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono), ten for each character. */
	private static byte[] speech(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC4;
		for (int i = 0; i < 10 * text.codePointCount(0, text.length()); i++)
			out.write(frame, 0, frame.length);
		return out.toByteArray();
	}

	/** A JSON string; ascii also writes the characters past ASCII as \\u escapes. */
	private static String json(String text, boolean ascii) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || ascii && c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
