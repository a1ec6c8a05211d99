/*
 * Connects the Cocos2d-x game to the SYSDK platform SDK. setContext stores the game's activity.
 * Init calls onCreate, which starts the SDK with a fixed config and installs the listeners. Later
 * login, payment, role and exit calls are handed to SYSDKPlatform. Results arrive asynchronously
 * in the platform listener, which turns SDK callback types into the PURCHASE_, SIGNINCODE_ and
 * SIGNOUTCODE_ codes passed to PlatformSDK. Lifecycle events go unchanged to SPluginWrapper. One
 * shared instance comes from getInstance, and setContext must run before Init and subMitGameInfo
 * because both use the stored activity.
 */
package com.mu77.aam.CGame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mu77.aam.PlatformSDK;
import com.sy.framework.SPluginWrapper;
import com.sy.framework.SYSDK;
import com.sy.framework.SYSDKListener;
import com.sy.framework.platform.SYSDKPlatform;
import com.sy.framework.share.SYSDKShare;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class CGamesdkWrapper{
    /**
     * Set only by setContext; onCreate hands it to SYSDK.init and subMitGameInfo uses it to reach
     * the UI thread, so both need setContext to have run first.
     */
    private Cocos2dxActivity mActivity;


    /**
     * Created lazily by getInstance and never reset, so every caller shares one wrapper and the
     * activity stored in it.
     */
    private static CGamesdkWrapper instance;

    /**
     * Status codes for PlatformSDK.onPayResult; of these the platform listener sends only
     * PURCHASE_SUCCESS (callback type 7) and PURCHASE_ERROR (type 8).
     */
    public static final int PURCHASE_NOT_AVAILABLE = 0;
    public static final int PURCHASE_RECV_PRODUCT_LIST = 1;
    public static final int PURCHASE_PRODUCT_LIST_EMPTY = 2;
    public static final int PURCHASE_START = 3;
    public static final int PURCHASE_SUCCESS = 4;
    public static final int PURCHASE_ERROR = 5;
    public static final int PURCHASE_CANCELED = 6;
    public static final int PURCHASE_RESTORE = 7;
    
    /**
     * Sign-in codes for PlatformSDK.onSignInResult: SUCCESS and FAILURE come from the platform
     * listener, CANCEL from CancelLogin.
     */
    public static final int SIGNINCODE_START = 0;
	public static final int SIGNINCODE_SUCCESS = 1;
	public static final int SIGNINCODE_FAILURE = 2;
	public static final int SIGNINCODE_CANCEL = 3;
	public static final int SIGNINCODE_IN_PROGRESS = 4;
    
	/**
	 * Sign-out codes for PlatformSDK.onSignOutResult; the listener sends SUCCESS on callback type
	 * 5.
	 */
	public static final int SIGNOUTCODE_SUCCESS = 0;
	public static final int SIGNOUTCODE_CANCEL = 1;

	/**
	 * JSON keys that Pay reads from the game's order string and renames to the SDK's roleId,
	 * zoneId, roleName, roleLevel and zoneName fields.
	 */
	private static final String GAMEROLEINFO_GAMEROLEID = "role_id";
	private static final String GAMEROLEINFO_SERVERID = "server_id";
	private static final String GAMEROLEINFO_GAMEROLENAME = "role_name";
	private static final String GAMEROLEINFO_GAMEROLELEVEL = "role_level";
	private static final String GAMEROLEINFO_SERVERNAME = "server_name";
	private static final String GAMEROLEINFO_VIPLEVER = "vipLever";
    
    //支付参数
    private static final String ORDERINFO_PRICE = "price";
	/**
	 * Pay sends price, goodsid and order_id on as productPrice, productId and extendInfo.
	 */
	private static final String ORDERINFO_GOODSID = "goodsid";
	private static final String ORDERINFO_ORDERID = "order_id";
	private static final String ORDERINFO_EXTRASPARAMS = "extrasParams";
	private static final String ORDERINFO_CALLBACKURL = "callbackUrl";
    
    private String TAG = "youguSDK";



    /**
     * The cast means passing any Activity that is not a Cocos2dxActivity throws ClassCastException
     * here.
     */
    public void setContext(Activity self){
        mActivity = (Cocos2dxActivity) self;
    }




    /**
     * Synchronized so that two threads calling at once cannot both see null and build separate
     * instances.
     */
    public static synchronized CGamesdkWrapper getInstance(){
        if (instance == null) {
            instance = new CGamesdkWrapper();
        }
        return instance;
    }


    public void Init(){
        onCreate();
    }

    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        SPluginWrapper.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Despite the name this is not an activity callback. It turns on SDK debug mode, initializes
     * SYSDK with the stored activity and a fixed name, short name and option map, and then
     * installs the platform and share listeners.
     */
    public void onCreate(){
        Map<String, String> config = new HashMap<String, String>();
		config.put("name", "冒险与挖矿福利版");
        config.put("shortName", "mxywkbt");
		config.put("direction", "1");
		config.put("marketingArea", "1");
		config.put("language", "1");
		SYSDK.getInstance().setDebug(true);
		SYSDK.getInstance().init(mActivity, config);
        Log.w(TAG,"sdk init=");
		// The type numbers are matched to their meanings only through the Chinese log messages
		// beside them. Only types 3, 4, 5, 7, 8, 9 and 10 act; types 1, 2, 6, 13 and 14 just set
		// the log text.
		SYSDKPlatform.getInstance().setListener(new SYSDKListener() {
			public void onCallBack(int type, Map<String, String> result) {
				String msg = null;
				switch (type) {
				case 1:
					msg = "初始化成功回调";
					break;
				case 2:
					msg = "初始化失败回调";
					break;
				case 3:
                    msg = "登录成功回调";
                    // The user id and token are read from the result map; Map.get gives null for a
                    // key the SDK leaves out.
                    PlatformSDK.onSignInResult(CGamesdkWrapper.SIGNINCODE_SUCCESS,result.get("userId"),result.get("token"));
					break;
				case 4:
                    msg = "登录失败回调";
                    // A failure passes empty strings for both id and token.
                    PlatformSDK.onSignInResult(CGamesdkWrapper.SIGNINCODE_FAILURE,"","");
					break;
				case 5:
                    msg = "账号注销成功回调";
                    PlatformSDK.onSignOutResult(CGamesdkWrapper.SIGNOUTCODE_SUCCESS);
					break;
				case 6:
					msg = "帐号切换失败回调";
					break;
				case 7:
                    msg = "支付成功回调";
                    // Both payment results pass an empty second argument, so the game gets no
                    // order data from this path.
                    PlatformSDK.onPayResult(CGamesdkWrapper.PURCHASE_SUCCESS,"");
					break;
				case 8:
                    msg = "支付失败回调";
                    PlatformSDK.onPayResult(CGamesdkWrapper.PURCHASE_ERROR,"");
                    break;
                case 9:
{ 
        msg = "第三方平台退出，请直接退出游戏";
        Log.i(TAG, "第三方平台退出，请直接退出游戏");
        // The message says the SDK handled the exit itself, so the process is ended at once
        // without the game's own dialog.
        Cocos2dxHelper.terminateProcess();
        break; }
                case 10:
{ 
        msg = "游戏自己退出，请调起自己的退出框";
        Log.i(TAG, "游戏自己退出，请调起自己的退出框");
        // The message says the game should show its own exit dialog; that is left to
        // PlatformSDK.messageReceive.
        PlatformSDK.messageReceive();
        break; }
				case 13:
					msg = "防成谜查询成功回调";
					break;
				case 14:
					msg = "防成谜查询失败回调";
					break;
				default:
					break;
				}
				// 登录成功的结果含token，不输出
				Log.d(TAG, "msg:" + msg + "\t result:" + (result != null && type != 3 ? result.toString() : null));
			}
		});
		// Share results: type 0 parses socialId as an integer and logs it with the map, type 1
		// logs a failure, and other types are ignored.
		SYSDKShare.getInstance().setListener(new SYSDKListener() {
			public void onCallBack(int type, Map<String, String> result) {
				switch (type) {
				case 0:
					int socialId = Integer.parseInt(result.get("socialId"));
					Log.d(TAG, "分享成功，socialId:" + socialId + "\t" + result.toString());
					break;
				case 1:
					Log.e(TAG, "分享失败");
					break;
				default:
					break;
				}
			}
		});
    }

    /**
     * Only starts the SDK login; the outcome reaches the game later through listener type 3 or 4.
     */
    public void OnLogin() {
        SYSDKPlatform.getInstance().doLogin();
    }

    /**
     * Asks the SDK for an account switch rather than a plain logout; a success arrives as listener
     * type 5 and is reported as SIGNOUTCODE_SUCCESS.
     */
    public void OnLogout(){
        SYSDKPlatform.getInstance().doAccountSwitch();
    }

    public void onStart(){
        SPluginWrapper.onStart();
    }

    public void onPause(){
        SPluginWrapper.onPause();
    }

    public void onResume() {
        Log.w(TAG,"CGameSdkWrapper.getInstance()  -------onResume1>>>>> ");
        SPluginWrapper.onResume();
        Log.w(TAG,"CGameSdkWrapper.getInstance()  -------onResume2>>>>> ");
    }

    public void onNewIntent(Intent intent){
        SPluginWrapper.onNewIntent(intent);
    }

    public void onStop(){
        Log.w(TAG,"CGameSdkWrapper.getInstance()  -------onStop1>>>>> ");
        SPluginWrapper.onStop();
    }
    public void onDestroy(){
        SPluginWrapper.onDestroy();
    }

    public void onRestart(){
        SPluginWrapper.onRestart();
    }

    /**
     * Every back press first reports a cancelled sign-in to the game, whether or not a login is
     * under way, and then passes the press to the plugins.
     */
    public void onBackPressed(){
        CancelLogin();
        SPluginWrapper.onBackPressed();

    }

    /**
     * Turns the game's JSON order into the SDK's pay map. Each getString key must be present, or
     * the JSONException lands in the catch and doPay is never called. Example:
     * {"goodsid":"g1","price":"6","order_id":"o9",...} gives productId g1, productPrice 6 and
     * extendInfo o9.
     */
    public void Pay(String payinfo){
        try
        {
            JSONObject json = new JSONObject(payinfo);
            Map<String, String> info = new HashMap<String, String>();
            //商品信息
            info.put("productId", json.getString(ORDERINFO_GOODSID));
			info.put("productName", json.getString("productName"));
			// No description key is read, so productDesc repeats the product name.
			info.put("productDesc", json.getString("productName"));
			info.put("productPrice", json.getString(ORDERINFO_PRICE));
			// Each order is always for a single unit.
			info.put("productCount", "1");
			info.put("productType", json.getString("productType"));
			info.put("coinName", json.getString("coinName"));
			info.put("coinRate", json.getString("coinRate"));
			info.put("extendInfo", json.getString(ORDERINFO_ORDERID));
            //角色信息
            info.put("roleId", json.getString(GAMEROLEINFO_GAMEROLEID));
			info.put("roleName", json.getString(GAMEROLEINFO_GAMEROLENAME));
			info.put("zoneId", json.getString(GAMEROLEINFO_SERVERID));
			info.put("zoneName", json.getString(GAMEROLEINFO_SERVERNAME));
			info.put("partyName", json.getString("partyName"));
            info.put("roleLevel", json.getString(GAMEROLEINFO_GAMEROLELEVEL));
			// VIP level is always sent as 0, and the balance is taken from the bd_num key.
			info.put("roleVipLevel","0");
			info.put("balance", json.getString("bd_num"));
            Log.w(TAG,"CGameSdkWrapper.getInstance()  -------SEND PAY>>>>> ");
            SYSDKPlatform.getInstance().doPay(info);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.w(TAG,"CGameSdkWrapper.getInstance()  -------MSG_PAY  Exception>>>>> ");
        }
    }

    /**
     * Parses a key=value&key=value string and splits each pair at its first '=', so
     * "roleId=7&roleName=a=b" gives roleId 7 and roleName "a=b". A repeated key keeps its last
     * value, keys missing from the string become null entries in roleInfo, and isCreate is renamed
     * isNewRole.
     */
    public void subMitGameInfo(String gameInfo){
        Map<String, String> map = new HashMap<String, String>();
        String[] datas = gameInfo.split("&");
        for(int i = 0; i < datas.length; i++)  
        {  
            int iFlag = datas[i].indexOf("=");  
            String key = datas[i].substring(0, iFlag);
            String value = datas[i].substring(iFlag + 1, datas[i].length());
            map.put(key,value);
        }  
        Map<String, String> roleInfo = new HashMap<String, String>();
        roleInfo.put("roleId", map.get("roleId"));
		roleInfo.put("roleName", map.get("roleName"));
		roleInfo.put("zoneId", map.get("zoneId"));
		roleInfo.put("zoneName", map.get("zoneName"));
		roleInfo.put("partyName",map.get("partyName"));
		roleInfo.put("roleLevel", map.get("roleLevel"));
		roleInfo.put("roleVipLevel", "0");
		roleInfo.put("balance", map.get("balance"));
		roleInfo.put("isNewRole", map.get("isCreate"));
        // setRoleInfo is posted to the UI thread through the stored activity, so it may run after
        // this method returns.
        mActivity.runOnUiThread(new Runnable() {
			public void run() {
                SYSDKPlatform.getInstance().setRoleInfo(roleInfo);
            }
        });
    }

    public void ExitGame(){
        Log.w(TAG,"CGameSdkWrapper.getInstance()  -------onExit1>>>>> ");
        // Hands exit to the SDK; listener types 9 and 10 are the exit paths, one ending the
        // process and one deferring to the game.
        SYSDKPlatform.getInstance().doExit();
    }
    


    /**
     * Reports SIGNINCODE_CANCEL with empty id and token; onBackPressed calls it on every back
     * press.
     */
    public void CancelLogin(){
        PlatformSDK.onSignInResult(CGamesdkWrapper.SIGNINCODE_CANCEL,"","");
    }
   
}
