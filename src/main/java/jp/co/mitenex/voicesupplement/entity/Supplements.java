/*
 * Catalogs the voice supplements as enum constants, each holding a numeric id, the character ids
 * it belongs to, a store SKU, an image resource and download flags, and offers static lookups over
 * that catalog. Constants use one of two constructors: a short one for the base and color entries
 * and a long one that also sets subpackage, serial-auth and zip split count. Per-constant methods
 * combine these fields with Preference state to decide whether a character may play a supplement
 * and to pick a random voice. Picking a voice both reads and writes the last voice id in
 * Preference to avoid an immediate repeat. The static methods scan Supplement.values() linearly,
 * so their results follow declaration order, not id order.
 */
package jp.co.mitenex.voicesupplement.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.common.Preference;

public class Supplements {
	// SKUに使用するIDたち
	public static final String SKU_YUUKI_YELLOW = "yuuki_yellow";
	public static final String SKU_SOUSIROU_PURPLE = "sousirou_purple";
	public static final String SKU_HARU_YELLOW = "haru_yellow";
	public static final String SKU_KAEDE_PURPLE = "kaede_purple";
	public static final String SKU_HIBIKI_YELLOW = "hibiki_yellow";

	public static final String SKU_YUUKI_MAGENTA = "yuuki_magenta";
	public static final String SKU_SOUSIROU_CYAN = "sousirou_cyan";
	public static final String SKU_HARU_MAGENTA = "haru_magenta";
	public static final String SKU_KAEDE_CYAN = "kaede_cyan";
	public static final String SKU_HIBIKI_MAGENTA = "hibiki_magenta";

	public static final String SKU_YUUKI_SILVER = "yuuki_silver";
	public static final String SKU_SOUSIROU_SILVER = "sousirou_silver";
	public static final String SKU_HARU_SILVER = "haru_silver";
	public static final String SKU_KAEDE_SILVER = "kaede_silver";
	public static final String SKU_HIBIKI_SILVER = "hibiki_silver";

	public static final String SKU_YUUKI_GOLD = "yuuki_gold";
	public static final String SKU_SOUSIROU_GOLD = "sousirou_gold";
	public static final String SKU_HARU_GOLD = "haru_gold";
	public static final String SKU_KAEDE_GOLD = "kaede_gold";
	public static final String SKU_HIBIKI_GOLD = "hibki_gold";

	public static final String SKU_SHU_YELLOW = "shuu_yellow";
	public static final String SKU_TAIGA_PURPLE = "taiga_purple";
	public static final String SKU_HAYATO_PURPLE = "hayato_purple";

	public static final String SKU_SHU_MAGENTA = "shuu_magenta";
	public static final String SKU_TAIGA_CYAN = "taiga_cyan";
	public static final String SKU_HAYATO_CYAN = "hayato_cyan";

	public static final String SKU_SHU_SILVER = "shuu_silver";
	public static final String SKU_TAIGA_SILVER = "taiga_silver";
	public static final String SKU_HAYATO_SILVER = "hayato_silver";

	public static final String SKU_SHU_GOLD = "shuu_gold";
	public static final String SKU_TAIGA_GOLD = "taiga_gold";
	public static final String SKU_HAYATO_GOLD = "hayato_gold";

	public static final String SKU_YUUKI_PLATINUM = "yuuki_platinum";
	public static final String SKU_SOUSIROU_PLATINUM = "sousirou_platinum";
	public static final String SKU_HARU_PLATINUM = "haru_platinum";
	public static final String SKU_KAEDE_PLATINUM = "kaede_platinum";

	public static final String SKU_YUUKI_MIRACLE = "yuuki_miracle";
	public static final String SKU_SOUSIROU_MIRACLE = "sousirou_miracle";
	public static final String SKU_HARU_MIRACLE = "haru_miracle";
	public static final String SKU_KAEDE_MIRACLE = "kaede_miracle";

