/*
 * Sets up the common state for the app's screens: it hides the title bar, reads the current volume
 * and character from preferences, and builds a play list manager for that volume. It can overlay a
 * tab bar of four buttons, each a quarter of the screen wide, which also prepares the talterel
 * controller and its error dialog. It can also add a hidden panel for creating or editing a play
 * list. That panel must be added with addMedicineBoxEditView before it is shown, saved or
 * cancelled, because those steps use the views it looks up. Navigation helpers start the other
 * activities with CLEAR_TOP and fade transitions, and the overlays' fade-out animations report to
 * onAnimationEnd, which hides whichever overlay finished.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Volumes;
import jp.co.mitenex.voicesupplement.task.DownloadAsyncTask;

import net.talterel.customize.TalterelViewListActivity;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.exception.AdcSecurityException;

public class BaseActivity extends Activity implements TextView.OnEditorActionListener , Animation.AnimationListener{
	 /**
	  * Marks a play list that is not yet stored in plManager, so savePlayList adds it instead of
	  * replacing one at an index.
	  */
	 protected final static int UNKNOWN_INDEX = -1;
	
	protected int screenWidth ;
	protected int screenHeight ;
	
	/**
	 * Read in initData; volume and character come from here, so every screen follows the stored
	 * selection.
	 */
	protected Preference pref;	
	protected Volumes.Volume volume;
	protected Characters.Character character;
	protected Supplements.Supplement supplement;
	
	protected PlayListManager plManager ; 
	
	/**
	 * Error dialog built by talterelInitAlertDialog and shown by openTalterelView when the
	 * talterel controller has no instance.
	 */
	protected AlertDialog alert;
	
	/**
	 * Overlay faded out by closeInflateInfoView; it is not assigned in this class, so it must be
	 * set before that method or onAnimationEnd uses it.
	 */
	protected View infoView;
	protected Animation closeInfoAnim;
	
	/**
	 * Index of the play list being edited, or UNKNOWN_INDEX for a new one; set by
	 * showMedicineBoxEditView and read by savePlayList.
	 */
	protected int editingIndex = UNKNOWN_INDEX ; 
	/**
	 * Working copy whose colors and title are filled in by savePlayList before it is added or
	 * stored back at editingIndex.
	 */
	protected PlayList editingPlayList;	
	protected View editView;
	protected Animation closeEditAnim;
	/**
	 * labelImage and suppleImage keep the chosen color enums in their tags, and savePlayList reads
	 * the colors back from those tags.
	 */
	protected ImageView labelImage;
	protected ImageView suppleImage;
	protected Button labelColor1;
	protected Button labelColor2;
	protected Button suppleWhite;
	protected Button suppleBlack;
	protected Button supplePurple;
	protected Button suppleYellow;
	protected Button suppleCyan;
	protected Button suppleMagenta;
	protected Button suppleSilver;
	protected Button suppleGold;
	protected EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// requestWindowFeature must run before any content view is set, so it comes first, ahead
		// of the data setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initData();
	}	
	
	protected void initData(){
		// Retrieving current screen's width and height.
		screenWidth = Common.getScreenWidth(this);
		screenHeight = Common.getScreenHeight(this);		
		
		// Get volume and character from preferences
		pref = new Preference(this);		
		volume = pref.getVolume();
		character = pref.getCharacter();	
		
		// The manager is keyed by the volume id, so play lists are kept apart for each volume.
		plManager = new PlayListManager(this, volume.getId());
	}
	
	/**
	 * Builds the dialog shown when the talterel controller has no instance, which happens if
	 * initialize threw a security exception.
	 */
	protected void talterelInitAlertDialog() {
		// セキュリティエラー発生時点のエラーダイアログを作成
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(R.string.talterel_list_view_error_dialog_title));
		dialog.setMessage(getResources().getText(R.string.talterel_list_view_error_dialog_msg_security));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		alert = dialog.create();
		
	}
	
	protected void openTalterelView(){ 
		// The list activity is opened only when initialize succeeded; otherwise the prepared error
		// dialog is shown, so talterelInitAlertDialog must have run first or alert is null.
		if(AdcController.isInstance()){
			// Intentをインスタンス化
			Intent intent = new Intent(getApplicationContext(), TalterelViewListActivity.class);
	        // サブ画面のアクティビティ起動
	        startActivity(intent);
		}else{
			alert.show();
		}
		
	}
	
	protected int getTabHeight() {
		// Scales a 132-unit tab height by the ratio of a quarter screen width to 160. For a
		// 1080-pixel screen, 1080/4 = 270, and 132 × 270/160 = 222.75, which truncates to 222.
		return (int)(132.0f * ((screenWidth/4)/160.0f));
	}
	
	/**
	 * Needs volume from initData to pick the tab layout, and the layout must contain the four tab
	 * button ids looked up below.
	 */
	protected void addInflateTabView() {
		// Inflate the tab bar.
		View inflateView = getLayoutInflater().inflate(volume.getTabLayoutResrc(), null);
		// Added on top of the existing content as a full-screen overlay.
		addContentView(inflateView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		
		// Resetting each button's layout param to a quarter of the screen width.
		int width = screenWidth / 4 ;
		int height = getTabHeight() ;
		Button btn1 = (Button)findViewById(R.id.tabChara);
		btn1.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		Button btn2 = (Button)findViewById(R.id.tabStore);
		btn2.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		Button btn3 = (Button)findViewById(R.id.tabAlbum);
		btn3.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		Button btn4 = (Button)findViewById(R.id.tabInfo);
		btn4.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		
		// talterel エラーダイアログを作成
	    talterelInitAlertDialog();
	    
	    // talterel 初期化
		try {
			// A security exception is only printed. The controller then has no instance, and
			// openTalterelView falls back to the dialog built just above.
			AdcController.initialize(this);
		} catch (AdcSecurityException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * The animation is stored in a field so onAnimationEnd can recognise it by identity.
	 * Fill-after holds the faded state until the view is made invisible.
	 */
	protected void closeInflateInfoView(){
		// Close animation.
		closeInfoAnim = 
				AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadeout);
		closeInfoAnim.setFillAfter(true);
		closeInfoAnim.setAnimationListener(this);
		infoView.startAnimation(closeInfoAnim);
	}	
	
	protected void addMedicineBoxEditView(){
		// Keeps the soft keyboard hidden when the panel's text field first gets focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Volumes 2, 4 and 6 share one layout and the Blue/Green label colors; every other volume
		// uses the default layout with Pink/Yellow.
		switch (volume) {
		case Volume2:
		case Volume4 : case Volume6:
			editView = getLayoutInflater().inflate(R.layout.v2_inflate_medicinebox_edit, null);
			break ;
		default:
			editView = getLayoutInflater().inflate(R.layout.inflate_medicinebox_edit, null);
			break ;
		}	
		// Added hidden, so it is in the view tree but unseen until showMedicineBoxEditView fades
		// it in.
		editView.setVisibility(View.INVISIBLE);
		addContentView(editView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		
    	labelImage = (ImageView)editView.findViewById(R.id.labelImage);
    	suppleImage = (ImageView)editView.findViewById(R.id.suppleImage);
    	
    	editText = (EditText)editView.findViewById(R.id.titleEditText);
    	
    	labelColor1 = (Button)editView.findViewById(R.id.labelColor1);
    	labelColor2 = (Button)editView.findViewById(R.id.labelColor2);
    	suppleWhite = (Button)editView.findViewById(R.id.suppleWhite);
    	suppleBlack = (Button)editView.findViewById(R.id.suppleBlack);
    	supplePurple = (Button)editView.findViewById(R.id.supplePurple);
    	suppleYellow = (Button)editView.findViewById(R.id.suppleYellow);
    	suppleCyan = (Button)editView.findViewById(R.id.suppleCyan);
    	suppleMagenta = (Button)editView.findViewById(R.id.suppleMagenta);
    	suppleSilver = (Button)editView.findViewById(R.id.suppleSilver);
    	suppleGold = (Button)editView.findViewById(R.id.suppleGold);
    	
    	switch (volume) {
		case Volume2:
		case Volume4 : case Volume6:
    		// Each button's tag holds the color enum it stands for, which
    		// onLabelColorSelected(View) and onSuppleColorSelected(View) read back through a cast.
    		labelColor1.setTag(PlayListManager.LabelColor.Blue);
    		labelColor2.setTag(PlayListManager.LabelColor.Green);
			break ;
		default:
			labelColor1.setTag(PlayListManager.LabelColor.Pink);
			labelColor2.setTag(PlayListManager.LabelColor.Yellow);			
			break ;
		}	
		suppleWhite.setTag(PlayListManager.SuppleColor.White);
		suppleBlack.setTag(PlayListManager.SuppleColor.Black);
		supplePurple.setTag(PlayListManager.SuppleColor.Purple);
		suppleYellow.setTag(PlayListManager.SuppleColor.Yellow);
		suppleCyan.setTag(PlayListManager.SuppleColor.Cyan);
		suppleMagenta.setTag(PlayListManager.SuppleColor.Magenta);
		suppleSilver.setTag(PlayListManager.SuppleColor.Silver);
		suppleGold.setTag(PlayListManager.SuppleColor.Gold);		
    	
    	editText.setOnEditorActionListener(this);
    	
	}
	
	protected void showMedicineBoxEditView(int plIndex,  PlayList pl){
		// With no play list, a new one starts with the first label color, the white supplement and
		// an empty title. Otherwise the stored color ids are mapped back to enums and the title is
		// shown.
		if (pl == null){
			editingPlayList = plManager.createPlayList();
			
			onLabelColorSelected(labelColor1); 
			onSuppleColorSelected(suppleWhite);
			editText.setText("");
		}else{
			editingPlayList = pl;
			
			onLabelColorSelected(plManager.getLabelColor(pl.getLabelColor())); 
			onSuppleColorSelected(plManager.getSuppleColor(pl.getSuppleColor()));
			editText.setText(pl.getTitle());
		}
		editingIndex = plIndex ;
		
		editView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadein);
		anim.setFillAfter(true);
		editView.startAnimation(anim);
		
		ScrollView scrollView = (ScrollView)editView.findViewById(R.id.medicineBoxEditView);
		// Returning true consumes every touch on the scroll view, so the screen ignores input
		// while the label panel is open.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;	// ネジメントラベル表示中の画面操作無効化対応
            }
        });		
	}
	
	/**
	 * Opens the panel for a new play list, so savePlayList will add it rather than edit one.
	 */
	protected void showMedicineBoxEditView(){
		showMedicineBoxEditView(UNKNOWN_INDEX, null);
	}

	protected void closeMedicineBoxEditView(){
		// The keyboard is hidden before the fade starts; the view becomes invisible only when
		// onAnimationEnd sees closeEditAnim.
		hideSoftKeyBoard();
		
		closeEditAnim = 
				AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadeout);
		closeEditAnim.setFillAfter(true);
		closeEditAnim.setAnimationListener(this);
		editView.startAnimation(closeEditAnim);
	}
	
	protected void seriesSelectScene(){
    	Intent intent = new Intent(getApplicationContext(), SeriesSelectActivity.class);
    	// CLEAR_TOP reuses an existing instance of the target by clearing the activities above it.
    	// The series and main scenes also finish this activity, while most other scene helpers
    	// leave it on the stack.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);							    	
        overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
		finish();
	}
	
	protected void mainScene(){
    	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);						
    	overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);	    		    	
		finish();
	}
	
	protected void profileScene(){
    	Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
        overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
	}
	
	protected void suppleSelectScene(){
    	Intent intent = new Intent(getApplicationContext(), SuppleSelectActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
	}	
	
	protected void playVoiceScene(){
		playVoiceScene(null);
	}

	protected void playVoiceScene(ArrayList<Voices.Voice> voiceList){
    	Intent intent = new Intent(getApplicationContext(), PlayVoiceActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// The voice list goes into the intent only when one is given, so the no-argument overload
    	// starts the screen without a "VOICES" extra.
    	if (voiceList != null){
    		intent.putExtra("VOICES", voiceList);
    	}
    	startActivity(intent);
    	overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
	}

	protected void storeScene(){
		storeScene(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}	

	/**
	 * Lets callers pick the intent flags; the no-argument overload passes CLEAR_TOP.
	 */
	protected void storeScene(int flags){
    	Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
    	intent.setFlags(flags);
    	startActivity(intent);							    	
        overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
	}
	
	protected void albumScene(){
    	Intent intent = new Intent(getApplicationContext(), AlbumActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);							   			    	
        overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);
	}
	
	protected void infoScene(){
		Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);							    	
        overridePendingTransition(R.anim.act_fadein_delay, R.anim.act_fadeout);			
	}	
	
	protected void medicineBoxScene(){
		Intent intent = new Intent(getApplicationContext(), MedicineBoxActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Unlike the other scene helpers, this one and playListScene set no transition animation.
		startActivity(intent);
	};
	
	protected void playListScene(int plIndex){
    	Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// The target screen gets the play list by its index in the manager, under the key
    	// "PLAYLIST".
    	intent.putExtra("PLAYLIST", plIndex);	
    	startActivity(intent);		
	};
	
	public void showAlertDialog(String title, String message, String buttonTitle){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		// A null listener means the neutral button only dismisses the dialog.
		alertDialogBuilder.setNeutralButton(buttonTitle,null);
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@SuppressWarnings("unused")
	public void showAlertDialogAfterDownload(String title, String message, String buttonTitle, boolean isDownloadSuccess){
	}
	

	/**
	 * volId is final so the YES handler can read it later, when it looks up the volume to
	 * download.
	 */
	protected void showFileNotExistDialog(final int volId){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.dl_dialog_title));
		alertDialogBuilder.setMessage(getString(R.string.dl_dialog_message));
		alertDialogBuilder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {

				// Without a network connection, a network error dialog is shown in place of the
				// download.
				if(!Common.isConnected(getApplicationContext())){
					showAlertDialog(getString(R.string.network_dialog_title), getString(R.string.network_dialog_message), getString(R.string.close));
				}else{
					Volumes.Volume vol = Volumes.getVolume(volId);  
					
					downloadPackage(vol);
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	protected void downloadPackage(Volumes.Volume vol) {
		String externalStorageState = Environment.getExternalStorageState();
		//Check SDcard State
		if( !externalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ){
			showAlertDialog(getString(R.string.dialogTitleError),getString(R.string.sdcard_dialog_message),getString(R.string.close));
		}else{
			// Keeps the screen on while the download task runs.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			//Show Download Progress dialog and do downloadTask
			new DownloadAsyncTask(this,vol).execute();
		}
	}
	
    @SuppressWarnings("unused")
	public void onCharaClick(View v) {
		mainScene();
    }
    
    @SuppressWarnings("unused")
   	public void onStoreClick(View v) {
		storeScene();
       }
    
    @SuppressWarnings("unused")
   	public void onAlbumClick(View v) {
    	albumScene();
       }
    
    @SuppressWarnings("unused")
    public void onInfoClick(View v) {
    	// The info tab opens the talterel list view, or its error dialog, rather than infoScene.
    	openTalterelView();
    }       
    
    @SuppressWarnings("unused")
    public void onInfoViewClose(View v) {
    	closeInflateInfoView();
    }

    @SuppressWarnings("unused")
    public void otomeClicked(View v) {
    	closeInflateInfoView();
    	// Fades out the info overlay, then hands a market search URI to whichever app handles
    	// ACTION_VIEW.
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=%E6%B7%BB%E3%81%84%E5%AF%9D%E3%82%AB%E3%83%AC%E3%82%B7&c=apps"));
		startActivity(i);
    }
    
    @SuppressWarnings("unused")
    public void osusume1Clicked(View v) {
		openTalterelView();	        

    }

    
    protected void savePlayList(){
    	// The casts rely on showMedicineBoxEditView having set both tags; an image without a tag
    	// would give null and fail at getId.
    	PlayListManager.LabelColor labelColor = (PlayListManager.LabelColor)labelImage.getTag();
    	PlayListManager.SuppleColor suppleColor = (PlayListManager.SuppleColor)suppleImage.getTag();
    	editingPlayList.setLabelColor(labelColor.getId());
    	editingPlayList.setSuppleColor(suppleColor.getId());
    	
    	String title = editText.getText().toString();
    	// An empty title is saved as "Play list", so a stored play list always has a non-empty
    	// title.
    	if (title.length() == 0){
    		title = "Play list";
    	}
    	editingPlayList.setTitle(title);
    	// A new play list is added to the manager; an existing one replaces the entry at
    	// editingIndex.
    	if (editingIndex == UNKNOWN_INDEX){
    		plManager.addPlayList(editingPlayList);
    	}else{
    		plManager.editPlayList(editingIndex, editingPlayList);
    	}
    }
    
    @SuppressWarnings("unused")
	public void onEditOK(View v) {
    	savePlayList();
    	
    	closeMedicineBoxEditView();    	
    }
    
    @SuppressWarnings("unused")
	public void onEditCancel(View v) {
    	closeMedicineBoxEditView();
    }
	
    /**
     * The image shows the color's resource and keeps the enum in its tag, so the last choice is
     * what savePlayList saves.
     */
    public void onLabelColorSelected(PlayListManager.LabelColor color){
    	labelImage.setImageResource(color.getImageResrc());
    	labelImage.setTag(color);
    }
    
    public void onLabelColorSelected(View v) {
    	PlayListManager.LabelColor color = (PlayListManager.LabelColor)v.getTag();
    	onLabelColorSelected(color);
    }
    
    public void onSuppleColorSelected(PlayListManager.SuppleColor color){ 
    	suppleImage.setImageResource(color.getImageResrc());
    	suppleImage.setTag(color);
    }
    
    public void onSuppleColorSelected(View v) {
    	PlayListManager.SuppleColor color = (PlayListManager.SuppleColor)v.getTag();
    	onSuppleColorSelected(color);
    }
    
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only an Enter key event hides the keyboard; IME actions come with a null event.
		// Returning true in every case consumes the action.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
			hideSoftKeyBoard();
		}
        return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the edit panel is visible, Back cancels the edit without saving, instead of
		// leaving the activity.
		if (editView != null && editView.getVisibility() == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK){
			onEditCancel(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void hideSoftKeyBoard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	// Uses editText's window token, so addMedicineBoxEditView must have run. HIDE_NOT_ALWAYS
    	// leaves a keyboard that was opened explicitly in place.
    	imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The two close animations are told apart by reference, because each close call stores the
		// new animation it creates. Clearing the animation drops the fill-after state once the
		// view is invisible.
		if (animation == closeInfoAnim){
			// Handle view visibilities.
			infoView.setVisibility(View.INVISIBLE);
			infoView.clearAnimation();
		}

		if (animation == closeEditAnim){
			// Handle view visibilities.
			editView.setVisibility(View.INVISIBLE);
			editView.clearAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}		
}
