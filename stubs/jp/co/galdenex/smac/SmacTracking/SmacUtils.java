/*
 * Stand-in for the SMAC tracking SDK (jp.co.galdenex.smac.SmacTracking): SmacUtils, the owner of the
 * SDK's ParamList/ModeParamList; keeps the init and install parameters and the saved app events.
 */
package jp.co.galdenex.smac.SmacTracking;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

class SmacUtils extends SmacConst {

	ParamList initParams = null;

	ParamList installParams = null;

	/** App events saved and not sent yet (the oldest is dropped when full). */
	final List<ModeParamList> savedApps = new ArrayList<ModeParamList>();

	/** App events that the last send took. */
	final List<ModeParamList> sentApps = new ArrayList<ModeParamList>();

	/** A ParamList of these name, value pairs. */
	ParamList paramList(String... namesAndValues) {
		ParamList list = new ParamList(this, namesAndValues.length / 2);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return list;
	}

	/** A ModeParamList (mode pair first) of these name, value pairs. */
	ModeParamList modeParamList(String... namesAndValues) {
		ModeParamList list = new ModeParamList(this, namesAndValues.length / 2 + 1);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return list;
	}

	void saveApp(ModeParamList params) {
		if (savedApps.size() >= SMAC_APP_DEFAULT_SAVE_MAX) {
			savedApps.remove(0);
		}
		savedApps.add(params);
	}

	void sendApps() {
		sentApps.clear();
		sentApps.addAll(savedApps);
		savedApps.clear();
	}
}
