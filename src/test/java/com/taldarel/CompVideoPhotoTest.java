/*
 * Robolectric tests of recording a comparison video beside an exercise demo, and of taking,
 * queuing, uploading and showing progress photos, all run against TestServer as a signed-in
 * client. Recording is driven by hand: recordClip fires the demo's prepared listener, taps record,
 * runs the ten-second countdown on the main looper, writes bytes at the recorder's output path and
 * ends the demo. takePhoto plays the camera app's part. Results are checked in three places: on
 * the server through get, on disk, and in the compVidsLater and progressPhotoLater arrays that
 * FileHelper keeps in preferences.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.taldarel.support.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (comparison video) and 13 (progress photos) as cathy (client 3) of trainer tara (1). */
@RunWith(RobolectricTestRunner.class)
public class CompVideoPhotoTest {
    /**
     * The application, which is also the context for FileHelper and the screens.
     */
    private Application context;
    /**
     * Reads the upload queues and map files that the screens and SaveService leave behind.
     */
    private FileHelper files;
    /**
     * The app's external files directory; PTDVideos, PTDCompVideos and PTDProgressPhotos are
     * resolved under it.
     */
    private File external;

    @Before
    public void setUp() {
        TestServer.reset();
        context = RuntimeEnvironment.getApplication();
        TestServer.signIn(context, "cathy@client.example", "cathy123", 3, 1);
        files = new FileHelper(context);
        external = context.getExternalFilesDir(null);
        // What SplashScreen (job 1) leaves on the device.
        new File(external, "PTDVideos").mkdirs();
        new File(external, "PTDCompVideos").mkdirs();
        // Camera permission is granted so the recorder can open the camera without asking.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps its roots per process; each test here has its own external dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void compVideoRecordedAfterCountdownIsUploadedAndPlayedBesideTheDemo() throws Exception {
        // The intent names exercise 12, and the screen fetches that exercise's demo.
        CompVideosRecord record = Robolectric.buildActivity(CompVideosRecord.class, exercise12(context)).setup().get();
        // The demo comes from Constants' video base into PTDVideos.
        assertTrue(TestServer.idleUntil(() -> record.exVidOnSD));
        // This path is where the demo is expected to land.
        File demo = new File(external, "PTDVideos/vd12mlow.mp4");
        // The demo must match the stub server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/vd12mlow.mp4")), Files.readAllBytes(demo.toPath()));

        // recordClip writes these bytes at the recorder's output path.
        byte[] clip = "cathy's back squat".getBytes("UTF-8");
        recordClip(record, clip);
        // Ending the demo starts the play screen.
        Intent play = shadowOf(record).getNextStartedActivity();
        assertEquals(CompVideosPlay.class.getName(), play.getComponent().getClassName());
        // The recording is kept in PTDCompVideos under the name compVideo12c3.
        File kept = new File(external, "PTDCompVideos/compVideo12c3.mp4");
        assertArrayEquals(clip, Files.readAllBytes(kept.toPath()));
        // An empty compVidsLater queue means the upload has finished and dequeued the clip; only
        // then is the server checked.
        assertTrue(TestServer.idleUntil(() -> files.loadArray("compVidsLater").length == 0));
        // The server's copy must equal the recorded bytes.
        assertArrayEquals(clip, get("/comp_videos/compVideo12c3.mp4"));

        CompVideosPlay player = Robolectric.buildActivity(CompVideosPlay.class, play).setup().get();
        VideoView exVid = player.findViewById(R.id.exVidView);
        VideoView recVid = player.findViewById(R.id.recVidView);
        // The demo is given to its view as a URI and the recording as a path.
        assertEquals(demo.getPath(), shadowOf(exVid).getVideoURIString());
        assertEquals(kept.getPath(), shadowOf(recVid).getVideoPath());
        shadowOf(exVid).getOnPreparedListener().onPrepared(null);
        // With only the demo prepared, playback has not started yet.
        assertNotEquals(ShadowVideoView.START, shadowOf(exVid).getCurrentVideoState());
        shadowOf(recVid).getOnPreparedListener().onPrepared(null);
        // Once the recording is prepared as well, both videos start together.
        assertEquals(ShadowVideoView.START, shadowOf(exVid).getCurrentVideoState());
        assertEquals(ShadowVideoView.START, shadowOf(recVid).getCurrentVideoState());
    }

