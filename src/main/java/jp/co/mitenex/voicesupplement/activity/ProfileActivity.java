/*
 * Shows a character's profile screen: a title image picked by volume, the character's portrait
 * scaled to the screen width, and a button placed above the tab bar. A tap on the button disables
 * it and plays a character-select voice clip through the shared player field; when the clip ends,
 * onCompletion releases the player and opens the supplement selection scene.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;

public class ProfileActivity extends BaseActivity implements
		OnCompletionListener {
	MediaPlayer player;

	/**
	 * Indexed by the stored character id, so the order must match those ids; ids outside 0 to 7
	 * have no image.
	 */
	private static final int[] BG_RES_IDS = {
		R.drawable.profile_yuuki,
		R.drawable.profile_sousiro,
		R.drawable.profile_haru,
		R.drawable.profile_kaede,
		R.drawable.profile_hibiki,
		R.drawable.profile_taiga,
		R.drawable.profile_shu,
		R.drawable.profile_hayato
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		ImageView title = (ImageView)findViewById(R.id.profileTitleImage);
		// Odd volumes use one title image and even volumes another; any other value keeps the
		// layout's default.
		switch (volume) {
		case Volume1:
		case Volume3:
		case Volume5:
			title.setImageResource(R.drawable.title_profile);
			break;
		case Volume2:
		case Volume4:
		case Volume6:
			title.setImageResource(R.drawable.v2title_profile);
			break;
		}
		
		setProfile();
		addInflateTabView();
		adjustBottom();
	}
	
	private void setProfile() {
		ImageView profileImage = (ImageView)findViewById(R.id.profileImage);
		Resources resources = getResources();
		Bitmap bmp = BitmapFactory.decodeResource(resources, BG_RES_IDS[pref.getCharaId()]);
		Matrix mat = new Matrix();
		// For a 720-pixel-wide screen and a 480-pixel bitmap, scale is 1.5, applied equally on
		// both axes to keep the aspect ratio.
		float scale = (float)screenWidth / bmp.getWidth(); 
		// 倍率を取得
	
		System.out.println("scale:" + scale);
		mat.postScale(scale, scale);
		profileImage.setImageMatrix(mat);
		profileImage.setImageBitmap(bmp);
	}

	private void adjustBottom() {
		Button btn = (Button)findViewById(R.id.suppleBtn);
		LayoutParams prms = new FrameLayout.LayoutParams(
				Common.px2dip(this,180),
				Common.px2dip(this,38));
	    prms.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    // The bottom margin is the tab height plus 30, so the button sits above the tab bar.
	    prms.setMargins(0, 0, Common.px2dip(this,4), getTabHeight() + 30);
		btn.setLayoutParams(prms);
	}

	protected void onResume() {
		super.onResume();
	}
	
	public void onSelected(View v) {
		// Disabling the button stops repeated taps from starting overlapping players; nothing here
		// enables it again.
		v.setEnabled(false);
		switch (pref.getVolume()) {
		case Volume1:
			if(pref.getCharaId() == Characters.CHARA_ID_YUUKI){
				player = MediaPlayer.create(getApplicationContext(), R.raw.character_select_0);
			} else{
				player = MediaPlayer.create(getApplicationContext(), R.raw.character_select_1);	
			}
			break;
		default:
			// For example, character id 3 gives character_select_3.mp3, loaded from the current
			// volume's files.
			String file = String.format("character_select_%d.mp3", pref.getCharaId());
			player = Common.createPreparedMediaPlayer(this, pref.getVolume().getId(), file);
			break;
		}
		player.setOnCompletionListener(this);
		player.start();
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		// Frees the player before leaving the screen.
		stopPlayer();
		suppleSelectScene();
	}

	private void stopPlayer() {
		// The null check and the reset to null make repeated calls harmless.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}
}
