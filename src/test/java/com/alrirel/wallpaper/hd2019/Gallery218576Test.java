/*
 * Robolectric tests of the gallery screen and its full-size photo screen, grouped by the numbered
 * jobs: the launched grid and its thumbnail loading, opening a photo, the long-press menu,
 * sharing, and saving a photo for use as wallpaper with its permission steps and toasts. Each test
 * drives its own controller through launch(), which waits on Start's helpers until every thumbnail
 * has loaded. WallpaperManager.setStream is replaced by DeviceWallpaper. Its static fields carry
 * the outcome between the app and the assertions, and they are reset after each test.
 */
package com.alrirel.wallpaper.hd2019;

import static com.alrirel.wallpaper.hd2019.Start.FOLDER;
import static com.alrirel.wallpaper.hd2019.Start.asset;
import static com.alrirel.wallpaper.hd2019.Start.awaitImage;
import static com.alrirel.wallpaper.hd2019.Start.bitmapOf;
import static com.alrirel.wallpaper.hd2019.Start.showGrid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gallery218576Test.DeviceWallpaper.class)
public class Gallery218576Test {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test has its own controller. get() gives the
     * activity before any lifecycle step, which launch() performs later.
     */
    private final ActivityController<Gallery218576> controller = Robolectric.buildActivity(Gallery218576.class);
    private final Gallery218576 gallery = controller.get();
    /**
     * Filled only after overrideExecutor(loads::add): each queued AsyncTask runs only when the
     * test calls run() on its entry, in the order the test picks.
     */
    private final List<Runnable> loads = new ArrayList<>();

