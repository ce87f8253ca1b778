package app.dict;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the file behind a link into a folder as soon as it is made, then reports on the main
 * thread whether it worked and where the file is. Without a name the link's last part names it.
 */
public class FileDownloader extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		void onDownloaded(boolean ok, File output);
	}

	private final String link;
	private final File output;
	private final Callback callback;

	public FileDownloader(String link, File folder, String fileName, Callback callback) {
		this.link = link;
		this.output = new File(folder, fileName != null ? fileName
				: Uri.decode(link.substring(link.lastIndexOf('/') + 1)).replaceAll("[\\\\/:*?\"<>|]", "_"));
		this.callback = callback;
		execute();
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		try (InputStream in = new URL(link).openStream(); OutputStream out = new FileOutputStream(output)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onDownloaded(ok, output);
	}
}
