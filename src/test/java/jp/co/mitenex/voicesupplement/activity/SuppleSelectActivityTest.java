package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Preference;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;

@RunWith(RobolectricTestRunner.class)
public class SuppleSelectActivityTest {
	/**
	 * Tests store settings through this instance and read them back through new Preference(app),
	 * so a stored value must outlive the instance that wrote it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final Preference pref = new Preference(app);

	/** As BaseActivity.suppleSelectScene starts it, after a character was chosen. */
	private ActivityController<SuppleSelectActivity> start(int charaId) {
		pref.setCharaId(charaId);
		Intent intent = new Intent(app, SuppleSelectActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(SuppleSelectActivity.class, intent).setup();
	}

	/** The select buttons of the list, one per shown supplement. */
	private static List<View> buttons(SuppleSelectActivity activity) {
		ViewGroup list = activity.findViewById(R.id.suppleBtnLayout);
		List<View> buttons = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row of suppleBtnLayout holds its select button at child index 1; a row laid out
			// otherwise breaks every lookup here.
			buttons.add(((ViewGroup)list.getChildAt(i)).getChildAt(1));
		}
		return buttons;
	}

	private static View button(SuppleSelectActivity activity, Supplement supple) {
		for (View button : buttons(activity)) {
			// Identity check: a button's tag is the Supplement constant itself.
			if (button.getTag() == supple) {
				return button;
			}
		}
		// Fails the test with the supplement's name when no row carries it.
		throw new AssertionError(supple + " not shown");
	}

	@Test
	public void choosingAFreeSupplementStoresItAndOpensPlayVoice() {
		SuppleSelectActivity activity = start(0).get();
		assertEquals(9, buttons(activity).size());

		View black = button(activity, Supplement.YuukiBlack);
		assertTrue(black.isEnabled());
		black.performClick();

		// A fresh Preference reads this, so the choice has to be stored, not just held by the
		// activity.
		assertEquals(Supplements.SUPPLE_ID_Y_BLACK, new Preference(app).getSuppleId());
		assertEquals(PlayVoiceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paidSupplementsStayLockedUntilPurchasedAndSubPackagesUntilDownloaded() {
		ActivityController<SuppleSelectActivity> controller = start(1);
		SuppleSelectActivity activity = controller.get();
		assertFalse(button(activity, Supplement.SoushirouPurple).isEnabled());
		assertFalse(button(activity, Supplement.SoushirouPink).isEnabled());
		assertFalse(button(activity, Supplement.SoushirouPlatinum).isEnabled());

		// What the store leaves after a purchase and after a sub-package download.
		pref.purchase(Supplements.SKU_SOUSIROU_PURPLE);
		pref.purchase(Supplements.SKU_SOUSIROU_PLATINUM);
		new File(app.getFilesDir(), "vol1").mkdirs();
		pref.markSubpackageDownloaded(1, Supplements.SUPPLE_ID_S_PINK);
		// Same activity instance: the lock states are expected to be refreshed on resume, not only
		// when the activity is created.
		controller.pause().resume();

		assertTrue(button(activity, Supplement.SoushirouPurple).isEnabled());
		assertTrue(button(activity, Supplement.SoushirouPink).isEnabled());
		// Platinum was bought but its sub-package was not marked downloaded, so it stays locked.
		// Pink only needed the download mark.
		assertFalse(button(activity, Supplement.SoushirouPlatinum).isEnabled());
		assertFalse(button(activity, Supplement.SoushirouCyan).isEnabled());
	}

	@Test
	public void onAVolumeNotDownloadedEvenTheFreeSupplementIsLocked() throws Exception {
		// Volume 2 is set before start, so the list is the one for an undownloaded volume.
		pref.setPackageId(2);
		assertFalse(button(start(2).get(), Supplement.HaruBlack).isEnabled());

		TestSupport.downloadVolume(2);
		assertTrue(button(start(2).get(), Supplement.HaruBlack).isEnabled());
	}
}
