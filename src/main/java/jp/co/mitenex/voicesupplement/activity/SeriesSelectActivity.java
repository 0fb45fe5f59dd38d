/*
 * Shows a horizontal pager of entries from a JSON order list and routes cover taps to a link, an
 * ad click or a volume's sound-check scene. onCreate takes the list from today's saved order in
 * preferences, or from the bundled raw resource when there is none or the device is offline. It
 * then builds one page per entry of type other than 3, keeping page-indexed state in
 * coverLayoutList, coverMap and coverArray, which must stay the same length and order.
 * resetImagePage keeps bitmaps only for the current page and its neighbours, filling pages through
 * addCoverToView. For a ready volume, popupCover zooms the cover, plays a title call and reveals
 * the sound-check overlay, whose check and skip paths end in mainScene.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters.Character;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;
import jp.co.mitenex.voicesupplement.entity.Volumes.Volume;
import jp.co.mitenex.voicesupplement.entity.Volumes;
import jp.co.mitenex.voicesupplement.task.VersionUpdater;
import jp.co.mitenex.voicesupplement.util.Feedbacker;
import jp.co.mitenex.voicesupplement.widget.BgDimButton;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.AdcConversionSendWatchdog;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcXMLRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesSelectActivity extends BaseActivity implements OnClickListener, OnCompletionListener, AdcXMLRequestListener {
	/**
	 * Plays the title call during the cover zoom; created anew on each popupCover and released in
	 * onDestroy.
	 */
	private MediaPlayer titleCallPlayer;
	/**
	 * Built lazily by onCheckClick and released by stopPlayer, so it is null whenever no check is
	 * in progress.
	 */
	private MediaPlayer voiceCheckPlayer;
	private Map coverMap = new HashMap();
	private FrameLayout frameLayout;
	private View inflateView;
	private ImageView left, right;
	private Animation coverAnim;
	/**
	 * Page the zoom acts on, captured in popupCover and again in scaleAnim and used by the
	 * animation listener.
	 */
	private int tappedScreen;
	/**
	 * Volume tapped before a download starts, so the success dialog can open that volume's cover
	 * afterwards.
	 */
	private int tapVolId;
	/**
	 * Number of pager pages: starts at topOrderList.length() and drops by one per type 3 entry.
	 */
	private int packageCount;
	private HorizontalPager pager;
	/**
	 * Bitmap per page index; null means not loaded or already recycled.
	 */
	private Bitmap[] coverArray;
	private ArrayList<FrameLayout> coverLayoutList = new ArrayList<FrameLayout>();
	private Boolean isActive = false;
	/**
	 * Parsed order entries, each with "no", "image", "android_url" and "type" keys as checked by
	 * coverOrder.
	 */
	private JSONArray topOrderList;
	/**
	 * Indexed by Volume ordinal, so its order must match the Volume enum.
	 */
	private static final int COVER_RES_IDS[] = {
		R.drawable.v1top,
		R.drawable.v2top,
		R.drawable.v3top,
		R.drawable.v4top,
		R.drawable.v5top,
		R.drawable.v6top
	};
	private static final int V1_TITLE_CALL_RES[] = {
		R.raw.title_call_0,
		R.raw.title_call_1
	};
	/**
	 * Width and height used to work out how wide the fitted cover is drawn in popupCover.
	 */
	private static final float COVER_ORG_SIZE[] = {640, 960};
	private Button feedbackBtn;
	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {
		@Override
		public void onScreenSwitched(int screen) {
			setArrowsVisible();
			resetImagePage(screen);
		}
	};
	/**
	 * Posted by popupCover after a short delay; starts the zoom on the cover view of the current
	 * page and the title call at the same moment.
	 */
	private final Runnable scaleAnim = new Runnable() {
		@Override
		public void run() {
			tappedScreen = pager.getCurrentScreen();

			for (int i = 0; i < coverLayoutList.get(tappedScreen).getChildCount(); i++) {
    			if (coverLayoutList.get(tappedScreen).getChildAt(i).getTag().toString().equals("@COVER#")) {
    				coverLayoutList.get(tappedScreen).getChildAt(i).startAnimation(coverAnim);
    			}
    		}

			titleCallPlayer.start();
		}
	};
	
	/**
	 * Fills pager page index from its entry in topOrderList. Types 1 and 2 show only the decoded
	 * image; type 3 adds nothing; any other type shows a volume cover with title, cast and
	 * progress text. Any exception leaves the page as it is.
	 */
	private void addCoverToView(FrameLayout layout, int index){
    	try{
    		// index is the page; the layout's tag holds the entry's position in topOrderList.
    		JSONObject jo = (JSONObject)topOrderList.get((Integer) layout.getTag());
    		ImageView cover = new ImageView(getApplicationContext());

    		// The id is the entry's "no" value; onClick passes it to onCoverClick, which uses it
    		// as a topOrderList position.
    		cover.setId(jo.getInt("no"));

    		TextView textView = new TextView(getApplicationContext());
    		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
    				LayoutParams.FILL_PARENT,
    				LayoutParams.FILL_PARENT
    		);
    		imageLayoutParams.gravity = Gravity.CENTER;
    		imageLayoutParams.setMargins(
    				Common.px2dip(this, 32),
    				Common.px2dip(this, 96),
    				Common.px2dip(this, 32),
    				Common.px2dip(this, 96)
    		);

    		int package_info_color = getResources().getColor(R.color.package_info);

			if(jo.getInt("type") == 1 || jo.getInt("type") == 2){
    			// For types 1 and 2 the bitmap was already decoded from the file path by
    			// resetImagePage before this call.
    			cover.setImageBitmap(coverArray[index]);
    			cover.setAdjustViewBounds(true);
    			cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
    			cover.setOnClickListener(this);
    			cover.setLayoutParams(imageLayoutParams);
    			cover.setTag("@COVER#");
    			layout.addView(cover);
			}else if(jo.getInt("type") == 3){
				Common.DLog("adcrops広告２");
			}else{
				Common.DLog("vol");
				Volume vol;
				// Volume entries carry a numeric volume id in "android_url"; any id not listed
				// falls to Volume6.
				switch (jo.getInt("android_url")) {
					case Volumes.VOL_ID_1:
						vol = Volume.Volume1;
						break;
					case Volumes.VOL_ID_2:
						vol = Volume.Volume2;
						break;
					case Volumes.VOL_ID_3:
						vol = Volume.Volume3;
						break;
					case Volumes.VOL_ID_4:
						vol = Volume.Volume4;
						break;
					case Volumes.VOL_ID_5:
						vol = Volume.Volume5;
						break;
					default:
						vol = Volume.Volume6;
				}

				// Volume covers are decoded here from resources, so resetImagePage skips file
				// decoding for "@IDX#" pages.
				coverArray[index] = BitmapFactory.decodeResource(getResources(), COVER_RES_IDS[vol.ordinal()]);
				cover.setImageBitmap(coverArray[index]);
				cover.setTag(COVER_RES_IDS[vol.ordinal()]);
				cover.setAdjustViewBounds(true);
				cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
				cover.setOnClickListener(this);
				cover.setLayoutParams(imageLayoutParams);
				// This tag replaces the resource id set above, so the view is found by the
				// "@COVER#" tag that popupCover and scaleAnim search for.
				cover.setTag("@COVER#");

				FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT
				);
				textLayoutParams.gravity = Gravity.BOTTOM;
				textLayoutParams.setMargins(0, 0, 0, Common.px2dip(this, 30));

				int voiceCount = 0;
				int playedCount = 0;

				// Counts every voice of every supplement of every character in the volume, and how
				// many of them preferences mark as played.
				for (Character chara : vol.getCharacters()) {
					for (Supplement sup : chara.getSupplements()) {
						for (Voice voice : sup.getVoices(chara)) {
							voiceCount++;

							if (pref.hasPlayed(voice))
								playedCount++;
						}
					}
				}

	    		String text = "";
				text += getString(vol.getTitleResrc()) + "\n";
	    		text += getString(vol.getCastResrc()) + "\n";
	    		text += getString(R.string.progress);
	    		// With 4 of 12 voices played, the last line ends in "4/12".
	    		text += String.format("%d/%d", playedCount, voiceCount);

	    		textView.setSingleLine(false);
	    		textView.setText(text);
	    		textView.setTextSize(16);
	    		textView.setTextColor(package_info_color);
	    		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
	    		textView.setLayoutParams(textLayoutParams);
	    		textView.setTag("@TEXT#");
	    		// The text is added before the cover, so the cover is drawn above it in the
	    		// FrameLayout.
	    		layout.addView(textView);
	    		layout.addView(cover);
			}
    	}catch(Exception e){}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_select);

        //お知らせの表示
        Common.showAnnouce(this);

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH); // MONTHは0～11
        int day = cal.get(Calendar.DATE);
        // Key for today's saved order; months get one added because Calendar months run 0 to 11,
        // and no zero padding is used.
        String date = year + "/" + (month + 1) + "/" + day;
        
        //すでに本日の表紙URLは取得済みかの判断
        if (pref.getTopOrdered(date) != null) {
        	//すでに本日の表紙URLは取得済みの場合
        	String order = pref.getTopOrdered(date);
        	System.out.println("topOrderUrl:" + order);
        	
        	//JSON文字列解析
        	topOrderList = coverOrder(order);
        }

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no saved order, or with no connection, the bundled list is used and replaces any
        // saved order already parsed above.
        if (pref.getTopOrdered(date) == null || Common.isConnected(cm) == false) {
	        try {
	        	Resources res = getResources();
	        	InputStream is = res.openRawResource(R.raw.top_order_list);

	            InputStreamReader objReader = new InputStreamReader(is);
	      	  	BufferedReader objBuf = new BufferedReader(objReader);

	      	  	StringBuilder builder = new StringBuilder();
	      	  	String sLine = "";
	      	  	// Joins the lines with no separators, which is enough for JSON.
	      	  	while (true) {
	                sLine = objBuf.readLine();
	                if (sLine== null)
	      	                break;
	                builder.append(sLine);
	      	  	}

	      	  	String sReturn = builder.toString();

	      	  	is.close();

	      	  	Common.DLog("jsonDownload:" + sReturn);

	      	  	topOrderList = coverOrder(sReturn);

	      	} catch (IOException e) {
	      		e.printStackTrace();
	      	}
        }

        try {
    		AdcController.initialize(this);
    	} catch (AdcSecurityException e) {
    		Common.DLog("TalterelCustomizeDemo","AdcViewList AdcInitNotReachableNextworkExcepsion:"+ e.getLocalizedMessage());
    	}

    	try {
			AdcController.setActivity(this);
		} catch (AdcInitNotReachableNextworkExcepsion e) {
			e.printStackTrace();
		}

        // The ad list is reset and requested again on each creation, so jumpToTalterel later sees
        // the current ads.
        if(AdcController.isInstance()) {
    		AdcController.resetDataList();
    		AdcController.requestDataList();
    	}

        frameLayout = (FrameLayout)findViewById(R.id.FrameLayout1);
        pager = new HorizontalPager(getApplicationContext());

        Resources res = getResources();
        res.getColor(R.color.package_info);

        // Set to the full entry count first; the loop below subtracts each skipped type 3 entry.
        packageCount = topOrderList.length();

        //一時イメージ保存用フォルダの確認、作成
        String coverTempDir = getApplicationInfo().dataDir + "/COVER_TEMP";
        File tempFolder = new File(coverTempDir);

        if (tempFolder.exists()) {
        	tempFolder.delete();
    	}

        tempFolder.mkdir();

        coverMap.clear();
        int coverMapIndex = 0;

        // Example: with types [1, 3, 0], page 0 gets tag 0, the type 3 entry makes no page, and
        // page 1 gets tag 2; coverMap becomes {0: path, 1: "@IDX#2"} and packageCount is 2.
        for (int i = 0; i < topOrderList.length(); i++) {
        	try {
	    		JSONObject jo = (JSONObject)topOrderList.get(i);
	            FrameLayout layout = new FrameLayout(getApplicationContext());
	            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
	            		LayoutParams.FILL_PARENT,
	            		LayoutParams.FILL_PARENT
	            );

	            layout.setLayoutParams(layoutParam);

	    		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
	    				LayoutParams.FILL_PARENT,
	    				LayoutParams.FILL_PARENT
	    		);
	    		imageLayoutParams.gravity = Gravity.CENTER;
	    		imageLayoutParams.setMargins(
	    				Common.px2dip(this, 32),
	    				Common.px2dip(this, 96),
	    				Common.px2dip(this, 32),
	    				Common.px2dip(this, 96)
	    		);

	    		if(jo.getInt("type") == 1 ){
	    			// The file name uses the entry position i, while the map key is the page
	    			// index.
	    			coverMap.put(coverMapIndex, coverTempDir + "/" + "@COVER#" + i + ".jpg");
		            layout.setTag(i);
		            pager.addView(layout, new FrameLayout.LayoutParams(
		            	LayoutParams.FILL_PARENT,
		            	LayoutParams.FILL_PARENT
		            ));
	    		}else if(jo.getInt("type") == 2){
	    			coverMap.put(coverMapIndex, coverTempDir + "/" + "@COVER#" + i + ".jpg");
		            layout.setTag(i);
		            pager.addView(layout, new FrameLayout.LayoutParams(
		                	LayoutParams.FILL_PARENT,
		                	LayoutParams.FILL_PARENT
		                ));
	    		}else if(jo.getInt("type") == 3){
	    			Common.DLog("adcrops広告２");
	    			// No page for this entry: it leaves the page count and coverLayoutList, so
	    			// pages, coverMap keys and coverLayoutList positions stay in step.
	    			packageCount--;
	    			continue;
	    		}else{
		    		layout.setTag(i);
		    		coverMap.put(coverMapIndex, "@IDX#" + i);
		    		pager.addView(layout, new FrameLayout.LayoutParams(
		            	LayoutParams.FILL_PARENT,
		            	LayoutParams.FILL_PARENT
		            ));
	    		}

	            // Reached only for entries that made a page, so coverLayoutList positions match
	            // pager screens.
	            coverLayoutList.add(layout);
	            coverMapIndex++;
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	} catch (Exception e) {
				e.printStackTrace();
			}
        }

		// Sized after the loop so it has one slot per page actually built.
		coverArray = new Bitmap[coverLayoutList.size()];

		// Loads page 0 and page 1 before the pager is shown.
		resetImagePage(0);

		frameLayout.addView(pager,
				new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		pager.setOnScreenSwitchListener(onScreenSwitchListener);

		// Full-width button fixed to the bottom of the frame, above the pager.
		feedbackBtn = new Button(this);
		feedbackBtn.setText(R.string.send_feedback);
		feedbackBtn.setTextColor(Color.WHITE);
		feedbackBtn.setBackgroundColor(getResources().getColor(R.color.v2tint_start));

		FrameLayout.LayoutParams feedbackParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				Common.px2dip(this, 25),
				Gravity.BOTTOM
		);

		feedbackParams.setMargins(0, 0, 0, 0);
		feedbackBtn.setLayoutParams(feedbackParams);
		feedbackBtn.setPadding(0, 0, 0, 0);

		feedbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Feedbacker feedbacker = new Feedbacker(SeriesSelectActivity.this, "feedback@developer.example");
				feedbacker.setCcRecipients("support@partner.example");
				feedbacker.open();
			}
		});

		frameLayout.addView(feedbackBtn);

		// Arrows sit at both vertical-centre edges; the spacer with weight 1 takes the free width
		// and pushes the right arrow to the far side.
		FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT
		);
		LinearLayout arrowLayout = new LinearLayout(this);
		arrowLayout.setLayoutParams(arrowLayoutParams);
		arrowLayout.setGravity(Gravity.CENTER_VERTICAL);

		left = new ImageView(this);
		left.setImageResource(R.drawable.arrow_l);
		left.setOnClickListener(this);
		right = new ImageView(this);
		right.setImageResource(R.drawable.arrow_r);
		right.setOnClickListener(this);

		View spacer = new View(this);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1.0f));

		arrowLayout.addView(left);
		arrowLayout.addView(spacer);
		arrowLayout.addView(right);
		frameLayout.addView(arrowLayout);

		setArrowsVisible();

		// アップデートの確認
		new VersionUpdater(this).check();
    }

    /**
     * The talterel conversion watchdog runs only while this screen is paused, and is stopped again
     * on resume.
     */
    @Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		AdcConversionSendWatchdog.stop();
	}

    @Override
    protected void onPause() {
        super.onPause();
        AdcConversionSendWatchdog.start();
        isActive = false;
    }

    private void setArrowsVisible() {
    	//矢印ボタンの表示切替え
        if (pager.getCurrentScreen() > 0) {
        	left.setVisibility(View.VISIBLE);
        } else {
        	left.setVisibility(View.INVISIBLE);
        }

        // The right arrow shows while at least one page follows the current screen.
        if (packageCount > pager.getCurrentScreen() + 1) {
        	right.setVisibility(View.VISIBLE);
        } else {
        	right.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears every page outside page-1..page+1: for page 4 only pages 3, 4 and 5 keep their views
     * and bitmaps.
     */
    private void unloadCoverBitmapBuffer(int page) {
		for (int i = 0; i < coverLayoutList.size(); i++) {
			if (i < page - 1 || i > page + 1) {
				// Views are removed before recycling, so no ImageView is left holding a recycled
				// bitmap.
				coverLayoutList.get(i).removeAllViews();

				if (coverArray[i] != null) {
					coverArray[i].recycle();
					coverArray[i] = null;
				}
			}
		}
    }

    /**
     * Unloads distant pages first, then fills any page in the window whose bitmap slot is empty;
     * pages already loaded are left as they are.
     */
    private void resetImagePage(int page) {
		int count = coverLayoutList.size();
		unloadCoverBitmapBuffer(page);

		for (int i = 0; i < count; i++) {

			if (i < page - 1)
				continue;
			else if (i > page + 1)
				continue;

			// coverMap is keyed by page index, the same index as coverLayoutList and coverArray.
			String value = coverMap.get(i).toString();

			if (coverArray[i] == null) {
				if (!value.contains("@IDX#") && coverArray[i] == null) {
					coverArray[i] = BitmapFactory.decodeFile(value);
				}

				// Called for both kinds of page; addCoverToView decides from the entry's type what
				// to add.
				addCoverToView(coverLayoutList.get(i), i);
			}
		}
    }

	@Override
	public void onClick(View v) {
		// Arrows move one page with animation and reload the window; any other clicked view is a
		// cover and is sent on with its id.
		int screen = pager.getCurrentScreen();

		if (v == left && screen > 0) {
			pager.setCurrentScreen(screen - 1, true);
			resetImagePage(screen - 1);
			return;
		} else if (v == right && packageCount > screen + 1) {
			pager.setCurrentScreen(screen + 1, true);
        	resetImagePage(screen + 1);
        	return;
		}

		onCoverClick(v.getId());
	}

    /**
     * Type 1 opens the entry's URL, type 2 clicks the matching ad, type 3 does nothing, and any
     * other type is treated as a volume id.
     */
    private void onCoverClick(int no) {
		try {
			JSONObject jo = (JSONObject) topOrderList.get(no);
			final String url = jo.getString("android_url");

			if(jo.getInt("type") == 1){
				jumpToAnimate(url);
			}else if(jo.getInt("type") == 2){
				jumpToTalterel(url);
			}else if(jo.getInt("type") != 3){
				pref.setPackageId(Integer.parseInt(url));

				final int volId = pref.getPackageId();
				File volDir = new File(Common.getVolPath(this, volId));

				// Volume 1 opens at once; others need their folder, a download record and a
				// complete package, or else the download path starts.
				if(volId == 1 || (volDir.exists() == true && pref.hasDownloaded(volId) && Common.checkPackageCompleteness(this, volId))) {
					popupCover(Integer.parseInt(url));
				} else {
					//ボリュームIDセット
					tapVolId = Integer.parseInt(url);
					//同名ファイルが存在するなら削除
					Common.deleteFile(volDir);
					//cover to download
					showFileNotExistDialog(volId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Only a successful download gets a listener that opens the tapped volume's cover; on failure
     * the button just closes the dialog.
     */
    @Override
    public void showAlertDialogAfterDownload(String title, String message, String buttonTitle, final boolean isDownloadedSuccess) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		DialogInterface.OnClickListener onClickListener = null;

		if (isDownloadedSuccess) {
			onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
        			popupCover(tapVolId);
        		}
        	};
		}

		alertDialogBuilder.setNeutralButton(buttonTitle, onClickListener);
		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }

	/**
	 * Turns the current page into the sound-check scene: it locks paging, hides the controls,
	 * prepares the title call and overlay, then posts the zoom 200 ms later.
	 */
	private void popupCover(int volId) {
		tappedScreen = pager.getCurrentScreen();

		TextView text = new TextView(this);
		ImageView cover = new ImageView(this);

		// Picks out the cover and text children by tag, takes the click listener off the cover so
		// it cannot be tapped twice, and hides the text.
		for (int i = 0; i < coverLayoutList.get(tappedScreen).getChildCount(); i++) {
    		if (coverLayoutList.get(tappedScreen).getChildAt(i).getTag().toString().equals("@COVER#")) {
    			cover = (ImageView)coverLayoutList.get(tappedScreen).getChildAt(i);
    			coverLayoutList.get(tappedScreen).getChildAt(i).setOnClickListener(null);
    		} else if (coverLayoutList.get(tappedScreen).getChildAt(i).getTag().toString().equals("@TEXT#")) {
    			text = (TextView)coverLayoutList.get(tappedScreen).getChildAt(i);
    			coverLayoutList.get(tappedScreen).getChildAt(i).setVisibility(View.INVISIBLE);
    		}
    	}

		cover.setOnClickListener(null);

		pager.setScrollEnabled(false);
		feedbackBtn.setVisibility(View.INVISIBLE);
		pager.setBackgroundColor(Color.BLACK);
		left.setVisibility(View.INVISIBLE);
		right.setVisibility(View.INVISIBLE);

		if (pref.getPackageId() == Volumes.VOL_ID_1) {
			// Math.random() * 10 gives 0 to 9; taking it modulo the two clips gives 0 or 1, so 7
			// picks the second clip.
			int rand = (int)(Math.random() * 10) % V1_TITLE_CALL_RES.length;
			titleCallPlayer = MediaPlayer.create(this, V1_TITLE_CALL_RES[rand]);
		} else {
			Volume vol = pref.getVolume();
			int rand;
			switch(pref.getPackageId()) {
			case Volumes.VOL_ID_2:
				rand = (int)(Math.random() * 10) % 2;
				break;
			default:
				// Modulo 1 is always 0, so other volumes always use the first character.
				rand = (int)(Math.random() * 10) % 1;
				break;
			}

			int charId = vol.getCharacters().get(rand).getId();
			// The character id names the clip, as "title_call_3.mp3" for id 3, loaded from that
			// volume's files.
			String titleFile = String.format("title_call_%d.mp3", charId);
			titleCallPlayer = Common.createPreparedMediaPlayer(this, vol.getId(), titleFile);
		}

		// onCompletion acts only for voiceCheckPlayer, so the end of the title call changes
		// nothing.
		titleCallPlayer.setOnCompletionListener(this);

		// The overlay is added over the whole content hidden and is shown only when the zoom ends.
		inflateView = getLayoutInflater().inflate(R.layout.inflate_sound_check, null);
		inflateView.setVisibility(View.INVISIBLE);
		addContentView(inflateView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Only volumes 1 and 2 get the badge in the top-left corner, which opens a shop page for
		// that volume.
		if (pref.getVolume() == Volume.Volume1 || pref.getVolume() == Volume.Volume2) {
			BgDimButton adBadge = new BgDimButton(this);

			adBadge.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.LEFT));

			adBadge.setBackgroundResource(R.drawable.cd_advertize_badge);

			adBadge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url;

					if (pref.getVolume().getId() == Volumes.VOL_ID_1) {
						url = "http://www.animate-onlineshop.jp/pn/pd/1213463/";
					} else {
						url = "http://www.animate-onlineshop.jp/pn/pd/1213464/";
					}

					jumpToAnimate(url);
				}
			});

			((FrameLayout) inflateView).addView(adBadge);
		}

		// Example: a 600x800 view gives scales 0.9375 and 0.833; since X is not smaller, the drawn
		// width is 800 * 640 / 960 = 533.3, and the zoom is screenWidth / 533.3.
		float ivWidth;
		float ivScaleX = (float)cover.getWidth() / COVER_ORG_SIZE[0];
		float ivScaleY = (float)cover.getHeight() / COVER_ORG_SIZE[1];

		if(ivScaleX < ivScaleY) {
			ivWidth = cover.getWidth();
		} else {
			ivWidth = (float)cover.getHeight() * COVER_ORG_SIZE[0] / COVER_ORG_SIZE[1];
		}

		final float scale = screenWidth / ivWidth;
		// Scales from the view's centre, and fillAfter keeps the enlarged cover after the 800 ms
		// run.
		coverAnim = new ScaleAnimation(1f, scale, 1f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		coverAnim.setFillAfter(true);
		coverAnim.setDuration(800);
		coverAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				for (int i = 0; i < coverLayoutList.get(tappedScreen).getChildCount(); i++) {
					coverLayoutList.get(tappedScreen).getChildAt(i).setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				inflateView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		new Handler().postDelayed(scaleAnim, 200);
	}

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it.
     */
    private void jumpToAnimate(String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

    /**
     * Sends an impression for each ad not yet counted, then clicks every ad whose market id equals
     * the entry's URL.
     */
    private void jumpToTalterel(String url) {
		ArrayList<AdcAdData> adList = AdcController.getAdDataList();

		for (int i = 0; i < adList.size(); i++) {
			AdcAdData ad = adList.get(i);

	        if (!ad.isImpSend()) {
	        	AdcController.sendImpression(ad);
	        }

		    Common.DLog("取得タイトル：" + ad.getTitle() + ":ID:" + ad.getMarketId());

		    if (ad.getMarketId().equals(url)) {
		    	AdcController.onClick(ad.getLinkUrl());
				Common.DLog("取得タイトル：" + ad.getMarketId());
		    }
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        stopPlayer();
    }

	/**
	 * Volume 1 and volume 3 use bundled clips; other volumes read "check-vol" plus the volume id
	 * from their own files, such as "check-vol5.mp3".
	 */
	public void onCheckClick(View v) {
		if (voiceCheckPlayer == null) {
			if (pref.getPackageId() == Volumes.VOL_ID_1) {
				voiceCheckPlayer = MediaPlayer.create(getApplicationContext(), R.raw.check);
			} else {
				Volume vol = pref.getVolume();

				if (pref.getPackageId() == Volumes.VOL_ID_3) {
					voiceCheckPlayer = MediaPlayer.create(getApplicationContext(), R.raw.check_vol3);
				} else {
					String checkFile = String.format("check-vol%d.mp3", vol.getId());
					voiceCheckPlayer = Common.createPreparedMediaPlayer(this, vol.getId(), checkFile);
				}
			}

			voiceCheckPlayer.setOnCompletionListener(this);
		}

		voiceCheckPlayer.start();
		// Disables the check button and dims the overlay with black at alpha 120 of 255 while the
		// clip plays.
		findViewById(R.id.soundCheckBtn).setEnabled(false);
		findViewById(R.id.overlay).setBackgroundColor(Color.argb(120, 0, 0, 0));
	}

	/**
	 * Stops any check playback first, then moves on to mainScene.
	 */
	public void onSkipClick(View v) {
		stopPlayer();
		mainScene();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Only the end of the check clip moves on to mainScene.
		if (player == voiceCheckPlayer) {
			stopPlayer();
			mainScene();
		}
	}

	/**
	 * Releasing and dropping the player makes the next onCheckClick build a fresh one.
	 */
	private void stopPlayer() {
		if (voiceCheckPlayer != null) {
			if (voiceCheckPlayer.isPlaying())
				voiceCheckPlayer.stop();

			voiceCheckPlayer.release();
			voiceCheckPlayer = null;
		}
	}

	/**
	 * Returns the parsed array unchanged if every entry has all four keys, and null on any parse
	 * or key failure.
	 */
	public JSONArray coverOrder(String sReturn){
		JSONArray array;

		try {
			array = new JSONArray(sReturn);

			// Every entry must carry these keys; a missing one fails the whole list
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonRslt = array.getJSONObject(i);

				jsonRslt.getString("no");
				jsonRslt.getString("image");
				jsonRslt.getString("android_url");
				jsonRslt.getString("type");
			}

			Common.DLog("ファイルの読み出し:成功");
		} catch(Exception e) {

			Common.DLog("ファイルの読み出し:失敗");
			e.printStackTrace();

			return null;
		}

		return array;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Frees every bitmap except the current page and its neighbours; any exception is ignored
		// during teardown. The title call player goes with the screen.
		try {
			unloadCoverBitmapBuffer(pager.getCurrentScreen());
		} catch (Exception e) {		}

		if (titleCallPlayer != null)
			titleCallPlayer.release();
	}

	@Override
	public void onAdcXMLRequestSucceful() {
		Common.DLog("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestSucceful");
		ArrayList<AdcAdData> adList = AdcController.getAdDataList();

		for (int i = 0; i < adList.size(); i++) {
			AdcAdData ad = adList.get(i);
			Common.DLog("取得タイトル：" + ad.getTitle());
		}
	}

	@Override
	public void onAdcXMLRequestTimeout(Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestTimeout", e);
	}

	@Override
	public void onAdcXMLRequestError(Exception e) {
		Log.e("TalterelCustomizeDemo", "TalterelCustomizeDemoViewList onAdcXMLRequestError", e);
	}
}
