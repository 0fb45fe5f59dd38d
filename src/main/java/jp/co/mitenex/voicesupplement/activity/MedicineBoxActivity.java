/*
 * Lists the current volume's playlists and switches between two modes. In normal mode, tapping a
 * row opens that playlist. In edit mode, tapping opens the edit view and each row shows a delete
 * button. The adapter reads plManager on every call and keeps no copy, so each change to plManager
 * is followed by notifyDataSetChanged and updateBtnState.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Volumes;

public class MedicineBoxActivity extends BaseActivity {

	PlayListAdapter plAdapter;
	ListView plListView;
	
	Button addBtn;
	Button editBtn;
	
	boolean isEditMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// レイアウトを設定
		setContentVIew();
		// 最下部タブを有効にする
		addInflateTabView();
		// プレイリスト編集ビューを作成
		addMedicineBoxEditView();
		
		// アダプタを設定
		setAdapter();
	}
	
	@Override
	protected void onResume() {
		// After the superclass resume, edit mode is reset and plManager is rebuilt for the volume,
		// so playlists changed on other screens are read again before the list redraws.
		super.onResume();
		
		// 通常モードに復帰
		isEditMode = false;
		
		// PlayListManagerを再生成
		plManager = new PlayListManager(this, volume.getId());
		
		// 表示更新
		plAdapter.notifyDataSetChanged();
		
		updateBtnState();
	}
	
	private void updateBtnState()
	{
		if(plManager.canAddPlayList()) {
			addBtn.setVisibility(View.VISIBLE);
		}else {
			addBtn.setVisibility(View.INVISIBLE);
		}
		
		addBtn.setEnabled(plManager.canAddPlayList());
		addBtn.setEnabled(!isEditMode);

		// モードに応じてボタン表示を変更
		if(isEditMode) {
			editBtn.setText("Done");
		}else {
			editBtn.setText("Edit");
		}
	}

	@Override
	protected void initData() {
		// 必須項目の設定
		super.initData();
	}

	private void setContentVIew()
	{
		// 各ActivityGroupのXML表示
		switch(volume.getId()) {
		// Volumes 1, 3 and 5 share one layout, and 2, 4 and 6 the other. Both layouts must contain
		// listView, addBtn and editBtn for the lookups below.
		case Volumes.VOL_ID_1:
		case Volumes.VOL_ID_3:
		case Volumes.VOL_ID_5: {
			setContentView(R.layout.activity_medicine_box);
		}break;
		case Volumes.VOL_ID_2:
		case Volumes.VOL_ID_4:
		case Volumes.VOL_ID_6: {
			setContentView(R.layout.v2_activity_medicine_box);
		}break;
		}
		
		plListView = (ListView) findViewById(R.id.listView);

		addBtn = (Button) findViewById(R.id.addBtn);	// 追加ボタン
		editBtn = (Button) findViewById(R.id.editBtn);	// 編集ボタン
	}
	
	private void setAdapter()
	{
		plAdapter = new PlayListAdapter();
		plListView.setAdapter(plAdapter);
	}
	
	public void onPlayListSelected(View v)
	{
		// The tag is the row position that getView put on the label image, so it indexes
		// plManager.getPlayListArray() directly.
		int plIndex = (Integer)v.getTag();
		
		// 選択されたプレイリスト情報を取り出し
		PlayList pl = plManager.getPlayListArray().get(plIndex);
		
		if(isEditMode) {
			// 編集画面表示
			showMedicineBoxEditView(plIndex, pl);
		}else {
			// 詳細表示
			playListScene(plIndex);
		}
	}
	
	public void onAddBtnClick(View v)
	{
		// 「＋」押下
		showMedicineBoxEditView();
	}
	
	public void onEditBtnClick(View v)
	{
		// 「Edit,Done」押下
		isEditMode = !isEditMode;
		
		// ボタン表示の更新
		updateBtnState();
		// モードの更新
		plAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onEditOK(View v) {
		super.onEditOK(v);
		
		plAdapter.notifyDataSetChanged();
		
		updateBtnState();
	}

	public void onDelete(View v)
	{
		if(isEditMode) {
			// The tag is the row position set in getView. Deletion only happens in edit mode, the
			// only mode in which the button is visible.
			int plIndex = (Integer)v.getTag();
			// プレイリスト削除
			plManager.deletePlayList(plIndex);
			// 新しいリストで更新
			plAdapter.notifyDataSetChanged();
			
			updateBtnState();
		}
	}

	/**
	 * @brief プレイリスト表示用アダプタ
	 * 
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
			// Rows themselves are not selectable. Taps reach onPlayListSelected and onDelete
			// through the row's own views, which carry the position as their tag.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(R.layout.playlist_edit_row, null);
			}
			
			PlayList pl = (PlayList) getItem(position);
			if (pl != null) {
				
				// Counts non-null voice entries: voices [a, null, b] give 2, shown as "2/"
				// followed by PlayList.SIZE.
				int count = 0;
				if(pl.getVoices() != null) {
					for(String string : pl.getVoices()) {
						if(string != null) {
							count++;
						}
					}
				}
				
				// 1列の情報を構成
				ImageView labelImage = (ImageView) v.findViewById(R.id.plLabelImage);
				ImageView suppleImage = (ImageView) v.findViewById(R.id.plSuppleImage);
				TextView titleText = (TextView) v.findViewById(R.id.plTitleText);
				TextView countText = (TextView) v.findViewById(R.id.plCountText);
				Button delBtn = (Button) v.findViewById(R.id.deleteBtn);
				
				// Row views are reused through convertView, so visibility is set in both branches
				// to avoid keeping a previous row's state.
				if(isEditMode) {
					delBtn.setVisibility(View.VISIBLE);
				}else {
					delBtn.setVisibility(View.GONE);
				}
				
				// タグにリスト番号を設定
				delBtn.setTag(position);
				labelImage.setTag(position);
				
				labelImage.setImageResource(plManager.getLabelBtnResrcId(pl.getLabelColor()));
				suppleImage.setImageResource(plManager.getSuppleResrcId(pl.getSuppleColor()));
				
				titleText.setText(pl.getTitle());
				
				// ボイス編集数
				countText.setText(String.format("%d/%d",count, PlayList.SIZE));
			}
			
			return v;
		}
	}
}
