/*
 * Backs up the app's root folder into a content Uri and restores it from one, staging the data in
 * a zip file in the cache directory. For backup, ZipHelper zips the folder into the temp file,
 * then startExport copies that file to the Uri with CopyTask. For restore, CopyTask copies the Uri
 * into the temp file and finishOperation unzips it into the root folder. One dialog shows both
 * stages: each stage fills 50 units, and an offset of 0 or 50 places it in the first or second
 * half. The dialog, callback and temp file are kept in fields, so a new call replaces those of any
 * call still running.
 */
package app.dict;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.dorvaren.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 *A backup/restore manager
 */

public class BackupManager {
	/**
	 * Held weakly so that a pending background task does not keep the activity alive.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * The staging zip shared by the zip, copy and unzip stages; it is deleted once an operation
	 * succeeds.
	 */
	private File backupFile=null;
	private ProgressDialog progressDialog=null;
	private ResultCallback callback;
	
	public interface ResultCallback{
		void onResult(boolean succ);
	}
	
	/**
	 * Copies one stream to another in 16 KiB chunks off the main thread and reports offset plus
	 * bytes copied divided by scale. With scale = size/50, a 1,000,000-byte file gives scale
	 * 20000, so the copied count runs from 0 to 50 and the offset moves it into the 0..50 or
	 * 50..100 half.
	 */
	private static class CopyTask extends AsyncTask<CopyJob,Integer,Boolean>{
		private WeakReference<ProgressDialog> dialogRef;
		private int offset;
		private float scale;
		private ResultCallback callback;
		CopyTask(ProgressDialog dialog,int offset_,float scale_,ResultCallback callback_){
			dialogRef=new WeakReference<ProgressDialog>(dialog);
			offset=offset_;
			scale=scale_;
			callback=callback_;
		}
		@Override
		protected Boolean doInBackground(CopyJob... params){
			try{
				FileInputStream in=params[0].input;
				FileOutputStream out=params[0].output;
				int cnt=0,total=0;
				byte buff[]=new byte[16*1024];
				while((cnt=in.read(buff, 0, buff.length))>0){
					out.write(buff, 0, cnt);
					total+=cnt;
					// A scale of zero or below means the size was unknown or zero (getStatSize
					// returns -1 when unknown), so no progress is published.
					if(scale>0) publishProgress((int)(total/scale));
				}
				in.close();
				out.close();
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}finally{
				try{
					// The streams and descriptor are closed whether or not the copy succeeded.
					if(params[0].input!=null) params[0].input.close();
				}catch(Exception e2){
				}
				try{
					if(params[0].output!=null) params[0].output.close();
				}catch(Exception e2){
				}
				try{
					if(params[0].descriptor!=null) params[0].descriptor.close();
				}catch(Exception e2){
				}
			}
			// Reached only when the try block finished without an exception.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean succ){
			// Runs on the main thread and hands the result to onImportDone or onExportDone through
			// the lambda.
			if(callback!=null) callback.onResult(succ);
		}
		@Override
		protected void onProgressUpdate(Integer... cnt){
			dialogRef.get().setProgress(offset+cnt[0]);
		}
	}
	
