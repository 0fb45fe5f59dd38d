/*
 * Checks that each constant in R equals the id that the runtime resource table resolves for the
 * same type and name. Fields that resolve to nothing are skipped. A count check keeps the test
 * from passing without checking anything.
 */
package jp.co.mitenex.android.voicesupplement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	/** Every resource that the app ships resolves by type and name to the id that R.java gives it. */
	@Test
	public void everyPresentResourceKeepsItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			// R.styleable holds attribute arrays and index constants, not resource ids, so its
			// fields can't be looked up this way.
			if (type == R.styleable.class) continue;
			for (Field field : type.getDeclaredFields()) {
				int resolved = res.getIdentifier(field.getName(), type.getSimpleName(), pkg);
				// getIdentifier returns 0 when no resource has that type and name.
				if (resolved == 0) continue;
				assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), resolved);
				checked++;
			}
		}
		// Requiring more than 500 checks catches a lookup that silently resolves nothing.
		assertTrue("resources checked: " + checked, checked > 500);
	}
}
