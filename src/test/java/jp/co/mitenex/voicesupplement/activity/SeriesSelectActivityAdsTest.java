package jp.co.mitenex.voicesupplement.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.TestSupport;
import jp.co.mitenex.voicesupplement.common.Preference;
import net.talterel.sdk.AdcController;
import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SeriesSelectActivityAdsTest {
	@Test
	public void aPageOfType2OpensItsAdsLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdcController.resetDataList();
		Calendar today = Calendar.getInstance();
		new Preference(app).setTopOrdered(today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE),
				"[{\"no\":\"0\",\"image\":\"\",\"android_url\":\"com.example.ads.starcourier\",\"type\":\"2\"},"
						+ "{\"no\":\"1\",\"image\":\"\",\"android_url\":\"1\",\"type\":\"0\"}]");
		ContentServer server = TestSupport.startServer();
		try {
			SeriesSelectActivity select = Robolectric.buildActivity(SeriesSelectActivity.class).setup().get();
			TestSupport.idleUntil(() -> AdcController.getAdDataList().size() == 5);
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
			ViewGroup frame = select.findViewById(R.id.FrameLayout1);
			HorizontalPager pager = null;
			for (int i = 0; i < frame.getChildCount(); i++) {
				if (frame.getChildAt(i) instanceof HorizontalPager) {
					pager = (HorizontalPager) frame.getChildAt(i);
				}
			}
			View cover = ((ViewGroup) pager.getChildAt(0)).findViewWithTag("@COVER#");
			cover.performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(server.baseUrl() + "talterel/link/1002", started.getDataString());
		} finally {
			server.stop();
		}
	}
}