    // Job 1: the launched grid. Robolectric's 320x470 display leaves a remainder (320 / 106 = 3.02):
    // 4 columns of 80 px.
    @Test
    public void startShowsEachThumbnailLoadedInTheComputedColumns() throws Exception {
        GridLayout grid = launch();
        String[] files = app.getResources().getStringArray(R.array.Gallery218576_photo_index_files);
        assertEquals(app.getString(R.string.Gallery218576_activity_title), gallery.getTitle());
        assertEquals(4, grid.getColumnCount());
        assertEquals(files.length, grid.getChildCount());
        for (int i = 0; i < files.length; i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            assertEquals(80, thumbnail.getLayoutParams().width);
            // Each cell's left edge is its column start plus 4 px: position 5 sits in column 5 % 4
            // = 1, at 1 * 80 + 4 = 84.
            assertEquals(i % 4 * 80 + 4, grid.getChildAt(i).getLeft());
            // sameAs compares pixels, so position i must show the decoded file at index i of the
            // index list.
            assertTrue(bitmapOf(thumbnail).sameAs(asset(app, FOLDER + files[i])));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void widthThatDividesEvenlyKeepsThreeColumns() throws Exception {
        GridLayout grid = launch();
        assertEquals(3, grid.getColumnCount());
        // xxhdpi is three times mdpi, so 360dp is 1080 px, and three columns of 360 px fill it
        // with no remainder.
        assertEquals(360, grid.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
    }

    @Test
    public void cachedImageIsShownAtOnceWithoutANewLoad() {
        // Queues the load instead of starting it, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Gallery218576.PhotoAdapter adapter = new Gallery218576.PhotoAdapter(app, 80, null);
        ImageView first = thumbnailBound(adapter, 0);
        // Runs doInBackground on this thread; the idle then delivers onPostExecute, which puts the
        // drawable into ImageCache.
        loads.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView second = thumbnailBound(adapter, 0);
        // On a cache hit, ImageCache.getDrawable returns the drawable without starting its task,
        // so the second bind queues nothing.
        assertTrue(loads.isEmpty());
        assertSame(first.getDrawable(), second.getDrawable());
    }

    @Test
    public void recycledViewIsNotOverwrittenByTheOlderLoad() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Gallery218576.PhotoAdapter adapter = new Gallery218576.PhotoAdapter(app, 80, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        // Rebinding the same holder acts as a view recycled from position 0 to position 1, which
        // leaves two loads queued, 0 then 1.
        adapter.onBindViewHolder(holder, 1);
        loads.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The older load finishes last, the order in which it could overwrite the newer image;
        // ImageLoadTask only sets a drawable whose path still equals the view's tag.
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView thumbnail = holder.itemView.findViewById(R.id.thumbnail);
        assertTrue(bitmapOf(thumbnail).sameAs(asset(app, FOLDER + "thumb_2.jpg")));
    }

    // Job 2
    @Test
    public void tapOpensThatPhotoFullSize() throws Exception {
        launch().getChildAt(1).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery218576_Content.class.getName(), started.getComponent().getClassName());
        // The tapped position travels as index_position, the extra Gallery218576_Content reads to
        // choose its file.
        assertEquals(1, started.getIntExtra("index_position", -1));
        Gallery218576_Content content =
                Robolectric.buildActivity(Gallery218576_Content.class, started).setup().get();
        // Waiting is needed because the full-size photo also loads off the main thread, through
        // ImageCache and ImageLoadTask.
        assertTrue(awaitImage(content.findViewById(R.id.photo)).sameAs(asset(app, FOLDER + "photo_2.jpg")));
    }

    // Job 3
    @Test
    public void longPressOffersWallpaperAndShareForThatPhoto() throws Exception {
        launch();
        MenuItem[] items = longPress(2);
        assertEquals(app.getString(R.string.photo_context_menu_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(app.getString(R.string.photo_context_menu_wallpaper), items[0].getTitle());
        assertEquals(app.getString(R.string.photo_context_menu_share), items[1].getTitle());
        // Both entries carry the pressed position, 2, as their item id and differ only by group
        // id: 1 for wallpaper, 3 for share.
        assertEquals(1, items[0].getGroupId());
        assertEquals(3, items[1].getGroupId());
        assertEquals(2, items[0].getItemId());
        assertEquals(2, items[1].getItemId());
    }

    // Job 4
    @Test
    public void shareSendsAUriThatReadsAsThePhoto() throws Exception {
        launch();
        gallery.onContextItemSelected(longPress(2)[1]);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The send intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must report the JPEG type and open to the asset's exact bytes; position 2 is
        // photo_3.jpg.
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(assetBytes("photo_3.jpg"), in.readAllBytes());
        }
    }

    // Job 5: granted, the photo is saved, entered in MediaStore and offered to "set as".
    @Test
    public void wallpaperSavesThePhotoAndOffersIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        launch();
        gallery.onContextItemSelected(longPress(0)[0]);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Alrirel Wallpaper HD");
        File saved = new File(folder, "wallpaper.jpg");
        // Compared as raw bytes, so the asset must be copied, not decoded and encoded again.
        assertArrayEquals(assetBytes("photo_1.jpg"), Files.readAllBytes(saved.toPath()));
        ContentValues entered = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved.getAbsolutePath(), entered.getAsString(MediaStore.Images.Media.DATA));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(app.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The data URI must be one row directly under EXTERNAL_CONTENT_URI, whatever its id.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                attach.getData().getLastPathSegment()), attach.getData());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both flags checks that read and write grants are set, while other flags may
        // differ.
        assertEquals(grants, attach.getFlags() & grants);

        gallery.onContextItemSelected(longPress(1)[0]);
        // A second save must land in wallpaper1.jpg with photo_2.jpg's bytes, beside the first
        // file.
        assertArrayEquals(assetBytes("photo_2.jpg"), Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));
    }

    @Test
    public void wallpaperAsksForStorageFirstAndGoesOnOnlyWhenGranted() throws Exception {
        launch();
        gallery.onContextItemSelected(longPress(0)[0]);
        // Without the grant, the wallpaper action asks for WRITE_EXTERNAL_STORAGE with request
        // code 2 instead of saving.
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // Drains whatever the selection started, so the null check below sees only what the
        // results start.
        shadowOf(gallery).getNextStartedActivity();
        // An empty result array, as Android gives when a request is cancelled, must start nothing;
        // a denial must not start anything either.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[0]);
        gallery.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only the granted result goes on to the chooser, though the shadow application was never
        // granted the permission.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void rationaleDialogRequestsOnlyFromItsPositiveButton() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        launch();
        gallery.onContextItemSelected(longPress(0)[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog buttons reach their listeners through a posted message, so the looper is
        // idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    // With no app for the chooser: mounted storage gets the notice, else the wallpaper is set
    // directly, and job 6: its change brings the toast once.
    @Test
    public void withoutAnAppForTheChooserTheStorageNoticeOrTheWallpaperItself() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that no activity handles, so the chooser finds no app.
        shadowOf(app).checkActivities(true);
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        gallery.onContextItemSelected(longPress(0)[0]);
        assertEquals(app.getString(R.string.no_app_for_picture), ShadowToast.getTextOfLatestToast());
        // With mounted storage, only the notice is given and setStream is never reached.
        assertNull(DeviceWallpaper.wallpaper);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        gallery.onContextItemSelected(longPress(3)[0]);
        // With storage removed, position 3's photo_4.jpg reaches WallpaperManager.setStream
        // directly.
        assertTrue(DeviceWallpaper.wallpaper.sameAs(asset(app, FOLDER + "photo_4.jpg")));
        // The success toast waits for the wallpaper-changed broadcast, which is delivered on the
        // main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts so far, the storage notice and one success; a repeated broadcast must not add
        // a third.
        assertEquals(2, ShadowToast.shownToastCount());
        controller.destroy();
        // Destroying the activity must also unregister its wallpaper receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void failedWallpaperIsToldAndItsChangeBringsNoSuccessToast() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        shadowOf(app).checkActivities(true);
        launch();
        // setStream now throws IOException, acting as a refused wallpaper.
        DeviceWallpaper.failing = true;
        gallery.onContextItemSelected(longPress(0)[0]);
        assertEquals(app.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the failure toast: a broadcast after a failed attempt brings no success toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Stand-in for the device's wallpaper service: Robolectric 4.18.1's own WallpaperManager shadow
     * needs a class of a later SDK and fails to load on SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Last bitmap decoded by setStream. It is static because Robolectric creates the shadow
         * instances itself, so tests read it through the class.
         */
        static Bitmap wallpaper;
        /**
         * When true, setStream throws before reading the stream and leaves wallpaper as it was.
         */
        static boolean failing;

        @Implementation
        protected void setStream(InputStream bitmapData) throws IOException {
            if (failing) {
                throw new IOException("the wallpaper service refused it");
            }
            wallpaper = BitmapFactory.decodeStream(bitmapData);
        }
    }

    @After
    public void resetDeviceWallpaper() {
        // Both fields are static and outlive the test, so they are reset after each one.
        DeviceWallpaper.wallpaper = null;
        DeviceWallpaper.failing = false;
    }

    private GridLayout launch() throws InterruptedException {
        // setup() runs create, start, post-create, resume and visible; showGrid then waits for
        // every thumbnail.
        controller.setup();
        return showGrid(gallery);
    }

    /** Long-presses the thumbnail at position and gives the entries of the menu it shows. */
    private MenuItem[] longPress(int position) throws InterruptedException {
        // Asserting the return value checks that a listener consumed the long press. The context
        // menu then appears as an AlertDialog whose list adapter holds the MenuItems.
        assertTrue(showGrid(gallery).getChildAt(position).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        MenuItem[] items = new MenuItem[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (MenuItem) list.getAdapter().getItem(i);
        }
        return items;
    }

    private ImageView thumbnailBound(Gallery218576.PhotoAdapter adapter, int position) {
        // The FrameLayout only serves as the parent to inflate against. Each call makes a new
        // holder, so nothing carries over between binds except through ImageCache.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.thumbnail);
    }

    private byte[] assetBytes(String name) throws Exception {
        // Raw bytes, unlike Start.asset, which decodes; used where a copy must match byte for
        // byte.
        try (InputStream in = app.getAssets().open(FOLDER + name)) {
            return in.readAllBytes();
        }
    }
}
