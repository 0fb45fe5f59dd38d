/*
 * Defines the six supported volumes and, for each one, its title, cast and tab-layout resources,
 * its character list, its purchasable supplements and the SKU product IDs derived from those
 * supplements. The Volume enum constructor picks resources by ID and loads characters once, when
 * the enum is initialized. getVolume resolves an ID to a Volume and falls back to Volume1.
 * getShopItems builds a fresh list per call, and both SKU methods filter that list, so all three
 * share the same item order.
 */
package jp.co.mitenex.voicesupplement.entity;

import java.util.ArrayList;

import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.entity.Characters.Character;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;

/*
 * 本アプリケーションがサポートする各Volumeの情報をまとめたクラス.
 *
 * Volumeの情報は本クラスを通じて一元管理し、
 * 各Actvityクラスはここから得た情報に従って動作する.
 */
public class Volumes {

    // ----- Volumeの数とIDの定義
    public static final int VOL_ID_1 = 1;
    /**
     * IDs run 1 to 6 with no gaps. A new ID needs a case in the constructor switch and in
     * getShopItems; otherwise it gets volume 1 resources and an empty shop list.
     */
    public static final int VOL_ID_2 = 2;
    public static final int VOL_ID_3 = 3;
    public static final int VOL_ID_4 = 4;
    public static final int VOL_ID_5 = 5;
    public static final int VOL_ID_6 = 6;


    // ----- 各巻の情報
    public enum Volume {

        // ※ 各IDは1から連番で1ずつ加算されている
        Volume1(VOL_ID_1),
        Volume2(VOL_ID_2),
        Volume3(VOL_ID_3),
        Volume4(VOL_ID_4),
        Volume5(VOL_ID_5),
        Volume6(VOL_ID_6);

        // ----- 各Volumeの情報をメンバ変数に持つ
        private int id; // Volume ID
        /**
         * All three resource fields hold Android R constants, not the strings or layouts
         * themselves.
         */
        private int titleResrc; // Volumeのタイトル文字列リソース
        private int castResrc; // キャスト名リストの文字列リソース
        private int tabLayoutResrc; // Volumeのタブレイアウトリソース
        private ArrayList<Character> characters; // このVolumeに登場するキャラクタ情報

        // テンプレートとなるコンストラクタ
        Volume(int id) {
            this.id = id;

            // VOL_ID_1 has no case of its own, so the default branch serves it and any unmatched
            // ID. Even volumes (2, 4, 6) use v2_inflate_tab_layout and odd volumes (1, 3, 5) use
            // inflate_tab_layout.
            switch (id) {
                case VOL_ID_2:
                    this.titleResrc = R.string.v2_package_title;
                    this.castResrc = R.string.v2_package_cast;
                    this.tabLayoutResrc = R.layout.v2_inflate_tab_layout;
                    break;
                case VOL_ID_3:
                    this.titleResrc = R.string.v3_package_title;
                    this.castResrc = R.string.v3_package_cast;
                    this.tabLayoutResrc = R.layout.inflate_tab_layout;
                    break;
                case VOL_ID_4:
                    this.titleResrc = R.string.v4_package_title;
                    this.castResrc = R.string.v4_package_cast;
                    this.tabLayoutResrc = R.layout.v2_inflate_tab_layout;
                    break;
                case VOL_ID_5:
                    this.titleResrc = R.string.v5_package_title;
                    this.castResrc = R.string.v5_package_cast;
                    this.tabLayoutResrc = R.layout.inflate_tab_layout;
                    break;
                case VOL_ID_6:
                    this.titleResrc = R.string.v6_package_title;
                    this.castResrc = R.string.v6_package_cast;
                    this.tabLayoutResrc = R.layout.v2_inflate_tab_layout;
                    break;
                default: // 1巻も含む
                    this.titleResrc = R.string.v1_package_title;
                    this.castResrc = R.string.v1_package_cast;
                    this.tabLayoutResrc = R.layout.inflate_tab_layout;
                    break;
            }

            // This runs once per constant while the enum initializes, so Characters must already
            // be usable by then.
            this.characters = Characters.getCharactersByVolume(id); // Characters定義を流用
        }

        /*
         * 各種Getterメソッド
         */

        public int getId() {
            return this.id;
        }

        public int getTitleResrc() {
            return this.titleResrc;
        }

        public int getCastResrc() {
            return this.castResrc;
        }

        /**
         * The stored list itself is returned, so any change a caller makes to it is seen by every
         * later caller for this volume.
         */
        public ArrayList<Character> getCharacters() {
            return this.characters;
        }

        /*
         * Volumeのタブレイアウトリソース
         */
        public int getTabLayoutResrc() {
            return this.tabLayoutResrc;
        }

    }

    // ----- 各種静的メソッド

    /*
     * Volume ID を指定し、対応するVolumeクラスを返す
     */
    public static Volume getVolume(int id) {
        // Volumeごとに処理を行う
        for (Volume vol : Volume.values()) {
            // This is a linear scan over all constants. For example, getVolume(4) returns Volume4,
            // while getVolume(0) or getVolume(7) matches nothing and reaches the Volume1 fallback.
            if (vol.getId() == id) {
                return vol;
            }
        }
        return Volume.Volume1; // 指定巻が不明の場合は無条件で1巻
    }

