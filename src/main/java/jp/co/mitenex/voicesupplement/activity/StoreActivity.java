/*
 * Shows the shop list of supplements for the current volume and handles purchase, download and
 * serial-code unlocking for each row. onCreate builds the layout, the header and the adapter, then
 * setupBilling always starts Google Play setup, and starts the Appmart helper only when the
 * installer is not the Play Store. Each setup callback sets its done flag, and queryInventoryAsync
 * does nothing until both flags are true. Inventory and purchase results are written to pref and
 * mInventory, and each completion calls notifyDataSetChanged so ShopAdapter.getView re-reads that
 * state. onClick chooses between billing, download and serial authentication from the same
 * supplement flags that getView uses to draw the row.
 */
package jp.co.mitenex.voicesupplement.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AndroidException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dorlatro.sdk.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.galdenex.smac.SmacTracking.SmacTracking;
import jp.co.mitenex.android.voicesupplement.R;
import jp.co.mitenex.voicesupplement.common.Common;
import jp.co.mitenex.voicesupplement.entity.Characters;
import jp.co.mitenex.voicesupplement.entity.Supplements.Supplement;
import jp.co.mitenex.voicesupplement.entity.Volumes;
import jp.co.mitenex.voicesupplement.iab.app_mart.AppmartHelper;
import jp.co.mitenex.voicesupplement.iab.google.play.IabHelper;
import jp.co.mitenex.voicesupplement.iab.util.IInventory;
import jp.co.mitenex.voicesupplement.iab.util.IPurchase;
import jp.co.mitenex.voicesupplement.iab.util.IResult;
import jp.co.mitenex.voicesupplement.iab.util.ISkuDetails;
import jp.co.mitenex.voicesupplement.iab.util.OnIabPurchaseFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.OnIabSetupFinishedListener;
import jp.co.mitenex.voicesupplement.iab.util.QueryInventoryFinishedListener;
import jp.co.mitenex.voicesupplement.task.DownloadAsyncTask;
import jp.co.mitenex.voicesupplement.task.DownloadTaskHandler;
import jp.co.mitenex.voicesupplement.task.SerialAuthDownloadTask;

/**
 * Acts as the click listener for each row's buy button and as the item-click listener of the list.
 * Row clicks do nothing, because the adapter disables every item.
 */
public class StoreActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener{
    private IabHelper mBillingHelper;
    /**
     * Stays null when the app came from the Play Store or when Appmart setup failed.
     * requestBilling and queryInventoryAsync branch on this null.
     */
    private AppmartHelper mAppmartHelper;
    /**
     * Replaced as a whole by updateListView. The adapter reads this field on every call, so it
     * must be followed by notifyDataSetChanged.
     */
    private List<Supplement> suppleList=new ArrayList<Supplement>();
    private ListView listView;
    private ShopAdapter adapter;
    /**
     * Null until an inventory query succeeds. Until then getView shows a loading text for rows
     * without an embedded description.
     */
    private IInventory mInventory;
    /**
     * The two flags together gate queryInventoryAsync. Each is set in its setup callback whatever
     * the result, and both are reset in tearDownBilling.
     */
    private boolean googlePlaySetUpDone = false;
    private boolean appmartSetUpDone = false;

