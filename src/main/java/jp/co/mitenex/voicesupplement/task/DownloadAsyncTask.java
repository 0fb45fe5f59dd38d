/*
 * Downloads a volume's content, or one genre subpackage of it, as numbered parts fetched by
 * multipart POST, joins them into one zip under the app path and extracts it. onPreExecute shows a
 * percentage dialog on the UI thread. doInBackground fetches each part in turn and posts progress
 * to that dialog through m_Handler, then extractArchive swaps in a spinner and unzips.
 * onPostExecute deletes the zip, turns the returned status string into an alert, records a success
 * in Preference and, if a finish handler was given, sends it a Message carrying download_success
 * and download_status.
 */
package jp.co.mitenex.voicesupplement.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.mitenex.voicesupplement.activity.BaseActivity;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Volumes;

import net.lingala.zip4j.exception.ZipException;

public class DownloadAsyncTask extends AsyncTask<String, Void, String>{

	static final String TAG = "DownloadAsyncTask";

	private BaseActivity m_Activity;
	private Volumes.Volume m_Volume;
	private Supplements.Supplement m_Supplement;
	private Handler m_FinishHandler;
	/**
	 * Replaced by extractArchive, so onPostExecute dismisses whichever dialog is current at that
	 * point.
	 */
	ProgressDialog progressDialog;

	/**
	 * Bound to the Looper of the constructing thread, so the task must be built on a thread with a
	 * Looper (normally the UI thread) for posted dialog updates to run there.
	 */
	private Handler m_Handler= new Handler();
	/**
	 * Written by the background thread and read later by posted Runnables, so a Runnable may show
	 * a newer value than the one current when it was posted.
	 */
	private int progress = 0;
	private String message;
	/**
	 * Grows by each part's reported Content-Length.
	 */
	long zipsize;	// 全ファイル合計ファイルサイズ
	int fileSize;		//　メッセージ用ファイルサイズ。MByte指定
	private File zipFile;

	/**
	 * Used in the Content-Type header and before each form field; append_final closes the body
	 * with this value followed by "--".
	 */
	static final String mBoundary = "-AabbZ";

	/**
	 * No supplement and no finish handler, so this task always takes the whole-volume path and
	 * sends no completion Message.
	 */
	public DownloadAsyncTask(BaseActivity activity, final Volumes.Volume vol) {
		m_Activity = activity;
		m_Volume = vol;
	}

	public DownloadAsyncTask(BaseActivity activity, final Volumes.Volume vol, final Handler handler) {
		m_Activity = activity;
		m_Volume = vol;
		m_FinishHandler = handler;

		if(m_FinishHandler == null) {
			Common.DLog("ハンドラーあり");
		}

	}

	/**
	 * The supplement decides both the subpackage path and whether onPostExecute skips its own
	 * alert.
	 */
	public DownloadAsyncTask(BaseActivity activity, final Volumes.Volume vol, final Supplements.Supplement suppl, final Handler handler) {
		m_Activity = activity;
		m_Volume = vol;
		m_Supplement = suppl;
		m_FinishHandler = handler;
	}

	/**
	 * Writes one form-data field as a boundary line, a disposition header, a blank line and the
	 * value. writeBytes keeps only the low byte of each char, so name and contents must be ASCII.
	 */
	private void append_string(DataOutputStream os, String name, String contents) throws IOException {
	
		os.writeBytes("--" + mBoundary + "\r\n");
		os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
		os.writeBytes("\r\n");
		os.writeBytes(contents + "\r\n");
	}
	
