package com.nortarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.Authentication;
import com.nortarel.app.Model.User;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: a MockWebServer on 127.0.0.1 that the app's base URL points at, answering each
 * endpoint with the replies a test gives it (the last one repeats), and helpers to wait for its answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    protected MockWebServer server;
    protected Application app;
    protected Utility utility;
    private final Map<String, Deque<String>> replies = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        utility = new Utility(app);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                Deque<String> bodies = replies.get(request.getRequestUrl().encodedPath().substring(1));
                if (bodies == null) return new MockResponse().setResponseCode(404);
                return new MockResponse().setBody(bodies.size() > 1 ? bodies.poll() : bodies.peek());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("api.base.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The endpoint (e.g. "login.php") answers these bodies in turn, then the last one again. */
    protected void answer(String endpoint, String... bodies) {
        replies.put(endpoint, new ArrayDeque<>(List.of(bodies)));
    }

    /** The latest request to the endpoint, or null. */
    protected RecordedRequest request(String endpoint) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).getRequestUrl().encodedPath().equals("/" + endpoint)) return requests.get(i);
        }
        return null;
    }

    /** How many requests reached the endpoint (its path starts with it). */
    protected long count(String endpoint) {
        return requests.stream().filter(r -> r.getPath().startsWith("/" + endpoint)).count();
    }

    /** Makes the stored access token an expired one, so the next call refreshes it first. */
    protected void expireToken() {
        Authentication auth = utility.getAccessToken();
        auth.setExpiresIn(System.currentTimeMillis() - 1000);
        utility.setAccessToken(auth);
    }

    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void waitForRequest(String endpoint) throws InterruptedException {
        waitFor(() -> request(endpoint) != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a customer and a token valid for an hour, as a login does. */
    protected User logIn() {
        User user = new User();
        user.setId("1");
        user.setFirstName("Dana");
        user.setLastName("Reader");
        user.setEmail("demo@nortarel.test");
        user.setPhone("601234567890");
        user.setDob("15/04/1990");
        user.setGender("Female");
        utility.setLoggedInUser(user);
        Authentication auth = new Authentication();
        auth.setAccessToken("tok");
        auth.setRefreshToken("ref");
        auth.setExpiresIn(System.currentTimeMillis() + 3_600_000);
        utility.setAccessToken(auth);
        return user;
    }

    /** Home, for a logged-in customer with no picture, with its tab at `position` opened. */
    protected HomeActivity home(int position) throws Exception {
        User user = logIn();
        user.setProfileImg("");
        utility.setLoggedInUser(user);
        HomeActivity home = start(HomeActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 8);
        tabs.getTabAt(position).select();
        return home;
    }

    protected <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(app, activity));
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest dialog in the app's dialog layout. */
    protected String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }

    protected Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
