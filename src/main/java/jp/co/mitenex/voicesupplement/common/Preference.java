/*
 * Stores the app's per-user state in the private "AppPreference" SharedPreferences file, plus
 * marker files on disk for installed subpackages. Package, character and supplement ids are cached
 * in fields after their first read, and getVolume, getCharacter and getSupplement turn those ids
 * into entity objects. The other flags (purchased, played, downloaded, validated, top order) use
 * keys built with String.format from a pattern and one or two ids. Every setter writes straight
 * through with a synchronous commit.
 */
package jp.co.mitenex.voicesupplement.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Supplements;
import jp.co.mitenex.voicesupplement.entity.Voices;
import jp.co.mitenex.voicesupplement.entity.Volumes;

public class Preference {
	private static final String PREF_KEY = "AppPreference";
	private static final String KEY_PACKAGE_ID = "packageId";
	private static final String KEY_CHARA_ID = "charaId";
	private static final String KEY_SUPPLE_ID = "suppleId";
	private static final String KEY_PURCHASE_PREFIX = "purchase_%s";
	/**
	 * Played flags are keyed by both character id and voice number. Voice 3 of character 1 becomes
	 * "played_1_3", so it does not collide with voice 3 of character 2.
	 */
	private static final String KEY_PLAYED_PREFIX = "played_%d_%d";
	private static final String KEY_DOWNLOADED_PREFIX = "downloaded_%d";
	private static final String KEY_SUBPACKAGE_DOWNLOADED_PREFIX = "downloaded_%d_%d";
	private static final String KEY_VALIDATED_PREFIX = "validated_%d";
	private static final String KEY_TOPORDER = "toporder_%s";
	private static final String KEY_LAST_VOICE_ID = "lastVoiceId";

	private Context ctxt;
	private SharedPreferences pref;
	/**
	 * Each writer replaces this with a fresh pref.edit() and commits it at once, so no pending
	 * edits carry over from one call to the next.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Prefix for the empty marker files that record subpackage installs; these are kept on disk
	 * rather than under a preference key.
	 */
	private final String SUBPACKAGE_FLAG_PREFIX = "flag_installed_subpackage_";

	public Preference(Context _ctxt) {
		ctxt = _ctxt;
		pref = ctxt.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}

	public Volumes.Volume getVolume() {
		return Volumes.getVolume(getPackageId());
	}

	public Characters.Character getCharacter() {
		return Characters.getCharacter(getCharaId());
	}

	public Supplements.Supplement getSupplement() {
		return Supplements.getSupplement(getSuppleId());
	}

	/**
	 * -1 means the value has not been read yet; getPackageId fills the field from preferences on
	 * its first call.
	 */
	private int packageId = -1;

	public void setPackageId(int packageId) {
		this.packageId = packageId;
		editor = pref.edit();
		editor.putInt(KEY_PACKAGE_ID, packageId);
		editor.commit();
	}

	/**
	 * When nothing has been saved the stored default is 1, not 0. If -1 itself was stored, the
	 * cache never holds, and every call reads preferences again.
	 */
	public int getPackageId() {
		if (packageId == -1) {
			packageId = pref.getInt(KEY_PACKAGE_ID, 1);
		}
		Common.DLog("getPackageId", "packageId:" + packageId);
		return packageId;
	}

	private int charaId = -1;

	public void setCharaId(int charaId) {
		this.charaId = charaId;
		editor = pref.edit();
		editor.putInt(KEY_CHARA_ID, charaId);
		editor.commit();
	}

	/**
	 * Same lazy cache as getPackageId, but the default is 0, which getCharacter maps to Yuuki.
	 */
	public int getCharaId() {
		if (charaId == -1) {
			charaId = pref.getInt(KEY_CHARA_ID, 0);
		}
		Common.DLog("getCharaId", "charaId:" + charaId);
		return charaId;
	}

	private int suppleId = -1;

	/**
	 * Lazily cached like the other ids, with a default of 0.
	 */
	public int getSuppleId() {
		if (suppleId == -1) {
			suppleId = pref.getInt(KEY_SUPPLE_ID, 0);
		}
		Common.DLog("getSuppleId", "suppleId:" + suppleId);
		return suppleId;
	}

