/*
 * Keeps the playlists of one volume in memory as a list, changes that list, and writes it back to
 * a per-volume file with Java object serialization after every change. The two-argument
 * constructor loads the list, and each edit method then calls save, so the file follows every
 * change. The save path is chosen on each call: an older external-storage location if a file
 * exists there, otherwise the app path. Integer colour ids stored in playlists are mapped to
 * drawable resources through the LabelColor and SuppleColor enums.
 */
package jp.co.mitenex.voicesupplement.entity;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;

/**
 * プレイリストスタンド上のプレイリストを管理するクラス<br>
 */
public class PlayListManager {
	/**
	 * Label colour ids 0 to 3; these are the ids the LabelColor constants carry, and the lookup
	 * methods match against them.
	 */
	static public final int LABEL_COLOR_PINK = 0;
	static public final int LABEL_COLOR_YELLOW = 1;
	static public final int LABEL_COLOR_BLUE = 2;
	static public final int LABEL_COLOR_GREEN = 3;
	
	/**
	 * プレイリストに登録できる最大数
	 */
	static public final int PLAYLIST_MAX = 6;

	/**
	 * Capsule colour ids 0 to 7, matched against the ids of the SuppleColor constants.
	 */
	static public final int SUPPLE_COLOR_WHITE = 0;
	static public final int SUPPLE_COLOR_BLACK = 1;
	static public final int SUPPLE_COLOR_PURPLE = 2;
	static public final int SUPPLE_COLOR_YELLOW = 3;
	static public final int SUPPLE_COLOR_CYAN = 4;
	static public final int SUPPLE_COLOR_MAGENTA = 5;
	static public final int SUPPLE_COLOR_SILVER = 6;
	static public final int SUPPLE_COLOR_GOLD = 7;

	/**
	 * プレイリストのデータ<br>
	 */
	private ArrayList<PlayList> playListArray ;
	
	/**
	 * Needed only to build the new save path through Common.getAppPath.
	 */
	private Context mContext;
	
	/**
	 * ボリュームID<br>
	 */
	private int volumeId;
	
	/**
	 * コンストラクタ<br>
	 */
	public PlayListManager(Context context ) {
		// Leaves the list null, so load or setPlayListArray must run before any list method is
		// called.
		mContext=context;
	}

	/**
	 * コンストラクタ<br>
	 */
	public PlayListManager(Context context, int volId) {
		mContext=context;
		volumeId = volId;
		// load always assigns a list, possibly empty, so debugPrint can iterate it straight away.
		load();
		
		debugPrint();
	}

	public ArrayList<PlayList> getPlayListArray() {
		return playListArray;
	}
	public void setPlayListArray(ArrayList<PlayList> playListArray) {
		this.playListArray = playListArray;
	}
	public int getVolumeId() {
		return volumeId;
	}
	public void setVolumeId(int volumeId) {
		this.volumeId = volumeId;
	}

	/** 
	 * 保存ファイル名を取得する。<br>
	 * 
	 *  保存ファイルがマイグレーションファイルの場合、元のパスから保存先が変わるので、
	 *  このメソッド内でファイル有無にてパスを決定する。<br>
	 */
	private String getSaveFileName(){
		//旧パス
		String return_path = Environment.getExternalStorageDirectory().getPath()+"/VoiceSupple/" ;
		//旧プレイリストファイル名
		String oldName = return_path + String.format(".pl-%d", volumeId) ;
		// For volume 2 the file name is ".pl-2". The old external-storage file wins only if it
		// still exists; otherwise the same name under the app path is used.
		File file = new File( oldName );
		
		//対象ファイルの有無確認を行う。
		if ( file == null || !file.exists()){
			//対象ファイルが存在しない場合、新パスを取得する。
			return_path = Common.getAppPath(mContext) + String.format(".pl-%d", volumeId) ;
		}else {
			//対象ファイルが存在する場合、旧パスを取得する。
			return_path = oldName;
		}

		return return_path;
	}
	
