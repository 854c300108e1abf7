/*
 * Sends one encrypted GET command to the car gateway and reports the outcome through a
 * NetRequestListener. request packs mac and password into JSON and AES-encrypts it as the p query
 * parameter. It appends p to a base URL that getUrl picks from the current environment. The
 * reply's success flag, msg and data are mapped onto the listener's codes, and every path hands
 * over a non-empty data string.
 */
package com.lorvalix.sharecar.net;

import android.text.TextUtils;
import android.util.Log;

import com.lorvalix.sharecar.UShareCar;
import com.lorvalix.sharecar.http.HttpUtil;
import com.lorvalix.sharecar.utils.AESCryptor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络指令请求：参数 mac、pwd 组成 JSON 后经 AES 加密，作为 p 传递
 */
public class NetCommitHelper {
    // 正式环境
    private static final String pro_url = "http://api.example/gateway/carApi/";
    // 开发环境
    private static final String dev_url = "http://api-test.example:8000/gateway/carApi/";
    // 预发布
    private static final String pre_url = "http://api-pre.example:8000/gateway/carApi/";



    private static String getUrl() {

        // Any environment value not matched below falls through to the production URL.
        switch (UShareCar.getEnv()){
            case UShareCar.ENV_DEV:
                return dev_url;
            case UShareCar.ENV_PRE:
                return pre_url;
            case UShareCar.ENV_PRO:
                return pro_url;
           }

        // 正式
        return pro_url;
    }

    /**
     * 网络请求
     *
     * @param service             执行接口
     * @param mac                 必传参数
     * @param password            必传参数
     * @param netCommitListener   请求监听
     */
    public static void request(final String service, String mac, byte[] password, final NetRequestListener netCommitListener) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("mac", mac);
            // The password bytes are turned into a string with the platform default charset.
            jsonObject.put("pwd", new String(password));
            jsonObject.put("xx","xx");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        String p = "";
        try {
            // If encryption throws, p stays empty and the request is still sent.
            p = AESCryptor.getInstance().encrypt(jsonString, "AES_KEY_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlTemp = getUrl() + service + ".do?p=" + p;// 发起网络请求

        Log.v("ShareCar", "发起网络请求" + getUrl() + service);

        HttpUtil.get(urlTemp, null, new HttpUtil.HttpListener() {
            @Override
            public void onSuccess(String str) {
                try {
                    JSONObject json = new JSONObject(str);
                    // The server marks success with 1, which maps to SUCCESS (0) below. A missing
                    // flag reads as 0 and counts as failure.
                    int success = json.optInt("success");// 1 成功
                    String msg = json.optString("msg");
                    String data = json.optString("data");
                    if (data == null || TextUtils.isEmpty(data)) {
                        // Empty or missing data becomes "{}" so listeners always get JSON text.
                        data = "{}";
                    }

                    Log.v("result:", str);// 接收结果
                    // Adds the "[网络]" prefix only once, so the message shows it came from the
                    // network path.
                    if (!TextUtils.isEmpty(msg) && !msg.contains("[网络]")) {
                        msg = "[网络]" + msg;
                    }

                    if (success == 1) {
                        netCommitListener.result(NetRequestListener.SUCCESS, msg, data);
                    } else {
                        netCommitListener.result(NetRequestListener.ERR_FAIL, msg, data);
                    }
                } catch (Exception e) { // 数据解析异常
                    // A reply body that is not valid JSON is reported as ERR_DATA with an empty
                    // object.
                    netCommitListener.result(NetRequestListener.ERR_DATA, NetRequestListener.MSG_ERR_DATA, "{}");
                }
            }

            @Override
            public void onError(Exception e) {
                // Transport failures are reported as ERR_NET with an empty object.
                netCommitListener.result(NetRequestListener.ERR_NET, NetRequestListener.MSG_NET, "{}");
            }
        });
    }
}