	// 各サプリID
	public static final int SUPPLE_ID_Y_BLACK = 0;
	/**
	 * The first 25 ids run five per character for characters 0 to 4, in the order base, first
	 * color, second color, silver, gold; ids 25 to 38 cover pink, platinum, miracle and special
	 * entries, and 39 to 53 cover characters 5 to 7 with the same five-step pattern.
	 */
	public static final int SUPPLE_ID_Y_YELLOW = 1;
	public static final int SUPPLE_ID_Y_MAGENTA = 2;
	public static final int SUPPLE_ID_Y_SILVER = 3;
	public static final int SUPPLE_ID_Y_GOLD = 4;
	public static final int SUPPLE_ID_S_WHITE = 5;
	public static final int SUPPLE_ID_S_PURPLE = 6;
	public static final int SUPPLE_ID_S_CYAN = 7;
	public static final int SUPPLE_ID_S_SILVER = 8;
	public static final int SUPPLE_ID_S_GOLD = 9;
	public static final int SUPPLE_ID_H_BLACK = 10;
	public static final int SUPPLE_ID_H_YELLOW = 11;
	public static final int SUPPLE_ID_H_MAGENTA = 12;
	public static final int SUPPLE_ID_H_SILVER = 13;
	public static final int SUPPLE_ID_H_GOLD = 14;
	public static final int SUPPLE_ID_K_WHITE = 15;
	public static final int SUPPLE_ID_K_PURPLE = 16;
	public static final int SUPPLE_ID_K_CYAN = 17;
	public static final int SUPPLE_ID_K_SILVER = 18;
	public static final int SUPPLE_ID_K_GOLD = 19;
	public static final int SUPPLE_ID_HI_BLACK = 20;
	public static final int SUPPLE_ID_HI_YELLOW = 21;
	public static final int SUPPLE_ID_HI_MAGENTA = 22;
	public static final int SUPPLE_ID_HI_SILVER = 23;
	public static final int SUPPLE_ID_HI_GOLD = 24;
	public static final int SUPPLE_ID_Y_PINK = 25;
	public static final int SUPPLE_ID_Y_PLATINUM = 26;
	public static final int SUPPLE_ID_Y_MIRACLE = 27;
	public static final int SUPPLE_ID_VOL1_SPECIAL = 28;
	public static final int SUPPLE_ID_S_PINK = 29;
	public static final int SUPPLE_ID_S_PLATINUM = 30;
	public static final int SUPPLE_ID_S_MIRACLE = 31;
	public static final int SUPPLE_ID_H_PINK = 32;
	public static final int SUPPLE_ID_H_PLATINUM = 33;
	public static final int SUPPLE_ID_H_MIRACLE = 34;
	public static final int SUPPLE_ID_VOL2_SPECIAL = 35;
	public static final int SUPPLE_ID_K_PINK = 36;
	public static final int SUPPLE_ID_K_PLATINUM = 37;
	public static final int SUPPLE_ID_K_MIRACLE = 38;
	public static final int SUPPLE_ID_T_WHITE = 39;
	public static final int SUPPLE_ID_T_PURPLE = 40;
	public static final int SUPPLE_ID_T_CYAN = 41;
	public static final int SUPPLE_ID_T_SILVER = 42;
	public static final int SUPPLE_ID_T_GOLD = 43;
	public static final int SUPPLE_ID_SHU_BLACK = 44;
	public static final int SUPPLE_ID_SHU_YELLOW = 45;
	public static final int SUPPLE_ID_SHU_MAGENTA = 46;
	public static final int SUPPLE_ID_SHU_SILVER = 47;
	public static final int SUPPLE_ID_SHU_GOLD = 48;
	public static final int SUPPLE_ID_HA_WHITE = 49;
	public static final int SUPPLE_ID_HA_PURPLE = 50;
	public static final int SUPPLE_ID_HA_CYAN = 51;
	public static final int SUPPLE_ID_HA_SILVER = 52;
	public static final int SUPPLE_ID_HA_GOLD = 53;