	public void debugPrint() {
		for (PlayList playList : playListArray ) {
			Common.DLog("getPlayListArray", playList.toString() );
		}
	}
	
	/**
	 * プレイリストを作成する。<br>
	 */
	public PlayList createPlayList() {
		// The new playlist's number is the current count, so with 3 playlists it gets 3. It is not
		// added to the list; the caller must pass it to addPlayList.
		int no = playListArray.size();
		
		int labelColor = LABEL_COLOR_PINK;
		// Only Volumes.VOL_ID_2 gets a blue label; every other volume keeps pink.
		switch (volumeId) {
		case Volumes.VOL_ID_2:
			labelColor = LABEL_COLOR_BLUE;
			break;
		}
		int suppleColor = SUPPLE_COLOR_WHITE;
		return new PlayList(volumeId, no, "", labelColor, suppleColor );
	}
	
	/**
	 * プレイリストに追加する<br>
	 */
	public void addPlayList(PlayList pl) {
		// No limit is checked here; callers use canAddPlayList to stay within PLAYLIST_MAX.
		playListArray.add(pl);
		save();
	}
	
	/**
	 * プレイリストを削除する<br>
	 */
	public void deletePlayList(int playListIndex) {
		// Only the upper bound is tested; an index at or past the size is ignored without saving.
		if ( playListArray.size() > playListIndex ) {
			playListArray.remove(playListIndex);
			save();
		}
	}

	/**
	 * プレイリストをすべて削除する<br>
	 */
	public void deleteAllPlayList() {
		playListArray.clear();
		save();
	}
	
	/**
	 * プレイリストを編集する<br>
	 * @param playListIndex 編集対象プレイリストのインデックス
	 * @param pl 変更後のプレイリストデータ
	 */
	public void editPlayList(int playListIndex, PlayList pl) {
		if ( playListArray.size() > playListIndex ) {
			playListArray.set(playListIndex, pl);
			save();
		}
	}

	/**
	 * ボイスを指定のプレイリストに追加する<br>
	 * @param plIndex 	プレイリストのインデックス
	 * @param voice		追加するボイス
	 * @return true: 追加に成功した。false: 追加に失敗した(10個以上ボイスを登録しようとした)
	 */
	public boolean addVoice(int plIndex, Voices.Voice voice) {
		// Throws if plIndex is out of range, because ArrayList.get checks the index.
		PlayList pl = playListArray.get(plIndex);
		String[] voiceList = pl.getVoices();
		
		boolean success = false;
		
		// Fills the first null slot only. If no slot is null, success stays false and nothing is
		// saved.
		for ( int i = 0; i < voiceList.length; ++i ) {
			if ( voiceList[i] == null ) {
				voiceList[i] = voice.voiceFileName();
				success = true;
				save();
				break;
			}
		}

		debugPrint();
		return success;
	}
	
	/**
	 * プレイリストからボイスを削除する<br>
	 * @param plIndex  	プレイリストのインデックス
	 * @param voiceIndex 削除対象ボイスのインデックス
	 */
	public void delVoice(int plIndex, int voiceIndex) {
		PlayList pl = playListArray.get(plIndex);
		String[] voiceList = pl.getVoices();
		
		// Shifts every entry after voiceIndex down one place and clears the last slot. With four
		// slots [a,b,c,d] and voiceIndex 1, the result is [a,c,d,null]. If voiceIndex is at or
		// past the last slot, only the last slot is cleared.
		for ( int i = 0; i < voiceList.length; ++i ) {
			if ( i == (voiceList.length -1)  ) {
				voiceList[i] = null;
			} else if ( i >= voiceIndex ) {
				voiceList[i] = voiceList[i+1];
			}
		}
		
		save();
		debugPrint();
	}
	
