/*
 * Defines the fixed set of characters as an enum. Each one binds an id, a volume number, int
 * constants for its name, property, shop frame and shop icon, the supplements of that character,
 * and a drawable for each facial expression. The static helpers look characters up by volume or by
 * id, scanning values() in declaration order.
 */
package jp.co.mitenex.voicesupplement.entity;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.mitenex.android.voicesupplement.R;

public class Characters {
	public static final int CHARA_ID_YUUKI = 0;
	public static final int CHARA_ID_SOUSHIROU = 1;
	public static final int CHARA_ID_HARU = 2;
	public static final int CHARA_ID_KAEDE = 3;
	public static final int CHARA_ID_HIBIKI = 4;
	public static final int CHARA_ID_TAIGA = 5;
	public static final int CHARA_ID_SHU = 6;
	public static final int CHARA_ID_HAYATO = 7;

	public enum Face {
		Normal, Laughing, Smile, Care, Provocation;
	}

	/**
	 * Constructor arguments go in the order id, volume, name, property, shop frame, shop icon. The
	 * supplement list and face map are derived from the id during construction. Volumes 1 and 2
	 * each hold two characters; volumes 3 to 6 hold one each.
	 */
	public static enum Character {
		Yuuki(CHARA_ID_YUUKI, 1, R.string.name_yuuki, R.raw.yuuki,
				R.drawable.shop_frame_pink, R.drawable.shop_icon_yuki), Soushirou(
				CHARA_ID_SOUSHIROU, 1, R.string.name_soushirou,
				R.raw.soushirou, R.drawable.shop_frame_yellow,
				R.drawable.shop_icon_soushiro), Haru(CHARA_ID_HARU, 2,
				R.string.name_haru, R.raw.haru, R.drawable.shop_frame_blue,
				R.drawable.shop_icon_haru), Kaede(CHARA_ID_KAEDE, 2,
				R.string.name_kaede, R.raw.kaede, R.drawable.shop_frame_green,
				R.drawable.shop_icon_kaede),

		Hibiki(CHARA_ID_HIBIKI, 3, R.string.name_hibiki, R.raw.hibiki,
				R.drawable.shop_frame_pink, R.drawable.shop_icon_hibiki),

		Taiga(CHARA_ID_TAIGA, 4, R.string.name_taiga, R.raw.taiga,
				R.drawable.shop_frame_yellow, R.drawable.shop_icon_taiga),

		Shu(CHARA_ID_SHU, 5, R.string.name_shu, R.raw.shu,
				R.drawable.shop_frame_blue, R.drawable.shop_icon_shu),

		Hayato(CHARA_ID_HAYATO, 6, R.string.name_hayato, R.raw.hayato,
				R.drawable.shop_frame_green, R.drawable.shop_icon_hayato);

		private final int id;
		private final int volId;
		private final int nameResrc;
		private final int propertyResrc;
		private final int shopFrameResrc;
		private final int shopIconResrc;
		private final ArrayList<Supplements.Supplement> supplements;
		private final HashMap<Face, Integer> faceResrcMap;

		private Character(int _id, int _volId, int _nameResrc,
				int _propatyResrc, int _shopFrameResrc, int _shopIconResrc) {
			this.id = _id;
			this.volId = _volId;
			this.nameResrc = _nameResrc;
			this.propertyResrc = _propatyResrc;
			this.shopFrameResrc = _shopFrameResrc;
			this.shopIconResrc = _shopIconResrc;
			// This runs while the enum constants are being created.
			// Supplements.getSupplementsByCharaId is therefore called once per character during
			// class initialization, and the list it returns is then fixed.
			this.supplements = Supplements.getSupplementsByCharaId(_id);
			this.faceResrcMap = initFaceresrcMap(_id);
		}

