/*
 * Plays voices with the matching character's face. Started with a non-empty "VOICES" list, it
 * plays the voices in turn from the head of the list, the first after 2 seconds and each next one
 * 1.5 seconds after the previous ends, and it finishes once the list is empty. Started without
 * such a list, it uses the stored character and supplement and plays a random voice each time the
 * button is pressed. Each voice's mp3 is extracted from a zip to the app path, played by a new
 * MediaPlayer and deleted by stopPlayer. completion schedules the next step on handler, which
 * onDestroy clears.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Characters.Face;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;
import jp.co.mitenex.voicesupplement.entity.Volumes;

import net.lingala.zip4j.exception.ZipException;

public class PlayVoiceActivity extends BaseActivity 
	implements MediaPlayer.OnCompletionListener {
	
	/**
	 * Pause in milliseconds after each voice before the next one plays or the button returns.
	 */
	private static final int WAITE_TIME = 1500;
	
	private MediaPlayer mp;
	private String zipPath;
	private String mp3Path;
	private AssetManager assetManager;
	private View voiceTextView;
	private Button intakeBtn;
	private TextView voiceText;
	private ImageView faceImage;
	
	/**
	 * True only when the intent carried a non-empty list; completion uses it to choose between
	 * continuing the list and re-enabling the button.
	 */
	private boolean isAutoPlay = false;
	ArrayList<Voice> voiceList;
	Voice voice;
	
	/**
	 * Read once when the activity is created, so a later locale change does not affect this
	 * instance.
	 */
	Locale locale = Locale.getDefault();
	
	// Runs the delayed voices and completions, so that onDestroy can cancel them.
	private final Handler handler = new Handler();
	
	private final Runnable delayFunc = new Runnable() {
		@Override
		public void run() {
			playVoiceList();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_voice);

        intakeBtn = (Button)findViewById(R.id.intakeBtn);
        faceImage = (ImageView)findViewById(R.id.faceImage);
        
        assetManager = getResources().getAssets();

 		voiceList = (ArrayList<Voices.Voice>)getIntent().getSerializableExtra("VOICES");
 		if (voiceList != null && voiceList.size() > 0) {

 			isAutoPlay = true;
 			playButtonEnabled(false);
 			
 			for (Voice v : voiceList) {
 				Common.DLog(v.getText() +" "+ v.getNo());
 			}
 			
 			// Only the face is set here; the voice stays at index 0, and playVoiceList plays it
 			// and then removes it.
 			voice = voiceList.get(0);
			character = Characters.getCharacter(voice.getCharaId());
 			setFaceImage(Face.Normal);
 			
 			// Posting on handler lets onDestroy cancel the first voice if the screen closes within
 			// these 2000 ms.
 			handler.postDelayed(delayFunc, 2 * 1000);
 		}
 		else {
 	        character = pref.getCharacter();
 			supplement = pref.getSupplement();
 			setFaceImage(Face.Normal);
 		}
 		
 		addVoiceTextView();
	}

	private void addVoiceTextView() {
		voiceTextView = getLayoutInflater().inflate(R.layout.inflate_voice_text, null);
		voiceText = (TextView)voiceTextView.findViewById(R.id.voiceText);
		
		voiceTextView.setVisibility(View.INVISIBLE);
		addContentView(voiceTextView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT));
	}
	
	private void showVoiceTextView() {
		voiceTextView.setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_voice_fadein);
		anim.setFillAfter(true);
		voiceTextView.startAnimation(anim);
	}
	
	private void closeVoiceTextView() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_voice_fadeout);
		anim.setFillAfter(true);
		anim.setAnimationListener(this);
		voiceTextView.startAnimation(anim);
	}
	
	@Override
    public void onStop() {
		stopPlayer();
        super.onStop();
    }
	
	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void fitFaceImage() {
        Resources res = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, character.getFaceResrcId(Face.Normal));
        Matrix mat = new Matrix();
        float scale = (float)Common.getScreenWidth(this) / (float)bitmap.getWidth();
        System.out.println("scale:" + scale);
        mat.postScale(scale, scale);
        faceImage.setImageMatrix(mat);
	}
	
	private void setFaceImage(Face face) {
		faceImage.setImageResource(character.getFaceResrcId(face));
	}
	
	/**
	 * Each call plays the head of the list and removes it, so the list shrinks by one per voice:
	 * three voices play in turn, then completion finishes the activity.
	 */
	private void playVoiceList() {
		if (voiceList != null && voiceList.size() > 0) {
	 		voice = voiceList.get(0);
	 		character = Characters.getCharacter(voice.getCharaId());
	 		playVoice();
	 		voiceList.remove(0);
 		}
	}
	
	public void playRandomVoice(View v) {
		playButtonEnabled(false);
		// Picks a random voice from the current supplement for the current character.
		voice = supplement.getRandomVoice(getApplicationContext(), character);
		playVoice();
	}

	/**
	 * Extracts the voice's mp3 to the app path, plays it once, and shows the text outside the
	 * Japanese locale. Zip and IO errors are logged and go on as a finished voice does.
	 */
	private void playVoice() {
		setFaceImage(voice.getFace());
		Common.DLog("voice:" + voice.getNo() + " face:" + voice.getFace());
		
		String fileBase = voice.voiceFileName();
		String zipfile = fileBase + ".dat";
		// setDataSource reads this exact path, so extraction must produce fileBase.mp3 in the app
		// path.
		mp3Path = Common.getAppPath(this) + fileBase + ".mp3";

        try {
        	// mp3Path already holds the new path here, so this releases any previous player and
        	// deletes any leftover file at the new path before extraction.
        	stopPlayer();

    		Supplement supple = Supplements.getSupplement(voice.getSuppleId());
        	// Volume 1 with a supplement that is not a subpackage copies the zip out of the
        	// assets, unzips it and deletes the copy. Volume 2 with a subpackage supplement reads
        	// from the subpackage folder, and every other case reads from the volume's folder.
        	if (pref.getPackageId() == Volumes.VOL_ID_1 
        			&& !supple.isSubpackage()) {
            	zipPath = Common.copyFromAssets(this, assetManager, zipfile);
                Common.unzip(zipPath);
                Common.deleteFile(new File(zipPath));
        	}
        	else if (pref.getPackageId() == Volumes.VOL_ID_2 
        			&& supple.isSubpackage()) {
                zipPath = Common.getSubpackageVolPath(this, pref.getVolume().getId()) + zipfile;
        		Common.unzip(zipPath, Common.getAppPath(this));
        	}
        	else {
                zipPath = Common.getVolPath(this, pref.getVolume().getId()) + zipfile;
        		Common.unzip(zipPath, Common.getAppPath(this));
        	}
            
            // A new player is created for each voice, and stopPlayer releases the old one.
            mp = new MediaPlayer();
            mp.setDataSource(mp3Path);
            mp.prepare();
            
            // Player Settings
    		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		mp.setLooping(false);
    		mp.setOnCompletionListener(this);
    		mp.start();
    		
    		pref.play(voice);
    		
     		// Text is shown only outside the Japanese locale, using the same "words_<chara>_<no>"
     		// key format as the playlist screen.
     		if (!locale.equals(Locale.JAPAN)) {
     			Properties prop 
     				= Common.loadProperties(getApplicationContext(), character.getPropertyResrc());
     			String key = String.format("words_%d_%03d", voice.getCharaId(), voice.getNo());
     			voice.setText(prop.getProperty(key));
     			voiceText.setText(voice.getText());
     			showVoiceTextView();
     		}

        } catch (ZipException e) {
        	e.printStackTrace();
        	// A failed extraction or prepare still goes through completion, so auto-play moves on
        	// to the next voice and the button comes back.
        	completion();
        } catch (IOException e) {
        	e.printStackTrace();
        	completion();
        }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases the finished player and deletes its mp3 before scheduling the next step.
		stopPlayer();
		if (!locale.equals(Locale.JAPAN)) {
			closeVoiceTextView();
		}
		completion();
	}
	
	private void completion() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAutoPlay) {
					if (voiceList != null && voiceList.size() > 0) {
						playVoiceList();
						return;
					}
					else {
						// The list is empty after the last voice's pause, so auto-play ends by
						// closing the screen.
						PlayVoiceActivity.this.finish();
					}
				}
				else {
					playButtonEnabled(true);
					setFaceImage(Face.Normal);
				}
			}
		}, WAITE_TIME);
	}

	/**
	 * Releasing the player also deletes the extracted mp3, so the file exists only while it plays.
	 */
	private void stopPlayer() {
		if (mp != null) {
			if (mp.isPlaying()) {
                mp.stop();
			}
			mp.release();
			mp = null;
		}
		
		// Null only before the first voice; afterwards the current or most recent mp3 path is
		// deleted on every stop.
		if (mp3Path != null) {
			Common.deleteFile(new File(mp3Path));
		}
	}
	
	private void playButtonEnabled(boolean enabled) {
		intakeBtn.setEnabled(enabled);
		if (enabled) {
			intakeBtn.setVisibility(View.VISIBLE);
		}
		else {
			intakeBtn.setVisibility(View.INVISIBLE);
		}
	}
	
    @Override
    public void onAnimationEnd(Animation animation) {
    	super.onAnimationEnd(animation);
    	
    	voiceTextView.setVisibility(View.INVISIBLE);
    	voiceTextView.clearAnimation();
    }
}
