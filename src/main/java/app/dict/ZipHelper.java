/*
 * Zips a folder into an archive and extracts an archive into a folder on AsyncTask background
 * threads, reporting progress to an optional ProgressDialog. When the task finishes, the
 * ZipCallback runs on the main thread. Both tasks catch every exception and still return normally,
 * so the callback runs whether or not the work succeeded. Progress spans about 50 units, and the
 * unzip offset lets a caller place it in either half of a 0..100 dialog.
 */
package app.dict;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.io.FileSource;

/**
 *Zips a folder or unzips an archive in the background.
 */

class ZipHelper{

	public interface ZipCallback{
		void onComplete();
	}
	void unzip(String zipPath,String destPath,ProgressDialog dialog,int offset,ZipCallback callback){
		new UnzipTask(dialog,offset,callback).execute(zipPath,destPath);
	}
	void zip(String srcPath,String zipPath,ProgressDialog dialog,ZipCallback callback){
		new ZipTask(dialog,callback).execute(srcPath,zipPath);
	}
	/**
	 * Accepts null and ignores close failures so that cleanup in finally blocks cannot throw.
	 */
	private static void closeQuietly(Closeable c){
		if(c==null) return;
		try{
			c.close();
		}catch(IOException e){
		}
	}
	static class UnzipTask extends AsyncTask<String,Integer,Void>{
		private int offset;
		private ProgressDialog dialog;
		private ZipCallback listener;
		/**
		 * Returns 0 when the archive cannot be opened.
		 */
		private int countEntries(String zipfile){
			int size=0;
			try{
				ZipFile zip=new ZipFile(zipfile);
				size=zip.size();
				zip.close();
			}catch(Exception e){
			}
			return size;
		}
		UnzipTask(ProgressDialog d,int off,ZipCallback zcCb){
			dialog=d;
			offset=off;
			listener=zcCb;
		}
		@Override
		protected Void doInBackground(String... params){
			ZipInputStream zis=null;
			BufferedOutputStream out=null;
			try{
				String zipPath=params[0];
				String destPath=params[1];
				File destDir=new File(destPath);
				if(!destDir.isDirectory()){
					destDir.mkdirs();
				}
				// The trailing separator keeps a sibling such as /data/root2 from passing the
				// prefix check for /data/root.
				String destRoot=destDir.getCanonicalPath()+File.separator;
				// One progress unit per fiftieth of the entries; for example, 200 entries give
				// scale 4 and values 0..49.
				float scale=(dialog==null)?1:(countEntries(zipPath)/50f);
				zis=new ZipInputStream(new FileInputStream(zipPath));
				ZipEntry entry;
				int count=0;
				while((entry=zis.getNextEntry())!=null){
					if(!entry.isDirectory()){
						File outFile=new File(destPath,entry.getName());
						String canonicalPath=outFile.getCanonicalPath();
						// Any entry that resolves outside the destination stops the whole
						// extraction; the exception ends up in the catch block.
						if(!canonicalPath.startsWith(destRoot))
							throw new SecurityException("File path not allowed, "+canonicalPath);
						if(entry.getName().contains(File.separator)&&!outFile.getParentFile().exists())
							outFile.getParentFile().mkdirs();
						out=new BufferedOutputStream(new FileOutputStream(outFile));
						byte[]buffer=new byte[1024];
						int read;
						while((read=zis.read(buffer))!=-1)
							out.write(buffer,0,read);
						zis.closeEntry();
						out.close();
						// Cleared so that the finally block does not close this entry's stream a
						// second time.
						out=null;
					}else{
						File outFile=new File(destPath,entry.getName());
						if(!outFile.isDirectory())
							outFile.mkdirs();
					}
					if(dialog!=null) publishProgress((int)(count++/scale));
				}
				zis.close();
			}catch(Exception e){
			}finally{
				closeQuietly(out);
				closeQuietly(zis);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result){
			if(listener!=null) listener.onComplete();
		}
		@Override
		protected void onProgressUpdate(Integer... values){
			if(dialog!=null)
				dialog.setProgress(offset+values[0]);
		}
	}
	static class ZipTask extends AsyncTask<String,Integer,Void>{
		private ProgressDialog dialog;
		private ZipCallback listener;
		ZipTask(ProgressDialog d,ZipCallback zcCb){
			dialog=d;
			listener=zcCb;
		};
		@Override
		protected void onProgressUpdate(Integer... values){
			dialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Void result){
			if(listener!=null) listener.onComplete();
		}
		@Override
		protected Void doInBackground(String...params){
			ZipOutputStream zos=null;
			try{
				String srcPath=params[0];
				String zipPath=params[1];
				// Adds a trailing separator to srcPath when it lacks one.
				srcPath=(!srcPath.endsWith(File.separator))?(srcPath+File.separator):srcPath;
				File srcDir=new File(srcPath);
				if(!srcDir.isDirectory())return null;
				BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(zipPath));
				zos=new ZipOutputStream(bos);
				File files[]=srcDir.listFiles();
				if(files!=null){
					// Progress counts top-level items only; for example, 100 files give scale 2
					// and values 0..49.
					float scale=files.length/50f;
					long done=0;
					for(File file:files){
						addToZip(file,"",zos);
						publishProgress((int)(done++/scale));
					}
				}
				zos.finish();
				zos.close();
			}catch (Exception e){
			}finally{
				closeQuietly(zos);
			}
			return null;
		};
		/**
		 * Adds a file or folder under the entry name prefix, using '/' for folders. A folder with
		 * children gets no entry of its own, and its sorted children are added recursively. An
		 * empty folder gets a single "name/" entry. Only regular files have content, which
		 * FileSource streams in.
		 */
		void addToZip(File file,String prefix,ZipOutputStream zos)throws IOException{

			String entryName=prefix+file.getName();
			if(file.isDirectory()){
				entryName=entryName+"/";
				File children[]=file.listFiles();
				if(children!=null&&children.length>0){
					Arrays.sort(children);
					for(File child : children)
						addToZip(child,entryName,zos);
					return;
				}
			}
			ZipEntry entry=new ZipEntry(entryName);
			// Keeps the modification time in the entry.
			entry.setTime(file.lastModified());
			zos.putNextEntry(entry);
			if(file.isFile())
				FileSource.of(file).copyTo(zos);
		}
	}
}