	private void append_final(DataOutputStream os) throws IOException {

		os.writeBytes("--" + mBoundary + "--\r\n");
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; the dialog cannot be cancelled and shows 0
		// to 100 percent.
		progressDialog = new ProgressDialog(m_Activity);
		progressDialog.setTitle(m_Activity.getString(m_Volume.getTitleResrc()));
		progressDialog.setMessage("Connecting...");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.incrementProgressBy(0);
		progressDialog.setCancelable(false);	//キャンセルしない
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... param) {
		int fileNumber = 0;
		fileSize = 0;	//　メッセージ用ファイルサイズ。MByte指定

		// Volumes 2 to 4 come in 8 parts and volumes 5 and 6 in 7. Any other volume gets 0 parts,
		// so the loop never runs and an empty zip goes to extraction. fileSize is used only in the
		// failure messages.
		switch(m_Volume){
		case Volume2:
		case Volume3:
		case Volume4:
			fileNumber = 8;
			fileSize = 100;
			break;
		case Volume5:
		case Volume6:
			fileNumber = 7;
			fileSize = 100;
			break;
		default:
			break;
		}

		// For example, volume id 3 gives "vol3". A subpackage with supplement id 2 gives
		// "vol3_genre2" and takes its part count from getZipSplitCount.
		String zipfile_name = String.format("vol%d", m_Volume.getId());
		
		boolean isSubpackage = false;
		if(m_Supplement != null && m_Supplement.isSubpackage()) {
			isSubpackage = true;
		}
		if(isSubpackage) {
			fileNumber = m_Supplement.getZipSplitCount();
			zipfile_name = String.format("vol%d_genre%d", m_Volume.getId(), m_Supplement.getId());
		}
		final String zipfile_org_name = zipfile_name;

		zipfile_name += ".zip";
		String zippack_dirname = zipfile_org_name;
		// Same base name without ".zip". After extraction, subpackage content is read from this
		// directory.
		final File tmpDir = new File(Common.getAppPath(m_Activity) + zippack_dirname);

		try {
			URL url;
			zipFile = new File(Common.getAppPath(m_Activity) + zipfile_name);
			// mkdir creates only the last level, so the app path's own parent must already exist.
			zipFile.getParentFile().mkdir();
			Common.DLog("File", zipFile.getAbsolutePath());
			// Leftovers from an earlier run are removed so the zip file starts empty before parts
			// are appended.
			Common.deleteFile(tmpDir);
			Common.deleteFile(zipFile);

			// Make sure the zip file is there
			if (zipFile.createNewFile()) {
				Common.DLog("File", "succeed to create new file");
			}
			else {
				Common.DLog("File", "failed to create new file");
			}

			// all downloaded parts are appended into the one zip file
			FileOutputStream fos = new FileOutputStream(zipFile, true);
			// One stream stays open across all parts. Parts are appended in order 0 to n-1, and
			// each early return closes it.
			BufferedOutputStream bos = new BufferedOutputStream(fos);
		
			for(int c = 0; c < fileNumber; c++){
				// Part names run vol3_0, vol3_1 and so on, or vol3_genre2_0 and so on for a
				// subpackage. Each name is appended to the base URL.
				zippack_dirname = String.format("vol%d_%d", m_Volume.getId(), c);
				if(isSubpackage){
					zippack_dirname = String.format("vol%d_genre%d_%d", m_Volume.getId(), m_Supplement.getId(), c);
				}
				url = new URL(Common.DOWNLOAD_BASE_URL + zippack_dirname);

                final long startTime = System.currentTimeMillis();
                Common.DLog("ImageManager", "download url:" + url);

                final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                ucon.setDoOutput(true);
                ucon.setDoInput(true);
                ucon.setUseCaches(false);
                ucon.setRequestMethod("POST");
                ucon.setRequestProperty("charset", "UTF-8");
        
                ucon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

                // The body must be complete before getResponseCode, which sends the request.
                DataOutputStream os = new DataOutputStream(ucon.getOutputStream());
                append_string(os, "apps_key", Common.DOWNLOAD_APPS_KEY);
                append_final(os);

                int responceCode = ucon.getResponseCode();
                Common.DLog("Downloader", "responceCode: " + responceCode);

                // Any non-200 part stops the whole download. Parts already written stay in the zip
                // until onPostExecute deletes it.
                if(responceCode != HttpURLConnection.HTTP_OK) {
                    ucon.disconnect();
                    bos.close();
                    return "RESPONCE_NOT_OK";
                }

				// getContentLength gives -1 when the length is unknown, and then the free-space
				// check cannot fail. The check compares each part alone with the free space, not
				// the total.
				final long size = ucon.getContentLength();
				final long free = Common.getFreeExternalMemory();
				Common.DLog("Download", "Content length:" + size);
				Common.DLog("Download", "Free external memory:" + free);

				zipsize += size;
                if(free < size){
                    ucon.disconnect();
                    bos.close();
                    return "NO_SPACE";
				}

                final InputStream is = ucon.getInputStream();
                final BufferedInputStream bis = new BufferedInputStream(is);
				long sum = 0;
                // The buffer starts at whatever available() reports, which may be 0. After each
                // read it is resized to the bytes now available, or to 2 when none are reported.
                byte[] fbytes = new byte[bis.available()];
                
                message = String.format("Downloading... %d/%d", c + 1, fileNumber);

				while (true) {
                	int len = bis.read(fbytes);
                    if (len < 0) {
                    	break;
                    }             
					
					bos.write(fbytes, 0, len);
					sum += len;
					//real time (0 for a part of zero or unknown length)
					progress = size > 0 ? (int) (sum * 100  / size) : 0;

					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.setProgress(progress);
							progressDialog.setMessage(message);
						}
					});
                	int aLength = bis.available();
                	if(aLength <= 0) {
                		aLength = 2;
                	}
                	fbytes = new byte[aLength];
				}

