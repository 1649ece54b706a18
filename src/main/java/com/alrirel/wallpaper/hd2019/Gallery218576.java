/*
 * Shows a grid of photos bundled as assets and lets the user open one, share it, or set it as
 * wallpaper. onCreate sizes the grid from the display and attaches PhotoAdapter, whose view
 * holders send taps to onPhotoClick and build a context menu: group 1 is wallpaper, group 3 is
 * share, and the item id is the adapter position. For wallpaper, onContextItemSelected first
 * checks the storage write permission and keeps the position in pendingPosition, so
 * onRequestPermissionsResult can resume with setAsWallpaper. setAsWallpaper either streams the
 * asset into WallpaperManager or copies it to the public Pictures folder and offers a "set as"
 * chooser. The wallpaperPending flag is shared with a receiver that shows a success toast after a
 * direct set.
 */
package com.alrirel.wallpaper.hd2019;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery218576 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Static, so every instance and the nested static holder classes read the same value; it
     * controls the share menu entry and its handling.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads; when false, no wallpaper menu entry is added and
     * setAsWallpaper returns at once.
     */
    private static boolean wallpaperEnabled = !PermissionCheck.isRestricted();
    private static AndromoActivity.PromoHelper promoHelper = new AndromoActivity.PromoHelper();

    /**
     * Set to 2 before a permission request and reused by the rationale dialog's OK button; it has
     * to match the case handled in onRequestPermissionsResult.
     */
    int pendingRequestCode;
    /**
     * Adapter position of the photo awaiting wallpaper, kept while the asynchronous permission
     * request is pending.
     */
    private int pendingPosition;
    /**
     * -1 means the theme is not resolved yet; onCreate fills it in only in that case.
     */
    int galleryTheme = -1;
    private int lastIndex = -1;
    /**
     * True only between a direct WallpaperManager.setStream call and either its failure or the
     * success toast from wallpaperReceiver; the chooser path never sets it.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; as an inner class it reads and clears
     * wallpaperPending.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private PhotoAdapter photoAdapter;


    protected RecyclerView recyclerView;
    /**
     * itemWidth and columnCount are computed in onCreate; layoutType 1 gives a grid, 0 or any
     * other value a vertical list.
     */
    private int itemWidth = 0;
    private int columnCount = 0;
    private int layoutType = 1;
    protected RecyclerView.LayoutManager layoutManager;

    private Uri copyPhotoToStorage(int index, boolean forWallpaper) {
        String filePath = getPhotoPath(index);

        if (filePath != "") {
            Uri uri = Uri.parse(filePath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // The extension keeps its dot, so "sunset.png" gives ".png".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                // For wallpaper the base name becomes "wallpaper" and the extension is kept, so
                // "sunset.png" is saved as wallpaper.png, then wallpaper1.png on the next set.
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileExt = ".jpg";
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileExt = ".jpg";
                        fileName = "image";
                    }
                }
                File directory;
                // From API 8 (FROYO) the platform reports the public Pictures folder; older
                // versions build that path under the storage root by hand. Both branches end in
                // the same subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    File externalPicturesDirectory =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    directory = new File(externalPicturesDirectory, File.separator + "Alrirel Wallpaper HD");
                } else {
                    String externalStorageDir = Environment.getExternalStorageDirectory() + File.separator + "Pictures";
                    directory = new File(externalStorageDir, File.separator + "Alrirel Wallpaper HD");
                }
                // Creates the subfolder and any missing parents on first use.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                Uri outputFileUri = null;
                String filePathPrefix = directory.getAbsolutePath();
                if (filePathPrefix != null) {
                    // uniqueFileUri picks the first name that does not exist yet in the folder.
                    String uniqueUri = uniqueFileUri(filePathPrefix, fileName, fileExt);
                    if (uniqueUri != null) {
                        outputFileUri = Uri.parse(uniqueUri);
                    }
                }

                File outputFile = null;
                if (outputFileUri != null) {
                    outputFile = new File(outputFileUri.getPath());
                }
                if (outputFile != null) {
                    try {
                        // openFd reads the asset packaged in the APK by its asset-relative path,
                        // the same path getPhotoPath built.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(filePath);
                        copyAssetToFile(afd, outputFile);
                        // The scan broadcast lets MediaStore and gallery apps see the new file;
                        // setAsWallpaper later looks the file up by its path.
                        Intent scanMediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
                        sendBroadcast(scanMediaIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is removed, so no wallpaper is offered from it.
                        outputFile.delete();
                        Toast.makeText(this, getString(R.string.failed_to_set_wallpaper), Toast.LENGTH_LONG).show();
                    }
                }
                return outputFileUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String dirPath, String nameWithoutExtension, String fileExt) {
        String fullName = nameWithoutExtension + fileExt;
        File file = new File(dirPath, fullName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fullName = nameWithoutExtension + counter + fileExt;
            file = new File(dirPath, fullName);
        }
        return "file://" + dirPath + File.separator + fullName;
    }

    /**
     * Streams the asset into outFile in 8 KiB chunks. Any IOException is logged and rethrown so
     * the caller can delete the partial file and report the failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(afd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

            int length = 0;
            // read returns -1 at the end of the stream; only length bytes are written each time
            // because the last chunk is usually shorter than the buffer.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes its last bytes to the file; a failure
            // while closing is rethrown like a copy failure.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds the asset-relative path of the photo at index from the Gallery218576_photo_files
     * array, or returns "" for an empty entry. The adapter lists names from
     * Gallery218576_photo_index_files, so an adapter position picks the entry at the same position
     * in this array; the two arrays are matched by index.
     */
    private String getPhotoPath(int index) {
        String[] filenameArray = getResources().getStringArray(R.array.Gallery218576_photo_files);
        String filename = filenameArray[index];
        if (filename != "") {
            StringBuilder sb = new StringBuilder();
            sb.append("Gallery218576");
            sb.append(File.separator);
            sb.append("gallery_1036574_893159_218576");
            sb.append(File.separator);
            sb.append(filenameArray[index]);
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Sets the photo at index as wallpaper along one of two paths. Below API 9 (GINGERBREAD) with
     * external storage not ready, it streams the asset straight into WallpaperManager. Otherwise
     * it copies the photo to storage, resolves a MediaStore content Uri, and opens a chooser so
     * another app applies it.
     */
    private void setAsWallpaper(int index) {
        if (!wallpaperEnabled) {
            return;
        }

        // Always true here, because the method already returned when wallpaperEnabled is false.
        boolean isPermitted = wallpaperEnabled;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !StorageHelper.isExternalStorageReady()) {

            String filePath = getPhotoPath(index);
            if (filePath != "") {
                try {
                    // Set before setStream so that the wallpaper-changed broadcast following the
                    // set finds it true and shows the success toast.
                    wallpaperPending = true;
                    // try-with-resources closes the asset stream once setStream has read it.
                    try (InputStream inputStream = getResources().getAssets().open(filePath)) {
                        WallpaperManager wpm = WallpaperManager.getInstance(this);
                        wpm.setStream(inputStream);
                    }
                } catch (IOException ex) {
                    wallpaperPending = false;
                    String msg = getString(R.string.failed_to_set_wallpaper);
                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else {
            if (isPermitted) {
                String filePath = getPhotoPath(index);
                if (filePath != "") {
                    // Passing true selects the "wallpaper" base name for the copy.
                    Uri res = copyPhotoToStorage(index, isPermitted);
                    File outputFile = new File(res.getPath());
                    String wpFilePath = outputFile.getAbsolutePath();

                    Uri imgContentUri = null;
                    ContentResolver resolver = getContentResolver();
                    // Looks for an existing MediaStore image row whose DATA column holds this
                    // absolute path.
                    Cursor cursor = resolver.query(
                        Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { Images.Media._ID },
                        Images.Media.DATA + "=? ",
                        new String[] { wpFilePath },
                        null
                    );
                    // An existing row is reused; for example _ID 42 gives EXTERNAL_CONTENT_URI/42.
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
                        imgContentUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else {
                        // If the scanner has not indexed the file yet, a row holding only its path
                        // is inserted. When the copy failed and the file was deleted, no row is
                        // made, imgContentUri stays null, and nothing is launched.
                        if (outputFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(Images.Media.DATA, wpFilePath);
                            imgContentUri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imgContentUri != null) {
                        // ACTION_ATTACH_DATA with an image type lists apps that can use the
                        // picture, such as wallpaper setters; the grant flags let the chosen app
                        // open the content Uri.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imgContentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        String chooserTitle = getString(R.string.set_as_chooser_title);
                        Intent wrapperIntent = Intent.createChooser(intent, chooserTitle);
                        // NEW_TASK starts the chooser in its own task.
                        wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(wrapperIntent);
                        } catch (ActivityNotFoundException ex) {
                            // With storage mounted, the storage notice is shown instead of setting
                            // the wallpaper directly.
                            if (StorageHelper.isExternalStorageMounted()) {
                                StorageHelper.showStorageNotice(this);
                                return;
                            }
                            // no app can handle the chooser, so set the wallpaper directly
                            try {
                                // The same direct setStream path used on old versions, including
                                // the pending flag and the failure toast.
                                if (filePath != "") {
                                    try {
                                        wallpaperPending = true;
                                        try (InputStream inputStream = getResources().getAssets().open(filePath)) {
                                            WallpaperManager wpm = WallpaperManager.getInstance(this);
                                            wpm.setStream(inputStream);
                                        }
                                    } catch (IOException ex2) {
                                        wallpaperPending = false;
                                        String msg = getString(R.string.failed_to_set_wallpaper);
                                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } catch (NullPointerException npex) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPhotoClick(int index) {
        // If the content activity class cannot be found, the click does nothing.
        try {
            // The content screen class is looked up by name and receives the tapped adapter
            // position as the index_position extra; CLEAR_TOP reuses an instance already in the
            // task and closes the activities above it.
            Class contentActivityClass = Class.forName("com.alrirel.wallpaper.hd2019.Gallery218576_Content");
            Intent intent = new Intent(this, contentActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {

        }
    }

    @Override
    protected final boolean usesActionBar() {
        return false;
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getScreenName() {
        return "Photo Index";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery218576_activity_title);
    }

    @Override
    protected final boolean shouldShowPromo() {
        // Decided by the shared promoHelper with the key "none".
        return promoHelper.shouldShow(this, "none");
    }

    @Override
    protected final void initLayout() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // After the base class work, the ad is loaded into contentAdLayout again.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id holds the adapter position set in
        // onCreateContextMenu; NO_POSITION (-1) means the row had no position when the menu was
        // built.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            // Share: the asset path is appended to a content Uri of the app's FileAssetProvider,
            // so the receiving app reads the photo through that provider. The type is always
            // image/jpeg, whatever the file's extension.
            case 3:
                if (shareEnabled) {
                    Intent intent = null;
                    if (shareEnabled) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        String photoPath = getPhotoPath(itemId);
                        if (photoPath != "") {
                            Uri uri = Uri.parse("content://com.alrirel.wallpaper.hd2019.provider.FileAssetProvider/" + photoPath);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                return true;
            // Group 2 is not added by the view holder; it is consumed without action.
            case 2:
                break;
            // Wallpaper: the position and request code are saved first, because a permission
            // request finishes later in onRequestPermissionsResult. When the permission is already
            // granted, the wallpaper is set at once.
            case 1:
                if (wallpaperEnabled) {
                    pendingRequestCode = 2;
                    pendingPosition = itemId;
                    final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                    if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {

                            // Provide additional rationale to the user. This would happen if the user denied the
                            // request previously, but didn't check the "Never ask again" checkbox.
                            String msg = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // pendingRequestCode is 2 at this point, the code
                                            // onRequestPermissionsResult handles.
                                            ActivityCompat.requestPermissions(
                                                    Gallery218576.this, new String[]{perm}, pendingRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Do nothing
                                            break;
                                    }
                                }
                            };

                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                    .create().show();
                            return true;
                        }
                        // Request permission. It's possible this can be auto answered if device policy
                        // sets the permission in a given state or the user denied the request
                        // previously with the "Never ask again" checkbox marked...
                        ActivityCompat.requestPermissions(this, new String[]{perm}, 2);
                        return true;
                    }
                    setAsWallpaper(pendingPosition);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver stays registered for the whole life of the activity, so the success toast
        // can appear even while the screen is in the background.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        if (galleryTheme == -1) {
            galleryTheme = ThemeHelper.resolveTheme(this);
        }
        setupToolbar();
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Cells aim at a third of the shorter side, and the column count is rounded up. At
            // 1080x1920: min(360, 640) = 360, 1080/360 = 3 columns exactly, so itemWidth stays
            // 360. At 1920x1080: 360 again, 1920/360 = 5, but 5 < 5.33 so 6 columns and itemWidth
            // = 1920/6 = 320.
            itemWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / itemWidth;
            // Rounding up and shrinking the cells fills the full width instead of leaving a strip
            // at the edge.
            if (columnCount < (display.getWidth() / (double) itemWidth)) {
                columnCount++;
            }
            itemWidth = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // itemWidth becomes the square thumbnail size for each cell.
            photoAdapter = new PhotoAdapter(this, itemWidth, this);
            if (layoutType == 1) {
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; otherwise the destroyed activity's
        // receiver would stay registered.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 resumes the wallpaper set for pendingPosition once the permission is granted.
        // Denial, or an empty result array from an interrupted request, does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Static nested adapter that lists the thumbnail file names from
     * Gallery218576_photo_index_files and loads them through the shared ImageCache instance. The
     * item count is the length of that array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        Resources resources;
        String[] photoFiles;
        int photoFilesArrayId = R.array.Gallery218576_photo_index_files;
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private OnPhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The view is tagged with the asset path before the cache lookup. getDrawable receives
            // loadTask alongside the path; when it returns a drawable at once, the image is set
            // and the tag cleared, and a null result leaves the tag in place.
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            if (holder != null && holder.thumbnail != null) {
                // Same asset folder as getPhotoPath, but the file name comes from the thumbnail
                // array.
                String filePath = "Gallery218576/gallery_1036574_893159_218576" +
                        "/" +
                        photoFiles[position];
                ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, filePath);
                holder.thumbnail.setTag(filePath);
                BitmapDrawable thumbnail = imageLoader.getDrawable(filePath, loadTask);

                if (thumbnail != null) {
                    holder.thumbnail.setImageDrawable(thumbnail);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = layoutInflater.inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Holds one grid cell: it sizes the thumbnail as a size x size square, forwards taps to
         * the listener, and builds the long-press menu.
         */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener listener;

            public PhotoViewHolder(View itemView, int size, OnPhotoClickListener listener) {
                super(itemView);

                this.listener = listener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one menu action is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(size, size);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // The current adapter position is passed on unchanged, including NO_POSITION.
                    int position = getAdapterPosition();
                    listener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each item's id; groups 1 and 3 match the cases in
                // onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle (R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Inner receiver for ACTION_WALLPAPER_CHANGED that shares wallpaperPending with the activity.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a set started by setStream in this activity gives a toast; wallpaper changes
            // made elsewhere are ignored, and the flag is cleared so a later change does not toast
            // again.
            if (wallpaperPending) {
                String msg = getString(R.string.wallpaper_set_successfully);
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();
                wallpaperPending = false;
            }
        }
    }

}
