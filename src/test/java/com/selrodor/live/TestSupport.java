package com.selrodor.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Function;
import java.util.function.Predicate;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class TestSupport {
    /**
     * Answers the urls in strings.xml: /files/ from stubs/files, the rest through handler. Each
     * test has a new Application, so the one that AndroidViewModelFactory keeps is dropped.
     */
    public static MockWebServer serve(final Function<RecordedRequest, MockResponse> handler) throws Exception {
        // Throws NoSuchFieldException if the lifecycle library stores its singleton under another
        // field name.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The request path maps straight onto the stubs directory under the working
                // directory, so /files/a.json reads stubs/files/a.json.
                File file = new File("stubs" + path);
                // A /files/ path with no such file falls through to the handler.
                if (path.startsWith("/files/") && file.isFile()) {
                    try {
                        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                    } catch (IOException ex) {
                        // Wrapped because dispatch cannot throw checked exceptions.
                        throw new RuntimeException(ex);
                    }
                }
                MockResponse response = handler.apply(request);
                // A null from the handler becomes a 404.
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // With a fixed port only one server can run at a time, so callers must shut it down after
        // each test.
        server.start(InetAddress.getByName("127.0.0.1"), 18080);
        return server;
    }

    /** Runs the main looper and its clock until live delivers a value that matches, 10 s at most. */
    public static <T> T await(LiveData<T> live, final Predicate<T> until) throws InterruptedException {
        // Arrays let the lambda store its results while the locals stay effectively final.
        final Object[] found = new Object[1];
        final boolean[] matched = new boolean[1];
        Observer<T> observer = value -> {
            // Only the first matching value is kept; later values are ignored.
            if (!matched[0] && until.test(value)) {
                found[0] = value;
                matched[0] = true;
            }
        };
        // observeForever also delivers the current value at once if one is set.
        live.observeForever(observer);
        long end = System.currentTimeMillis() + 10000;
        while (!matched[0] && System.currentTimeMillis() < end) {
            // idleFor advances the looper clock so delayed posts run too, while sleep gives
            // executor threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Removed before the assertion, so a failed wait leaves no observer behind.
        live.removeObserver(observer);
        assertTrue("no matching value", matched[0]);
        @SuppressWarnings("unchecked") T value = (T) found[0];
        return value;
    }
}