    /*
     * Volume ID を指定し、対応するVolumeで購入可能なSupplementの一覧を返す
     */
    public static ArrayList<Supplement> getShopItems(int id) {
        // A new list is built on each call, so callers may change it without affecting others.
        ArrayList<Supplement> shopItems = new ArrayList<>();

        // There is no default case, so an unknown ID such as 0 or 7 yields an empty list, unlike
        // getVolume, which falls back to volume 1. Volumes 1 and 2 add 15 items each (14 plus a
        // special); volumes 3 to 6 add 4 each.
        switch (id) {
            case VOL_ID_1:
                shopItems.add(Supplement.YuukiPink);
                shopItems.add(Supplement.SoushirouPink);
                shopItems.add(Supplement.YuukiYellow);
                shopItems.add(Supplement.SoushirouPurple);
                shopItems.add(Supplement.YuukiMagenta);
                shopItems.add(Supplement.SoushirouCyan);
                shopItems.add(Supplement.YuukiSilver);
                shopItems.add(Supplement.SoushirouSilver);
                shopItems.add(Supplement.YuukiGold);
                shopItems.add(Supplement.SoushirouGold);
                shopItems.add(Supplement.YuukiPlatinum);
                shopItems.add(Supplement.SoushirouPlatinum);
                shopItems.add(Supplement.YuukiMiracle);
                shopItems.add(Supplement.SoushirouMiracle);
                shopItems.add(Supplement.Vol1Special);
                break;
            case VOL_ID_2:
                shopItems.add(Supplement.HaruPink);
                shopItems.add(Supplement.KaedePink);
                shopItems.add(Supplement.HaruYellow);
                shopItems.add(Supplement.KaedePurple);
                shopItems.add(Supplement.HaruMagenta);
                shopItems.add(Supplement.KaedeCyan);
                shopItems.add(Supplement.HaruSilver);
                shopItems.add(Supplement.KaedeSilver);
                shopItems.add(Supplement.HaruGold);
                shopItems.add(Supplement.KaedeGold);
                shopItems.add(Supplement.HaruPlatinum);
                shopItems.add(Supplement.KaedePlatinum);
                shopItems.add(Supplement.HaruMiracle);
                shopItems.add(Supplement.KaedeMiracle);
                shopItems.add(Supplement.Vol2Special);
                break;
            case VOL_ID_3:
                shopItems.add(Supplement.HibikiYellow);
                shopItems.add(Supplement.HibikiMagenta);
                shopItems.add(Supplement.HibikiSilver);
                shopItems.add(Supplement.HibikiGold);
                break;
            case VOL_ID_4:
                shopItems.add(Supplement.TaigaPurple);
                shopItems.add(Supplement.TaigaCyan);
                shopItems.add(Supplement.TaigaSilver);
                shopItems.add(Supplement.TaigaGold);
                break;
            case VOL_ID_5:
                shopItems.add(Supplement.ShuYellow);
                shopItems.add(Supplement.ShuMagenta);
                shopItems.add(Supplement.ShuSilver);
                shopItems.add(Supplement.ShuGold);
                break;
            case VOL_ID_6:
                shopItems.add(Supplement.HayatoPurple);
                shopItems.add(Supplement.HayatoCyan);
                shopItems.add(Supplement.HayatoSilver);
                shopItems.add(Supplement.HayatoGold);
                break;
        }
        return shopItems;
    }

    /*
     * Volume ID を指定し、対応するVolumeのSkuProductIdのみのArrayListを返す
     */
    public static ArrayList<String> getSkuProductIds(int id) {
        // Shop order is kept, and an unknown ID gives an empty result.
        ArrayList<Supplement> items = getShopItems(id);
        ArrayList<String> skuProductIds = new ArrayList<>();

        for (Supplement item : items) {
            // Only add-on items with a non-null SKU product ID are kept. For example, a volume
            // with 15 shop items returns fewer IDs when some items are not add-ons.
            if (item.isAddon() && item.getSkuProductId() != null) {
                skuProductIds.add(item.getSkuProductId());
            }
        }
        return skuProductIds;
    }

    /*
     * Volume ID を指定し、対応するVolumeのうちでアプリマート販売されているSkuProductIdだけのArrayListを返す
     */
    public static ArrayList<String> getAppmartSkuProductIds(int id) {
        ArrayList<Supplement> items = getShopItems(id);
        ArrayList<String> skuProductIds = new ArrayList<>();

        for (Supplement item : items) {
            // This keeps add-on items whose split count is anything but 1, so a count of 0 or 3 is
            // kept and a count of 1 is dropped. The SKU ID is added as returned, without the null
            // test used in getSkuProductIds.
            if (item.isAddon() && item.getZipSplitCount() != 1) {
                skuProductIds.add(item.getSkuProductId());
            }
        }
        return skuProductIds;
    }
}
