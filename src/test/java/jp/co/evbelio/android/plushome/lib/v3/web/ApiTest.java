/*
 * Robolectric tests for the Api HTTP helper, run against a local MockWebServer. They cover GET
 * with query parameters decoded through a Gson type, XML responses, JSON POST bodies, failure
 * reporting and the static URL helpers. Results arrive asynchronously through the main looper, so
 * each test passes a callback that stores its result in an AtomicReference. It then waits in
 * await(), which keeps idling the main looper until the callback has fired.
 */
package jp.co.evbelio.android.plushome.lib.v3.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * As a JUnit rule, the server is started before each test and shut down after it, so every
     * test gets a fresh response queue.
     */
    @Rule
    public final MockWebServer mServer = new MockWebServer();

    private Application mApplication;

    private Api mApi;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // インストーラと同じく INTERNET を許可してから使う
        shadowOf(mApplication).grantPermissions(Manifest.permission.INTERNET);
        mApi = Api.getInstance(mApplication);
    }

    /** メインスレッドで結果が届くまで待つ */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and then returns null, which
        // makes the caller's cast or assertion fail.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Target type for the Gson test, whose field names match the keys of the mocked JSON body.
     */
    private static class Item {
        String name;
        int count;
    }

    /** 結果か失敗を result に入れ、メインスレッドで呼ばれたかを確かめる */
    private static <T> Api.JsonCallback<T> into(TypeToken<T> token,
            final AtomicReference<Object> result) {
        return new Api.JsonCallback<T>(token) {
            @Override
            protected void onCompleted(T data) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result.set(data);
            }

            @Override
            protected void onFailed(Call call, IOException error) {
                // Storing the error as well lets await() return on failure instead of timing out.
                result.set(error);
            }
        };
    }

    @Test
    public void getSendsParametersAndHandsGsonTypeOnMainThread() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"name\":\"花火\",\"count\":3}"));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("q", "夜 空");
        parameters.put("id", Arrays.asList(1, 2));
        final AtomicReference<Object> result = new AtomicReference<>();

        // The URL already carries x=1, so the test also checks that the added parameters keep the
        // existing query.
        mApi.get(mServer.url("/items?x=1").toString(), parameters,
                into(new TypeToken<Item>() {}, result));

        Item item = (Item) await(result);
        assertEquals("花火", item.name);
        assertEquals(3, item.count);
        HttpUrl url = mServer.takeRequest().getRequestUrl();
        assertEquals("1", url.queryParameter("x"));
        assertEquals("夜 空", url.queryParameter("q"));
        // A list value is expected as repeated id[] keys, one for each element. A HashMap has no
        // fixed order, so each parameter is read by name.
        assertEquals(Arrays.asList("1", "2"), url.queryParameterValues("id[]"));
    }

    @Test
    public void xmlCallbackReadsBody() throws Exception {
        mServer.enqueue(new MockResponse().setBody("<theme name=\"hanabi\"/>"));
        final AtomicReference<XmlPullParser> result = new AtomicReference<>();

        mApi.get(mServer.url("/theme.xml").toString(), null, new Api.XmlCallback() {
            @Override
            protected void onCompleted(XmlPullParser parser) {
                result.set(parser);
            }

            @Override
            protected void onFailed(Call call, IOException error) {
            }
        });

        XmlPullParser parser = await(result);
        // The parser starts before the document, so nextTag() moves it onto the theme element.
        parser.nextTag();
        assertEquals("hanabi", parser.getAttributeValue(null, "name"));
    }

    @Test
    public void postSendsJsonObjectAsJsonBody() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        final AtomicReference<Object> result = new AtomicReference<>();

        mApi.post(mServer.url("/post").toString(), new JSONObject().put("name", "花火"),
                into(new TypeToken<JSONObject>() {}, result));

        assertTrue(((JSONObject) await(result)).getBoolean("ok"));
        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST", request.getMethod());
        // startsWith allows a charset suffix on the content type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("花火", new JSONObject(request.getBody().readUtf8()).getString("name"));
    }

    @Test
    public void failedStatusAndUnparsableBodyReachOnFailed() throws Exception {
        // Two kinds of failure are queued in order: a 500 status with a parsable body, then a 200
        // whose body is not JSON.
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        mServer.enqueue(new MockResponse().setBody("not json"));
        for (int i = 0; i < 2; i++) {
            final AtomicReference<Object> result = new AtomicReference<>();
            mApi.get(mServer.url("/fail").toString(), null,
                    into(new TypeToken<JSONObject>() {}, result));
            assertTrue(await(result) instanceof IOException);
        }
        // 失敗した応答を閉じていれば、次の要求は同じ接続を使う
        mServer.takeRequest();
        // Sequence numbers count requests on one connection from 0, so 1 means the second request
        // reused the first request's connection.
        assertEquals(1, mServer.takeRequest().getSequenceNumber());
    }

    @Test
    public void urlHelpers() {
        // Changes the default locale for the whole JVM so that the country and language come out
        // as JP and ja_JP.
        Locale.setDefault(Locale.JAPAN);
        Map<String, Object> query = Api.createDefaultQuery(mApplication, "320x50");
        assertEquals("JP", query.get("country"));
        assertEquals("ja_JP", query.get("language"));
        assertEquals("320x50", query.get("size"));
        assertEquals(Build.VERSION.SDK_INT, query.get("androidVersionCode"));
        assertEquals(1, query.get("appVersionCode"));

        // The space in the version becomes +, and the null user id leaves userId empty at the end
        // of the URL.
        String url = Api.createInquiryUrl("https://example.com/inquiry", "a b", null);
        assertTrue(url.startsWith("https://example.com/inquiry?version=a+b&board="));
        assertTrue(url.endsWith("&sdk=" + Build.VERSION.SDK_INT + "&userId="));

        // Each character's UTF-8 bytes are percent-encoded, and both the empty string and a null
        // decode give an empty string.
        assertEquals("%E8%8A%B1%E7%81%AB", Api.encode("花火"));
        assertEquals("花火", Api.decode(Api.encode("花火")));
        assertEquals("", Api.encode(""));
        assertEquals("", Api.decode(null));
    }
}
