/*
 * Bridges a Unity game to Android services: it runs as the game's activity and exposes static
 * methods that the Unity side calls for in-app purchases, a loading overlay, device settings,
 * local notifications, file paths and Twitter posting. The constructor stores the instance in
 * s_Instance, and every static method works through that field, so none of them work before the
 * activity exists. Billing follows bind (onCreate), connect (mIsEnableConnected), buy intent,
 * onActivityResult, save via CFile under the name "Billing", then consume, with result strings
 * sent to the Unity object NativePlugin. Notifications are alarms that broadcast to Notifier.
 * Twitter posting goes OAuth, then startAuthorize, the browser, onNewIntent, a stored access token
 * and finally tweet.
 */
package jp.syrolix.kop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

//============================================
//Unity-Android ネイティブクラスを継承する
//============================================
public class AltAppBilling extends UnityPlayerActivity {

	// 定数
	private static final String TAG = "AltAppBilling";
	
	// データ送り先
	private static final String RECIPIENT_UNITY_CLASSNAME = "NativePlugin";	

	// 定数(BILLING)
	private static final int BILLING_API_VERSION = 3;		// BillingAPI APIバージョン指定
	/**
	 * Request code passed to startIntentSenderForResult in i_BuyAccountItem; onActivityResult
	 * handles a result only when it carries this value.
	 */
	private static final int BILLING_REQUEST_CODE = 1001;	// リクエストコード
	/**
	 * Bind action for the billing service; i_InitializeBilling pairs it with an explicit package
	 * before binding.
	 */
	private static final String INTENT_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Product type for getBuyIntent; getSkuDetails and getPurchases pass the same "inapp" literal
	 * directly.
	 */
	private static final String ITEM_TYPE = "inapp";
	/**
	 * Developer payload attached to every buy intent; it is the same for all products.
	 */
	private static final String SYROLIX_PAYLOAD = "syrolix_payload";
	
	//------------------------------------------------------------
	//  BillingResponseCode(Androidクラス説明用に添付する)
	//------------------------------------------------------------
	// BILLING_RESPONSE_RESULT_OK 0 サーバーがリクエストを受け取り、それを処理しました。
	// BILLING_RESPONSE_RESULT_USER_CANCELED 1 ユーザーはダイアログを閉じたか、リクエストをキャンセルしました。
	// BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE 3 このバージョンの APIはまだ実装されていません。
	// BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE 4 提供されている商品はユーザー用に購入できないものがあります。
	// BILLING_RESPONSE_RESULT_DEVELOPER_ERROR 5 アプリが、課金版APIへ無効にリクエストを作成しました。必ず全プロパティが認証済みで有効であるようにしてください。
	// BILLING_RESPONSE_RESULT_ERROR 6 重大なエラーがIAB内部に発生しました。
	// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED 7 設定要求された商品はすでにユーザーが所有しています。
	// BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED 8 消費が試行された商品はすでにユーザーが所有していません。

	private enum eBillingResponseCode {

	    /**
	     * Each constant carries the numeric billing response code; code 2 has no constant, so
	     * i_ConvertResponseCode maps it and any other unlisted code to
	     * BILLING_RESPONSE_RESULT_ERROR.
	     */
	    BILLING_RESPONSE_RESULT_OK( 0 ),
	    BILLING_RESPONSE_RESULT_USER_CANCELED( 1 ),
	    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE( 3 ),
	    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE( 4 ),
	    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR( 5 ),
	    BILLING_RESPONSE_RESULT_ERROR( 6 ),
	    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED( 7 ),
	    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED( 8 );

	    /**
	     * Boxed Integer, so comparisons such as response_code == getCode() unbox it back to int.
	     */
	    private final Integer mCode;
		private final String mResultMessage;

	    /**
	     * Derives the message string from the numeric code at construction; these exact strings
	     * are what Unity receives through i_NotifitBillingResult.
	     */
	    eBillingResponseCode( int arg) {
	    	
	    	mCode = arg;
			switch(arg){
			case 0:
		    	  mResultMessage = "Billing_Responce_Result_Success";
		    	  break;
			case 1:
		    	  mResultMessage = "Billing_Responce_Result_Cancel";
		    	  break;					    			    			    
			case 3:
		    	  mResultMessage = "Billing_Responce_Result_APIUnavailable";
		    	  break;
			case 4:
		    	  mResultMessage = "Billing_Responce_Result_ItemUnavailable";
		    	  break;					    			    			    
			case 5:
		    	  mResultMessage = "Billing_Responce_Result_DeveloperError";
		    	  break;			    			    			    			                                            
			case 6:
		    	  mResultMessage = "Billing_Responce_Result_Error";
		    	  break;					    			    			    
			case 7:
		    	  mResultMessage = "Billing_Responce_Result_ItemOlreadyOwned";
		    	  break;			    			    			    			                                            
			case 8:
		    	  mResultMessage = "Billing_Responce_Result_ItemOntOwned";
		    	  break;
			default:
		    	  mResultMessage = "Billing_Responce_Result_Invalid";
		    	  // 存在しないレスポンスはエラーログを出力する.
		    	  Log.v("error", "eBillingResponseCode");
		    	  break;
			}			
	    }
	    
	    public final Integer getCode() {
	        return mCode;
	    }
	    
	    /**
	     * The message returned here is the payload of ReceiveBillingResult, so changing a string
	     * changes what the Unity side must match.
	     */
	    public final String getResultMessage() {
	        return mResultMessage;
	    }									

	}
	
	/**
	 * Product ids bought when the language code is 0; i_BuyAccountItem indexes it directly, so
	 * valid indices are 0 to 5, e.g. index 2 gives "lead_50".
	 */
	private static final String[] PRODUCT_ID = {
		"lead_5",
		"lead_25",
		"lead_50",
		"lead_100",
		"lead_150",
		"lead_250",
	};
	
	/**
	 * Product ids used for language code 1 when buying, and for any non-zero language code in
	 * GetProductItems; it currently holds the same six ids as PRODUCT_ID.
	 */
	private static final String[] PRODUCT_ID_EN = {
		"lead_5",
		"lead_25",
		"lead_50",
		"lead_100",
		"lead_150",
		"lead_250",
	};
	