	/**
	 * サプリメントID、属するキャラID、販売単位か。
	 */
	public enum Supplement {
		/**
		 * Short-form constants: the black or white base entry is not an addon and has no SKU,
		 * while the four colored entries are addons each tied to a SKU.
		 */
		YuukiBlack				(SUPPLE_ID_Y_BLACK, 		new Integer[]{ 0 }, false, null, R.drawable.suppli_black),
		YuukiYellow				(SUPPLE_ID_Y_YELLOW, 		new Integer[]{ 0 }, true, SKU_YUUKI_YELLOW, R.drawable.suppli_yellow),
		YuukiMagenta			(SUPPLE_ID_Y_MAGENTA, 		new Integer[]{ 0 }, true, SKU_YUUKI_MAGENTA, R.drawable.suppli_magenta),
		YuukiSilver				(SUPPLE_ID_Y_SILVER, 		new Integer[]{ 0 }, true, SKU_YUUKI_SILVER, R.drawable.suppli_silver),
		YuukiGold				(SUPPLE_ID_Y_GOLD, 			new Integer[]{ 0 }, true, SKU_YUUKI_GOLD, R.drawable.suppli_gold),

		SoushirouWhite			(SUPPLE_ID_S_WHITE, 		new Integer[]{ 1 }, false, null, R.drawable.suppli_white),
		SoushirouPurple			(SUPPLE_ID_S_PURPLE, 		new Integer[]{ 1 }, true, SKU_SOUSIROU_PURPLE, R.drawable.suppli_purple),
		SoushirouCyan			(SUPPLE_ID_S_CYAN, 			new Integer[]{ 1 }, true, SKU_SOUSIROU_CYAN, R.drawable.suppli_cyan),
		SoushirouSilver			(SUPPLE_ID_S_SILVER, 		new Integer[]{ 1 }, true, SKU_SOUSIROU_SILVER, R.drawable.suppli_silver),
		SoushirouGold			(SUPPLE_ID_S_GOLD, 			new Integer[]{ 1 }, true, SKU_SOUSIROU_GOLD, R.drawable.suppli_gold),

		HaruBlack				(SUPPLE_ID_H_BLACK, 		new Integer[]{ 2 }, false, null, R.drawable.suppli_black),
		HaruYellow				(SUPPLE_ID_H_YELLOW, 		new Integer[]{ 2 }, true, SKU_HARU_YELLOW, R.drawable.suppli_yellow),
		HaruMagenta				(SUPPLE_ID_H_MAGENTA, 		new Integer[]{ 2 }, true, SKU_HARU_MAGENTA, R.drawable.suppli_magenta),
		HaruSilver				(SUPPLE_ID_H_SILVER, 		new Integer[]{ 2 }, true, SKU_HARU_SILVER, R.drawable.suppli_silver),
		HaruGold				(SUPPLE_ID_H_GOLD, 			new Integer[]{ 2 }, true, SKU_HARU_GOLD, R.drawable.suppli_gold),

		KaedeWhite				(SUPPLE_ID_K_WHITE, 		new Integer[]{ 3 }, false, null, R.drawable.suppli_white),
		KaedePurple				(SUPPLE_ID_K_PURPLE, 		new Integer[]{ 3 }, true, SKU_KAEDE_PURPLE, R.drawable.suppli_purple),
		KaedeCyan				(SUPPLE_ID_K_CYAN, 			new Integer[]{ 3 }, true, SKU_KAEDE_CYAN, R.drawable.suppli_cyan),
		KaedeSilver				(SUPPLE_ID_K_SILVER, 		new Integer[]{ 3 }, true, SKU_KAEDE_SILVER, R.drawable.suppli_silver),
		KaedeGold				(SUPPLE_ID_K_GOLD, 			new Integer[]{ 3 }, true, SKU_KAEDE_GOLD, R.drawable.suppli_gold),

		HibikiBlack				(SUPPLE_ID_HI_BLACK, 		new Integer[]{ 4 }, false, null, R.drawable.suppli_black),
		HibikiYellow			(SUPPLE_ID_HI_YELLOW, 		new Integer[]{ 4 }, true, SKU_HIBIKI_YELLOW, R.drawable.suppli_yellow),
		HibikiMagenta			(SUPPLE_ID_HI_MAGENTA,		new Integer[]{ 4 }, true, SKU_HIBIKI_MAGENTA, R.drawable.suppli_magenta),
		HibikiSilver			(SUPPLE_ID_HI_SILVER, 		new Integer[]{ 4 }, true, SKU_HIBIKI_SILVER, R.drawable.suppli_silver),
		HibikiGold				(SUPPLE_ID_HI_GOLD, 		new Integer[]{ 4 }, true, SKU_HIBIKI_GOLD, R.drawable.suppli_gold),