	/**
	 * ボイスを設定する。<br>
	 * ボイスの順序が変わったときに使用するメソッド<br>
	 */
	public void setVoices(int plIndex, ArrayList<Voices.Voice> voices) {
		PlayList pl = playListArray.get(plIndex);
		// Builds a fresh array of PlayList.SIZE slots, so slots past voices.size() stay null. More
		// voices than PlayList.SIZE make the loop throw ArrayIndexOutOfBoundsException.
		String[] voiceList = new String[PlayList.SIZE];
		
		for ( int i = 0; i < voices.size(); ++i ) {
			voiceList[i] = voices.get(i).voiceFileName();
		}
		
		pl.setVoices(voiceList);
		save();
		debugPrint();
	}
	
	/**
	 * プレイリストを追加できるか<br>
	 * @return true: できる false: できない
	 */
	public boolean canAddPlayList() {
		boolean can = false;
		// With PLAYLIST_MAX at 6, adding is allowed while 0 to 5 playlists exist.
		if (playListArray.size() < PLAYLIST_MAX) can = true;
		return can;
	}
	
	/**
	 * プレイリストを保存する<br>
	 */
	public void save() {
		FileOutputStream outputStream;
		try {
			// The path is resolved again on every save, so it follows a rename made by
			// keepUnreadableFile.
			outputStream = new FileOutputStream(getSaveFileName());
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(playListArray);
	        oos.close();
	        outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void load() {
		// Starts empty, so any failure below leaves an empty list rather than null.
		ArrayList<PlayList> plArray = new ArrayList<PlayList>();
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(getSaveFileName());
			ObjectInputStream ois = new ObjectInputStream(inputStream);
			plArray = (ArrayList<PlayList>) ois.readObject();
			ois.close();
			inputStream.close();
		} catch (FileNotFoundException e) {
			// A missing file is the normal first-run case and is only logged, without renaming.
			Common.DLog("PlayListManager", "file not found.");
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			// Corrupt, unreadable or unknown-class data is moved aside before the empty list can
			// be saved over it.
			keepUnreadableFile();
		} catch (IOException e) {
			e.printStackTrace();
			keepUnreadableFile();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			keepUnreadableFile();
		}
		
		playListArray = plArray;
	}
	
	/**
	 * 読めなかった保存ファイルを「.bak」付きの名前に退避し、次の保存で上書きされないようにする。<br>
	 */
	private void keepUnreadableFile() {
		// If the unreadable file was at the old path, renaming it means later calls to
		// getSaveFileName resolve to the app path instead.
		File file = new File(getSaveFileName());
		file.renameTo(new File(file.getPath() + ".bak"));
	}
	
	/**
	 * ラベルの色からラベルのリソースIDを取得する。<br>
	 */
	public int getLabelResrcId(int color) {
		// An id that matches no LabelColor falls back to the pink drawable, as do the next two
		// lookups with their own fixed pink defaults.
		int returnId = R.drawable.label_pink;
		
		for (LabelColor labelColor : LabelColor.values() ) {
			if ( labelColor.getId() == color ) {
				returnId = labelColor.getImageResrc();
				break;
			}
		}
		return returnId;
	}
	
	/**
	 * ラベルの色からラベルのリソースIDを取得する。<br>
	 */
	public int getLabelOnResrcId(int color) {
		int returnId = R.drawable.label_pink_on;
		for (LabelColor labelColor : LabelColor.values() ) {
			if ( labelColor.getId() == color ) {
				returnId = labelColor.getImageOnResrc();
				break;
			}
		}
		return returnId;
	}

	/**
	 * ラベルの色からラベルのボタンのリソースIDを取得する。<br>
	 */
	public int getLabelBtnResrcId(int color) {
		int returnId = R.drawable.label_pink_on;
		for (LabelColor labelColor : LabelColor.values() ) {
			if ( labelColor.getId() == color ) {
				returnId = labelColor.getImageBtnResrc();
				break;
			}
		}
		return returnId;
	}
	
	/**
	 * カプセルの色からカプセルのリソースIDを取得する。<br>
	 */
	public int getSuppleResrcId(int color) {
		// Unknown capsule ids fall back to the white capsule drawable.
		int returnId = R.drawable.capsule_white;
		for (SuppleColor c : SuppleColor.values() ) {
			if ( c.getId() == color ) {
				returnId = c.getImageResrc();
				break;
			}
		}
		return returnId;
	}
	
	/**
	 * ラベル色を取得する
	 */
	public LabelColor getLabelColor(int color) {
		// Linear search over the constants; an unmatched id returns Pink rather than null.
		LabelColor c = LabelColor.Pink;
		for ( LabelColor lc : LabelColor.values() ) {
			if ( lc.getId() == color ) {
				c = lc;
				break;
			}
		}
		return c;
	}
	
	/**
	 * カプセルの色を取得する
	 */
	public SuppleColor getSuppleColor(int color) {
		// An unmatched id returns White rather than null.
		SuppleColor c = SuppleColor.White;
		for ( SuppleColor sc : SuppleColor.values() ) {
			if ( sc.getId() == color ) {
				c = sc;
				break;
			}
		}
		return c;
	}
	
	
	/**
	 * Each label colour ties its id to three drawables: the plain label, the "on" label and the
	 * button image.
	 */
	public enum LabelColor {
		Pink	(LABEL_COLOR_PINK,		R.drawable.label_pink, 	R.drawable.label_pink_on, 	R.drawable.btn_label_pink),
		Yellow	(LABEL_COLOR_YELLOW, 	R.drawable.label_yellow, R.drawable.label_yellow_on, R.drawable.btn_label_yellow),
		Blue	(LABEL_COLOR_BLUE, 		R.drawable.label_blue, 	R.drawable.label_blue_on, 	R.drawable.btn_label_blue),
		Green	(LABEL_COLOR_GREEN, 	R.drawable.label_green, R.drawable.label_green_on, 	R.drawable.btn_label_green);
		;

		private final int id;
		private final int imageResrc;
		private final int imageOnResrc;
		private final int imageBtnResrc;
		
		LabelColor( int id, int imageResrc, int imageOnResrc, int imageBtnResrc ) {
			this.id = id;
			this.imageResrc = imageResrc;
			this.imageOnResrc = imageOnResrc;
			this.imageBtnResrc = imageBtnResrc;
		}
		
		public int getId() {
			return id;
		}
		public int getImageResrc() {
			return imageResrc;
		}
		public int getImageOnResrc() {
			return imageOnResrc;
		}
		public int getImageBtnResrc() {
			return imageBtnResrc;
		}
	}
	
	/**
	 * Each capsule colour ties its id to one drawable.
	 */
	public enum SuppleColor {
		White	( SUPPLE_COLOR_WHITE,	R.drawable.capsule_white),
		Black	( SUPPLE_COLOR_BLACK,	R.drawable.capsule_black),
		Purple	( SUPPLE_COLOR_PURPLE,	R.drawable.capsule_purple),
		Yellow	( SUPPLE_COLOR_YELLOW,	R.drawable.capsule_yellow),
		Cyan	( SUPPLE_COLOR_CYAN,	R.drawable.capsule_cyan),
		Magenta	( SUPPLE_COLOR_MAGENTA,	R.drawable.capsule_magenta),
		Silver	( SUPPLE_COLOR_SILVER,	R.drawable.capsule_silver),
		Gold	( SUPPLE_COLOR_GOLD,	R.drawable.capsule_gold),
		;

		private final int id;
		private final int imageResrc;
		
		SuppleColor( int id, int imageResrc ) {
			this.id = id;
			this.imageResrc = imageResrc;
		}
		
		public int getId() {
			return id;
		}
		public int getImageResrc() {
			return imageResrc;
		}
	}
}
