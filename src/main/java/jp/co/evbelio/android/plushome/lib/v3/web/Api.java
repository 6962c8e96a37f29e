/*
 * Wraps one shared OkHttp client for asynchronous GET and POST calls, and adds static helpers that
 * build URLs and query maps. getInstance lazily creates the singleton. Its constructor sizes a
 * disk cache under the app cache directory and checks once whether the INTERNET permission is
 * denied. get and post then either enqueue the call or, when the permission is denied, report
 * failure straight to the callback. Results return through the nested Callback, which reads the
 * body on OkHttp's thread and passes text, parsed JSON or an XML pull parser to subclasses, by
 * default on the main thread.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.evbelio.android.plushome.lib.v3.util.Localizer;
import jp.co.evbelio.android.plushome.lib.v3.util.Log;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Api {
    
    public static final String TAG = Api.class.getName();
    
    public static final String HTTP_PROTOCOL = "http://";
    
    public static final String HTTPS_PROTOCOL = "https://";
    
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    
    private static final String DISK_CACHE_NAME = "okHttpDiskCache";
    
    private static final MediaType TYPE_JSON =
            MediaType.parse("application/json; charset=utf-8");
    
    private static final String QUERY_COUNTRY = "country";
    
    private static final String QUERY_LANGUAGE = "language";
    
    private static final String QUERY_SIZE = "size";
    
    private static final String QUERY_APP_VERSION_CODE = "appVersionCode";
    
    private static final String QUERY_ANDROID_VERSION_CODE = "androidVersionCode";
    
    private static Api sInstance = null;
    
    /**
     * Built once in the constructor and shared by every request; it carries the timeouts and, when
     * creation succeeded, the disk cache.
     */
    private final OkHttpClient mClient;
    
    /** OkHttpのアクセス許可の有無 */
    private boolean mPermissionDenied;
    

    /**
     * インスタンスの取得
     * @param context コンテキスト
     * @return APIアクセサ
     */
    public static synchronized Api getInstance(Context context) {
        // The first caller's context fixes the cache directory and the permission result; contexts
        // passed by later callers are ignored. The method is synchronized, so concurrent first
        // calls still build only one instance.
        if (sInstance == null) {
            sInstance = new Api(context);
        }

        return sInstance;
    }
    
    private Api(Context context) {
        File diskCache = new File(context.getCacheDir(), DISK_CACHE_NAME);
        Cache cache;
        try {
            // The cache gets 2% of the volume's total space, clamped to 5–50 MiB. If creating it
            // throws, the client is built with no cache at all.
            cache = new Cache(diskCache, calculateDiskCacheSize(diskCache));
        } catch (UnsupportedCharsetException e) {
            Log.e(TAG, e);
            cache = null;
        }
        
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS);
        if (cache != null) {
            builder.cache(cache);
        }
        mClient = builder.build();

        // 権限の確認
        String permission = Manifest.permission.INTERNET;
        // Checked only once, so the flag keeps its first value for the life of the singleton.
        mPermissionDenied = (context.getApplicationContext()
                .checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_DENIED);
    }

    public OkHttpClient getClient() {
        // Callers receive null instead of a client while the permission is denied, so they must
        // check before using it.
        return mPermissionDenied? null : mClient;
    }
    
    public void get(String url, Map<String, Object> parameters,
            Callback callback) {
        // Merging the query into the URL also empties the caller's map when it had entries, so
        // that map cannot be reused for a later request.
        url = addParametersToUrl(url, parameters);
        final Request request = new Request.Builder().url(url).get().build();

        if (mPermissionDenied) {
            // The Call is created only so the failure callback has one to receive; it is never
            // executed. The failure is reported synchronously, but Callback may still deliver it
            // to the main thread.
            callback.onFailure(mClient.newCall(request),
                    new IOException("permission denied."));
        } else {
            mClient.newCall(request).enqueue(callback);
        }
    }
    
    public void post(String url, JSONObject parameters, Callback callback) {
        // Sends the object's toString() as the body, with the UTF-8 JSON media type.
        post(url, RequestBody.create(parameters.toString(), TYPE_JSON),
                callback);
    }
    
    public void post(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        
        if (mPermissionDenied) {
            callback.onFailure(mClient.newCall(request),
                    new IOException("permission denied."));
        } else {
            mClient.newCall(request).enqueue(callback);
        }
    }
    
    public static String createUrl(String domain, String path,
            boolean isHttps) {
        // Plain concatenation with no separator, so path must begin with "/" for the result to be
        // well formed.
        return (isHttps? HTTPS_PROTOCOL : HTTP_PROTOCOL).concat(domain)
                .concat(path);
    }
    
    public static Map<String, Object> createDefaultQuery(Context context,
            String banner) {
        Map<String, Object> queryParameters = new HashMap<>();
        // The map always holds these five keys. The banner argument is sent under "size", and the
        // app version code is 0 if the package lookup fails.
        queryParameters.put(QUERY_COUNTRY, Localizer.getCountryCode());
        queryParameters.put(QUERY_LANGUAGE,Localizer.getLanguageCodeWithCountry());
        queryParameters.put(QUERY_SIZE, banner);
        queryParameters.put(QUERY_ANDROID_VERSION_CODE,
                Build.VERSION.SDK_INT);
        queryParameters.put(QUERY_APP_VERSION_CODE, getVersionCode(context));
        
        return queryParameters;
    }
    
    public static String createInquiryUrl(String baseUrl, String pkgName,
            String userId) {
        // A null userId is turned into "", so the query always ends with an "userId=" parameter,
        // possibly empty.
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        // "?" is appended without checking, so baseUrl must not already contain a query. The
        // package name is sent under the "version" key.
        builder.append("?version=");
        builder.append(encode(pkgName));
        builder.append("&board=");
        builder.append(encode(Build.BOARD));
        builder.append("&brand=");
        builder.append(encode(Build.BRAND));
        builder.append("&os=");
        builder.append(encode(Build.VERSION.RELEASE));
        builder.append("&sdk=");
        // An int needs no encoding, so it is appended directly.
        builder.append(Build.VERSION.SDK_INT);
        builder.append("&userId=");
        builder.append(encode(userId));

        return builder.toString();
    }

    /**
     * バージョンコードの取得
     */
    private static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * URLエンコードする
     * @param s エンコード対象の文字データ
     * @return エンコード後の文字データ
     */
    public static String encode(CharSequence s) {
        try {
            // Null and empty input both give "". URLEncoder applies form encoding, so a space
            // becomes "+".
            if (TextUtils.isEmpty(s)) {
                return "";
            } else {
                return URLEncoder.encode(s.toString(), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw, unencoded text.
            return s.toString();
        }
    }

    /**
     * URLデコードする
     * @param s デコード対象の文字データ
     * @return デコード後の文字データ
     */
    public static String decode(CharSequence s) {
        try {
            // Null and empty input both give "", which mirrors encode.
            if (TextUtils.isEmpty(s)) {
                return "";
            } else {
                return URLDecoder.decode(s.toString(), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Falls back to the text without decoding it.
            return s.toString();
        }
    }
    
    private static long calculateDiskCacheSize(File dir) {
        // Stays at the 5 MiB minimum if StatFs rejects the path.
        long size = MIN_DISK_CACHE_SIZE;

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Total volume size divided by 50. For example, a 64 GiB volume gives about 1310 MiB,
            // which the clamp lowers to 50 MiB; a 100 MiB volume gives 2 MiB, which the clamp
            // raises to 5 MiB.
            long available = (statFs.getBlockCountLong()
                    * statFs.getBlockSizeLong()) / 50;
            // Bound inside min/max size for disk cache.
            size = Math.max(Math.min(available, MAX_DISK_CACHE_SIZE),
                    MIN_DISK_CACHE_SIZE);
        } catch (IllegalArgumentException ignored) {
        }
        
        return size;
    }
    
    private String addParametersToUrl(String url,
            Map<String, Object> parameters) {
        // A null or empty map leaves the URL unchanged and the map untouched.
        if (parameters != null && parameters.size() != 0) {
            StringBuilder builder= new StringBuilder(url);
            // Reuses an existing query string instead of starting a second one.
            if (url.contains("?")) {
                builder.append("&");
            } else {
                builder.append("?");
            }

            Object value;
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                value = entry.getValue();
                // Each list element becomes its own key[]=value pair, and the "[]" is not encoded.
                // For example, {b=[x,y]} yields "b[]=x&b[]=y". An empty list adds nothing. Pair
                // order follows the map's iteration order.
                if (value instanceof List) {
                    List list = (List) value;
                    for (Object object : list) {
                        builder.append(encode(entry.getKey()));
                        builder.append("[]=");
                        // A null element or value is encoded as "", which yields "key=".
                        if (object == null) {
                            builder.append(encode(null));
                        } else {
                            builder.append(encode(object.toString()));
                        }
                        builder.append("&");
                    }
                } else {
                    builder.append(encode(entry.getKey()));
                    builder.append("=");
                    if (value == null) {
                        builder.append(encode(null));
                    } else {
                        builder.append(encode(value.toString()));
                    }
                    builder.append("&");
                }
            }

            // Removes the last character, which is either the trailing "&" or, when every entry
            // was an empty list, the lone "?" or "&" added above.
            url = builder.substring(0, builder.length() - 1);
            parameters.clear();
        }
        
        return url;
    }
    
    /**
     * Base for request callbacks. Its constructors are private, so only classes nested inside Api
     * can extend it. It converts OkHttp's outcome into onCompleted or onFailed, run either on the
     * main thread or on the calling thread.
     */
    public static abstract class Callback implements okhttp3.Callback {
        /**
         * Defaults to true, in which case both outcomes are posted to the main looper.
         */
        private boolean mUiThread;
        
        private Callback() {
            this(true);
        }
        
        private Callback(boolean uiThread) {
            mUiThread = uiThread;
        }
        
        @Override
        public void onFailure(final @NonNull Call call,
                final @NonNull IOException e) {
            // A new Handler on the main looper is made for each post; otherwise onFailed runs on
            // whichever thread reported the failure.
            if (mUiThread) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFailed(call, e);
                    }
                });
            } else {
                onFailed(call, e);
            }
        }
        
        @Override
        public void onResponse(final @NonNull Call call,
                final @NonNull Response response)
                throws IOException {
            // A response outside the 2xx range is closed here and reported as an IOException with
            // no message.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    // 本文の取得
                    final String data = body.string();
                    
                    if (mUiThread) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onCompleted(call, data);
                                } catch (IOException e) {
                                    // An IOException thrown by a subclass is sent back through
                                    // onFailure, which posts again in UI mode, so onFailed runs in
                                    // a later main-loop message.
                                    onFailure(call, e);
                                }
                            }
                        });
                    } else {
                        try {
                            onCompleted(call, data);
                        } catch (IOException e) {
                            onFailure(call, e);
                        }
                    }
                } else {
                    // A successful response with no body counts as a failure.
                    this.onFailure(call, new IOException());
                }
            } else {
                response.close();
                this.onFailure(call, new IOException());
            }
        }
        
        protected abstract void onFailed(Call call, IOException error);
        
        protected abstract void onCompleted(Call call, String response)
                throws IOException;

        private void runOnUiThread(Runnable runnable) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
    
    public static abstract class JsonCallback<T> extends Callback {
        /**
         * Its raw type selects the parser, and its full generic type is what Gson deserializes
         * into.
         */
        private TypeToken<T> mToken;
        
        public JsonCallback(@NonNull TypeToken<T> token) {
            super();
            mToken = token;
        }

        public JsonCallback(@NonNull TypeToken<T> token, boolean uiThread) {
            super(uiThread);
            mToken = token;
        }

        @Override
        public void onCompleted(@NonNull Call call, @NonNull String response)
                throws IOException {
            try {
                // JSONObject and JSONArray targets are parsed with org.json. Any other type goes
                // to Gson, which keeps generic parameters such as List<Item>.
                if (mToken.getRawType().equals(JSONObject.class)) {
                    onCompleted((T) new JSONObject(response));
                } else if (mToken.getRawType().equals(JSONArray.class)) {
                    onCompleted((T) new JSONArray(response));
                } else {
                    Gson gson = new GsonBuilder().create();
                    onCompleted(gson.fromJson(response, mToken.getType()));
                }
            } catch (JsonSyntaxException | JSONException e) {
                // A parse error from either library is wrapped in an IOException and reported as a
                // failure.
                this.onFailure(call, new IOException(e));
            }
        }

        protected abstract void onCompleted(@Nullable T data);
    }
    
    /**
     * Offers only the default constructor, so XML results are always delivered on the main thread.
     */
    public static abstract class XmlCallback extends Callback {
        public XmlCallback() {
            super();
        }
        
        @Override
        protected void onCompleted(@NonNull Call call, @NonNull String response)
                throws IOException {
            XmlPullParser parser = Xml.newPullParser();
            try {
                // The parser only receives the text here; the subclass drives event iteration.
                // Input errors reported by setInput are turned into a failure.
                parser.setInput(new StringReader(response));
                onCompleted(parser);
            } catch (XmlPullParserException e) {
                this.onFailure(call, new IOException(e));
            }
        }
        
        protected abstract void onCompleted(@NonNull XmlPullParser response);
    }
}