		/**
		 * Picks the five face drawables whose numeric suffix equals the character id. For example,
		 * CHARA_ID_TAIGA (5) gets face_normal_5 through face_provocation_5.
		 */
		private HashMap<Face, Integer> initFaceresrcMap(int id) {
			HashMap<Face, Integer> ret = new HashMap<Face, Integer>();

			switch (id) {
			case CHARA_ID_YUUKI:
				ret.put(Face.Normal, R.drawable.face_normal_0);
				ret.put(Face.Laughing, R.drawable.face_laughing_0);
				ret.put(Face.Smile, R.drawable.face_smile_0);
				ret.put(Face.Care, R.drawable.face_care_0);
				ret.put(Face.Provocation, R.drawable.face_provocation_0);
				break;
			case CHARA_ID_SOUSHIROU:
				ret.put(Face.Normal, R.drawable.face_normal_1);
				ret.put(Face.Laughing, R.drawable.face_laughing_1);
				ret.put(Face.Smile, R.drawable.face_smile_1);
				ret.put(Face.Care, R.drawable.face_care_1);
				ret.put(Face.Provocation, R.drawable.face_provocation_1);
				break;
			case CHARA_ID_HARU:
				ret.put(Face.Normal, R.drawable.face_normal_2);
				ret.put(Face.Laughing, R.drawable.face_laughing_2);
				ret.put(Face.Smile, R.drawable.face_smile_2);
				ret.put(Face.Care, R.drawable.face_care_2);
				ret.put(Face.Provocation, R.drawable.face_provocation_2);
				break;
			case CHARA_ID_KAEDE:
				ret.put(Face.Normal, R.drawable.face_normal_3);
				ret.put(Face.Laughing, R.drawable.face_laughing_3);
				ret.put(Face.Smile, R.drawable.face_smile_3);
				ret.put(Face.Care, R.drawable.face_care_3);
				ret.put(Face.Provocation, R.drawable.face_provocation_3);
				break;
			case CHARA_ID_HIBIKI:
				ret.put(Face.Normal, R.drawable.face_normal_4);
				ret.put(Face.Laughing, R.drawable.face_laughing_4);
				ret.put(Face.Smile, R.drawable.face_smile_4);
				ret.put(Face.Care, R.drawable.face_care_4);
				ret.put(Face.Provocation, R.drawable.face_provocation_4);
				break;
			case CHARA_ID_TAIGA:
				ret.put(Face.Normal, R.drawable.face_normal_5);
				ret.put(Face.Laughing, R.drawable.face_laughing_5);
				ret.put(Face.Smile, R.drawable.face_smile_5);
				ret.put(Face.Care, R.drawable.face_care_5);
				ret.put(Face.Provocation, R.drawable.face_provocation_5);
				break;
			case CHARA_ID_SHU:
				ret.put(Face.Normal, R.drawable.face_normal_6);
				ret.put(Face.Laughing, R.drawable.face_laughing_6);
				ret.put(Face.Smile, R.drawable.face_smile_6);
				ret.put(Face.Care, R.drawable.face_care_6);
				ret.put(Face.Provocation, R.drawable.face_provocation_6);
				break;
			case CHARA_ID_HAYATO:
				ret.put(Face.Normal, R.drawable.face_normal_7);
				ret.put(Face.Laughing, R.drawable.face_laughing_7);
				ret.put(Face.Smile, R.drawable.face_smile_7);
				ret.put(Face.Care, R.drawable.face_care_7);
				ret.put(Face.Provocation, R.drawable.face_provocation_7);
				break;
			// All eight declared ids have a case, so only an id outside them reaches here, and
			// that leaves the map empty.
			default:

			}

			return ret;
		}

		public int getId() {
			return id;
		}

		public int getVolId() {
			return volId;
		}

		public int getNameResrc() {
			return nameResrc;
		}

		public int getPropertyResrc() {
			return propertyResrc;
		}

		public int getShopFrameResrc() {
			return shopFrameResrc;
		}

		public int getShopIconResrc() {
			return shopIconResrc;
		}

		public ArrayList<Supplements.Supplement> getSupplements() {
			// ArrayList.clone is shallow: callers can add or remove entries without touching this
			// character's list, but the Supplement elements themselves are shared.
			return (ArrayList<Supplements.Supplement>) supplements.clone();
		}

		public HashMap<Face, Integer> getFaceResrcMap() {
			// Returns the live map, so a caller's changes are seen by every later getFaceResrcId
			// call.
			return faceResrcMap;
		}

		public int getFaceResrcId(Face face) {
			// The Integer is unboxed, so a face absent from the map yields null and throws
			// NullPointerException.
			return faceResrcMap.get(face);
		}
	}

	/**
	 * Linear scan in declaration order. Vol 1 gives [Yuuki, Soushirou], vol 2 gives [Haru, Kaede],
	 * and a volume with no characters gives an empty list rather than null.
	 */
	public static ArrayList<Character> getCharactersByVolume(int vol) {
		ArrayList<Character> ret = new ArrayList<Characters.Character>();
		for (Character chara : Character.values()) {
			if (vol == chara.getVolId()) {
				ret.add(chara);
			}
		}
		return ret;
	}

	/**
	 * An unknown id falls back to Yuuki (99 gives Yuuki), so this never returns null, and
	 * Preference.getCharacter inherits that.
	 */
	public static Character getCharacter(int charaId) {
		for (Character chara : Character.values()) {
			if (charaId == chara.getId()) {
				return chara;
			}
		}
		return Character.Yuuki;
	}
}