		TaigaWhite				(SUPPLE_ID_T_WHITE, 		new Integer[]{ 5 }, false, null, R.drawable.suppli_white),
		TaigaPurple				(SUPPLE_ID_T_PURPLE, 		new Integer[]{ 5 }, true, SKU_TAIGA_PURPLE, R.drawable.suppli_purple),
		TaigaCyan				(SUPPLE_ID_T_CYAN, 			new Integer[]{ 5 }, true, SKU_TAIGA_CYAN, R.drawable.suppli_cyan),
		TaigaSilver				(SUPPLE_ID_T_SILVER, 		new Integer[]{ 5 }, true, SKU_TAIGA_SILVER, R.drawable.suppli_silver),
		TaigaGold				(SUPPLE_ID_T_GOLD, 			new Integer[]{ 5 }, true, SKU_TAIGA_GOLD, R.drawable.suppli_gold),

		ShuBlack				(SUPPLE_ID_SHU_BLACK, 		new Integer[]{ 6 }, false, null, R.drawable.suppli_black),
		ShuYellow				(SUPPLE_ID_SHU_YELLOW,		new Integer[]{ 6 }, true, SKU_SHU_YELLOW, R.drawable.suppli_yellow),
		ShuMagenta				(SUPPLE_ID_SHU_MAGENTA,		new Integer[]{ 6 }, true, SKU_SHU_MAGENTA, R.drawable.suppli_magenta),
		ShuSilver				(SUPPLE_ID_SHU_SILVER,		new Integer[]{ 6 }, true, SKU_SHU_SILVER, R.drawable.suppli_silver),
		ShuGold					(SUPPLE_ID_SHU_GOLD,		new Integer[]{ 6 }, true, SKU_SHU_GOLD, R.drawable.suppli_gold),

		HayatoWhite				(SUPPLE_ID_HA_WHITE, 		new Integer[]{ 7 }, false, null, R.drawable.suppli_white),
		HayatoPurple			(SUPPLE_ID_HA_PURPLE,		new Integer[]{ 7 }, true, SKU_HAYATO_PURPLE, R.drawable.suppli_purple),
		HayatoCyan				(SUPPLE_ID_HA_CYAN,			new Integer[]{ 7 }, true, SKU_HAYATO_CYAN, R.drawable.suppli_cyan),
		HayatoSilver			(SUPPLE_ID_HA_SILVER,		new Integer[]{ 7 }, true, SKU_HAYATO_SILVER, R.drawable.suppli_silver),
		HayatoGold				(SUPPLE_ID_HA_GOLD,			new Integer[]{ 7 }, true, SKU_HAYATO_GOLD, R.drawable.suppli_gold),

		/**
		 * Long-form constants add isSubpackage, needsSerialAuth and zipSplitCount; all of them are
		 * addons and subpackages, pink entries have no SKU and a split count of 1, platinum and
		 * miracle entries have a SKU and a split count of 2.
		 */
		YuukiPink				(SUPPLE_ID_Y_PINK			,new Integer[]{ 0 }, true, true, false, null, R.drawable.suppli_pink, 1),
		YuukiPlatinum			(SUPPLE_ID_Y_PLATINUM		,new Integer[]{ 0 }, true, true, false, SKU_YUUKI_PLATINUM, R.drawable.suppli_platinum, 2),
		YuukiMiracle			(SUPPLE_ID_Y_MIRACLE		,new Integer[]{ 0 }, true, true, false, SKU_YUUKI_MIRACLE, R.drawable.suppli_miracle, 2),

		SoushirouPink			(SUPPLE_ID_S_PINK			,new Integer[]{ 1 }, true, true, false, null, R.drawable.suppli_pink, 1),
		SoushirouPlatinum		(SUPPLE_ID_S_PLATINUM		,new Integer[]{ 1 }, true, true, false, SKU_SOUSIROU_PLATINUM, R.drawable.suppli_platinum, 2),
		SoushirouMiracle		(SUPPLE_ID_S_MIRACLE		,new Integer[]{ 1 }, true, true, false, SKU_SOUSIROU_MIRACLE, R.drawable.suppli_miracle, 2),

