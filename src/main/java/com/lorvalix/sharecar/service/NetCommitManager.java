/*
 * Sends a car-finding request. It packs a MAC and password into JSON, encrypts it with AESCryptor,
 * and appends it as query parameter p to the endpoint for the current environment. It then issues
 * an asynchronous GET through HttpUtil and hands the reply's success and msg, or -1 with a
 * network-error message, to the caller's listener.
 */
package com.lorvalix.sharecar.service;

import android.util.Log;

import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.sharecar.http.HttpUtil;
import com.lorvalix.sharecar.utils.AESCryptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
public class NetCommitManager {
    

    public final static String pro_url = "http://api.example/carlos/carApi/findCar.do?";
    public final static String dev_url = "http://api-test.example:8000/carlos/carApi/findCar.do?";
    public final static String pre_url = "http://api-pre.example:8000/carlos/carApi/findCar.do?";

    /**
     * Picks the endpoint from UShareCar.getEnv(); any value other than the three known constants
     * falls back to production.
     */
    public static String getUrl() {
        switch(UShareCar.getEnv()) {
            case UShareCar.ENV_DEV:
                return dev_url;
            case UShareCar.ENV_PRE:
                return pre_url;
            case UShareCar.ENV_PRO:
                return pro_url;
            default:
                return pro_url;
        }
    }

    public static void request(String mac, byte[] password, final NetCommitListener netCommitListener) {
        JSONObject jsonObject  = new JSONObject();
        try {
            jsonObject.put("mac", mac);
            // The password bytes become text using the platform default charset.
            jsonObject.put("pwd", new String(password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = jsonObject.toString();
        String p = "";
        try {
            // If encryption throws, p stays empty and the request is still sent with an empty p.
            p = AESCryptor.getInstance().encrypt(value, "AES_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlTemp = getUrl()+"p="+p;
        Log.v("ShareCar", "发起网络寻车" + urlTemp);
        HttpUtil.get(urlTemp, null, new HttpUtil.HttpListener() {
            @Override
            public void onSuccess(String response) {
                try{
                    JSONObject json = new JSONObject(response);
                    // Missing fields become 0 and an empty string via optInt and optString; a
                    // response that is not a JSON object falls to the catch and reports -1.
                    int success = json.optInt("success");
                    String msg = json.optString("msg");
                    Log.v("NetCommitResult", response);
                    netCommitListener.result(success, msg);
                } catch (Exception e){
                    netCommitListener.result(-1, "网络错误!");
                }
            }

            @Override
            public void onError(Exception e) {
                netCommitListener.result(-1, "网络错误!");
            }
        });
    }
}
