/*
 * Bridges a Flutter channel to the Alibaba Cloud OSS Android SDK so Dart code can upload files. A
 * call to "init" builds a client, kept in a field, from temporary STS credentials and an endpoint.
 * Each later "upload" uses that client to start an asynchronous put. Progress and completion come
 * back on SDK worker threads and are sent to Dart as "onProgress" and "onUpload" channel calls.
 * Every event carries the caller's instanceId, so Dart can match it to the right upload. Calls
 * must come in order: init before any upload.
 */
package eav.oss.aly_oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.common.collect.Maps;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    /**
     * Stays null until init runs. Each later init replaces it, so later uploads use the newest
     * credentials.
     */
    private OSS oss;
    private final MethodChannel channel;
    private final PluginRegistry.Registrar registrar;
    private PutObjectRequest put;

    MethodCallHandlerImpl(MethodChannel channel, PluginRegistry.Registrar registrar) {
        this.channel = channel;
        this.registrar = registrar;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                init(call, result);
                break;
            case "upload":
                upload(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    private void init(MethodCall call, MethodChannel.Result result) {
        String accessKeyId = call.argument("accessKeyId");
        String accessKeySecret = call.argument("accessKeySecret");
        String securityToken = call.argument("securityToken");
        String endpoint = call.argument("endpoint");
        // The STS provider takes the key id, secret and session token together. Expired temporary
        // credentials show up only when an upload fails.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        oss = new OSSClient(registrar.context(), endpoint, credentialProvider);
        // The call is answered at once. The client does no network work when it is built.
        result.success(null);
    }

    /**
     * 上传
     */
    private void upload(MethodCall call, final MethodChannel.Result result) {
        Log.i("upload", "upload::oss=" + oss);
        // Upload needs a client built by init; before that, no request is made and the call gets an
        // error.
        if (!checkOss(result)) {
            return;
        }

        // Turns on the SDK's logging again for each upload.
        OSSLog.enableLog();
        // This is final because the anonymous callbacks below capture it. It is echoed in every
        // event for this upload.
        final String instanceId = call.argument("instanceId");
        String bucketName = call.argument("bucketName");
        String objectKey = call.argument("objectKey");
        String uploadFilePath = call.argument("uploadFilePath");
        String userId = call.argument("userId");
        // The size arrives as a string and goes into the callback body as it is. The upload itself
        // does not use it.
        String size = call.argument("size");
        String callbackUrl = call.argument("callbackUrl");
        String ossFileName = call.argument("ossFileName");
        String imei = call.argument("imei");

        Log.i("upload", "upload::bucketName=" + bucketName + ";objectKey=" + objectKey + ";uploadFilePath=" + uploadFilePath + ";userId=" + userId
                + ";size=" + size + ";callbackUrl=" + callbackUrl + ";ossFileName=" + ossFileName + ";imei=" + imei);

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);

        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Map<String, Object> arguments = Maps.newHashMap();
                arguments.put("instanceId", instanceId);
                // Sizes are sent as decimal strings, not numbers. For example, currentSize 524288
                // of totalSize 1048576 sends "524288" and "1048576".
                arguments.put("currentSize", String.valueOf(currentSize));
                arguments.put("totalSize", String.valueOf(totalSize));
                invokeMethod("onProgress", arguments);
                Log.i("upload", "onProgress progress::currentSize=" + currentSize + ";totalSize=" + totalSize);
            }
        });

        // 上传点回调
        HashMap<String, String> callbackParam = Maps.newHashMap();
        callbackParam.put("callbackUrl", callbackUrl);
        // json
        try {
            JSONObject callbackParamObj = new JSONObject();
            callbackParamObj.put("filename", ossFileName);
            callbackParamObj.put("size", size);
            callbackParamObj.put("userId", userId);
            callbackParamObj.put("imei", imei);
            // The last four fields are fixed values, the same for every upload.
            callbackParamObj.put("deviceCode", "");
            callbackParamObj.put("typeId", "0");
            callbackParamObj.put("bizType", "GS");
            callbackParamObj.put("sysType", "gsLog");
            callbackParam.put("callbackBody", callbackParamObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackParam.put("callbackBodyType", "application/json");
        put.setCallbackParam(callbackParam);

        Log.i("OSSAsyncTask", "OSSAsyncTask::start");
        // 异步上传
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.i("OSSAsyncTask", "OSSAsyncTask::onSuccess");
                HashMap<String, Object> arguments = Maps.newHashMap();
                // The outcome is sent as the string "true" or "false", not as a boolean. Both
                // paths use the same "onUpload" method name.
                arguments.put("success", "true");
                arguments.put("instanceId", instanceId);
                invokeMethod("onUpload", arguments);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                Log.i("OSSAsyncTask", "OSSAsyncTask::onFailure;serviceException="
                        + (serviceException != null ? serviceException.getMessage() : null));
                HashMap<String, Object> arguments = Maps.newHashMap();
                arguments.put("success", "false");
                arguments.put("instanceId", instanceId);
                invokeMethod("onUpload", arguments);
            }
        });
        // The call is answered once the upload has started; its outcome follows as "onUpload".
        result.success(null);
    }

    /**
     * SDK callbacks run on worker threads, but channel calls must be made on the platform thread,
     * so each event is posted to the activity's UI thread. This needs an attached activity.
     */
    private void invokeMethod(final String method, final Object arguments) {
        Log.i("invokeMethod", "invokeMethod::channel.invokeMethod:" + method);
        registrar.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("invokeMethod", "invokeMethod1::channel.invokeMethod:" + method);
                channel.invokeMethod(method, arguments);
            }
        });
    }

    /**
     * Returns false and answers the pending call with a NOT_INITIALIZED error when no client
     * exists. The caller must then return without using the result again.
     */
    private boolean checkOss(MethodChannel.Result result) {
        if (oss == null) {
            result.error("NOT_INITIALIZED", "init must be called before upload", null);
            return false;
        }
        return true;
    }
}
