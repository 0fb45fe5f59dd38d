package jp.co.mitenex.voicesupplement.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import jp.co.mitenex.voicesupplement.widget.BgAspectDimButton;

/**
 * @brief サプリ選択画面
 * Lists the current character's supplements. Those the character can play (see
 * Supplement.canPlay) can be chosen; the others stay shown but locked. A choice is stored and
 * opens the play voice screen.
 */
public class SuppleSelectActivity extends BaseActivity implements View.OnClickListener {

	// Indexed by character id, in the order of Characters.CHARA_ID_*.
	private static final int[] BG_RES_IDS = {
		R.drawable.suppli_select_yuuki,
		R.drawable.suppli_select_sousiro,
		R.drawable.suppli_select_haru,
		R.drawable.suppli_select_kaede,
		R.drawable.suppli_select_hibiki,
		R.drawable.suppli_select_taiga,
		R.drawable.suppli_select_shu,
		R.drawable.suppli_select_hayato
	};

	private LinearLayout suppleBtnLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_supple_select);

		ImageView bgImage = (ImageView)findViewById(R.id.bgImage);
		// The character id indexes the table directly; an id outside 0 to 7 throws.
		bgImage.setImageResource(BG_RES_IDS[character.getId()]);

		suppleBtnLayout = (LinearLayout)findViewById(R.id.suppleBtnLayout);
		// The bottom padding keeps the last row clear of the tab bar.
		suppleBtnLayout.setPadding(0, 0, 0, getTabHeight());

		addInflateTabView();
	}

	/**
	 * The rows are rebuilt on each resume, so a supplement bought or downloaded in the store
	 * meanwhile shows up unlocked.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Old rows are cleared first, or they would pile up on each resume.
		suppleBtnLayout.removeAllViews();
		// The image and the button each take a third of the screen width.
		int width = screenWidth / 3;

		for (Supplement supple : character.getSupplements()) {
			boolean playable = supple.canPlay(this, character);

			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);

			ImageView image = new ImageView(this);
			image.setImageResource(supple.getNormalResrc());
			image.setAdjustViewBounds(true);
			// A locked supplement is shown faded.
			image.setAlpha(playable ? 1.0f : 0.4f);
			row.addView(image, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

			BgAspectDimButton selectBtn = new BgAspectDimButton(this);
			selectBtn.setBackgroundResource(R.drawable.btn_select_supplement);
			selectBtn.setText("Select");
			selectBtn.setTextColor(Color.WHITE);
			// The tag carries the supplement to onClick.
			selectBtn.setTag(supple);
			// A disabled button never calls onClick, so a locked supplement cannot be chosen.
			selectBtn.setEnabled(playable);
			selectBtn.setOnClickListener(this);
			row.addView(selectBtn, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

			suppleBtnLayout.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		Supplement supple = (Supplement)v.getTag();
		// The choice is stored before the scene is opened.
		pref.setSuppleId(supple.getId());

		// サプリ再生シーン
		playVoiceScene();
	}
}