		/**
		 * The two special entries each list two character ids and are the only constants with
		 * needsSerialAuth set, so getSupplementsByCharaId returns them for either character.
		 */
		Vol1Special				(SUPPLE_ID_VOL1_SPECIAL,	new Integer[]{ 0, 1 }, true, true, true, null, R.drawable.suppli_special, 1),

		HaruPink				(SUPPLE_ID_H_PINK			,new Integer[]{ 2 }, true, true, false, null, R.drawable.suppli_pink, 1),
		HaruPlatinum			(SUPPLE_ID_H_PLATINUM		,new Integer[]{ 2 }, true, true, false, SKU_HARU_PLATINUM, R.drawable.suppli_platinum, 2),
		HaruMiracle				(SUPPLE_ID_H_MIRACLE		,new Integer[]{ 2 }, true, true, false, SKU_HARU_MIRACLE, R.drawable.suppli_miracle, 2),

		KaedePink				(SUPPLE_ID_K_PINK			,new Integer[]{ 3 }, true, true, false, null, R.drawable.suppli_pink, 1),
		KaedePlatinum			(SUPPLE_ID_K_PLATINUM		,new Integer[]{ 3 }, true, true, false, SKU_KAEDE_PLATINUM, R.drawable.suppli_platinum, 2),
		KaedeMiracle			(SUPPLE_ID_K_MIRACLE		,new Integer[]{ 3 }, true, true, false, SKU_KAEDE_MIRACLE, R.drawable.suppli_miracle, 2),

		Vol2Special				(SUPPLE_ID_VOL2_SPECIAL,	new Integer[]{ 2, 3 }, true, true, true, null, R.drawable.suppli_special, 1);

		/**
		 * Declaration order differs from id order (TaigaWhite with id 39 is declared before
		 * YuukiPink with id 25), so lookups must go through this id and never through ordinal().
		 */
		private final int id;
		/**
		 * Each constant owns its array; getCharaIds returns a list over a copy so callers cannot
		 * change it.
		 */
		private final Integer[] charaIds;
		private final boolean isAddon;
		private final boolean isSubpackage;
		private final boolean needsSerialAuth;
		private final String skuProductId;
		private final int normalResrc;
		/**
		 * Number of zip parts for the subpackage download; 0 for every short-form constant.
		 */
		private final int zipSplitCount;

		private Supplement(int id, Integer[] charaIds, boolean isAddon, String skuProductId, int normalResrc) {
			// The short form sets isSubpackage and needsSerialAuth to false and zipSplitCount to
			// 0, so such constants never trigger the subpackage check in canPlay.
			this(id, charaIds, isAddon, false, false, skuProductId, normalResrc, 0);
		}

		private Supplement(int id, Integer[] charaIds, boolean isAddon, boolean isSubpackage, boolean needsSerialAuth, String skuProductId, int normalResrc, int zipSplitCount) {
			this.id = id;
			this.charaIds = charaIds;
			this.isAddon = isAddon;
			this.isSubpackage = isSubpackage;
			this.needsSerialAuth = needsSerialAuth;
			this.skuProductId = skuProductId;
			this.normalResrc = normalResrc;
			this.zipSplitCount = zipSplitCount;
		}

		public int getId(){
			return this.id;
		}

		public boolean isAddon(){
			return this.isAddon;
		}

		public boolean isSubpackage(){
			return this.isSubpackage;
		}

		public boolean needsSerialAuth(){
			return this.needsSerialAuth;
		}

		public String getSkuProductId(){
			return this.skuProductId;
		}

		public boolean needsPurchase(){
			// Purchase depends only on a non-null SKU, not on isAddon: pink and special entries
			// are addons yet report false here.
			return this.skuProductId != null;
		}

		/**
		 * このSupplementが必要とするリソース(画像等)を示すリソースIDを返す.
		 * @return リソースID
		 */
		public int getNormalResrc(){
			return this.normalResrc;
		}

		/**
		 * 説明を返します.
		 * @param ctx コンテキスト
		 * @return supplement_info.propertiesに格納されている該当サプリの説明
		 */
		public String getDescription(Context ctx){
			// The properties are reloaded from the raw resource on every call; the key is the
			// prefix plus the numeric id, e.g. supplement_description_28 for Vol1Special, and an
			// absent key yields null.
			Properties prop = Common.loadProperties(ctx.getApplicationContext(), R.raw.supplement_info);
			return (String) prop.get("supplement_description_" + this.getId());
		}