                bis.close();
            	ucon.disconnect();

                final long endTime = System.currentTimeMillis();

                Common.DLog("ImageManager", "download ready in"
                	                + ((endTime - startTime) / 1000) + " sec");
			}

			bos.close();

		} catch (IOException e) {

			// An IOException in any part gives DOWNLOAD_FAILED; onPostExecute removes the partial
			// zip.
			Common.DLog("ImageManager", "Error: " + e);
			return "DOWNLOAD_FAILED";
		}
	
		// Extract them zip file to the application root
		try {
			// Unzips into the root of the app path, not into tmpDir.
			extractArchive();
		} catch (ZipException e) {
			e.printStackTrace();
			Common.deleteFile(tmpDir);
			return "EXTRACT_FAILED";
		}
		
		// Moves each top-level entry of tmpDir into vol<id>, for example vol3_genre2/x to vol3/x.
		// The first failed rename removes tmpDir and reports EXTRACT_FAILED.
		if(isSubpackage){
			File dstDir = new File(Common.getAppPath(m_Activity), String.format("vol%d", m_Volume.getId()));
			dstDir.mkdir();
			String[] list = tmpDir.list();
			for(String item : list){
				File itemFrom = new File(tmpDir, item);
				File itemTo = new File(dstDir, item);
				if(!itemFrom.renameTo(itemTo)){
					Common.deleteFile(tmpDir);
					return "EXTRACT_FAILED";
				}
			}
			Common.deleteFile(tmpDir);
		}

		return "COMPLETE";
	}

	/**
	 * Only the dialog swap is posted to the UI thread. The unzip runs at once on the calling
	 * background thread, so it may start before the spinner appears.
	 */
	private void extractArchive() throws ZipException {

		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();

				progressDialog = new ProgressDialog(m_Activity);
				progressDialog.setTitle(m_Activity.getString(m_Volume.getTitleResrc()));
				progressDialog.setMessage("Data Loading...");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMax(100);
				progressDialog.incrementProgressBy(0);
				progressDialog.setCancelable(false);	//キャンセルしない
				progressDialog.show();
			}		
		});
		Common.unzip(zipFile.getPath(), Common.getAppPath(m_Activity));
	}

	@Override
	protected void onPostExecute(String result) {
		String msgTitle = null;
		String msg = null;

		// Delete a temporary zip file
		Common.deleteFile(zipFile);
		
		progressDialog.dismiss();

		// Any status not listed here leaves the title and message null.
		if(result.equals("RESPONCE_NOT_OK")){
			msgTitle = "接続に失敗しました";
			msg = "サーバーとの接続に失敗しました。お手数ですが少しお時間をおいてから再度お試し下さい。";
		}else if(result.equals("NO_SPACE")){
			msgTitle = "容量不足";
			msg = "ダウンロードに必要な空き容量がありません。内部ストレージの空き容量を" + fileSize + "MB以上に増やしてから再度お試し下さい。";
		}else if(result.equals("DOWNLOAD_FAILED")){
			msgTitle = "ダウンロード失敗";
			msg = "ダウンロード中にエラーが発生しました。";
		}else if(result.equals("EXTRACT_FAILED")){
			msgTitle = "展開失敗";
			msg = "ダウンロードしたファイルの展開に失敗しました。内部ストレージに" + fileSize + "MB以上空き容量があるかご確認下さい。";
		}else if(result.equals("COMPLETE")){
			msgTitle = "ダウンロード完了";
			msg = "ダウンロードが完了しました。";
			Preference pref = new Preference(m_Activity);
			// A success is recorded per subpackage or per volume, matching the path doInBackground
			// took.
			boolean isSubpackage = ((m_Supplement != null) && m_Supplement.isSubpackage());
			if(isSubpackage){
				pref.markSubpackageDownloaded(m_Volume.getId(), m_Supplement.getId());
			}else{
				pref.download(m_Volume.getId());
			}
		}

		// During serial authentication no alert is shown here; the result reaches
		// SerialAuthDownloadTask only through the finish handler.
		boolean inSerialAuthProcess = ((m_Supplement != null) && m_Supplement.needsSerialAuth());
		if(!inSerialAuthProcess){
			m_Activity.showAlertDialogAfterDownload(msgTitle, msg, "閉じる", result.equals("COMPLETE"));
		}
		if(m_FinishHandler != null){
			Message message = new Message();
			Bundle bundle = new Bundle();
			// These keys are the ones DownloadTaskHandler reads.
			bundle.putBoolean("download_success", result.equals("COMPLETE") ? true : false);
			bundle.putString("download_status", result);
			message.setData(bundle);
			m_FinishHandler.sendMessage(message);
		}
	}
}
