/*
 * Shows one stored playlist of voices as a list that can play a single tapped voice, play all
 * voices in order or shuffled, and be edited by dragging rows or deleting them. onCreate reads the
 * playlist index from the intent and builds the layout, the auto-play overlay and the adapter.
 * Each onResume then reloads the playlist from a new PlayListManager and rebuilds voiceList,
 * filling in each voice's text from its character's properties. The adapter draws voiceList
 * directly, and DragListener reorders that same list in place. Reorders and deletions are written
 * back through plManager at plIndex, and isEditMode switches taps between playing a voice and
 * editing the list.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Characters.Character;
import jp.co.mitenex.voicesupplement.entity.PlayList;
import jp.co.mitenex.voicesupplement.entity.PlayListManager;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Voices.Voice;
import jp.co.mitenex.voicesupplement.entity.Volumes;

public class PlayListActivity extends BaseActivity 
	implements AdapterView.OnItemClickListener, View.OnClickListener {

	View headerView;
	/**
	 * Shared by the adapter, the drag listener, the delete handler and both play actions, so any
	 * reorder or shuffle here also changes what is played.
	 */
	ArrayList<Voice> voiceList = new ArrayList<Voice>();
	PlayListAdapter listAdapter;
	
	Properties prop;

	SortableListView listView;
	View autoPlayView;
	Button autoPlayBtn, editBtn;
	TextView plTitle;
	
	PlayList pl;
	/**
	 * Position of this playlist in plManager's array, from the "PLAYLIST" extra (0 when absent);
	 * used to look up the playlist and to write deletions and reorders back.
	 */
	int plIndex;
	boolean isEditMode = false;
	
	/**
	 * Row whose view getView hides while it is dragged; INVALID_POSITION when no drag is in
	 * progress.
	 */
	int mDraggingPosition = ListView.INVALID_POSITION;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		initData();
		
		setContentVIew();
		addInflateTabView();
		addAutoPlayView();
		
		findView();
		setAdapter();
	}
	
	@Override
	protected void initData() {
		super.initData();
		
		plIndex = getIntent().getIntExtra("PLAYLIST", 0);
		pl = plManager.getPlayListArray().get(plIndex);
	}
	
	@Override
	protected void onResume() {
		
		// A new manager is built on every resume and pl is fetched again from it, so the list
		// reflects the stored playlist each time the screen comes back.
		plManager = new PlayListManager(this, volume.getId());
		pl = plManager.getPlayListArray().get(plIndex);
		
		// The list is first filled here rather than in onCreate, which has already created
		// listAdapter by the time onResume runs.
		updateListView();
		
		super.onResume();
	}
	
	/**
	 * Odd volume ids use the first layout and even ones the v2 layout; findView relies on the
	 * views these layouts provide, so the id must be one of these six.
	 */
	private void setContentVIew() {
		switch (volume.getId()) {
		case Volumes.VOL_ID_1:
		case Volumes.VOL_ID_3:
		case Volumes.VOL_ID_5:
			setContentView(R.layout.activity_play_list);
			break;
		case Volumes.VOL_ID_2:
		case Volumes.VOL_ID_4:
		case Volumes.VOL_ID_6:
			setContentView(R.layout.v2_activity_play_list);
			break;
		default:
			break;
		}
	}
	
	private void findView() {
        autoPlayBtn = (Button)findViewById(R.id.autoPlayBtn);
        editBtn = (Button)findViewById(R.id.editBtn);
        plTitle = (TextView)findViewById(R.id.plTitle);
        listView = (SortableListView)findViewById(R.id.listView);
        listView.setDragListener(new DragListener());
        listView.setSortable(false);
        listView.setOnItemClickListener(this);
        
        // Must come after listView is assigned above, since adjustBottom sets its layout params.
        adjustBottom();

        // Adjust background Image
        ImageView bgImage = (ImageView)findViewById(R.id.albumBgImage);
        Bitmap bitmap = ((BitmapDrawable)bgImage.getDrawable()).getBitmap();
        Matrix mat = new Matrix();
        // The same factor on both axes keeps the aspect ratio while matching the screen width: a
        // 540-pixel-wide bitmap on a 1080-pixel screen gets a scale of 2.0.
        float scale = (float)screenWidth / (float)bitmap.getWidth();
        mat.postScale(scale, scale);
        bgImage.setImageMatrix(mat);
	}
	
	private void adjustBottom() {
		// Adjust bottom size
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin is the tab height plus 4 pixels, so a tab height of 96 gives a margin
        // of 100.
        layoutParams.setMargins(0, 0, 0, getTabHeight() + 4);
        listView.setLayoutParams(layoutParams);
	}
	
	protected void setAdapter(){
		listAdapter = new PlayListAdapter();
		listView.setAdapter(listAdapter);
	}
	
	private void updateListView() {
		voiceList.clear();
		
		for (String fileName : pl.getVoices()) {
			// Null or empty slots in the stored playlist are skipped, so they get no row.
			if (fileName == null || "".equals(fileName)) continue;
			
			Voice voice = Voices.getVoiceByFileName(fileName);
			Character chara = Characters.getCharacter(voice.getCharaId());
			// Properties are loaded again for every voice, even when consecutive voices share a
			// character.
			Properties prop 
				= Common.loadProperties(getApplicationContext(), chara.getPropertyResrc());
			
			// Character 3 with voice number 7 gives "words_3_007", because %03d pads the number to
			// three digits.
			String key = String.format("words_%d_%03d", voice.getCharaId(), voice.getNo());
			voice.setText(prop.getProperty(key));
			
			voiceList.add(voice);
		}
		
		updateTitle();
		listAdapter.notifyDataSetChanged();
	}
	
	private void updateTitle() {
		String text = String.format(getString(R.string.playListTitleFmt),
    			pl.getTitle(), voiceList.size(), 10);
		plTitle.setText(text);
	}
	
	private void addAutoPlayView() {
		// Volumes 2, 4 and 6 get the v2 overlay, which matches the even-volume layout chosen in
		// setContentVIew; every other volume gets the default overlay.
		switch (volume) {
		case Volume2:
		case Volume4:
		case Volume6:
			autoPlayView = getLayoutInflater().inflate(R.layout.v2_inflate_auto_play, null);
			break;
		default:
			autoPlayView = getLayoutInflater().inflate(R.layout.inflate_auto_play, null);
			break;
		}
		
		// The overlay covers the whole window but starts invisible; showAutoPlayView fades it in,
		// and onAnimationEnd hides it again after the fade-out.
		autoPlayView.setVisibility(View.INVISIBLE);
		addContentView(autoPlayView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, 
				WindowManager.LayoutParams.MATCH_PARENT));
	}
	
	private void showAutoPlayView() {
		autoPlayView.setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadein);
		anim.setFillAfter(true);
		autoPlayView.startAnimation(anim);
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.autoPlaySelectView);
		// Any touch on the selection area closes the overlay and consumes the event; the listener
		// is attached again each time the overlay is shown.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeAutoPlayView();
				return true;
			}
		});
	}
	
	private void closeAutoPlayView() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.act_info_fadeout);
		anim.setFillAfter(true);
		// Only the fade-out registers the activity as its listener, so onAnimationEnd can set the
		// overlay INVISIBLE; fillAfter alone would leave it VISIBLE at the end state of the
		// animation.
		anim.setAnimationListener(this);
        autoPlayView.startAnimation(anim);
	}
	
	public void onAutoPlayClicked(View v) {
		// With no voices to play, a dialog that cannot be cancelled is shown, and its OK button
		// only dismisses it.
		if (voiceList != null && voiceList.size() > 0) {
			showAutoPlayView();
		}
		else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(PlayListActivity.this);
	        dialog.setTitle(getResources().getText(R.string.dialogTitleError));
	        dialog.setMessage(getResources().getText(R.string.dialogEmptyMessage));
	        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {}
	        });
	        dialog.setCancelable(false);
	        AlertDialog alertDialog = dialog.create();
	        alertDialog.show();
		}
	}
	
	public void onEditBtnClicked(View v) {
		// In edit mode rows can be dragged, the auto-play button is disabled, and the adapter
		// disables rows and shows the drag and delete icons.
		isEditMode = !isEditMode;
		listView.setSortable(isEditMode);
		updateBtnState();
	}
	
	public void onPlayOrder(View v) {
		closeAutoPlayView();
		playVoiceScene(voiceList);
	}
	
	public void onPlayRandom(View v) {
		// The shuffle reorders voiceList in place, and nothing here writes that order to
		// plManager, so the next onResume restores the stored order.
		Collections.shuffle(voiceList);
		closeAutoPlayView();
		playVoiceScene(voiceList);
	}
	
	private void updateBtnState() {
		autoPlayBtn.setEnabled(!isEditMode);
		
		if (isEditMode) {
			editBtn.setText("Done");
		}
		else {
			editBtn.setText("Edit");
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(view != headerView) {
			// A new one-element list is passed, so a tap plays only that row; in edit mode
			// isEnabled blocks these taps.
			Voice voice = (Voice)listView.getItemAtPosition(position);
			ArrayList<Voice> list = new ArrayList<Voices.Voice>();
			list.add(voice);
			playVoiceScene(list);
		}
    }
	
	@Override
	public void onClick(View v) {
		// getView tags each delete icon with its current row position, and the same index is
		// removed from voiceList and the stored playlist. The rebind then retags the rows: after
		// deleting row 1 of three, the former row 2 is tagged 1.
		int index = (Integer)v.getTag();
		 
		voiceList.remove(index);
		plManager.delVoice(plIndex, index);
		
		updateTitle();
		listAdapter.notifyDataSetChanged();
	}
	
    @Override
    public void onAnimationEnd(Animation animation) {
    	super.onAnimationEnd(animation);
    	
    	autoPlayView.setVisibility(View.INVISIBLE);
    	autoPlayView.clearAnimation();
    }
	
    
	/**
	 * Reads voiceList live, so any change to that list shows up on the next notify or invalidate.
	 */
	class PlayListAdapter extends BaseAdapter {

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
		
		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled in edit mode, so taps do not start playback while the user is
			// sorting or deleting.
			return !isEditMode;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled, so each visibility and listener below is set in both branches;
            // otherwise state from another row would carry over.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)PlayListActivity.this.getSystemService(
                			Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.voicelist_row, null);
            }

            if (position == mDraggingPosition) {
            	v.setVisibility(View.INVISIBLE);
            }
            else {
            	v.setVisibility(View.VISIBLE);
            }

            Voice voice = (Voice)getItem(position);
            if (voice != null) {
            	
            	Character chara = Characters.getCharacter(voice.getCharaId());

            	TextView charName = (TextView)v.findViewById(R.id.charaName);
                TextView text = (TextView)v.findViewById(R.id.voiceText);
                ImageView dragIcon = (ImageView)v.findViewById(R.id.draggableIcon);
                ImageView deleteIcon = (ImageView)v.findViewById(R.id.deleteIcon);
                // The tag is reset on every bind, so a click deletes the voice now shown at this
                // position.
                deleteIcon.setTag(position);
                
                charName.setText(chara.getNameResrc());
                charName.setVisibility(View.VISIBLE);
                text.setText(voice.getText());
                
                if (isEditMode) {
                	dragIcon.setVisibility(View.VISIBLE);
                	deleteIcon.setVisibility(View.VISIBLE);
                	deleteIcon.setOnClickListener(PlayListActivity.this);
                }
                else {
                	dragIcon.setVisibility(View.GONE);
                	deleteIcon.setVisibility(View.GONE);
                	deleteIcon.setOnClickListener(null);
                }
            }

            return v;
        }
	}
	
	class DragListener extends SortableListView.SimpleDragListener {
		
		@Override
		public int onStartDrag(int position) {
			mDraggingPosition = position;
			listView.invalidateViews();
			listAdapter.notifyDataSetChanged();
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			// Moves the dragged voice to positionTo and shifts the voices in between by one. From
			// 1 to 3, [A,B,C,D] becomes [A,C,D,B]; from 3 to 1 it becomes [A,D,B,C].
			if (positionFrom >= 0 && positionTo >= 0 && positionFrom != positionTo) {
				if (positionFrom < positionTo) {
					Voice dragged = voiceList.get(positionFrom);
					for (int i = positionFrom; i < positionTo; i++) {
						voiceList.set(i, voiceList.get(i+1));
					}
					voiceList.set(positionTo, dragged);
				} else if (positionFrom > positionTo) {
					Voice dragged = voiceList.get(positionFrom);
					for (int i = positionFrom; i > positionTo; i--) {
						voiceList.set(i, voiceList.get(i-1));
					}
					voiceList.set(positionTo, dragged);
				}
				// The hidden row follows the voice to its new slot, and that slot is returned; a
				// negative or unchanged position returns positionFrom and leaves the list as it
				// was.
				mDraggingPosition = positionTo;
				listView.invalidateViews();
			} else {
				positionTo = positionFrom;
			}
			return positionTo;
		}

		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {
			mDraggingPosition = ListView.INVALID_POSITION;
			listView.invalidateViews();
			// Only the order at drop time is stored; the moves made during the drag stay in memory
			// until this call.
			plManager.setVoices(plIndex, voiceList);  
			
			return super.onStopDrag(positionFrom, positionTo);
		}
	}
}