		/**
		 * ボイスキャラクターIDを複数つけることができます。
		 * @return ボイスキャラクターID
		 */
		public List<Integer> getCharaIds(){
			// Arrays.asList over the clone gives a fixed-size list: set changes only the copy,
			// while add or remove throw UnsupportedOperationException.
			return Arrays.asList(this.charaIds.clone());
		}

		public int getZipSplitCount(){
			return this.zipSplitCount;
		}

		public boolean canPlay(Context context, Characters.Character character) {
			Preference pref = new Preference(context);
			// Three conditions must all hold: the character's volume is 1 or has been downloaded,
			// the SKU is null or purchased, and the entry is not a subpackage or its subpackage
			// for that volume has been downloaded. For example, YuukiBlack for a volume 1
			// character passes all three without consulting any download or purchase flag.
			return ((character.getVolId() == 1 || pref.hasDownloaded(character.getVolId())) && (!this.needsPurchase() || pref.hasPurchase(this.skuProductId)))
					&& (!this.isSubpackage || pref.hasDownloadedSubpackage(character.getVolId(), this.id));
		}

		public ArrayList<Voices.Voice> getVoices(Characters.Character character){
			// Voices are selected by this supplement's id together with the character's id, so the
			// same supplement yields different voices per character.
			return Voices.getVoices(this.getId(), character.getId());
		}

		public Voices.Voice getRandomVoice(Context context, Characters.Character chracter){
			ArrayList<Voices.Voice> voices = this.getVoices(chracter);
			// Math.random() is below 1, so rand falls in 0 to 9999 inclusive.
			int rand = (int)(Math.random() * 10000);

			// With 4 voices and rand 6, the index is 6 % 4 = 2; an empty voice list makes the
			// modulo throw ArithmeticException.
			int randIndex = rand % voices.size();
			Voices.Voice voice = voices.get(randIndex);

			Preference pref = new Preference(context);
			// Only one retry is made, moving to the next index with wraparound: with 4 voices and
			// index 3 repeating, it becomes (rand + 1) % 4 = 0; with a single voice the same voice
			// is returned again.
			if(pref.getLastVoiceId() == voice.getNo()){
				randIndex = (rand + 1) % voices.size();
				voice = voices.get(randIndex);
			}

			// The chosen number is stored so the next call, even for another supplement, can avoid
			// repeating it.
			pref.setLastVoiceId(voice.getNo());
			return voice;
		}
	}

	/**
	 * @param id
	 * @return idを含有するSupplementを持つリスト。(ソートなし)
	 */
	public static ArrayList<Supplement> getSupplementsByCharaId(int id){
		// Entries appear in declaration order; a character id matching no constant gives an empty
		// list.
		ArrayList<Supplement> ret = new ArrayList<Supplement>();
		for(Supplement suppli: Supplement.values()){
			// contains boxes the int id and compares with equals, so a special entry matches both
			// of its character ids.
			if(suppli.getCharaIds().contains(id)){
				ret.add(suppli);
			}
		}

		return ret;
	}

	/**
	 * @param id
	 * @return 該当するSupplement (該当なしの場合はYuukiBlack)
	 */
	public static Supplement getSupplement(int id){
		// Linear scan over the declared constants comparing the numeric id, not the ordinal.
		for(Supplement suppli: Supplement.values()){
			if(id == suppli.getId()){
				return suppli;
			}
		}

		// An unknown id returns the same constant as id 0, so callers cannot tell a miss from a
		// real YuukiBlack lookup.
		return Supplement.YuukiBlack;
	}

	/**
	 * @return isAddon()がtrueであるところのgetSkuProductId()を全て返します。
	 */
	public static ArrayList<String> getAllSkuProductId(){
		ArrayList<String> skuList = new ArrayList<String>();
		for(Supplement s: Supplement.values()){
			// Pink and special entries are addons with a null SKU, so the returned list contains
			// null elements alongside the SKU strings.
			if(s.isAddon()){
				skuList.add(s.getSkuProductId());
			}
		}

		return skuList;
	}
}