	/**
	 * Set by the constructor and read by every static entry point; it stays null until the
	 * activity is constructed.
	 */
	private static AltAppBilling s_Instance = null;
	/**
	 * Becomes true in onServiceConnected and false in onServiceDisconnected; the static purchase
	 * and query methods do nothing unless it is true.
	 */
	private boolean mIsEnableConnected = false;
	private IInAppBillingService mBillingService = null;				// BillingService
	private ServiceConnection mServiceConnection = null;				// サービス接続
	/**
	 * Last purchase parsed in onActivityResult; GetPurchaseData and GetBillingData return it ahead
	 * of anything on disk.
	 */
	private PurchaseData mPurchaseData;									// 消費データ用保持領域
	/**
	 * Token of a purchase waiting to be consumed; it is reset to "" after a successful
	 * consumePurchase, so a non-empty value means consumption is still pending.
	 */
	private String mToken = "";											// 消費用Toke
	/**
	 * Non-null only while a spinner is shown, which keeps i_CreatSpinnerProgress from building a
	 * second one.
	 */
	private ALTSpinnerProgress mProgress = null;						// スピナー
	/**
	 * First child of the overlay layout; its drawable is cast to AnimationDrawable when the
	 * overlay is shown or hidden.
	 */
	private ImageView AnimLayout = null;								// アニメーションレイヤー
	private RelativeLayout Layout = null;								// レイアウト
	/**
	 * Twitter client from TwitterUtils, used both for the OAuth exchange and for posting.
	 */
	private Twitter mTwitter;
    /**
     * Request token obtained in startAuthorize and needed again in onNewIntent to trade the
     * verifier for an access token.
     */
    private RequestToken mRequestToken;
    private String mCallbackURL;
    /**
     * Tweet text, link and image path saved by OAuth when no access token exists yet, so
     * onNewIntent can post them once authorization completes.
     */
    private String mTwitterText;
    private String mTwitterURL;
    private String mTwitterTextureURL;
    

	
	//============================
	// コンストラクタ
	//============================
	public AltAppBilling() {
		// Registers this activity as the target of all static methods; a newer instance replaces
		// an older one.
		s_Instance = this;
	}
	
	//============================
	// プラットフォーム固有↓
	//============================

	// 画面遷移時に呼ばれる.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The Unity activity setup must run first, since the loading overlay is added on top of
		// the content it creates.
		super.onCreate(savedInstanceState);
		
		// 固有処理初期化を初期化する.
		i_InitializeBilling();			// ビリング
		// Builds the overlay hidden, so SetLoadingVisibility only has to toggle it.
		i_InitializeNowLoading();		// ローディング
		
		// Passed to getOAuthRequestToken as the redirect target; onNewIntent ignores any intent
		// whose data does not start with this string.
		mCallbackURL = "gabu://twitter";
		
