/*
 * An ArrayList of HTTP name/value pairs that starts empty with the given capacity and keeps a
 * reference to its SmacUtils owner.
 */
package jp.co.galdenex.smac.SmacTracking;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * リクエストパラメータリストクラス
 *
 */
class ParamList extends ArrayList<NameValuePair> {
    private static final long serialVersionUID = 7825567028420910212L;

    final SmacUtils owner;

    ParamList(SmacUtils util, int capacity) {
        super(capacity);
        owner = util;
    }

}
