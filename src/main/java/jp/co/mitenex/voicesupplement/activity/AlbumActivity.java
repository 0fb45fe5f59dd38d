/*
 * Album screen for one volume: it lists every voice of the selected character and shows the stored
 * line only for voices that have been played. A segmented control switches between the volume's
 * first two characters or opens the medicine box scene. Long-pressing a voice row opens a fade-in
 * overlay that lists the playlists. Picking a label there sets addToIndex and selectPosition, and
 * OK passes the voice to PlayListManager.addVoice. plManager is rebuilt on resume and before each
 * overlay, and both adapters read from it or from voiceList on every call. onAnimationEnd uses
 * animation identity to tell the closing edit view from the closing overlay.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Volumes;

/**
 * アルバム画面
 *
 */
public class AlbumActivity extends BaseActivity
implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// 会話リスト
	List<Voices.Voice> voiceList = new ArrayList<Voices.Voice>();

	// プロパティ
	Properties prop;

	ListView listView;
    RadioGroup segController;
	VoiceAdapter voiceAdapter;
	PlayListAdapter plAdapter;
	ListView plListView;
	/**
	 * The click handlers compare against this by identity so that taps on the list header are
	 * ignored.
	 */
	View headerView;

	// 選択された連絡帳のポジション
	int selectPosition;
	// 連絡帳への追加対象ボイス
	Voices.Voice addedVoice;
	// 連絡帳追加メッセージView
	View voiceAddView;
	// 行追加対象の連絡帳インデックス
	int addToIndex;

	/**
	 * Kept as a field so onAnimationEnd can tell this fade-out apart from closeEditAnim.
	 */
	Animation closeAddVoiceAnim;

	// ヘルプダイアログ
	AlertDialog helpAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// ボリュームに関わらず第一キャラクターを初期表示
		character = volume.getCharacters().get(0);

		// The layout must be set first: addContentView, findViewById and the list setup below all
		// depend on it.
		setContentVIew();
		
		// UIの構築
		addInflateTabView();
		// 連絡帳編集画面
		addMedicineBoxEditView();
		// ボイス追加用画面追加
		addVoiceAddView();
		// ヘルプダイアログ作成
		createHelpDialog();

		// Viewをレイアウトから取得する
		findView();
		// This must come after findView, because it uses listView and plListView.
		setAdapter();
		// This must run after setAdapter, because it ends by calling
		// voiceAdapter.notifyDataSetChanged().
		updateListView();

	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void onResume() {

		// PlayListManagerのロード
		plManager = new PlayListManager(this, volume.getId());

		// plManager is replaced on every resume, and PlayListAdapter reads plManager on each call,
		// so the playlist rows reflect the reloaded data.
		super.onResume();

	}

	private void setContentVIew() {
		// Each of the six volume ids picks its own album layout, and each layout must define the
		// views that findView looks up.
		switch(volume.getId()) {
		case Volumes.VOL_ID_1: setContentView(R.layout.activity_album); break;
		case Volumes.VOL_ID_2: setContentView(R.layout.v2_activity_album); break;
		case Volumes.VOL_ID_3: setContentView(R.layout.v3_activity_album); break;
		case Volumes.VOL_ID_4: setContentView(R.layout.v4_activity_album); break;
		case Volumes.VOL_ID_5: setContentView(R.layout.v5_activity_album); break;
		case Volumes.VOL_ID_6: setContentView(R.layout.v6_activity_album); break;
		}

	}

	private void findView() {

    	listView = (ListView) findViewById(R.id.listView);
    	listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		segController = (RadioGroup) findViewById(R.id.segController);
        segController.setOnCheckedChangeListener(this);

		// This must run after listView is assigned, because it replaces that view's layout params.
		adjustBottom();

		// ヘッダのリサイズ
		ImageView bgImage = (ImageView) findViewById(R.id.albumBgImage);
		BitmapDrawable drawable = (BitmapDrawable) bgImage.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		Matrix mat = new Matrix();
		// 比率計算
		float scale = (float) screenWidth / bitmap.getWidth();
		System.out.println("scale:" + scale);
		// The image is scaled uniformly to the screen width, keeping its aspect ratio. For
		// example, screenWidth 720 and a bitmap 480 wide give a scale of 1.5 on both axes.
		mat.postScale(scale, scale);
		bgImage.setImageMatrix(mat);

		plListView = (ListView) findViewById(R.id.plListView);

	}

	private void adjustBottom() {
		// リストのマージンを調整
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// The bottom margin in pixels is getTabHeight() plus 4, so a tab height of 100 gives a
		// margin of 104.
		layoutParams.setMargins(0, 0, 0, getTabHeight()+4);
	
		listView.setLayoutParams(layoutParams);
	}

	protected void setAdapter() {

		// アダプターの設定
		headerView = getLayoutInflater().inflate(R.layout.album_list_header, null);
    	// The header is added before setAdapter because older ListView versions reject
    	// addHeaderView after an adapter is set. The header takes position 0, and
    	// getItemAtPosition accounts for that offset.
    	listView.addHeaderView(headerView, null, true);

		voiceAdapter = new VoiceAdapter();
    	listView.setAdapter(voiceAdapter);

    	plAdapter = new PlayListAdapter();
    	plListView.setAdapter(plAdapter);
	}

	/*
	 * メインのリストビューにデータをセットし、すべてをアップデートする
	 * 注意！プロパティファイル参照しているので、処理重め
	 */
	private void updateListView() {

    	// The local prop hides the field. The properties are reloaded for the current character on
    	// every call.
    	Properties prop = Common.loadProperties(getApplicationContext(), character.getPropertyResrc());

		// The list is rebuilt from scratch, so switching characters replaces the rows instead of
		// adding to them.
		voiceList.clear();
		int playedCount = 0;

		// listViewのアップデート
		for (Supplements.Supplement supp : character.getSupplements()) {
			for (Voices.Voice voice : supp.getVoices(character)) {

				// 履歴のあるボイスは仕訳
				if (pref.hasPlayed(voice)) {

					// The key takes the character id and the voice number padded to three digits.
					// For example, charaId 2 and no 7 give "words_2_007".
					String key = String.format("words_%d_%03d", voice.getCharaId(), voice.getNo());
					voice.setText(prop.getProperty(key));
					playedCount ++;
				}
				else {
					// Unplayed voices show a placeholder text instead of their line, and
					// VoiceAdapter.isEnabled also makes them non-clickable.
					voice.setText(getString(R.string.notPlayed));
				}

				voiceList.add(voice);

			}
		}

		final TextView title = (TextView) findViewById(R.id.albumTitle);
		// The title is filled with the character's name, the played count and the total. For
		// example, 5 played voices out of 20 are shown with the values 5 and 20.
		String text = String.format(getString(R.string.albumTitleFmt), getString(character.getNameResrc()), playedCount, voiceList.size());
		title.setText(text);
		// The adapter reads voiceList directly, so this refresh is all the ListView needs.
		voiceAdapter.notifyDataSetChanged();
	}

    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

    	switch(checkedId) {

    	// The left and center segments show the first and second characters of the volume.
    	case R.id.seg_left: // 左
    		character = volume.getCharacters().get(0);
    		updateListView();
    		break;
    	case R.id.seg_center: // 中央
    		character = volume.getCharacters().get(1);
    		updateListView();
       		break;
    	case R.id.seg_right: // 右
    		medicineBoxScene();
    		// Clearing the check keeps the right segment from staying selected, so it can be
    		// tapped again. The resulting callback, with id -1, matches no case.
    		group.clearCheck();
    		break;
    	}
	}

    /*
     * リストアイテムをクリックしたら再生
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Disabled (unplayed) rows do not reach this handler, so only played voices are played.
		if (view != headerView) {

			Voices.Voice voice= (Voices.Voice)listView.getItemAtPosition(position);
			ArrayList<Voices.Voice> array = new ArrayList<Voices.Voice>();
			array.add(voice);
			// playVoiceScene takes a list, so the single voice is wrapped in a one-item list.
			playVoiceScene(array);
		}
	}

	/*
	 * リストアイテムを長押ししたら連絡帳に追加できるようにする
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// 対象が違う場合は脱出
		if (view == headerView) return true;

		// The voice is stored here because the overlay's OK button adds it later through onAddOK.
		addedVoice = (Voices.Voice) listView.getItemAtPosition(position);

		// 連絡帳の存在チェック
		if (plManager.getPlayListArray().isEmpty()) {
			// = 0冊の場合は編集画面へ
			showMedicineBoxNotExistDialog();
		}
		else {
			// 最新データ、つまり、空き状況を読み込んで更新
			plManager = new PlayListManager(this, volume.getId());
			// plManager is reloaded and the adapter refreshed before the overlay opens, so the
			// slot counts are current.
			plAdapter.notifyDataSetChanged();
			// ボイス追加画面表示
			showVoiceAddView();
		}

		// Returning true consumes the long press so no normal click follows it.
		return true;
	}

	/*
	 * リストアダプター
	 */
	private class VoiceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return voiceList.size();
		}

		@Override
		public Object getItem(int position) {
			return voiceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 再生済みのリストだけ選択可にする
		@Override
		public boolean isEnabled(int position) {

			Voices.Voice voice = (Voices.Voice)getItem(position);
			// pref is checked on every call, so a row becomes enabled as soon as its voice is
			// recorded as played.
			return pref.hasPlayed(voice);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// A recycled row is reused when available. Otherwise voicelist_row is inflated.
				v = vi.inflate(R.layout.voicelist_row, null);
			}

			final Voices.Voice voice = (Voices.Voice)getItem(position);

			if (voice != null) {

				// The name comes from the voice's own charaId, not from the currently selected
				// character.
				final Characters.Character chara = Characters.getCharacter(voice.getCharaId());

				TextView textView1 = (TextView)v.findViewById(R.id.charaName);
				TextView textView2 = (TextView)v.findViewById(R.id.voiceText);

				textView1.setText(chara.getNameResrc());

				textView2.setText(voice.getText());

			}
			return v;
		}


	}

	/*
	 * 連絡帳アダプター
	 */
	private class PlayListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return plManager.getPlayListArray().size();
		}

		@Override
		public Object getItem(int position) {
			return plManager.getPlayListArray().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Playlist rows themselves are not clickable. Selection works through the label image
			// and onPlayListSelected.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View v;

			// convertViewがnullまたは、parentの子の数がgetCountより小さい場合は新たに行Viewを作成する
			Common.DLog("チャイルドかうんと：" + parent.getChildCount());
			Common.DLog("リストかうんと：" + plManager.getPlayListArray().size());
			// A fresh row is inflated when there is nothing to recycle or when the list has fewer
			// child views than playlists. Otherwise convertView is reused.
			if (convertView == null || parent.getChildCount() < getCount()) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(R.layout.playlist_row, null);
			}
			else {
				v = convertView;
			}

			PlayList playList = (PlayList)getItem(position);

			if (playList != null) {

				// The count covers only non-null slots, so empty slots in the voice array are not
				// counted.
				int countSet = 0;

				if (playList.getVoices() != null) {
					for (String vo : playList.getVoices()) {
						if (vo != null) countSet++;
					}
				}

				ImageView labelImage = (ImageView) v.findViewById(R.id.plLabelImage);
				ImageView suppleImage = (ImageView) v.findViewById(R.id.plSuppleImage);
				TextView titleText = (TextView) v.findViewById(R.id.plTitleText);
				TextView countText = (TextView) v.findViewById(R.id.plCountText);

				labelImage.setTag(playList);
				labelImage.setImageResource(plManager.getLabelBtnResrcId(playList.getLabelColor()));
				suppleImage.setImageResource(plManager.getSuppleResrcId(playList.getSuppleColor()));
				titleText.setText(playList.getTitle());
				// PlayList.SIZE (10) is the display capacity. For example, a playlist with 3 non-null
				// slots shows "3/10".
				countText.setText(String.format("%d/%d", countSet, PlayList.SIZE));

				// 選択されたものは選択状態にする
				if (position == selectPosition) {
					// A row is marked selected when its position matches selectPosition, which is
					// how a choice survives when rows are redrawn.
					labelImage.setSelected(true);
				}

				// onPlayListSelected reads this position back to set addToIndex and
				// selectPosition. It is set only when the playlist is non-null.
				v.setTag(position);
			}


			return v;
		}
	}

	/*
	 *  ヘルプアラートダイアログの作成
	 */
	private void createHelpDialog() {

		// The dialog is built once in onCreate and reused by onHelpClick. Its empty OK listener
		// only dismisses it.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(R.string.dialogTitleHelp));
		dialog.setMessage(getResources().getText(R.string.dialogHelpMessage));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		helpAlert = dialog.create();
	}

	/*
	 * // アラートを表示
	 */
	private void showMedicineBoxNotExistDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.medicine_box);
		alertDialogBuilder.setMessage(R.string.medicine_box_not_exists);
		alertDialogBuilder.setPositiveButton(R.string.create_medicine_box,
		    new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {
		        	// After the edit view closes with closeEditAnim, onAnimationEnd reloads the
		        	// playlists and opens the add-voice overlay.
		        	showMedicineBoxEditView();
		        }
		    });

		alertDialogBuilder.setNegativeButton(R.string.cancel,
		    new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {

		        }
		    });

		// Because the dialog cannot be cancelled, the user must choose to create a medicine box or
		// to cancel.
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();


	}

	/*
	 * // 連絡帳がいっぱいの場合のアラートを表示
	 */
	private void showMedicineBoxFullAlert() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getText(R.string.dialogTitleError));
		dialog.setMessage(getResources().getText(R.string.dialogFullMessage));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		// This alert is shown when addVoice returns false, and the overlay stays open behind it.
		dialog.setCancelable(false);

		AlertDialog alertDialog = dialog.create();

		alertDialog.show();
	}

	/*
	 * // ボイス追加画面を追加する
	 */
	private void addVoiceAddView() {

    	// Volumes 2, 4 and 6 share the v2 overlay layout, and every other volume uses the default
    	// one.
    	switch (volume) {
		case Volume2:
		case Volume4:
		case Volume6:
			voiceAddView = getLayoutInflater().inflate(R.layout.v2_inflate_medicinebox_addvoice, null);
			break;
		default:
			voiceAddView = getLayoutInflater().inflate(R.layout.inflate_medicinebox_addvoice, null);
			break;
		}

		voiceAddView.setVisibility(View.GONE);
		// The overlay starts GONE and is stacked full-screen over the content, so showing it later
		// only needs a visibility change.
		addContentView(voiceAddView, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
	}

	/*
	 * // ボイス追加画面を表示する
	 */
	private void showVoiceAddView() {

		// ボイス追加ViewをフェードインさせるUI
		voiceAddView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadein);
		// fillAfter keeps the view at the animation's final state after the fade-in ends.
		anim.setFillAfter(true);
		voiceAddView.startAnimation(anim);

		// フレーム自身でタッチイベントを消費してすり抜け防止
		FrameLayout layout = (FrameLayout) findViewById(R.id.medicineBoxAddVoiceView);
		// The overlay frame consumes every touch, so taps do not pass through to the album list
		// underneath.
		layout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// 初期位置を解除
		addToIndex = -1;
		// While addToIndex is -1, onAddOK does nothing until a playlist is picked. selectPosition
		// 99 matches no row as long as there are fewer than 100 playlists.
		selectPosition = 99;
		// Only rows that currently have child views are cleared. Rows drawn later use
		// selectPosition in getView instead.
		for (int i=0; i< plListView.getChildCount(); i++) {
			View v = plListView.getChildAt(i);
			ImageView labelImage = (ImageView) v.findViewById(R.id.plLabelImage);
			labelImage.setSelected(false);
			
		}
	}

	/*
	 * // ボイス追加画面をフェードアウトさせる
	 */
	private void closeVoiceAddView() {

		// アニメーションで閉じていく
		closeAddVoiceAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadeout);
		closeAddVoiceAnim.setFillAfter(true);

		// The activity is the listener, so onAnimationEnd hides the overlay when this fade-out
		// finishes.
		closeAddVoiceAnim.setAnimationListener(this);
		voiceAddView.startAnimation(closeAddVoiceAnim);

	}

	// ボイス追加画面のOKボタン
	public void onAddOK(View v) {

		// 選択されたものがあれば追加
		// 成功すれば閉じる
		// 満杯で追加できない場合はアラートを表示
		if (addToIndex >= 0) {

			// On success the overlay fades out. On failure the full alert is shown and the
			// selection is kept.
			if (plManager.addVoice(addToIndex, addedVoice)) {
				closeVoiceAddView();
			}
			else {
				showMedicineBoxFullAlert();
			}
		}
	}

	// ボイス追加画面のキャンセルボタン
	public void onAddCancel(View v) {

		closeVoiceAddView();
	}

	//ボイス追加画面・可変リストの連絡帳ボタン
	public void onPlayListSelected(View v) {

    	// 一回すべてを排他的選択する
    	for (int i=0; i< plListView.getChildCount(); i++) {
    		View child = plListView.getChildAt(i);
    		ImageView labelImage = (ImageView) child.findViewById(R.id.plLabelImage);

    		// The clicked label is found by identity among the visible rows. It is selected and
    		// every other label is cleared, so only one playlist is selected at a time.
    		if (labelImage == v) {
    			// The row tag holds the position set in PlayListAdapter.getView.
    			addToIndex = (Integer) child.getTag();
    			labelImage.setSelected(true);
    			selectPosition = (Integer) child.getTag();
    		}
    		else {
    			labelImage.setSelected(false);
    		}

    	}

	}

	// ヘルプボタン
	public void onHelpClick(View v) {
		// The help dialog was built in onCreate by createHelpDialog.
		helpAlert.show();
	}


	/**
	 * This override is empty, so the album button does nothing on this screen.
	 */
	@Override
	public void onAlbumClick(View v) {

	}

	/*
	 * // アニメーション終了時に処理
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// The base handler runs first, and then the two cases below check which animation ended.
		super.onAnimationEnd(animation);

		// 遷移による閉じるの場合
		if (animation == closeEditAnim) {
			// 最新データ、つまり、空き状況を読み込んで更新
			plManager = new PlayListManager(this, volume.getId());
			// After the edit view closes, the playlists are reloaded so a newly created medicine
			// box appears in the overlay.
			plAdapter.notifyDataSetChanged();

			// ボイス追加画面表示
			showVoiceAddView();
		}

		// 追加時の閉じるの場合
		if (animation == closeAddVoiceAnim) {
			// The overlay is made INVISIBLE so it neither draws nor takes touches. Clearing the
			// animation drops the held faded-out state, so the next fade-in starts cleanly.
			voiceAddView.setVisibility(View.INVISIBLE);
			voiceAddView.clearAnimation();
		}
	}
}
