/*
 * Lets the user pick a feedback topic from a dialog and then opens a mail app with a prefilled
 * message. open() lists the localized mTopics, and the chosen index goes to send(). send() builds
 * a mailto ACTION_SENDTO intent, adds the optional Cc and Bcc lists, and fills the subject and
 * body from the topic tag plus device and app details. mTopics and mTopicTags are parallel arrays,
 * so an entry's position links the label shown to the English tag used in the subject.
 */
package jp.co.mitenex.voicesupplement.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.co.mitenex.android.voicesupplement.R;

public class Feedbacker {

    private Context mContext;
    private PackageManager mPackageManager;
    private String mToRecipient;
    private String[] mCcRecipients;
    private String[] mBccRecipients;
    private CharSequence[] mTopics;
    private String[] mTopicTags;

    public Feedbacker(Context ctx, String toRecipient) {
        mContext = ctx;
        mToRecipient = toRecipient;
        // Taken from the application context and used later for the app name and version.
        mPackageManager = mContext.getApplicationContext().getPackageManager();
        mTopics = new CharSequence[6];
        mTopics[0] = mContext.getResources().getString(R.string.feedback_topics_question);
        mTopics[1] = mContext.getResources().getString(R.string.feedback_topics_request);
        mTopics[2] = mContext.getResources().getString(R.string.feedback_topics_bugreport);
        mTopics[3] = mContext.getResources().getString(R.string.feedback_topics_media);
        mTopics[4] = mContext.getResources().getString(R.string.feedback_topics_business);
        mTopics[5] = mContext.getResources().getString(R.string.feedback_topics_other);
        // Kept in the same order as mTopics. Adding a topic needs an entry at the same index in
        // both six-element arrays.
        mTopicTags = new String[6];
        mTopicTags[0] = "Question";
        mTopicTags[1] = "Request";
        mTopicTags[2] = "Bug Report";
        mTopicTags[3] = "Media";
        mTopicTags[4] = "Business";
        mTopicTags[5] = "Other";
    }

    public void setCcRecipients(String... addresses) {
        // Cloned so that later changes to the caller's array do not alter the recipients.
        mCcRecipients = addresses.clone();
    }

    public void setBccRecipients(String... addresses) {
        mBccRecipients = addresses.clone();
    }

    public void open() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.feedback_topics_title);
        // The item index passed to onClick matches the array index, so it goes straight to send().
        builder.setItems(mTopics, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                send(which);
            }
        });
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * topic must be 0 to 5, since it indexes mTopicTags. The Cc and Bcc extras are added only when
     * they have been set.
     */
    public void send(int topic) {
        Uri uri;
        Intent intent;
        uri = Uri.parse("mailto:" + mToRecipient);
        intent = new Intent(Intent.ACTION_SENDTO, uri);

        // Cc 指定アドレス
        if (mCcRecipients != null)
            intent.putExtra(Intent.EXTRA_CC, mCcRecipients);

        // Bcc 指定アドレス
        if (mBccRecipients != null)
            intent.putExtra(Intent.EXTRA_BCC, mBccRecipients);

        intent.putExtra(Intent.EXTRA_SUBJECT, getMessageSubject(topic)); // + 件名
        intent.putExtra(Intent.EXTRA_TEXT, getMessageBody()); // + 本文

        // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
        // from another context requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    // メール件名(アプリ名, トピック)
    private String getMessageSubject(int topic) {
        // For topic 2 this gives "<app name>: Bug Report".
        return String.format("%s: %s", getAppName(), mTopicTags[topic]);
    }

    // メール本文(自由記述,端末名, OSバージョン, アプリ名およびバージョン)
    private String getMessageBody() {
        // The three leading newlines leave room at the top for the user's own text before the
        // device details.
        return String.format("\n\n\nDevice:\n%s\n\nAndroid OS:\n%s\n\nApp:\n%s %s",
                getDevice(), getOSVersion(), getAppName(), getAppVersion());
    }

    // 端末の名称を取得
    private String getDevice() {
        return android.os.Build.MODEL + ", " + android.os.Build.BRAND;
    }

    // OSのバージョンを取得
    private String getOSVersion() {
        // CODENAME is "REL" on release builds, followed here by the release number.
        return android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.RELEASE;
    }

    // アプリケーション名を取得
    private String getAppName() {
        // Falls back to "(unknown)" if the package lookup fails.
        String name = "(unknown)";
        ApplicationInfo appInfo;
        try {
            appInfo = mPackageManager.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
        name = mPackageManager.getApplicationLabel(appInfo).toString();
        return name;
    }

    // アプリケーションのバージョンを取得
    private String getAppVersion() {
        // Falls back to "(unknown)" if the package lookup fails; otherwise it returns the same
        // versionName that VersionUpdater checks.
        String version = "(unknown)";
        PackageInfo pInfo;
        try {
            pInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        version = pInfo.versionName;
        return version;
    }
}