    /**
     * Filled at the start of setupBilling, before any callback can run. Both inventory listeners
     * iterate over it.
     */
    private ArrayList<String> allSkuIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView looks up the list, and setAdapter must run before
        // updateListView calls notifyDataSetChanged. Billing starts last, once the adapter exists
        // to be refreshed.
        setContentView();
        findView();
        setAdapter();
        updateListView();
        addInflateTabView();
        setupBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes both helpers and clears the flags, so no late callback finds the gate open.
        tearDownBilling();
    }

    /** GooglePlay、もしくはappmartが課金可能な状態か調べます。
     * */
    private void setupBilling() {
        allSkuIds = Volumes.getSkuProductIds(volume.getId());
        mBillingHelper = new IabHelper(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");

        mBillingHelper.startSetup(new OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IResult result)
            {
                // Set before the result check, so a failed Play setup still counts as done for the
                // gate. Only a successful setup starts a query from here.
                googlePlaySetUpDone = true;
                if (result.isFailure()){
                    Common.DLog("Setup failure.");
                }else{
                    Common.DLog("Setup successful. Querying inventory.");
                    queryInventoryAsync();
                }
            }
        });

        PackageManager pm = getPackageManager();
        // A null installer, for example a sideloaded install, fails the check below and so uses
        // Appmart.
        String installationSource = pm.getInstallerPackageName(getPackageName());
        // Appmartを使用しないかどうかの判定
        if (installationSource != null && installationSource.equals("com.android.vending")) {
            Log.d("DEBUG", "google Play(c)からインストールされました。");
            // Marked done at once, so the Play setup callback alone can open the gate in
            // queryInventoryAsync.
            appmartSetUpDone = true;
        } else {
            mAppmartHelper = new AppmartHelper(this, "YOUR_APPMART_DEVELOPER_ID", "YOUR_APPMART_LICENSE_ID", "YOUR_APPMART_PUBLIC_KEY", "YOUR_APPMART_APP_KEY");
            
            mAppmartHelper.startSetup(new OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IResult result)
                {
                    appmartSetUpDone = true;
                    if (result.isFailure()) {
                        // Clearing the helper sends later queries and purchases through Google
                        // Play only.
                        mAppmartHelper = null;
                        Common.DLog("Appmart setup failure.");
                        // Both outcomes call the query. The gate and the null check inside it
                        // decide which store is asked.
                        queryInventoryAsync();
                    } else {
                        Common.DLog("Appmart setup successful. Querying inventory.");
                        queryInventoryAsync();
                    }
                }
            });
        }

    }

    private void queryInventoryAsync() {
        // Whichever setup callback arrives second starts the query. For example, if Play finishes
        // first while appmartSetUpDone is false, nothing happens; the Appmart callback then sets
        // its flag and the query runs.
        if (googlePlaySetUpDone && appmartSetUpDone) {
            if (mAppmartHelper != null) {
                // With Appmart active the queries are chained: Play is queried first, and its
                // callback starts the Appmart query. mGotInventoryListener therefore receives the
                // Appmart inventory.
                mBillingHelper.queryInventoryAsync(allSkuIds, new QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IResult result,
                            IInventory inv) throws AndroidException {
                        if (result.isSuccess()) {
                            for (String sku: allSkuIds) {
                                // 購入済みの場合に保存
                                if (inv.hasPurchase(sku)) {
                                    pref.purchase(sku);
                                }
                                // appmartで購入済みの場合に保存
                                if (mAppmartHelper.appmartHasAlreadyBought(sku)) {
                                    pref.purchase(sku);
                                }
                            }
                        }
                        // This sits outside the success check, so the Appmart query runs even when
                        // the Play query failed.
                        ArrayList<String> appmartSkuIds = Volumes.getAppmartSkuProductIds(volume.getId());
                        mAppmartHelper.queryInventoryAsync(appmartSkuIds, mGotInventoryListener);
                    }
                });
            } else {
                mBillingHelper.queryInventoryAsync(allSkuIds, mGotInventoryListener);
            }
        }
    }

    /** ビリングライブラリを開放します */
    private void tearDownBilling() {
        if (mBillingHelper != null) {
            try {
                // A failing dispose is caught and printed, so teardown still reaches the second
                // helper and the flag resets.
                mBillingHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mBillingHelper = null;
        googlePlaySetUpDone = false;
        if (mAppmartHelper != null) {
            try {
                mAppmartHelper.dispose();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAppmartHelper = null;
        appmartSetUpDone = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app billing)
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void requestBilling(Supplement sup) {
        Log.d("requestBilling", sup.getSkuProductId());
        // Appmart takes precedence whenever its helper survived setup. Otherwise Google Play
        // handles the purchase.
        if (mAppmartHelper != null) {
            mAppmartHelper.launchPurchaseFlow(this, sup.getSkuProductId(), sup.getId(), mPurchaseFinishedListener);
        } else {
            mBillingHelper.launchPurchaseFlow(this, sup.getSkuProductId(),
                    sup.getId(), mPurchaseFinishedListener);
        }
    }

    private void setContentView() {
        // Volumes 1, 3 and 5 share one store layout, and volumes 2, 4 and 6 share the other.
        switch (this.volume.getId()) {
            case Volumes.VOL_ID_1:
            case Volumes.VOL_ID_3:
            case Volumes.VOL_ID_5:
                setContentView(R.layout.activity_store);
                break;
            case Volumes.VOL_ID_2:
            case Volumes.VOL_ID_4:
            case Volumes.VOL_ID_6:
                setContentView(R.layout.v2_activity_store);
                break;
        }
        // 巻ごとのストア表示イベントを送信
        switch (this.volume.getId()) {
            case Volumes.VOL_ID_1:
                Track.event(12895);
                break;
            case Volumes.VOL_ID_2:
                Track.event(12896);
                break;
            case Volumes.VOL_ID_3:
                Track.event(12897);
                break;
            case Volumes.VOL_ID_4:
                Track.event(12898);
                break;
            case Volumes.VOL_ID_5:
                Track.event(12899);
                break;
            case Volumes.VOL_ID_6:
                Track.event(12900);
                break;
        }
    }

    private void findView() {
        listView=(ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        // The header holds one button per volume. Each button's tag is its volume id as a string.
        View headerView = this.getLayoutInflater().inflate(R.layout.store_package_list, null);
        listView.addHeaderView(headerView, null, true);
        
        LinearLayout volumeButtons = (LinearLayout) headerView.findViewById(R.id.LinearLayout);
        
        for (int i = 0; i < volumeButtons.getChildCount();i++) {
            Button btn = (Button)volumeButtons.getChildAt(i);
            // Compared as ints after unboxing. The current volume's button is disabled and all
            // others are enabled. A tag that is not a decimal integer would throw
            // NumberFormatException.
            if (Integer.valueOf((String) btn.getTag()) == this.volume.getId()) {
                btn.setEnabled(false);
            } else {
                btn.setEnabled(true);
            }
        }

        // Must run after listView is found, because it replaces the list's layout params.
        adjustBottom();
    }

    protected void setAdapter() {
        adapter=new ShopAdapter();
        listView.setAdapter(adapter);
    }

    private void updateListView() {
        //番号から、全ての項目を取得
        suppleList=Volumes.getShopItems(volume.getId());
        adapter.notifyDataSetChanged();
    }

    private void adjustBottom() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves room for the tab bar below the list. A tab height of 96 gives a bottom margin of
        // 100.
        int margin = getTabHeight()+4;
        layoutParams.setMargins(0, 0, 0, margin);
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public void onStoreClick(View v) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private class ShopAdapter extends BaseAdapter {

        public ShopAdapter() {
            super();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reporting every item as disabled makes rows not selectable. Interaction happens only
            // through the buttons inside them.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Override
        public int getCount() {
            return suppleList.size();
        }

        @Override
        public Object getItem(int position) {
            return suppleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since supplements are looked up by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows keep the previous row's visibility and backgrounds. This is why each
            // state branch below sets the widgets it covers again.
            if(v==null){
                LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v=inflater.inflate(R.layout.storeitem_row, null);
            }
            final Supplement sup=(Supplement) getItem(position);
            if (sup!=null) {
                // Frame and icon come from the first character id only. An empty id list would
                // throw IndexOutOfBoundsException.
                Characters.Character chara = Characters.getCharacter(sup.getCharaIds().get(0));

                RelativeLayout baseLayout=(RelativeLayout)v.findViewById(R.id.frame);
                baseLayout.setBackgroundResource(chara.getShopFrameResrc());

                ImageView charIcon=(ImageView)v.findViewById(R.id.shopIcon);
                charIcon.setImageResource(chara.getShopIconResrc());

                ImageView suppleImage = (ImageView)v.findViewById(R.id.suppleImage);
                suppleImage.setImageResource(sup.getNormalResrc());

                TextView price=(TextView)v.findViewById(R.id.price);
                TextView description =(TextView)v.findViewById(R.id.description);
                // Uses a fixed 12sp size and a line-spacing multiplier of 1.1, whatever the layout
                // sets.
                description.setTextSize(12);
                description.setLineSpacing(0, 1.1f);

                final EditText passCodeInput=(EditText)v.findViewById(R.id.passcodeInput);
                final TextView passCodeWarning=(TextView)v.findViewById(R.id.passcodeWarning);

                Button buyBtn=(Button)v.findViewById(R.id.buyBtn);
                Button purchased=(Button)v.findViewById(R.id.purchased);
                
                // The Supplement is carried on the button, and onClick reads it back from the tag.
                buyBtn.setTag(sup);
                buyBtn.setOnClickListener(StoreActivity.this);

                passCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Reacts to the IME done action, which has a null event, or to a hardware
                        // Enter key. It returns true in every case, so all editor actions on this
                        // field are consumed.
                        if((event==null&&actionId==EditorInfo.IME_ACTION_DONE) ||
                                (event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){
                            //ソフトキーボードを強制的に閉じる
                            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            //フォーカス外す
                            EditText passCodeInput=(EditText)v.findViewById(R.id.passcodeInput);
                            passCodeInput.clearFocus();
                        }
                        return true;
                    }
                });
                
                // Four state blocks are keyed on subpackage, purchase and serial flags. A
                // non-subpackage that needs no purchase matches none of them and keeps the
                // recycled view's state.
                if (!sup.isSubpackage()&&sup.needsPurchase()) {
                    passCodeInput.setVisibility(View.INVISIBLE);
                    passCodeWarning.setVisibility(View.INVISIBLE);
                    if (pref.hasPurchase(sup.getSkuProductId())) {
                        price.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.INVISIBLE);
                        purchased.setVisibility(View.VISIBLE);
                        purchased.setBackgroundResource(R.drawable.btn_bought);
                    } else {
                        price.setVisibility(View.VISIBLE);
                        purchased.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setBackgroundResource(R.drawable.btn_buy);
                    }
                }

                if (sup.isSubpackage()&&sup.needsPurchase()&& !sup.needsSerialAuth()) {
                    passCodeInput.setVisibility(View.INVISIBLE);
                    passCodeWarning.setVisibility(View.INVISIBLE);
                    // A downloaded subpackage shows the bought badge. A purchased but not
                    // downloaded one shows a download button. Anything else shows the buy button
                    // and the price.
                    if (pref.hasDownloadedSubpackage(volume.getId(), sup.getId())) {
                        price.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.INVISIBLE);
                        purchased.setVisibility(View.VISIBLE);
                        purchased.setBackgroundResource(R.drawable.btn_bought);
                    } else if(pref.hasPurchase(sup.getSkuProductId())) {
                        price.setVisibility(View.INVISIBLE);
                        purchased.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setBackgroundResource(R.drawable.btn_download);
                    } else {
                        price.setVisibility(View.VISIBLE);
                        purchased.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setBackgroundResource(R.drawable.btn_buy);
                    }
                }

                // Free subpackages never show a price. The download state alone picks between the
                // completion badge and the download button.
                if (sup.isSubpackage()&& !sup.needsPurchase()&& !sup.needsSerialAuth()) {
                    price.setVisibility(View.INVISIBLE);
                    passCodeInput.setVisibility(View.INVISIBLE);
                    passCodeWarning.setVisibility(View.INVISIBLE);
                    if (pref.hasDownloadedSubpackage(volume.getId(), sup.getId())) {
                        purchased.setVisibility(View.VISIBLE);
                        purchased.setBackgroundResource(R.drawable.btn_completion);
                        buyBtn.setVisibility(View.INVISIBLE);
                    } else {
                        purchased.setVisibility(View.INVISIBLE);
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setBackgroundResource(R.drawable.btn_download);
                    }
                }

                if (sup.isSubpackage()&& !sup.needsPurchase()&& sup.needsSerialAuth()) {
                    price.setVisibility(View.INVISIBLE);
                    // Cleared on every bind, so a code typed into a recycled row does not appear
                    // in another item.
                    passCodeInput.setText("");
                    // Here a completed download stands for successful serial verification. The
                    // input is hidden and the verified badge is shown.
                    if (pref.hasDownloadedSubpackage(volume.getId(), sup.getId())) {
                        buyBtn.setVisibility(View.INVISIBLE);
                        passCodeInput.setVisibility(View.INVISIBLE);
                        purchased.setVisibility(View.VISIBLE);
                        purchased.setBackgroundResource(R.drawable.btn_verified);
                    } else {
                        purchased.setVisibility(View.INVISIBLE);
                        passCodeInput.setVisibility(View.VISIBLE);
                        passCodeWarning.setVisibility(View.VISIBLE);
                        buyBtn.setVisibility(View.VISIBLE);
                        buyBtn.setBackgroundResource(R.drawable.btn_send);
                    }
                }

                // An embedded description wins. Only items without one rely on the store's SKU
                // details for description and price.
                String embeddedDescription = sup.getDescription(StoreActivity.this);
                if (embeddedDescription != null) {
                    description.setText(embeddedDescription);
                } else {
                    if (mInventory != null) {
                        ISkuDetails details = mInventory.getSkuDetails(sup.getSkuProductId());
                        if (details == null) {
                            // A loaded inventory that lacks this SKU shows error text in place of
                            // the description and price.
                            description.setText("Error: No detail infomation.");
                            price.setText("Error");
                        } else {
                            description.setText(details.getDescription());
                            price.setText(details.getPrice());
                        }
                    } else {
                        // Before the inventory arrives, the price and both buttons are GONE. The
                        // next bind after mGotInventoryListener refreshes restores them through
                        // the state blocks above.
                        description.setText(getString(R.string.item_loading));
                        price.setVisibility(View.GONE);
                        buyBtn.setVisibility(View.GONE);
                        purchased.setVisibility(View.GONE);
                    }
                }
            }
            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        // Only buy buttons register this listener, and their tag is the row's Supplement. The four
        // checks below mirror the state blocks in getView.
        Button button = (Button)v;
        final Supplement sup = (Supplement) button.getTag();

        if (!sup.isSubpackage()&&sup.needsPurchase()) {
            requestBilling(sup);
        }

        if (sup.isSubpackage() && sup.needsPurchase() && !sup.needsSerialAuth()) {
            // Pressing the button after purchasing starts the download. getView shows it as the
            // download button in that state.
            if (pref.hasPurchase(sup.getSkuProductId())) {
                downloadSuppackage(sup);
            } else {
                requestBilling(sup);
            }
        }

        // ダウンロード
        if (sup.isSubpackage() && !sup.needsPurchase() && !sup.needsSerialAuth()) {
            downloadSuppackage(sup);
        }

        // シリアルコードチェック
        if (sup.isSubpackage() && !sup.needsPurchase() && sup.needsSerialAuth()) {
            // Looks for the input among the descendants of the button's parent, so both must share
            // that parent view group.
            EditText passCodeInput = (EditText)((View)v.getParent()).findViewById(R.id.passcodeInput);
            final String serialCode= passCodeInput.getText().toString();
            // Reads the text at click time. Validation happens inside startSerialCodeAuthProcess.
            startSerialCodeAuthProcess(sup, serialCode);
        }
    }

    /** サブパッケージをダウンロードする */
    public void downloadSuppackage(final Supplement sup) {
        // Success and failure both only refresh the list. getView then reads the download state
        // from pref to draw the row.
        new DownloadAsyncTask(this, volume, sup, new DownloadTaskHandler() {
            @Override
            public void onDownloadCompleted(String response) {
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onDownloadFailed(String response) {
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }

    /** シリアルコードをサーバからチェックします*/
    public void startSerialCodeAuthProcess(final Supplement sup, String serial) {
        // The format is checked locally before any network task is created. A mismatch only shows
        // a toast.
        if (!this.validateSerialCode(serial)) {
            Toast.makeText(this, this.getString(R.string.invalid_passcode), Toast.LENGTH_SHORT).show();
        } else {
            SerialAuthDownloadTask task = new SerialAuthDownloadTask(this, serial, this.volume.getId(), sup.getId());
            task.execute(new SerialAuthDownloadTask.SerialAuthListener() {
                @Override
                public void onSuccess() {
                    // Records the validation in pref, then refreshes so the row redraws from the
                    // stored state.
                    pref.markValidated(sup.getId());
                    adapter.notifyDataSetChanged();
                }
                @Override
                public void onFailure(String errorMessage) {
                    showAlertDialog("シリアルコード認証失敗", errorMessage, "閉じる");
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Handles only Enter key events for the activity. A valid code just hides the keyboard and
        // is not submitted; other actions go to the base class.
        if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if(validateSerialCode(v.getText())) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                Toast.makeText(this, this.getString(R.string.invalid_passcode), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else {
            return super.onEditorAction(v, actionId, event);
        }
    }
    /**シリアルコードの妥当性をチェックします*/
    public boolean validateSerialCode(CharSequence passcode) {
        // Accepts one or more lowercase ASCII letters or digits. For example "ab12" passes, while
        // "AB12", "ab-12" and "" fail. A null argument throws NullPointerException.
        return passcode.toString().matches("^[a-z0-9]+$");
    }

    public void volChangeClicked(View v){
        // The tag holds the target volume id as a string, as in the header buttons.
        int volId = Integer.valueOf((String)v.getTag());
        File volDir = new File(Common.getVolPath(this, volId));

        // ベースパッケージ以外はダウンロードファイルチェックをかける
        if (volId != 1 && (!volDir.exists() ||
        		!pref.hasDownloaded(volId) || !Common.checkPackageCompleteness(this, volId))) {
            // For a volume other than 1, a missing directory, a missing download flag in pref or a
            // failed completeness check deletes the volume directory and shows the missing-file
            // dialog. For example, volume 3 with no directory never switches.
            Common.deleteFile(volDir);
            showFileNotExistDialog(volId);
        } else {
            // Stores the chosen package id before storeScene, which switches to that volume.
            pref.setPackageId(volId);
            storeScene();
        }
    }

    private QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IResult result, IInventory inventory)
        {
            Common.DLog("Query inventory finished.");
            // On failure mInventory stays null, so rows without an embedded description keep
            // showing the loading text.
            if (!result.isFailure()) {
                Common.DLog("Query inventory was successful.");
                mInventory = inventory;
                // Purchases are only ever added to pref here, never removed. Checks cover
                // allSkuIds even when this listener receives the Appmart inventory.
                for (String sku: allSkuIds) {
                    // 購入済みの場合に保存
                    if (inventory.hasPurchase(sku)) {
                        pref.purchase(sku);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    private OnIabPurchaseFinishedListener mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IResult result, IPurchase purchase)
        {
            Common.DLog("Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Common.DLog("Purchase failue due to: " + result.getMessage());
            } else {
                Common.DLog("Purchase successful.");
                // Saves the SKU as purchased before the refresh, so the rebound row already shows
                // bought or download.
                pref.purchase(purchase.getSku());
                adapter.notifyDataSetChanged();
                
                // app event tracking (inapp)
                ISkuDetails skuDetails = mInventory != null ? mInventory.getSkuDetails(purchase.getSku()) : null;
                if (skuDetails != null) {
                    Track.payment(skuDetails.getTitle(), skuDetails.getPtPrice(), 
                            skuDetails.getPriceCurrency(), 1);
                }
                
                //購入完了のトラッキング
                SmacTracking.saveTrackApp("YOUR_SMAC_TRACKING_ID", null, null,null,null,null);
                // Sends the record saved by the call just above, after each successful purchase.
                SmacTracking.sendTrackApp();
            }
        }
    };
}