	/**
	 * Restore path: the Uri has been copied into the temp zip, which is unzipped next if the copy
	 * succeeded.
	 */
	private void onImportDone(boolean n){
		finishOperation(n,true);
	}
	/**
	 * Backup path: the temp zip has been copied out to the Uri, which ends the backup.
	 */
	private void onExportDone(boolean n){
		finishOperation(n,false);
	}
	/**
	 * Runs as the unzip callback: it removes the temp zip and reports success to the caller.
	 */
	private void cleanupTempFile(){
		if(backupFile!= null&&backupFile.exists()) backupFile.delete();
		callback.onResult(true);
	}
	/**
	 * Second stage of backup, run after ZipHelper has written the temp zip. Offset 50 puts the
	 * copy in the second half of the dialog, after the zip stage's first half.
	 */
	private void startExport(Uri uri){	
		ParcelFileDescriptor pfd=null;
		try{
			pfd=activityRef.get().getContentResolver().openFileDescriptor(uri, "w");
			if(pfd!=null){
				FileOutputStream fileOutputStream=new FileOutputStream(pfd.getFileDescriptor());
				float scale=(float)backupFile.length()/50;
				FileInputStream fileInputStream=new FileInputStream(backupFile);
				BackupManager thiz=this;
				new CopyTask(progressDialog,50,scale,(b)->{thiz.onExportDone(b);}).execute(new CopyJob(fileInputStream,fileOutputStream,pfd));
				}
		}catch(Exception e){
			// Only the descriptor is closed here because the failure may come before the streams
			// are created.
			try{
				if(pfd!=null) pfd.close();
			}catch(Exception e2){
			}
			callback.onResult(false);
		}
	}
	/**
	 * On import success the temp zip is extracted into the root folder with offset 50, and
	 * cleanupTempFile reports the result. On export success only the temp file is removed. On
	 * failure a toast is shown, the temp file stays, and false is reported.
	 */
	private void finishOperation(boolean succ,boolean import_){
		if(succ){
			if(import_){
				BackupManager thiz=this;
				new ZipHelper().unzip(backupFile.getAbsolutePath(), AppUtils.initRootPath(activityRef.get(),true),progressDialog,50,()->{thiz.cleanupTempFile();});
			}else{
				if(backupFile!=null&&backupFile.exists()) backupFile.delete();
				callback.onResult(true);
			}
		}else{
			AppUtils.showToastRes(activityRef.get(),R.string.err);
			callback.onResult(false);
		}
	}
	/**
	 * Bundles both streams with their descriptor so that CopyTask can close all three when the
	 * copy ends.
	 */
	private class CopyJob{
		FileInputStream input;
		FileOutputStream output;
		ParcelFileDescriptor descriptor;
		CopyJob(FileInputStream input_,FileOutputStream output_,ParcelFileDescriptor descriptor_){
			input=input_;
			output=output_;
			descriptor=descriptor_;
		}
	}
	public BackupManager(Activity activity){
		activityRef=new WeakReference<>(activity);
	}
	/**
	 * First stage of backup: zips the root folder into the temp file, then starts startExport from
	 * the zip callback.
	 */
	public void backup(Uri uri,ProgressDialog dialog,ResultCallback callback_){
		callback=callback_;
		progressDialog=dialog;
		backupFile=new File(AppUtils.getCacheDirSafe(activityRef.get()),"temp-backup.zip");
		// Fallback removal at VM exit, in case no later step deletes the file.
		backupFile.deleteOnExit();
		BackupManager thiz=this;
		new ZipHelper().zip(AppUtils.initRootPath(activityRef.get(),false), backupFile.getAbsolutePath(),dialog,()->{thiz.startExport(uri);});
	}

	/**
	 * First stage of restore: copies the Uri into the temp zip with offset 0, so the later unzip
	 * at offset 50 fills the second half.
	 */
	public void restore(final Uri uri,ProgressDialog dialog,ResultCallback callback_){
		callback=callback_;
		progressDialog=dialog;
		ParcelFileDescriptor pfd=null;
		try{
			pfd=activityRef.get().getContentResolver().openFileDescriptor(uri, "r");
			if(pfd!=null){
				backupFile=new File(AppUtils.getCacheDirSafe(activityRef.get()),"temp-backup.zip");
				backupFile.deleteOnExit();
				// One progress unit per fiftieth of the source size.
				float scale=(float)pfd.getStatSize()/50;
				FileInputStream fileInputStream=new FileInputStream(pfd.getFileDescriptor());
				FileOutputStream fileOutputStream=new FileOutputStream(backupFile);
				BackupManager thiz=this;
				new CopyTask(progressDialog,0,scale,(b)->{thiz.onImportDone(b);}).execute(new CopyJob(fileInputStream,fileOutputStream,pfd));
				}
		}catch(Exception e){
			try{
				if(pfd!=null) pfd.close();
			}catch(Exception e2){
			}
			callback.onResult(false);
		}
	}
}