    @Test
    public void compVideoUploadThatFailsStaysQueued() throws Exception {
        // The demo is copied in beforehand, so the screen needs no download and the server can be
        // stopped.
        Files.copy(Paths.get("stubs/server/files/vd12mlow.mp4"), new File(external, "PTDVideos/vd12mlow.mp4").toPath());
        CompVideosRecord record = Robolectric.buildActivity(CompVideosRecord.class, exercise12(context)).setup().get();
        // Stopping the server makes the upload fail.
        TestServer.stop();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts completed tasks before recording; a rise in the count means the upload task has
        // run.
        long done = pool.getCompletedTaskCount();
        recordClip(record, new byte[] {1, 2, 3});
        assertTrue(TestServer.idleUntil(() -> pool.getCompletedTaskCount() > done));
        // Idling the main looper lets main-thread work queued by the task run before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed clip stays queued under its name.
        assertEquals(Arrays.asList("compVideo12c3"), Arrays.asList(files.loadArray("compVidsLater")));
        // The clip's map file records the recording's full path under filePath.
        assertEquals(new File(external, "PTDCompVideos/compVideo12c3.mp4").getPath(),
                files.readMapFromFile("compVideo12c3").get("filePath"));
    }

    /** Back from the background the surface is made again: the camera reopens on it and recording works. */
    @Test
    public void cameraReopensWhenTheSurfaceComesBack() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers one front-facing camera at index 0 for the screen to open.
        ShadowCamera.addCameraInfo(0, front);
        ActivityController<CompVideosRecord> screen = Robolectric.buildActivity(CompVideosRecord.class, exercise12(context)).setup();
        CompVideosRecord record = screen.get();
        SurfaceHolder holder = ((SurfaceView) record.findViewById(R.id.recordSurfaceView)).getHolder();
        record.surfaceCreated(holder);
        // Pausing and then destroying the surface mimics the app going to the background. The
        // resume and surfaceCreated calls below mimic its return.
        screen.pause();
        record.surfaceDestroyed(holder);
        screen.resume();
        record.surfaceCreated(holder);
        // mCamera is read by reflection to check that preview now runs on the new holder.
        Camera camera = ReflectionHelpers.getField(record, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        // Recording is only tried once the demo is on the device, as in the first test.
        assertTrue(TestServer.idleUntil(() -> record.exVidOnSD));
        // recordClip asserts that the recorder reaches the recording state, proving the reopened
        // camera works.
        recordClip(record, new byte[] {1, 2, 3});
    }