	public void setSuppleId(int suppleId) {
		this.suppleId = suppleId;
		editor = pref.edit();
		editor.putInt(KEY_SUPPLE_ID, suppleId);
		editor.commit();
	}

	private int lastVoiceId;

	/**
	 * Unlike the other ids this is not cached: each call rereads preferences, so the field only
	 * mirrors the last read or write.
	 */
	public int getLastVoiceId() {
		lastVoiceId = pref.getInt(KEY_LAST_VOICE_ID, 0);
		return lastVoiceId;
	}

	public void setLastVoiceId(int lastVoiceId) {
		this.lastVoiceId = lastVoiceId;
		editor = pref.edit();
		editor.putInt(KEY_LAST_VOICE_ID, lastVoiceId);
		editor.commit();
	}

	/**
	 * A SKU that was never passed to purchase reads as false; no method here clears the flag
	 * again.
	 */
	public boolean hasPurchase(String sku) {
		boolean ret = pref.getBoolean(String.format(KEY_PURCHASE_PREFIX, sku),
				false);
		if (ret) {
			Common.DLog("hasPurchase", sku + "purchased.");
		} else {
			Common.DLog("hasPurchase", sku + "NOT purchased.");
		}
		return ret;
	}

	public void purchase(String sku) {
		editor = pref.edit();
		editor.putBoolean(String.format(KEY_PURCHASE_PREFIX, sku), true);
		editor.commit();
	}

	public boolean hasPlayed(Voices.Voice voice) {
		String key = String.format(KEY_PLAYED_PREFIX, voice.getCharaId(),
				voice.getNo());
		return pref.getBoolean(key, false);
	}

	public void play(Voices.Voice voice) {
		editor = pref.edit();
		editor.putBoolean(String.format(KEY_PLAYED_PREFIX, voice.getCharaId(),
				voice.getNo()), true);
		editor.commit();
	}

	public boolean hasDownloaded(int volId) {
		String key = String.format(KEY_DOWNLOADED_PREFIX, volId);
		boolean ret = pref.getBoolean(key, false);
		return ret;
	}

	public void download(int volId) {
		String key = String.format(KEY_DOWNLOADED_PREFIX, volId);
		editor = pref.edit();
		editor.putBoolean(key, true);
		editor.commit();
	}

	/**
	 * A subpackage counts as installed when its flag file exists in the
	 * volume directory.
	 */
	public boolean hasDownloadedSubpackage(int volId, int suppleId) {
		// For example, volId 3 and suppleId 5 check for vol3/flag_installed_subpackage_5 under the
		// app path.
		File realVolDir = new File(Common.getAppPath(ctxt), String.format(
				"vol%d", volId));
		File flagFile = new File(realVolDir, SUBPACKAGE_FLAG_PREFIX
				+ String.valueOf(suppleId));
		return flagFile.exists();
	}

	public void markSubpackageDownloaded(int volId, int suppleId) {
		File realVolDir = new File(Common.getAppPath(ctxt), String.format(
				"vol%d", volId));
		File flagFile = new File(realVolDir, SUBPACKAGE_FLAG_PREFIX
				+ String.valueOf(suppleId));
		// createNewFile returns false without error when the file already exists, so marking twice
		// does no harm. If the vol directory is missing, the IOException is printed and swallowed,
		// the flag stays absent, and hasDownloadedSubpackage keeps returning false.
		try {
			flagFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean hasValidated(int suppleId) {
		String key = String.format(KEY_VALIDATED_PREFIX, suppleId);
		boolean ret = pref.getBoolean(key, false);
		return ret;
	}

	public void markValidated(int suppleId) {
		String key = String.format(KEY_VALIDATED_PREFIX, suppleId);
		editor = pref.edit();
		editor.putBoolean(key, true);
		editor.commit();
	}

	/**
	 * Returns null when nothing has been stored under that date string.
	 */
	public String getTopOrdered(String date) {
		String key = String.format(KEY_TOPORDER, date);
		return pref.getString(key, null);
	}

	public void setTopOrdered(String date, String json) {
		String key = String.format(KEY_TOPORDER, date);
		editor = pref.edit();
		editor.putString(key, json);
		editor.commit();
	}
}
