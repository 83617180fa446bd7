/*
 * Tests CUESelfieCamViewModel's image capture, saving, naming and upload against a mock server
 * that records each request body by path and answers every /selfie/ path with the text CUE-7.
 * capture() encodes a 40x20 JPEG, hands it to the model and returns the cached image's Uri. size()
 * decodes a file back to "WxH" so the tests can see which way the image was stored.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.TestSupport.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.MainActivity;
import com.selrodor.live.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY decodes any bytes
public class SelfieCamTest {
    /**
     * Last body received per request path, written from server threads.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private MockWebServer server;
    private CUESelfieCamViewModel vm;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(r -> {
            bodies.put(r.getPath(), r.getBody().readUtf8());
            return r.getPath().startsWith("/selfie/") ? new MockResponse().setBody("CUE-7") : null;
        });
        vm = new ViewModelProvider(Robolectric.buildActivity(MainActivity.class).setup().get()).get(CUESelfieCamViewModel.class);
        app = vm.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private Uri capture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // 90 is passed along with the image; the cached copy comes out 20x40, with width and
        // height swapped.
        vm.capture(out.toByteArray(), 90);
        return await(vm.getCaptureResult(), Objects::nonNull);
    }

    private static String size(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // decodeByteArray returns null for undecodable bytes, so a bad file fails here with a
        // NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void captureAndSave() throws Exception {
        Uri uri = capture();
        File file = new File(uri.getPath());
        assertEquals(app.getCacheDir(), file.getParentFile());
        assertEquals("20x40", size(file));
        // Bytes that are not an image must give a null capture result.
        vm.capture(new byte[] {1, 2, 3}, 90);
        assertNull(await(vm.getCaptureResult(), Objects::isNull));

        // Saving the cached image with 90 writes one picture, back at 40x20.
        vm.saveImage(90, uri);
        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertEquals("40x20", size(saved[0]));
    }

    @Test
    public void nameAndUpload() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        vm.requestName("S1");
        assertEquals("CUE-7", await(vm.getNameResult(), Objects::nonNull));
        // The name request pairs the requested cue with the device id set above, and the reply
        // text becomes the name.
        assertEquals("{\"cue\":\"S1\",\"deviceId\":\"dev-1\"}", bodies.get("/selfie/name"));

        Uri uri = capture();
        vm.upload("CUE-7", uri, "front", 270);
        assertEquals(Pair.create("CUE-7", uri), await(vm.getUploadResult(), Objects::nonNull));
        String body = bodies.get("/selfie/upload");
        // Each token must appear in the multipart body: the name, camera and rotation fields with
        // their values, and an image part typed image/jpeg.
        for (String s : "name=\"name\" CUE-7 name=\"camera\" front name=\"rotation\" 270 name=\"image\" image/jpeg".split(" "))
            assertTrue(s, body.contains(s));
    }
}
