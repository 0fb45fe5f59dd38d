/*
 * Character selection screen whose layout and buttons depend on the current volume. Each onResume
 * runs initData, inflates the volume's layout, sends that volume's tracking event, tags the select
 * and profile buttons with Character objects and adds the tab view. Tapping a character stores its
 * id, disables the buttons and plays a selection voice. When playback completes, the player is
 * released and the supplement selection scene opens. Tapping a profile stores the id and opens the
 * profile scene.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.dorlatro.sdk.Track;

import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Volumes;

/**
 * @brief キャラクター選択画面
 */
public class MainActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
	private ImageView charaSelect1;
	private ImageView charaSelect2;

	private Button profSelect1;
	private Button profSelect2;
	
	MediaPlayer player;

	private LinearLayout charaLayout;
	
	private static final float orgW = 300;			// 処理幅
	private static final float orgH = 750;			// 処理高さ
	
	private static final float orgW_3 = 400;			// 処理幅
	private static final float orgH_3 = 800;			// 処理高さ
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The layout is set here rather than in onCreate, so each return to the screen inflates fresh
	 * views for the current volume. These replace views left disabled or selected by an earlier
	 * tap.
	 */
	protected void onResume() {
		super.onResume();
		
		// BaseActivityの基本項目初期化を呼び出し
		this.initData();
		
		// 音声情報の設定
		switch (volume.getId()) {
		case Volumes.VOL_ID_1: {
			setContentView(R.layout.activity_main);
			
			Track.event(12880);
		} break;
		case Volumes.VOL_ID_2:
			setContentView(R.layout.v2_activity_main);

			ImageView bg = (ImageView)findViewById(R.id.bg);

			bg.setImageResource(R.drawable.v2bg1);

			Track.event(12881);
			break;
		case Volumes.VOL_ID_3: {
			setContentView(R.layout.v3_activity_main);
			
			Track.event(12882);
		} break;
		case Volumes.VOL_ID_4: {
			setContentView(R.layout.v4_activity_main);
			
			Track.event(12883);
		} break;
		case Volumes.VOL_ID_5: {
			setContentView(R.layout.v5_activity_main);
			                             
			Track.event(12884);
		} break;
		case Volumes.VOL_ID_6: {
			setContentView(R.layout.v6_activity_main);

			Track.event(12885);
		} break;
		}
		
		//-----------------------------
		// キャラボタン設定
		ArrayList<Characters.Character> characters = volume.getCharacters();
		
		// Volumes 1 and 2 use two characters and need at least two entries in characters; volumes
		// 3 to 6 use only the first. setButtonEnabled relies on this same grouping, since
		// charaSelect2 and profSelect2 are only looked up for volumes 1 and 2.
		switch(volume.getId()) {
		case Volumes.VOL_ID_1:
		case Volumes.VOL_ID_2: {
			// 選択ボタンの表示(複数)
			charaSelect1 = (ImageView) findViewById(R.id.charaSelect1);
			charaSelect2 = (ImageView) findViewById(R.id.charaSelect2);
			profSelect1 = (Button) findViewById(R.id.profileSelect1);
			profSelect2 = (Button) findViewById(R.id.profileSelect2);
			
			// キャラID設定
			charaSelect1.setTag(characters.get(0));
			charaSelect2.setTag(characters.get(1));
			profSelect1.setTag(characters.get(0));
			profSelect2.setTag(characters.get(1));
		} break;
		case Volumes.VOL_ID_3:
		case Volumes.VOL_ID_4:
		case Volumes.VOL_ID_5:
		case Volumes.VOL_ID_6: {
			// 選択ボタンの表示(単独)
			charaSelect1 = (ImageView) findViewById(R.id.charaSelect1);
			profSelect1 = (Button) findViewById(R.id.profileSelect1);

			// キャラID設定
			charaSelect1.setTag(characters.get(0));
			profSelect1.setTag(characters.get(0));
			
		} break;
		}
		
		charaLayout = (LinearLayout)findViewById(R.id.chara_layout);
		
		//-----------------------------
		// タブ
		addInflateTabView();

	}
	
	private void setButtonEnabled(boolean value)
	{
		// 音声情報の設定
		switch (volume.getId()) {
		case Volumes.VOL_ID_1:
		case Volumes.VOL_ID_2: {
			// 選択ボタンの表示(複数)
			charaSelect1.setEnabled(value);
			charaSelect2.setEnabled(value);
			profSelect1.setEnabled(value);
			profSelect2.setEnabled(value);
			
		} break;
		case Volumes.VOL_ID_3:
		case Volumes.VOL_ID_4:
		case Volumes.VOL_ID_5:
		case Volumes.VOL_ID_6: {
			// 選択ボタンの表示(単独)
			charaSelect1.setEnabled(value);
			profSelect1.setEnabled(value);

		} break;
		}
	}
	
	public void onCharaSelected(View view) {
		
		// All buttons are disabled before playback starts, so another tap cannot start a second
		// player while this voice plays.
		setButtonEnabled(false);
		
		// ボタンクリックした方ボタン明るく
		view.setSelected(true);
		
		Characters.Character chara = (Characters.Character)view.getTag();
		pref.setCharaId(chara.getId());
		
		// Volume1 plays bundled raw resources chosen by which button was tapped. Other volumes
		// build a file name from the character id, so id 3 gives character_select_3.mp3, which is
		// loaded through Common.createPreparedMediaPlayer for the current volume.
		switch(pref.getVolume()) {
		case Volume1:
			if(view == charaSelect1) {
				player = MediaPlayer.create(getApplicationContext(), R.raw.character_select_0);
			}else {
				player = MediaPlayer.create(getApplicationContext(), R.raw.character_select_1);
			}
			break;
		default:
			String file = String.format("character_select_%d.mp3", chara.getId());
			player = Common.createPreparedMediaPlayer(this, pref.getVolume().getId(), file);
			break;
		}
		
		// With this activity as listener, onCompletion, not this method, moves on to the next
		// scene.
		player.setOnCompletionListener(this);
		player.start();
	}
	
	public void onProfileSelected(View view) {
		
		setButtonEnabled(false);
		
		if(view == profSelect1) {
			profSelect1.setSelected(true);
		}else {
			profSelect2.setSelected(true);
		}
		
		Characters.Character chara = (Characters.Character)view.getTag();
		pref.setCharaId(chara.getId());
		
		profileScene(view);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Releasing the player here means no completion callback follows, so leaving the screen
		// mid-voice does not open supplement selection.
		stopPlayer();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayer();
		
		// サプリ選択シーン
		suppleSelectScene();
	}
	
	/**
	 * The player is released and set to null.
	 */
	private void stopPlayer()
	{
		// The null check lets both onStop and onCompletion call this; after the first call player
		// is null and later calls do nothing.
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		
	}
	
	private void profileScene(View view)
	{
		// Profile表示
		profileScene();
	}

	/* (非 Javadoc)
	 * @see jp.co.mitenex.voicesupplement.activity.BaseActivity#onCharaClick(android.view.View)
	 */
	@Override
	public void onCharaClick(View v) {
		// シリーズ選択シーン
		seriesSelectScene();
	}
}
