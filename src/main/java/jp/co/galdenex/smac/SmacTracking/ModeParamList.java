/*
 * An ArrayList of HTTP name/value pairs, pre-sized by the caller, that keeps its SmacUtils owner
 * and always starts with the pair mode=1.
 */
package jp.co.galdenex.smac.SmacTracking;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 動作モード別リクエストパラメータリストクラス
 *
 */
class ModeParamList extends ArrayList<NameValuePair> {
    private static final long serialVersionUID = -2210805557550155321L;
    final SmacUtils owner;

    ModeParamList(SmacUtils util, int capacity) {
        super(capacity);
        owner = util;
        add(new BasicNameValuePair("mode","1"));
    }

}
