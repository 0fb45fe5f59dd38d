/*
 * Runs once when the app process starts, before any activity. It sets the server URL, then
 * initializes the notifications API with a NotificationsCallback before calling
 * setupNotifications.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.app.Application;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import jp.co.mitenex.voicesupplement.common.Common;

public class MyLauncherApplication extends Application {
	@Override
	public void onCreate() {
        super.onCreate();
        
		Common.initSeverURL();
        
        IKonectNotificationsCallback callback = new NotificationsCallback(this);
        KonectNotificationsAPI.initialize(this, callback);
        KonectNotificationsAPI.setupNotifications();
     }
}
