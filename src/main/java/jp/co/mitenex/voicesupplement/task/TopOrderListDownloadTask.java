/*
 * Sends a multipart POST carrying the app key to the banner-list URL on an AsyncTask worker
 * thread, then hands the response body, or a failure, to a listener. Callers pass the listener
 * through execute(listener), which stores it before the task starts. doInBackground runs the
 * request, and notifyFinished reads the shared err and sReturn fields to choose the callback. The
 * callback therefore runs on the worker thread, not the UI thread.
 */
package jp.co.mitenex.voicesupplement.task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.mitenex.voicesupplement.activity.BaseActivity;
import jp.co.mitenex.voicesupplement.common.Common;

public class TopOrderListDownloadTask extends AsyncTask <String,Void,String>{
	
	private BaseActivity     mActivity;
	/**
	 * Multipart boundary: each part starts with "--" plus this value, and the closing line adds a
	 * trailing "--".
	 */
	static final String      mBoundary = "-AabbZ";
	
    private String sReturn;
    private boolean err ;
    private topOrderListener mListener;

    public interface topOrderListener {
    	public void onSuccess(String data);
    	public void onFailure(String error);
    }
    
    public TopOrderListDownloadTask(BaseActivity activity)
    {
    	mActivity = activity;
    }
    
    /**
     * The listener is stored before super.execute() so that it is already set when the background
     * work calls notifyFinished. With a null listener the result is dropped.
     */
    public void execute(topOrderListener listener) {
        mListener = listener;
        super.execute();
    }
    
	/**
	 * The String params are ignored and the null return is unused, so the outcome reaches the
	 * caller only through the listener.
	 */
	protected String doInBackground(String... params){
		downloadTopOrderList();
		Common.DLog("TEST", "バナーリスト通信 ");
	  return null;
	}
	 
	@SuppressWarnings("deprecation")
	private void downloadTopOrderList() {
		
        // Reset so that notifyFinished reports only this request's outcome.
        sReturn = null;
        err = false;
        
		try{
			URL url = new URL(Common.DOWNLOAD_BANER_LIST_URL);
			HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
		    ucon.setDoOutput(true);
		    ucon.setDoInput(true);
		    ucon.setUseCaches(false);
		    ucon.setRequestMethod("POST");
		    ucon.setRequestProperty("charset","UTF-8");
		    ucon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			
		    DataOutputStream os = new DataOutputStream(ucon.getOutputStream());
		    
    		// With a key K the body becomes "---AabbZ\r\nContent-Disposition: form-data;
    		// name=\"apps_key\"\r\n\r\nK\r\n---AabbZ--\r\n".
    		append_string(os, "apps_key", Common.DOWNLOAD_APPS_KEY);
    		append_final(os);
    		
    		// Reading the response code sends the written body and waits for the server's reply.
    		// Any code other than 200 reports failure at once.
    		int responceCode = ucon.getResponseCode();

            Common.DLog("Downloader", "responceCode: "  + responceCode);
  
    		if (responceCode != HttpURLConnection.HTTP_OK) {
    			 ucon.disconnect();
                 err = true;
                 notifyFinished();
    			return;
    		}
    		
    		InputStream    is = ucon.getInputStream();
			InputStreamReader objReader = new InputStreamReader(is);
        	BufferedReader objBuf = new BufferedReader(objReader);
     		StringBuilder topOrderBuilder = new StringBuilder();
      		String sLine = null;
                	// readLine strips line endings, so a multi-line body is joined into one line.
                	while ((sLine=objBuf.readLine()) != null) {
                		topOrderBuilder.append(sLine);
                }
                	sReturn = topOrderBuilder.toString();
                	is.close();
         Common.DLog("jsonDownload:"+sReturn);
               	
		} catch(IOException e){
			Common.DLog("ImageManager", "Error: " + e);
			err = true;
			notifyFinished();
			return;
		}
		 
	    	notifyFinished();
	}		
		
		
		private void append_string(DataOutputStream os, String name, String value) throws IOException {
		    // writeBytes keeps only the low byte of each char, so the name and value must be ASCII
		    // to arrive intact.
		    os.writeBytes("--" + mBoundary + "\r\n");
		    os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		    os.writeBytes(value + "\r\n");
		}

		private void append_final(DataOutputStream os) throws IOException {
			os.writeBytes("--" + mBoundary + "--" + "\r\n");
		}

		private void notifyFinished() {
		     if (mListener == null) {
		            return;
		        }
		     if (err) {
		            mListener.onFailure("disconnect");
		        } else {
		            mListener.onSuccess(sReturn);
		        }
		    }
		}