    @Test
    public void progressPhotoTakenIsQueuedUploadedAndShownFullScreen() throws Exception {
        ProgressPhotoSheet sheet = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get();
        GridView grid = sheet.findViewById(R.id.photo_grid);
        // The sheet fills its adapter after loading; the wait ends once the adapter shows the
        // server's two photos.
        assertTrue(TestServer.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        // Idling the main looper lets the grid lay out its cells before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = TestServer.visibleTexts(sheet);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Front", "Side")));

        File photo = takePhoto(sheet, Activity.RESULT_OK);
        // The queue entry is the photo's file name without ".jpg".
        String queued = photo.getName().replace(".jpg", "");
        assertEquals(Arrays.asList(queued), Arrays.asList(files.loadArray("progressPhotoLater")));
        // The sheet starts SaveService for the upload. The intent is kept so the service can be
        // run by hand below.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(SaveService.class.getName(), service.getComponent().getClassName());
        // The grid grows to three at once, showing the queued photo before it is uploaded.
        assertEquals(3, grid.getAdapter().getCount());

        // Tapping the queued photo shows its file full screen.
        cellImage(grid, 2).performClick();
        // The queued photo sits at position 2 and opens full screen with its file path.
        Intent full = shadowOf(sheet).getNextStartedActivity();
        assertEquals(photo.getPath(), full.getStringExtra("filepath"));
        // 120 by 160 is the size of the stub photo that takePhoto copied in.
        assertPhotoShown(Robolectric.buildActivity(ProgressPhotoFullscreen.class, full).setup().get());

        SaveService saver = Robolectric.buildService(SaveService.class, service).create().get();
        // onHandleIntent is called directly, so the upload runs synchronously on the test thread.
        saver.onHandleIntent(service);
        assertEquals(0, files.loadArray("progressPhotoLater").length);
        // The photo's map file is gone; readMapFromFile returns an empty map when the file is
        // absent.
        assertTrue(files.readMapFromFile(queued).isEmpty());

        ProgressPhotoSheet again = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get();
        GridView grid2 = again.findViewById(R.id.photo_grid);
        // A new sheet lists three photos from the server, the uploaded one among them.
        assertTrue(TestServer.idleUntil(() -> grid2.getAdapter() != null && grid2.getAdapter().getCount() == 3));
        shadowOf(Looper.getMainLooper()).idle();
        // The uploaded photo's label is among the visible texts.
        assertTrue(TestServer.visibleTexts(again).contains("Progress Photo"));

        // A photo not on the device is shown from its url.
        cellImage(grid2, 2).performClick();
        // Position 2 now opens with a url extra. Fetching that url's path from the server returns
        // the bytes taken on the device.
        full = shadowOf(again).getNextStartedActivity();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), get(new URL(full.getStringExtra("url")).getPath()));
        ProgressPhotoFullscreen fromUrl = Robolectric.buildActivity(ProgressPhotoFullscreen.class, full).setup().get();
        ImageView fromUrlView = fromUrl.findViewById(R.id.fullscreen_photo);
        // The screen draws the window; Ion's drawable starts its load when first drawn.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Each poll draws the window, which starts Ion's load. The wait ends when the drawable
        // holds bitmap info.
        assertTrue(TestServer.idleUntil(() -> {
            fromUrl.getWindow().getDecorView().draw(screen);
            return ReflectionHelpers.callInstanceMethod(fromUrlView.getDrawable(), "getBitmapInfo") != null;
        }));
        BitmapInfo loaded = ReflectionHelpers.callInstanceMethod(fromUrlView.getDrawable(), "getBitmapInfo");
        // The loaded bitmap has the uploaded photo's size of 120 by 160.
        assertEquals(120, loaded.bitmap.getWidth());
        assertEquals(160, loaded.bitmap.getHeight());
    }

    @Test
    public void queuedPhotoStaysWhenUploadFailsAndShowsOfflineOnlyForItsClient() throws Exception {
        ProgressPhotoSheet sheet = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get();
        GridView grid = sheet.findViewById(R.id.photo_grid);
        assertTrue(TestServer.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        // A cancelled capture queues nothing, even though takePhoto still named a file.
        takePhoto(sheet, Activity.RESULT_CANCELED);
        assertEquals(0, files.loadArray("progressPhotoLater").length);
        // An accepted capture queues one photo and starts SaveService.
        takePhoto(sheet, Activity.RESULT_OK);

        // With the server stopped, the upload fails and the photo stays queued.
        TestServer.stop();
        Intent service = shadowOf(context).getNextStartedService();
        Robolectric.buildService(SaveService.class, service).create().get().onHandleIntent(service);
        assertEquals(1, files.loadArray("progressPhotoLater").length);

        // Offline, client 3's sheet still counts three photos, the queued one included.
        TestServer.setOnline(context, false);
        GridView offline = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get().findViewById(R.id.photo_grid);
        assertEquals(3, offline.getAdapter().getCount());
        // After switching to client 4 the offline sheet is empty, so the offline entries belong to
        // the client who took them.
        new PTDUser(context).setClientId(4);
        offline = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get().findViewById(R.id.photo_grid);
        assertEquals(0, offline.getAdapter().getCount());
    }

    /** A full-size camera photo kept on the device fills its grid cell sampled down, not decoded whole. */
    @Test
    public void gridDecodesLocalPhotosSampledToTheCell() throws Exception {
        // Writes a 2400 by 3200 image, the size of a full camera photo, under the front photo's
        // name; the side photo gets a copy of it.
        File kept = new File(external, "PTDProgressPhotos/cathy_front.png");
        kept.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(2400, 3200, BufferedImage.TYPE_INT_RGB), "png", kept);
        Files.copy(kept.toPath(), new File(external, "PTDProgressPhotos/cathy_side.png").toPath());
        GridView grid = Robolectric.buildActivity(ProgressPhotoSheet.class).setup().get().findViewById(R.id.photo_grid);
        // The grid fills its two cells from these local files.
        assertTrue(TestServer.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        Bitmap cell = ((BitmapDrawable) cellImage(grid, 0).getDrawable()).getBitmap();
        // A width below 2400 proves the image was sampled. The lower bound of half the column
        // width allows for power-of-two sample sizes: for example, a 300-pixel column with a
        // sample of 8 gives 2400 / 8 = 300.
        assertTrue(cell.getWidth() + "", cell.getWidth() < 2400 && cell.getWidth() >= grid.getColumnWidth() / 2);
    }

    /**
     * The recorder reads these extras: the exercise id, the shown name, and two flags both set to
     * "0".
     */
    static Intent exercise12(Context context) {
        return new Intent(context, CompVideosRecord.class).putExtra("exerciseId", "12")
                .putExtra("excersiseName", "Back Squat").putExtra("custom", "0").putExtra("customVid", "0");
    }

    /** Taps record, runs the countdown, plays the recorder (writes its clip) and ends the demo. */
    private void recordClip(CompVideosRecord record, byte[] clip) throws Exception {
        VideoView demo = record.findViewById(R.id.exVidView);
        // Fires the demo's prepared listener by hand before the record action runs.
        shadowOf(demo).getOnPreparedListener().onPrepared(null);
        ((Toolbar) record.findViewById(R.id.compVidPlayToolbar)).getMenu().performIdentifierAction(R.id.rec_comp_vid, 0);
        // Recording starts with a countdown from 10.
        assertEquals("10", ((TextView) record.findViewById(R.id.timerText)).getText().toString());
        // Eleven seconds of main-looper time run the countdown out with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The clip is written at the path the screen gave the recorder.
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), clip);
        // Completing the demo is what the tests rely on to end the recording.
        shadowOf(demo).getOnCompletionListener().onCompletion(null);
    }

    /** Taps the camera button and plays the camera app: writes a photo where asked, returns resultCode. */
    private File takePhoto(ProgressPhotoSheet sheet, int resultCode) throws Exception {
        sheet.findViewById(R.id.camera_button).performClick();
        // The camera button starts an image capture for a result; its output URI names the file to
        // write.
        ShadowActivity.IntentForResult camera = shadowOf(sheet).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file goes in PTDProgressPhotos, named after the URI's last path segment.
        File photo = new File(new File(external, "PTDProgressPhotos"), output.getLastPathSegment());
        if (resultCode == Activity.RESULT_OK) {
            // Only an accepted capture writes a photo; a cancelled one leaves the file absent.
            Files.copy(Paths.get("stubs/server/files/progress_photos/cathy_side.png"), photo.toPath());
        }
        // Delivers the result to the sheet the way the camera app's return would.
        shadowOf(sheet).receiveResult(camera.intent, resultCode, null);
        return photo;
    }

    private static ImageView cellImage(GridView grid, int position) {
        // A null convertView makes the adapter build a fresh cell, whose first child is the image.
        return (ImageView) ((ViewGroup) grid.getAdapter().getView(position, null, grid)).getChildAt(0);
    }

    private static void assertPhotoShown(Activity fullscreen) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) fullscreen.findViewById(R.id.fullscreen_photo)).getDrawable();
        assertEquals(120, shown.getBitmap().getWidth());
        assertEquals(160, shown.getBitmap().getHeight());
    }

    private static byte[] get(String path) throws Exception {
        // start() gives the server's base URL; the path is appended to it and the whole reply is
        // read.
        try (InputStream in = new URL(TestServer.start().baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }
}