		// The Twitter client is created once here and reused by every later authorization and
		// post.
		mTwitter = TwitterUtils.getTwitterInstance(this);

	}
	
	/**
	 * Consumes a still-pending token before unbinding, because consumePurchase needs the bound
	 * service; a RemoteException is only logged and the token is not retried after this.
	 */
	@Override
	protected void onDestroy() {
		
		// 消費の依頼
		if ((mBillingService != null) && (mToken != null) && (mToken != "")) {
			try {
				mBillingService.consumePurchase(BILLING_API_VERSION, this.getPackageName(), mToken);
				mToken = "";
	        } catch (RemoteException e) {
	        	i_PrintStackTrace(e);
	        }
	    }
          
		// サービス接続を解除する.
		if (mServiceConnection != null) {
			// Unbinding comes after consumption; once unbound, mBillingService can no longer be
			// called.
			unbindService(mServiceConnection);
		}

		super.onDestroy();
	}
	
	// バッククリックを無効にする.
	@Override
	public void onBackPressed(){
		
	} 

	/**
	 * Nothing of this class is written into the bundle; billing and Twitter state is rebuilt in
	 * onCreate instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle _savedInstaceState){
		
		super.onSaveInstanceState(_savedInstaceState);
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstaceState){
		
		super.onRestoreInstanceState(savedInstaceState);
		
	}
	
    /**
     * Handles the purchase screen's result: RESPONSE_CODE defaults to 0 when absent, is mapped to
     * the enum, and Unity is notified in every case, e.g. 1 sends
     * "Billing_Responce_Result_Cancel". Only on success is the purchase JSON parsed, kept, written
     * to disk and consumed; results with other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// コールバック
    	if (requestCode == BILLING_REQUEST_CODE) {
    		
    		// ハンドリング
    		int response_code = data.getIntExtra("RESPONSE_CODE", 0);
    		
    		// レスポンス結果を取得する.
    		eBillingResponseCode result = i_ConvertResponseCode(response_code);
    		
    		// 結果を分別する.
    		if (result.equals(eBillingResponseCode.BILLING_RESPONSE_RESULT_OK)) {
	
    			// 結果の通知
    			i_NotifitBillingResult(result.getResultMessage());
	
    			// Jsonデータのパース
				String purchase_data = data.getStringExtra("INAPP_PURCHASE_DATA");
				
				// Declared before the try so parsing can fail without skipping the finally block,
				// which consumes whatever non-empty token mToken then holds.
				JSONObject jo = null;
				try {
					
					// INAPP_PURCHASE_DATA is the purchase record as a JSON string; PurchaseData is
					// built from the parsed object and written under the name "Billing" before the
					// token is read.
					jo = new JSONObject(purchase_data);
	                
	                // データの保持
					mPurchaseData = new PurchaseData(jo);
					
					// データの保存
					CFile.Write(getApplicationContext(), "Billing", mPurchaseData);
	                
	                // Token
					mToken = jo.getString("purchaseToken");
	                				        	                
				} catch (JSONException e) {
					// On a parse failure the purchase is neither kept nor saved, and mToken keeps
					// its earlier value.
					i_PrintStackTrace(e);
				}
				finally{
					
					// 消費の依頼
					if ((mToken != null) && (mToken != "")) {
						try{
							// Consumption runs after the record is saved, so the purchase exists
							// on disk before the item leaves the account; if this throws, mToken
							// stays set and onDestroy tries again.
							mBillingService.consumePurchase(BILLING_API_VERSION, this.getPackageName(), mToken);
							mToken = "";
				        }catch (RemoteException e) {
				        	i_PrintStackTrace(e);
				        }
				    }
					
				}

        	}
    		else{
    			
    			// 結果の通知
    			i_NotifitBillingResult(result.getResultMessage());
    			
    		}
            
        }
        
    }
    
	    
	/////////////////////////////////////////////////////////////////////////////////
	// ローディングの生成
	/////////////////////////////////////////////////////////////////////////////////
	private void i_InitializeNowLoading(){
		
		// Works on UnityPlayer.currentActivity rather than this, and looks up the layout by name
		// at run time, so a resource named now_loading_lyt must exist in the package.
		Activity acti = UnityPlayer.currentActivity;
		Resources res = acti.getResources();
		int layoutid = res.getIdentifier("now_loading_lyt", "layout", acti.getPackageName());  
		Layout = (RelativeLayout)(LayoutInflater.from(acti).inflate(layoutid, null));
		// Hidden at first; i_SetNowLoadingVisible switches between VISIBLE and GONE.
		Layout.setVisibility(View.GONE);
		// Added full screen over the existing Unity content, so while visible it covers the game
		// view.
		acti.addContentView(Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// The layout's first child must be an ImageView whose drawable is an AnimationDrawable, or
		// the casts in i_SetNowLoadingVisible fail.
		AnimLayout = (ImageView)Layout.getChildAt(0);
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// 初期化処理↓↓
	/////////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////////////
	// 課金サービスの初期化.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_InitializeBilling(){
		
		// AppBilling Service と接続する.
		// 接続に成功した場合は、サービスから返されたバインディングオブジェクトで IInAppBillingService.Stub.asInterface を呼び出して、IInAppBillingService のインスタンスを取得します。
		// 課金サービスとのIntent のバインド
		
		// サービス接続のインスタンスを生成する.
		mServiceConnection = new ServiceConnection(){

			// Wraps the binder in the IInAppBillingService proxy, and only then marks the
			// connection usable for the static request methods.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// 接続成功
				mBillingService = IInAppBillingService.Stub.asInterface(service);
				mIsEnableConnected = true;
				
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				// After a disconnect, the static request methods stop calling the service until
				// onServiceConnected runs again.
				mBillingService = null;
				mIsEnableConnected = false;
				
			}
			
		};

		// GooglePlay 側の実装に接続する. intentを使わないと接続できない.
    	Intent intent = new Intent(INTENT_ACTION);
    	// An explicit package is needed because newer Android versions reject binding with an
    	// implicit service intent, and it limits the bind to the Play Store app.
    	intent.setPackage("com.android.vending");

		// サービス開始
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

	}
		
	/////////////////////////////////////////////////////////////////////////////////
	// 購入リクエスト↓↓
	/////////////////////////////////////////////////////////////////////////////////
	
	/////////////////////////////////////////////////////////////////////////////////
	// 購入リクエスト.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_BuyAccountItem(int _productID, int _languageCode){
		
		// Picks the id list by language: 0 uses PRODUCT_ID, 1 uses PRODUCT_ID_EN, and any other
		// value buys nothing. For example (3, 1) buys "lead_100"; an index outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException.
		switch(_languageCode){
		
		// jp_JP
		case 0:
			
	    	i_BuyAccountItem(PRODUCT_ID[_productID]);

			break;
			
		case 1:
			
	    	i_BuyAccountItem(PRODUCT_ID_EN[_productID]);

			break;
		
		}
		
	}
	
	/**
	 * Asks the service for a buy intent and acts on its RESPONSE_CODE: on 0 it launches the
	 * purchase screen, whose outcome reaches onActivityResult; on 7 or any other code it only logs
	 * and shows a toast, and Unity gets no notification.
	 */
	private void i_BuyAccountItem(String _productID){
		
    	Bundle buyIntentBundle = null;
		try {
			buyIntentBundle = mBillingService.getBuyIntent(BILLING_API_VERSION, this.getPackageName(),
					_productID, ITEM_TYPE, SYROLIX_PAYLOAD);
		} catch (RemoteException e) {
			i_PrintStackTrace(e);
		}

    	// The code is compared with the enum values below: 0 starts the flow, 7 means the item is
    	// already owned, anything else is treated as an error.
    	int response_code = buyIntentBundle.getInt("RESPONSE_CODE");
    	    	
        if(response_code == eBillingResponseCode.BILLING_RESPONSE_RESULT_OK.getCode()){

    		// 依頼成功
    		Log.e("Billing", "\u8b0c\u4ed9\u7ca5(\u96c9\uff7c\u8708\uff65\u873f\uff6f\u95ad\uff7d\ufffd\uff7c\ufffd");
    		
    		// Google Playストアからの情報を取得.
    		PendingIntent pending_intent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Launches the store's PendingIntent with BILLING_REQUEST_CODE so onActivityResult can
            // recognise the reply; the fill-in intent is empty and all flag arguments are 0.
            try {
            	startIntentSenderForResult(pending_intent.getIntentSender()
            								,BILLING_REQUEST_CODE
            								,new Intent()
            								,0
            								,0
            								,0);
            } catch (IntentSender.SendIntentException e) {
            	i_PrintStackTrace(e);
			}        
        }
        else if (response_code == eBillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.getCode()) {
        	
        	// すでに同一商品を購入している.
    	    Log.e("Billing", "\u8703\uff7a\u7e3a\uff6a\u7e3a\ufffd\u7e67\u533b\u2267\u7e3a\uff6b\u87b3\u6eaf\uff63\ufffd\u7e3a\u52b1\u25c6\u7e3a\u5f8c\uff42\u7e3a\u52b1\uff05\u7e3a\ufffd\u7e3a\uff64\u7e3a\u609f\ufffd\uff7a\u7e3a\u6e98\uff49\u7e3a\uff61\u7e67\ufffd\u7e3a\uff63\u7e3a\uff68\u9af1\uff62\u86df\u5075\u2191\u7e3a\u8599\u2192\u7e3a\uff6b\u7e3a\uff6a\u7e67\u4e5d\ufffd\ufffd");
            // An already-owned item cannot be bought again until consumed; this branch does not
            // consume it, which is left to i_CheckPurchesedItem.
            Toast.makeText(getApplicationContext()
                    ,"\u96c9\uff7c\u8708\uff65\u8c82\u533b\u2229\u7e3a\uff6e\u8760\ufffd\u8729\u221a\u3012\u7e3a\ufffd"
                    , Toast.LENGTH_SHORT).show();

        }
        else {
        	
    		// Covers every other response, including cancellation codes returned at this stage.
    		Log.e("Billing", "\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c\u7e3a\u6a8e\u5331\u9015\u6e98\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6");
            Toast.makeText(getApplicationContext()
                    ,"\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c\u7e3a\u6a8e\u5331\u9015\u6e98\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6"
                    , Toast.LENGTH_SHORT).show();
        	        	
        }

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 商品情報問い合わせ.
	/////////////////////////////////////////////////////////////////////////////////
	private ArrayList<String> i_GetAccountItemInfos(String... _products){
		
		// 商品情報を問い合わせる.
		ArrayList<String> req_id_list = new ArrayList<String>();
		
		// Copies the varargs into an ArrayList because the ITEM_ID_LIST bundle entry must be a
		// string ArrayList.
		for(int i = 0; i < _products.length; ++i){

			// 情報を抜き出す.
			req_id_list.add(_products[i]);			
			
		}
		
		Bundle request = new Bundle();
		request.putStringArrayList("ITEM_ID_LIST", req_id_list);
				
		ArrayList<String> responseList;
		try {
			// Queries details for every requested id in one call, with the product type fixed to
			// "inapp".
			Bundle skuDetails = mBillingService.getSkuDetails(BILLING_API_VERSION, getPackageName(), "inapp", request);
			int response = skuDetails.getInt("RESPONSE_CODE");

			// Any non-OK response returns an empty list, the same result as for no matching
			// products.
			if (response != eBillingResponseCode.BILLING_RESPONSE_RESULT_OK.getCode()) {

				Log.i(TAG, "i_GetAccountItemInfos");

				return new ArrayList<String>();

			} else if (response == eBillingResponseCode.BILLING_RESPONSE_RESULT_OK.getCode()) {

				// DETAILS_LIST holds one JSON string per product; the loop only logs their fields,
				// and the raw strings are returned unchanged.
				responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	    		
				for (String thisResponse : responseList) {

	    	
					try {

						JSONObject object = new JSONObject(thisResponse);
						Log.v("result", "productId = " + object.getString("productId"));
						Log.v("result", "type = " + object.getString("type"));
						Log.v("result", "price = " + object.getString("price"));
						Log.v("result", "title = " + object.getString("title"));
						Log.v("result", "description = " + object.getString("description"));

					} catch (JSONException e) {
	    	    
						// A malformed entry is logged and skipped by the logging loop, but it
						// stays in the returned list.
						i_PrintStackTrace(e);

					}

				}
				
		        return responseList;
	    	
			}
			
		} catch (RemoteException e) {
    	
			i_PrintStackTrace(e);

		}

        // Reached after a RemoteException, so the caller gets an empty list rather than an error.
        return new ArrayList<String>();
    	
	}

	/////////////////////////////////////////////////////////////////////////////////
	// 購入情報確認.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_CheckPurchesedItem(){
		
    	// Walks all owned purchases page by page: the first call passes a null continuation token,
    	// each page supplies the next one, and the loop ends when a page returns none.
    	int response_code;
    	String continuetoken = null;
    	    	
		Log.v("AppBilling", "i_CheckPurchesedItem");
    	
    	// 未消費又は購入したものを全て取りに行く.
    	try {

			do {

				// The bundle carries the response code, the purchase list and the continuation
				// token for the next page.
				Bundle ownedItems = mBillingService.getPurchases(BILLING_API_VERSION, getPackageName(), "inapp", continuetoken);
				response_code = ownedItems.getInt("RESPONSE_CODE");
				// Read before the response check, so a page with a non-OK code still lets the loop
				// continue when a token is present.
				continuetoken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

			    //----------------------------------------------------------------------------------------
			    // 未消費があれば一括で消費して保存する。
			    //----------------------------------------------------------------------------------------
			    if(response_code == eBillingResponseCode.BILLING_RESPONSE_RESULT_OK.getCode()){
			    	
			    	// 情報を抜き出す.
				    ArrayList<String> responseList  = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				    
				    // Each entry is consumed and then saved; a JSON error skips only that entry.
				    for (int i = 0; i < responseList.size(); ++i) {

					    // データのパース
				    	try {
				    		
				    		String purchase_data = responseList.get(i);							

				    		JSONObject jo = new JSONObject(purchase_data);

				    		// 未消費の消費.
				    		String token = jo.getString("purchaseToken");
				    		// Here consumption runs before the file write, the reverse of
				    		// onActivityResult; mPurchaseData is not updated, so GetBillingData
				    		// reads these items from the file.
				    		mBillingService.consumePurchase(BILLING_API_VERSION, getPackageName(), token);
				    		
				    		// データの保持
							PurchaseData pd = new PurchaseData(jo);
							
							// データの保存
							CFile.Write(getApplicationContext(), "Billing", pd);
				    		
				    		Log.v("Billing", "( \ufffd\uff7e\u6eaa\ufffd\ufffd\uff7e\ufffd)o\u8816\uff61\uff82\uff70\u7e3a\u8f14\u25b2\u7e3a\u4e0a\u00a7\u7e67\ufffd\uff7c\u221a\uff06\u7e3a\uff63\u7e3a\u4e0a\u00a7\u7e67\ufffd\uff7c\ufffd");
				    		
				    	} catch (JSONException e) {
				    		
				    		i_PrintStackTrace(e);

						}
				    	
				    }	// end off for
				    
			    }
	        	
		    } while (continuetoken != null);	// 未消費が無くなるまで繰り返し.
        		    
		}catch(RemoteException e){

			// エラーは特になし.
			
		}
    		    
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// 変換処理↓↓
	/////////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////
	// レスポンスコードを列挙時に変換する.
	/////////////////////////////////////////////////////////////////////////////////
	private eBillingResponseCode i_ConvertResponseCode( int _code ){
		
		// Maps a raw code to the enum; unlisted codes become BILLING_RESPONSE_RESULT_ERROR, e.g. 2
		// or 9 are reported to Unity as "Billing_Responce_Result_Error".
		eBillingResponseCode result;
		switch(_code){
		
		case 0:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_OK;
			break;

		case 1:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_USER_CANCELED;
			break;
			
		case 3:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
			break;
			
		case 4:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
			break;
			
		case 5:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;			
			break;

		case 6:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_ERROR;			
			break;
		
		case 7:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;						
			break;
			
		case 8:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;						
			break;

		default:
			result = eBillingResponseCode.BILLING_RESPONSE_RESULT_ERROR;									
			break;
			
    	}
	
		return result;
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// エラーログを出力する.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_PrintStackTrace( Exception _e ) {

		// 発生場所を出力する.
        if (_e != null) {

            // When the exception wraps a cause, only the cause's trace is printed.
            if (_e.getCause() != null) {

                _e.getCause().printStackTrace();

            } else {

                _e.printStackTrace();

            }

        }
        
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// スピナー表示用↓↓
	/////////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////
	// スピナープログレス生成.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_CreatSpinnerProgress(String _message) {

		// 多重生成を避ける.
		if (mProgress == null) {

			// スピナープログレス生成
			mProgress = new ALTSpinnerProgress.Builder(this).setCallback(null).setTitle("").setMessage(_message).build();

			// アニメーション開始
			mProgress.start();

		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// スピナープログレス解除.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_FinishSpinnerProgress() {

		// Clearing the field after finish lets the next i_CreatSpinnerProgress build a fresh
		// spinner.
		if (mProgress != null) {

			// アニメーション停止
			mProgress.finish();
			mProgress = null;

		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 結果通知↓↓
	/////////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////
	// UnityにBillingの結果通知をセットする.
	/////////////////////////////////////////////////////////////////////////////////
	private void i_NotifitBillingResult(String _notify) {

		// Delivers the string to the ReceiveBillingResult method of the Unity object named
		// NativePlugin.
		UnityPlayer.UnitySendMessage(RECIPIENT_UNITY_CLASSNAME, "ReceiveBillingResult", _notify);
		

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 他クラスに公開する↓↓
	/////////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////
	// 購入商品データ取得.
	/////////////////////////////////////////////////////////////////////////////////
	public static String GetPurchaseData() {

		// Returns "" when no instance exists or nothing was bought this session; unlike
		// GetBillingData, it does not read the saved file.
		if (s_Instance != null) {
			
			if (s_Instance.mPurchaseData != null) {
				
				return s_Instance.mPurchaseData.GetData();
				
			}
			else{
				
				return "";
				
			}

		}
		else{
			
			return "";
			
		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 初期化時に購入アイテムを確認する.
	/////////////////////////////////////////////////////////////////////////////////
	public static void CheckPurchesedItem() {

		// This runs the whole getPurchases loop on the caller's thread and does not check
		// mIsEnableConnected, so it must be called only after the service has connected.
		if (s_Instance != null) {

			Log.v("AppBilling", "CheckPurchesedItem");
			
			// 購入アイテムを確認.
			s_Instance.i_CheckPurchesedItem();

		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// SimNumFetch
	/////////////////////////////////////////////////////////////////////////////////
	public static String GetSimCountryNumber() {

		// 電話情報のマネージャーを取得.
		TelephonyManager tMgr = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		// DEBUG
		Log.d("TM","-----------------------------------");
		// Debug output of the SIM and network details the device reports.
		Log.d("TM","SimCountryIso " + tMgr.getSimCountryIso());
		Log.d("TM","SimOperator " + tMgr.getSimOperator());
		Log.d("TM","SimOperatorName " + tMgr.getSimOperatorName());
		Log.d("TM","SimState " + tMgr.getSimState());
		Log.d("TM","VoiceMailNumber " + tMgr.getVoiceMailNumber());
		Log.d("TM","NetworkCountryIso " + tMgr.getNetworkCountryIso());
		Log.d("TM","-----------------------------------");

		// シリアル番号を求める
		String serial = tMgr.getSimSerialNumber();

		// getSimSerialNumber returns null when no SIM serial is available, and the caller receives
		// that null.
		return serial;

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 実装商品情報情報一覧の表示.
	/////////////////////////////////////////////////////////////////////////////////
	public static void EnumPrintProducts() {

		// 実機でデバック用.
		// アイテムコードを全列挙して、詳細情報を表示させる.
		s_Instance.i_GetAccountItemInfos(PRODUCT_ID);
		
	}

	/////////////////////////////////////////////////////////////////////////////////
	// 実装商品指定情報一覧の取得.
	/////////////////////////////////////////////////////////////////////////////////	
	public static ArrayList<String> GetProductItems(int _languageCode) {

		// 0 queries PRODUCT_ID and any other value queries PRODUCT_ID_EN; unlike
		// RequestGetAccountItemInfos, this does not check the connection flag.
		switch(_languageCode){
		
		case 0:
			
			return s_Instance.i_GetAccountItemInfos(PRODUCT_ID);
			
		default:
			
			return s_Instance.i_GetAccountItemInfos(PRODUCT_ID_EN);
			
		}
		
	}

	/////////////////////////////////////////////////////////////////////////////////
	// 商品購入リクエスト.
	// 名前指定されたアイテムのみ.
	/////////////////////////////////////////////////////////////////////////////////
	public static void RequestBillingProcess(String _productID) throws RuntimeException {
		
		// nullの場合サービスに接続できない.
		if (s_Instance != null) {

			// 接続確認
			if (s_Instance.mIsEnableConnected == true) {

				// When there is no instance or the service is not connected, the request is
				// dropped and Unity receives no result.
				s_Instance.i_BuyAccountItem(_productID);

			}

		}

	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// 商品購入リクエスト.
	// 番号指定されたアイテム.
	/////////////////////////////////////////////////////////////////////////////////
	public static void RequestBillingProcessByID(int _productID, int _languageCode) throws RuntimeException {
		
		// nullの場合サービスに接続できない.
		if (s_Instance != null) {

			// 接続確認
			if (s_Instance.mIsEnableConnected == true) {

				// Same guard as RequestBillingProcess, then language and index select the product
				// id.
				s_Instance.i_BuyAccountItem(_productID, _languageCode);

			}

		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// 商品情報問い合わせ.
	/////////////////////////////////////////////////////////////////////////////////
	public static ArrayList<String> RequestGetAccountItemInfos(String... _products) {

		if (s_Instance != null) {

			// 接続確認
			if (s_Instance.mIsEnableConnected == true) {

				// Returns the raw product-detail JSON strings from i_GetAccountItemInfos.
				return s_Instance.i_GetAccountItemInfos(_products);

			}

		}

		// An empty list here means no instance or no connection, which cannot be told apart from
		// an empty query result.
		return new ArrayList<String>();

	}

	/////////////////////////////////////////////////////////////////////////////////
	// ローディング.
	/////////////////////////////////////////////////////////////////////////////////
	public static void RequestCreateSpinnerProgress(String _message) {

		// The spinner is created only when an instance exists, and only once until it is finished.
		if (s_Instance != null) {
			
			// スピナー表示.
			s_Instance.i_CreatSpinnerProgress(_message);
			
		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// ローディング.
	/////////////////////////////////////////////////////////////////////////////////
	public static void RequestFinishSpinnerProgress() {

		// Does nothing when no spinner is showing.
		if (s_Instance != null) {
			
			// スピナー解除.
			s_Instance.i_FinishSpinnerProgress();
			
		}

	}

	/////////////////////////////////////////////////////////////////////////////////
	// ロード中アニメーション描画.
	/////////////////////////////////////////////////////////////////////////////////
	public static void SetLoadingVisibility(final boolean isVisible) {
		
    	// View changes must run on the UI thread, so the toggle is posted there rather than run on
    	// the calling thread.
    	s_Instance.runOnUiThread(new Runnable(){

    		@Override
    		public void run() {
    			
        		s_Instance.i_SetNowLoadingVisible(isVisible);
    			
    		}

    	});	
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// 利用規約描画
	/////////////////////////////////////////////////////////////////////////////////
	public static void SetLegalVisibility(final int languageCode){
		
		// The activity start is posted to the UI thread, like the overlay toggle.
		s_Instance.runOnUiThread(new Runnable(){

    		@Override
    		public void run() {

                  s_Instance.i_SetLegalVisible(languageCode);
    		}

    	});	
		
	}

	/////////////////////////////////////////////////////////////////////////////////
	// サービスとの接続状態を返す.
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean GetIsConnected() {

		if (s_Instance != null) {

			// False until onServiceConnected has run for the current instance.
			return s_Instance.mIsEnableConnected;

		}

		return false;

	}

	/////////////////////////////////////////////////////////////////////////////////
	// システムの時間の自動取得
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean GetIsAutoTimeMode() {

		int result = 0;
		try {

			// Reads the automatic-time setting; if the setting is missing, result stays 0 and the
			// method returns false.
			result = Settings.System.getInt(s_Instance.getContentResolver(), Settings.System.AUTO_TIME);

		} catch (Settings.SettingNotFoundException e) {

		}

		return (result > 0) ? true : false;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// 画面自動回転機能の有効確認
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean GetAccelerometerRotation() {

		int result = 0;
		try {

			// Auto-rotate counts as on only when the setting equals 1; a missing setting reads as
			// 0.
			result = Settings.System.getInt(s_Instance.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);

		} catch (Settings.SettingNotFoundException e) {

		}

		return (result == 1) ? true : false;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// 画面自動回転機能の変更
	/////////////////////////////////////////////////////////////////////////////////
	public static void SetAccelerometerRotation(boolean _enable) {

    	if (_enable == true) {
    		
    		// Writing a system setting requires the WRITE_SETTINGS permission.
    		Settings.System.putInt(s_Instance.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    		
    	} else {
    		
    		Settings.System.putInt(s_Instance.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    		
    	}
    	
	}

	/////////////////////////////////////////////////////////////////////////////////
	// コネクション チェック.
	/////////////////////////////////////////////////////////////////////////////////
	public static boolean GetConnectedNetwork() {

		// Stays false when there is no instance or no active network.
		boolean bConnected = false;
		if(s_Instance == null){

			return false;

		}

		ConnectivityManager cm = (ConnectivityManager)s_Instance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if(ni != null){
			
			// Asks the manager again rather than using ni; it reports true only when the active
			// network is actually connected.
			bConnected = cm.getActiveNetworkInfo().isConnected();
			
		}
		
		return bConnected;

	}

	//============================
	/*	Application保存のものを取得	*/
	//============================
	public static String GetBillingData()
	{
		// The in-memory purchase wins; otherwise the record saved under "Billing" is read into a
		// new PurchaseData, and "" comes back only when there is no instance.
		if (s_Instance != null) {
			
			if (s_Instance.mPurchaseData != null) {
			
				return s_Instance.mPurchaseData.GetData();
				
			}
			
		   // 読み込み用領域
		   PurchaseData pd = new PurchaseData();
		   
			// データの読み込み
			CFile.Read(s_Instance.getApplicationContext(), "Billing", pd);
			
		   return pd.GetData();
		   
		}
	 
	 return "";
	 
	}	

	//============================
	/*	Billingデータの存在確認		*/
	//============================
	public static boolean ExistBillingData()
	{
		// Checks the same "Billing" name that purchases are written under.
		return CFile.Exists(s_Instance.getApplicationContext(), "Billing");
	}	

	//============================
	/*	Billingデータを削除する		*/
	//============================
	public static boolean DeleteBillingData()
	{
		// Removes the saved purchase record; mPurchaseData in memory is not cleared.
		return CFile.Delete(s_Instance.getApplicationContext(), "Billing");
	}	
	
	private void i_SetNowLoadingVisible( boolean _b ){
		
		// Rebuilds the overlay if it is missing, since the casts below need both Layout and
		// AnimLayout.
		if ( Layout == null ){
						
			i_InitializeNowLoading();
			
		}

		if( _b ){
			
			// 描画
			Layout.setVisibility( View.VISIBLE );
			
			// アニメーション開始
			AnimationDrawable anim = (AnimationDrawable)AnimLayout.getDrawable();
			// The frame animation starts only while the overlay is visible.
			anim.start();
			
		}
		else{
			
			// 描画
			Layout.setVisibility( View.GONE );
			
			// アニメーション停止
			AnimationDrawable anim = (AnimationDrawable)AnimLayout.getDrawable();
			// Stopping the animation while hiding keeps it from running behind the GONE layout.
			anim.stop();
			
		}
		
	}

	// 利用規約画面を開く.
	private void i_SetLegalVisible( int languageCode ){
		
		// LegalActivity receives the language code as the "languageCode" extra.
		Intent intent = new Intent(this, LegalActivity.class);
		intent.putExtra("languageCode", languageCode);
		startActivity(intent);
		
	}
	
	// ---------------------------------------------
	//	通知の送信
	// _type 通知タイプ
	// _ticker タイトルパラメータ　タイマーが切れた後にステータスバーに表示される文字列
	// _title タイトル　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _text テキスト　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _timer タイマー　設定された時間で残りがカウントされる
	// ---------------------------------------------
    public static void SendNotify( int _type, String _ticker, String _title, String _text, int _timer){
    	
        // Schedules a one-shot alarm _timer seconds from now, e.g. 3600 fires one hour later; the
        // broadcast to Notifier carries ticker, title, text and type.
        Activity acti = UnityPlayer.currentActivity;

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, _timer);

        Intent intent = new Intent(acti, Notifier.class);      
        intent.putExtra("Ticker", _ticker);
        intent.putExtra("Title", _title);
        intent.putExtra("Text", _text);
        intent.putExtra("NotifyType", _type);
        // The type number is also set as the intent's MIME type, so PendingIntents for different
        // types count as different and keep separate alarms, while the same type replaces its
        // earlier alarm and extras through FLAG_UPDATE_CURRENT.
        intent.setType(""+_type);
        
        PendingIntent sender
        	= PendingIntent.getBroadcast(acti, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)acti.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), sender);
        
    }

    // ---------------------------------------------
	//	時刻設定用通知の送信
	// _type 通知タイプ
	// _ticker タイトルパラメータ　タイマーが切れた後にステータスバーに表示される文字列
	// _title タイトル　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _text テキスト　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _year 年
	// _month 月
	// _day 日
	// _hour 時
	// _minute 分
	// ---------------------------------------------
    public static void SendNotifyTimeSet( int _type, String _ticker, String _title, String _text, int _year, int _month, int _day, int _hour, int _minute){
    	
        Activity acti = UnityPlayer.currentActivity;

        Calendar cal = Calendar.getInstance();
        // The month argument is 1-based and Calendar months are 0-based, so 12 becomes 11; seconds
        // and milliseconds keep their current values.
        cal.set(_year, (_month - 1), _day, _hour, _minute);

        Calendar now = Calendar.getInstance();
        // A result of 0 or below means the target is now or later; past times schedule nothing.
        int result = now.compareTo(cal);

        // 指定時刻が現在以降の場合のみ通知を設定する.
        if(result == 0 || (result < 0)){
        	
	        Intent intent = new Intent(acti, Notifier.class);      
	        intent.putExtra("Ticker", _ticker);
	        intent.putExtra("Title", _title);
	        intent.putExtra("Text", _text);
	        intent.putExtra("NotifyType", _type);
	        intent.setType(""+_type);
	        
	        PendingIntent sender
	        	= PendingIntent.getBroadcast(acti, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        AlarmManager am = (AlarmManager)acti.getSystemService(ALARM_SERVICE);
	        am.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), sender);
	    	
        }
        
    }

    // ---------------------------------------------
	//	日数の設定用通知の送信
	// _type 通知タイプ
	// _ticker タイトルパラメータ　タイマーが切れた後にステータスバーに表示される文字列
	// _title タイトル　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _text テキスト　タイマーが切れた後にパネルスライダーの下方に表示される文字列
	// _startYear 開始の年
	// _startMonth 開始の月
	// _startDay 開始の日
	// _endYear 終了の年
	// _endMonth 終了の月
	// _endtDay 終了の日
	// ---------------------------------------------
    public static void SendNotifyDaily( int _type, String _ticker, String _title, String _text, int _startYear, int _startMonth, int _startDay, int _endYear, int _endMonth, int _endDay, int _hour, int _minute){

        Activity acti = UnityPlayer.currentActivity;

        // 毎日通知
        Calendar cal = Calendar.getInstance();
        // First firing is at the start date and time; there is no check against the current time
        // here.
        cal.set(_startYear, (_startMonth - 1), _startDay, _hour, _minute);

        Intent intent = new Intent(acti, Notifier.class);      
        intent.putExtra("Ticker", _ticker);
        intent.putExtra("Title", _title);
        intent.putExtra("Text", _text);
        intent.putExtra("NotifyType", _type);
        intent.setType(""+_type);
        // The end date is only passed along as extras; the repeating alarm itself has no end, so
        // stopping it depends on Notifier or CancelNotify.
        intent.putExtra("Daily", true);
        intent.putExtra("EndYear", _endYear);
        intent.putExtra("EndMonth", _endMonth);
        intent.putExtra("EndDay", _endDay);

        PendingIntent sender
        	= PendingIntent.getBroadcast(acti, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)acti.getSystemService(ALARM_SERVICE);
        // Repeats every INTERVAL_DAY after the first firing.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    	
    }
	
    // ---------------------------------------------
	//	アプリ関係の全ての通知を終了
    // ---------------------------------------------
    public static void DeleteAllNotify(){
        
        NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService( Context.NOTIFICATION_SERVICE );
        // Removes notifications already posted by the app; scheduled alarms are not cancelled.
        notificationManager.cancelAll();
    }
    
    // ---------------------------------------------
	//	通知を解除する
	// _type 通知タイプ
    // ---------------------------------------------
    public static void CancelNotify(int _type){
    	
        Activity acti = UnityPlayer.currentActivity;
        
        // Rebuilds an intent that matches the scheduled one by class and type; extras do not count
        // in the match, so only the type matters.
        Intent intent = new Intent(acti, Notifier.class);
        intent.putExtra("NotifyType", _type);
        intent.setType(""+_type);

        PendingIntent sender
        	= PendingIntent.getBroadcast(acti, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)acti.getSystemService(ALARM_SERVICE);
        // Cancels the alarm registered for that type, whether one-shot or daily.
        am.cancel(sender);
    	
    }

	//--------------------------------------------------------------------------------
	//　OAuth認証をする (Twitter用)
	//	引数：　StatusPass　ステータス
	//--------------------------------------------------------------------------------
	public static void OAuth(String StatusPass,String Link,String TexturePass ){
		
		
        // Without a stored access token, the tweet content is saved and authorization starts; with
        // one, the tweet is sent at once. Both paths post to the UI thread because AsyncTask must
        // be created and executed there.
        if (!TwitterUtils.hasAccessToken(s_Instance)) {
        	
        	s_Instance.mTwitterText=StatusPass;
        	s_Instance.mTwitterURL=Link;
        	s_Instance.mTwitterTextureURL=TexturePass;
        	s_Instance.runOnUiThread(new Runnable() {
        	    @Override
        	    public void run() {
        	    	
        	    s_Instance.startAuthorize();
        	    
        	    }
        	});
        } 
        else {
  		
        	s_Instance.runOnUiThread(new Runnable() {
        	    @Override
        	    public void run() {
        	    	
	        	s_Instance.tweet(StatusPass,Link,TexturePass);
	        	
        	    }
        	});
        	
        }
	}
	//--------------------------------------------------------------------------------
	//　OAuth認証をする (Twitter用)についての下請け処理
	//	引数：なし
	//--------------------------------------------------------------------------------
	private void tweet(String StatusPass,String Link,String TexturePass) {
		
		// Tweet state is set to 0 when posting starts, then 1 on success or 2 on failure in
		// onPostExecute; CheckTweet returns this value to Unity.
		TwitterUtils.storeTweet(s_Instance, 0);
        AsyncTask<String, Void, Boolean> task= new AsyncTask<String, Void, Boolean>() {
        
          @Override
          protected Boolean doInBackground(String... params) {
            boolean success = false;
            
            // The three parameters come from task.execute in the order text, link, image path.
            String str = params[0];//ツイートする本文 
            String url = params[1];//ツイートするURL
            String Texture = params[2];//ツイートする画像URL
            
            try {
            	Log.v("DebugLog", str+" : "+url+" : "+Texture);
            	
            	StatusUpdate status;
            	// With an image path, the status is the text and link on two lines, and the file
            	// is attached only if it exists on disk.
            	if(Texture!=null){
            		status = new StatusUpdate(str+"\n"+url);
            	
            		File file = new File(Texture);
            		if(file.exists() == true){
            			status.media(file);
            		} 
            		else {
            			status.media(null);
            		}
        			Log.v("DebugLog", "Tweet1 : "+status);
            		mTwitter.updateStatus(status);
           	 	 }
           	 	 else{
						// Without an image path, a null text posts the link alone; otherwise text
						// and link are joined by a newline.
						if(str==null){
							status = new StatusUpdate(url);
							status.media(null);
		        			Log.v("DebugLog", "Tweet2 : "+url);
		            		mTwitter.updateStatus(status);
		            	}
		            	else{
							status = new StatusUpdate(str+"\n"+url);
							status.media(null);
		        			Log.v("DebugLog", "Tweet3 : "+str+"\n"+url);
		            		mTwitter.updateStatus(status);
		            	}
           	 	}
            	Log.v("c", "c");
              success = true;
            } catch (TwitterException e) {
              e.printStackTrace();
              // Network failures show an extra toast before the general error toast, which appears
              // on every TwitterException.
              if (e.isCausedByNetworkIssue()) {
                Log.v("DebugLog", "\u7e5d\u962a\u30e3\u7e5d\u533b\u03a1\u7e5d\uff7c\u7e67\uff6f\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c");
                showToast("\u7e5d\u962a\u30e3\u7e5d\u533b\u03a1\u7e5d\uff7c\u7e67\uff6f\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c");
                //失敗時のエラー処理
              }
                showToast("Error : Tweet.doInBackground");
              success = false;
            }
            return success;
          }
          
          @Override
  		  protected void onPostExecute(Boolean result) {
              // Runs on the UI thread with the result from doInBackground and records the final
              // tweet state.
              if (result) {
            	  Log.v("DebugLog", "Success : Tweet");
                  //ツイート成功時の処理
            	  	TwitterUtils.storeTweet(s_Instance, 1);
                  showToast("\u7e5d\ufffd\u7e67\uff64\u7e5d\uff7c\u7e5d\u533b\u2032\u87b3\u5fa1\uff7a\ufffd\u7e3a\u52b1\u222a\u7e3a\u52b1\u25c6\ufffd\uff7c\ufffd");
              } else {
            	  Log.v("DebugLog", "Faild : Tweet");
                  //ツイート失敗時の処理
            	  	TwitterUtils.storeTweet(s_Instance, 2);
                  showToast("\u7e5d\ufffd\u7e67\uff64\u7e5d\uff7c\u7e5d\u533b\u2193\u879f\uff71\u8b28\u52b1\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6\u7e32\u3085\ufffd\u3085\ufffd\ufffd");
              }
          }
          
        };
        task.execute(StatusPass,Link,TexturePass);
        
    }
	//--------------------------------------------------------------------------------
	//　OAuth認証をする (Twitter用)についての下請け処理
	//	引数：なし
	//--------------------------------------------------------------------------------
    private void startAuthorize() {
    	 
    	Log.v("DebugLog", "startAuthorize");
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
        	
          @Override
          protected String doInBackground(Void... params) {
            String authorizationUrl = null;
            try {
            	
              // The request token is kept in a field because onNewIntent needs it to exchange the
              // verifier for an access token.
              mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
              authorizationUrl = mRequestToken.getAuthorizationURL();
              
            } catch (TwitterException e) {
            	
            	Log.v("DebugLog", "Exception : startAuthorize.doInBackgound");
              e.printStackTrace();
              
                showToast("Error : startAuthorize.doInBackgound");
            }
            return authorizationUrl;
          }
          
          @Override
          protected void onPostExecute(String url) {
              if (url != null) {
              	Log.v("DebugLog", "startAuthorize.onPostExecute");
                // Opens the authorization page in the browser; the flow resumes in onNewIntent
                // when the redirect to mCallbackURL reaches this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
              } else {
            	  Log.v("DebugLog", "Faild : startAuthorize.onPostExecute");
            	  
                  //失敗時の処理
                  showToast("Error : startAuthorize.onPostExecute");
              }
          }
          
        };
        task.execute();
    }
	//--------------------------------------------------------------------------------
	//　OAuth認証をする (Twitter用)についての下請け処理
	//	引数：なし
	//--------------------------------------------------------------------------------
    @Override
    public void onNewIntent(Intent intent) {
      // Only intents whose data starts with the callback URL continue the OAuth flow; all others
      // return at once.
      if (intent == null
          || intent.getData() == null
          || !intent.getData().toString().startsWith(mCallbackURL)) {
        return;
      }
      
      // If the redirect has no oauth_verifier, doInBackground skips the exchange and the failure
      // branch runs.
      String verifier = intent.getData().getQueryParameter("oauth_verifier");
      
      AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
        
        @Override
        protected AccessToken doInBackground(String... params) {
          AccessToken accessToken = null;
          try {
            if (params[0] != null) {
            	Log.v("DebugLog", "onNewIntent.doInBackgound : "+mRequestToken+" : "+ params[0]);
              // Pairs the verifier with the request token from startAuthorize; a null
              // mRequestToken here means the exchange cannot match the earlier request.
              accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
            }
          } catch (TwitterException e) {
        	  Log.v("DebugLog", "Exception : onNewIntent.doInBackgound");
            e.printStackTrace();
            showToast("Error : onNewIntent.doInBackgound");
          }
          return accessToken;
        }
        
        @Override
        protected void onPostExecute(AccessToken accessToken) {
            if (accessToken != null) {
            	Log.v("DebugLog", "Success : Authorize");
            	// The token is stored before posting, so later OAuth calls skip authorization and
            	// tweet directly.
            	successOAuth(accessToken);
            	// Posts the content OAuth saved before authorization started.
            	s_Instance.tweet(mTwitterText,mTwitterURL,mTwitterTextureURL);
            } else {
            	Log.v("DebugLog", "Faild : Authorize");
                //認証失敗時の処理
                showToast("\u96b1\u5d0e\uff68\uff7c\u879f\uff71\u8b28\u52b1\ufffd\u3085\ufffd\u3085\ufffd\ufffd");
            }
        }
      };
      task.execute(verifier);
    }
	//--------------------------------------------------------------------------------
	//　OAuth認証が取れたかを確認
	//	引数：なし
	//--------------------------------------------------------------------------------
    private void successOAuth(AccessToken accessToken) {
    	
        // 次回からOAuth認証省略のためAccessTokenを保存しておく
        TwitterUtils.storeAccessToken(this, accessToken);
        
    }
	//--------------------------------------------------------------------------------
	//　メッセージをトーストします
	//	引数：なし
	//--------------------------------------------------------------------------------
    private void showToast(final String text) {
        // バックグラウンドスレッドからも呼ばれるためUIスレッドで表示する.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the activity as context; the show is posted to the UI thread so the
                // background parts of the AsyncTasks can call showToast.
                Toast.makeText(AltAppBilling.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
	//--------------------------------------------------------------------------------
	//　Tweet状態の情報が受け取るやつ
	//	引数：なし
	//--------------------------------------------------------------------------------
    public static int CheckTweet() {
    	// Returns the state last written by storeTweet: 0 when posting starts, 1 on success, 2 on
    	// failure, or a value set by SetTweet.
    	return TwitterUtils.tweetState(s_Instance);
    }
	//--------------------------------------------------------------------------------
	//　Tweet状態の情報が受け送信したやつ
	//	引数：なし
	//--------------------------------------------------------------------------------
    public static void SetTweet(int state) {
    	// Lets the Unity side overwrite the tweet state, e.g. to reset it after reading a result.
    	TwitterUtils.storeTweet(s_Instance,state);
    }
	//--------------------------------------------------------------------------------
	//　パスを取得する
	//	引数：なし
	//--------------------------------------------------------------------------------
    public static String GetFilesDir(){
    	
		// Path of the app's private files directory, where Unity can place files such as the image
		// path given to OAuth.
		return s_Instance.getApplicationContext().getFilesDir().getPath();
	}
}
