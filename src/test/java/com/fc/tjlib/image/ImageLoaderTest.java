package com.fc.tjlib.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.image.loader.LoaderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import testutil.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private Bitmap loaded;

    @Test
    public void displaysFromTheServerThenFromTheDiskCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageLoader.init(new LoaderConfig.Builder(app)
                .setCacheDir(app.getCacheDir().getAbsolutePath() + "/image-test").build());
        StubServer server = new StubServer(0);
        String url = server.url("/files/welcome1.png");
        ImageView view = new ImageView(app);
        ImageLoadListener listener = new ImageLoadListener() {
            @Override
            public void onLoadComplete(String uri, View v, Bitmap bitmap) {
                loaded = bitmap;
            }

            @Override
            public void onLoadFailed(String uri, View v, String reason) {
            }
        };
        ImageLoader.display(url, view, listener);
        Wait.until(() -> loaded != null);
        assertEquals(90, loaded.getWidth());
        assertEquals(loaded, ((BitmapDrawable) view.getDrawable()).getBitmap());
        server.stop();

        assertTrue(ImageLoader.isCached(url));
        loaded = null;
        ImageView second = new ImageView(app);
        ImageLoader.display(url, second, 40, 90, listener);
        Wait.until(() -> loaded != null);
        assertEquals(40, loaded.getWidth());
        assertNotNull(second.getDrawable());
    }
}
