/*
 * Shows a grid of filters fetched from a server and, once the user taps one and supplies a photo,
 * uploads that photo with the chosen filter and opens ResultActivity with the link the server
 * returns. onCreateView builds the layout and starts loadGallery, whose GalleryCallback fills
 * items and attaches the ImageAdapter. A grid tap stores filterId and opens the camera/gallery
 * dialog, and the picked image comes back through onActivityResult. From there getRealPath turns
 * it into a file path, decodeSampledBitmap decodes it small and upright, and uploadImage posts it.
 * uploadImage reuses the httpClient created in loadGallery, and imageUri and filterId survive
 * recreation through the saved-instance bundle.
 */
package fragment;

import cz.msebera.android.httpclient.Header;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evsaro.AdManager;
import com.evsaro.R;
import com.evsaro.ResultActivity;
import app.model.Filter;
import app.util.ApiHelper;
import app.util.ApiResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LatestFragment extends Fragment {
    /**
     * Shared configuration: screen size used to scale every layout, string table entries used as
     * request parameters, the banner and the network check.
     */
    AdManager config = AdManager.getInstance();
    View rootView;
    GridView gridView;
    ProgressBar progressBar;
    ImageAdapter adapter;
    Dialog chooseDialog;
    FrameLayout adContainer;
    /**
     * Starts empty, so getCount is 0 until the first successful load replaces it with the parsed
     * list.
     */
    ArrayList<Filter> items = new ArrayList<>();
    Handler handler;
    /**
     * Value of the last tapped grid item; it is sent with the upload and kept in the instance
     * bundle.
     */
    String filterId;
    /**
     * Created in loadGallery and reused by uploadImage, so an upload depends on loadGallery having
     * run in onCreateView.
     */
    AsyncHttpClient httpClient;
    KProgressHUD progressHud;
    /**
     * 100 and 200 tag the camera and gallery activity results; the runtime permission requests use
     * the separate codes 0 and 1.
     */
    private final int requestCamera = 100, requestGallery = 200, requestReserved = 300;
    /**
     * Target file URI for the camera, or the URI the gallery returned; loadSelectedImage decodes
     * from it.
     */
    Uri imageUri;
    Bitmap selectedBitmap;
    /**
     * Set only after a failed filter load, which can only happen after onCreateView has assigned
     * rootView, so showRetry never builds a Snackbar without a view.
     */
    boolean loadFailed;

    public LatestFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this screen; its photo and filter are read back from here.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
            filterId = savedInstanceState.getString("filterId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate.
        outState.putParcelable("imageUri", imageUri);
        outState.putString("filterId", filterId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.latest_fragment, container, false);
        // Blocking spinner shown during an upload; the user cannot cancel it, and it dims the
        // screen by half.
        progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar5);
        adContainer = (FrameLayout) rootView.findViewById(R.id.adbar);
        // Sizes are scaled from a 1280-pixel-high reference, multiplying before dividing so
        // integer division truncates only once; on a 1920-pixel-high screen the 12 margin becomes
        // 18 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = config.screenHeight * 12 / 1280;
        params.bottomMargin = config.screenHeight * 12 / 1280;
        gridView.setLayoutParams(params);
        // Square spinner of 100/1280 of screen height, e.g. 150 px on a 1920-pixel-high screen,
        // with a top margin of 37 px there (25*1920/1280 = 37.5, truncated).
        int size = config.screenHeight * 100 / 1280;
        FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(size, size,
                Gravity.CENTER_HORIZONTAL
                        | Gravity.TOP);
        p2.topMargin = config.screenHeight * 25 / 1280;
        progressBar.setLayoutParams(p2);

        gridView.setVerticalSpacing(config.screenHeight * 12 / 1280);
        // Shows the banner container only when a message whose what is 123 arrives; returning
        // false lets the Handler's own handleMessage run as well.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 123) {
                    adContainer.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // Hidden until the handler passed to showBanner reveals it.
        adContainer.setVisibility(View.GONE);
        config.showBanner(getActivity(), adContainer, handler);
        loadGallery();

        return rootView;
    }

    private void loadGallery() {
        // The spinner stays until GalleryCallback reports success or failure.
        progressBar.setVisibility(View.VISIBLE);
        // A fresh client on each call, with a 60-second timeout given in milliseconds; the last
        // one created is the one uploadImage posts through.
        httpClient = new AsyncHttpClient();
        httpClient.setTimeout(60000);
        Map<String, String> params = new HashMap<>();
        // Query parameter named by string table entry 13 with the value from entry 10, added to
        // the URL built from entry 14.
        params.put(config.apiStrings[13], config.apiStrings[10]);
        String url = ApiHelper.buildUrl(getActivity(), config.apiStrings[14], params);
        httpClient.get(getActivity(), url, new GalleryCallback());
    }

    // A failed filter list is told, with a RETRY that asks for it again, while this tab is shown.
    private void showRetry() {
        // Needs the failure flag, attachment to an activity and the visible hint; if the tab is
        // hidden, the message waits until setUserVisibleHint calls this again.
        if (loadFailed && isAdded() && getUserVisibleHint()) {
            Snackbar.make(rootView, "Oops! Please try again!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag before reloading lets a new failure set it again and show
                    // a fresh Snackbar.
                    loadFailed = false;
                    loadGallery();
                }
            }).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs whenever the visibility hint changes, so a pending failure is announced as soon as
        // this tab becomes visible.
        showRetry();
    }

    private void showProgress() {
        // Both guards make repeated show or hide calls harmless and skip calls made before
        // onCreateView created the HUD.
        if (progressHud != null && !progressHud.isShowing())
            progressHud.show();
    }

    private void hideProgress() {
        if (progressHud != null && progressHud.isShowing())
            progressHud.dismiss();
    }

    /**
     * Builds the camera/gallery chooser once, on the first tap, and reuses it; later calls only
     * show it if it is not already showing.
     */
    private void showChooseDialog() {
        if (chooseDialog == null) {

            chooseDialog = new Dialog(getActivity(), R.style.Theme_Transparent);
            chooseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            chooseDialog.setContentView(R.layout.choose);
            chooseDialog.setCancelable(true);
            chooseDialog.setCanceledOnTouchOutside(true);
            chooseDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
            FrameLayout frame = (FrameLayout) chooseDialog.findViewById(R.id.FrameLayout1);
            LinearLayout linear = (LinearLayout) chooseDialog.findViewById(R.id.main_linear);
            TextView title = (TextView) chooseDialog.findViewById(R.id.title);
            LinearLayout linear2 = (LinearLayout) chooseDialog.findViewById(R.id.top_btn_linear);
            LinearLayout gallery_btn = (LinearLayout) chooseDialog.findViewById(R.id.gallery_btn);
            ImageView gallery_icon = (ImageView) chooseDialog.findViewById(R.id.gallery_icon);
            TextView gallery_text = (TextView) chooseDialog.findViewById(R.id.gallery_text);
            LinearLayout camera_btn = (LinearLayout) chooseDialog.findViewById(R.id.camera_btn);
            ImageView camera_icon = (ImageView) chooseDialog.findViewById(R.id.camera_icon);
            TextView camera_text = (TextView) chooseDialog.findViewById(R.id.camera_text);
            TextView close = (TextView) chooseDialog.findViewById(R.id.close);
            // Text sizes in raw pixels scaled from a 720-pixel-wide reference; on a 1080-wide
            // screen the title is 60 px and the other labels 48 px.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 40 / 720);
            gallery_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 32 / 720);
            camera_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 32 / 720);
            close.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth * 32 / 720);

            int size = config.screenHeight * 100 / 1280;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
            params.bottomMargin = config.screenHeight * 15 / 1280;
            params.leftMargin = config.screenWidth * 70 / 720;
            title.setLayoutParams(params);

            size = config.screenWidth * 90 / 720;
            params = new LinearLayout.LayoutParams(size , size);
            params.rightMargin = config.screenWidth * 20 / 720;
            gallery_icon.setLayoutParams(params);
            camera_icon.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = config.screenHeight * 5 / 1280;
            params.leftMargin = config.screenWidth * 70 / 720;
            linear2.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = config.screenHeight * 40 / 1280;
            gallery_btn.setLayoutParams(params);
            camera_btn.setLayoutParams(params);

            size = config.screenHeight * 100 / 1280;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
            params.gravity = Gravity.RIGHT;
            params.rightMargin = config.screenWidth * 25 / 720;
            close.setLayoutParams(params);
            gallery_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each choice starts its flow first and then dismisses the dialog; the close
                    // label and a tap on the outer frame only dismiss it.
                    openGallery();
                    if (chooseDialog != null && chooseDialog.isShowing())
                        chooseDialog.dismiss();
                }
            });
            camera_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera();
                    if (chooseDialog != null && chooseDialog.isShowing())
                        chooseDialog.dismiss();
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chooseDialog != null && chooseDialog.isShowing())
                        chooseDialog.dismiss();
                }
            });
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chooseDialog != null && chooseDialog.isShowing())
                        chooseDialog.dismiss();
                }
            });
        }
        if (chooseDialog != null && !chooseDialog.isShowing())
            chooseDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 comes from openCamera and 1 from openGallery; when granted, the same method runs
        // again and, with the permission now present, launches its intent. A denial does nothing
        // and shows no message.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
    }

    private void openCamera() {
        // Only the camera permission is checked here, while storage write access is asked for
        // alongside it in the same request.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes the full-size photo into this file through EXTRA_OUTPUT, so
            // onActivityResult reads it via imageUri and not from the returned intent.
            File imageFile = createImageFile();
            // Null means the public Pictures/Temp folder could not be created.
            if (imageFile == null) {
                Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                return;
            }
            imageUri = Uri.fromFile(imageFile);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);


            startActivityForResult(takePicture, requestCamera);
        }
    }

    private File createImageFile() {

        // The public Pictures/Temp folder must exist or be creatable even when the app's own
        // folder is used in the end; otherwise null is returned.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Temp");
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;

        // First choice is a uniquely named temp file in the app's external Pictures folder,
        // prefixed with a year-month-day_hour-minute-second stamp; createTempFile adds its own
        // random digits before .jpg.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            mediaFile = File.createTempFile(timeStamp, ".jpg", storageDir);

        } catch (Exception existsError) {
            existsError.printStackTrace();
            // Any failure falls back to IMG_<stamp>.jpg in the public Temp folder; this only names
            // the file, and the camera app creates it.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        }

        return mediaFile;
    }

    private void openGallery() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            // The picker is launched only while external storage is mounted; otherwise a toast is
            // shown.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && !Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, requestGallery);
            } else {
                Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Camera results use the imageUri set before launch or restored in onCreate; a cancelled
        // capture is ignored.
        if (requestCode == requestCamera) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    loadSelectedImage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == requestGallery) {
            try {
                // The gallery's URI replaces imageUri before decoding.
                imageUri = intent.getData();

                loadSelectedImage(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the chosen image and then uploads it. Any exception stops the upload from starting
     * and tells the user.
     */
    private void loadSelectedImage(int kind) {
        try {
            selectedBitmap = decodeSampledBitmap(imageUri);
            // uploadImage shows the HUD and builds the request here, but the POST itself completes
            // asynchronously.
            uploadImage();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
        }
    }

    // Decodes the image scaled down to fit 612x816 and rotated by its EXIF orientation
    private Bitmap decodeSampledBitmap(Uri mImageUri) {
        // The 612x816 fit box has a width-to-height ratio of 0.75.
        float targetMaxWidth = 612;
        float targetMaxHeight = 816;

        String imagePath = getRealPath(mImageUri);

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // First pass reads only the dimensions, with no pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(imagePath, bmpFactoryOptions);

        int actualHeight = bmpFactoryOptions.outHeight;
        int actualWidth = bmpFactoryOptions.outWidth;

        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = targetMaxWidth / targetMaxHeight;

        // Only larger images shrink, keeping their aspect ratio: a 4000x3000 photo has ratio 1.33,
        // above 0.75, so its width becomes 612 and its height 612/4000*3000 = 459. A 3000x4000
        // photo matches 0.75 exactly and becomes 612x816. Smaller images keep their size.
        if (actualHeight > targetMaxHeight || actualWidth > targetMaxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = targetMaxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) targetMaxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = targetMaxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) targetMaxWidth;
            } else {
                actualHeight = (int) targetMaxHeight;
                actualWidth = (int) targetMaxWidth;
            }
        }

        // Second pass decodes subsampled pixels; for the 4000x3000 example the sample size is 7.
        bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions, actualWidth, actualHeight);
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inPurgeable = true;
        bmpFactoryOptions.inInputShareable = true;
        bmpFactoryOptions.inTempStorage = new byte[16 * 1024];

        try {
            decodedBitmap = BitmapFactory
                    .decodeFile(imagePath, bmpFactoryOptions);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight,
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the second decode, outWidth and outHeight hold the subsampled size, so these
        // ratios stretch the decoded bitmap exactly to the target size.
        float ratioX = actualWidth / (float) bmpFactoryOptions.outWidth;
        float ratioY = actualHeight / (float) bmpFactoryOptions.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the centre, with the bitmap drawn centred on that same point, maps it onto
        // the whole canvas: its left edge at middleX - w/2 moves to 0.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(decodedBitmap, middleX - decodedBitmap.getWidth() / 2, middleY - decodedBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(imagePath);

            // Only the three plain rotation values are applied; other orientation values, mirrored
            // ones included, and a failing EXIF read leave the bitmap as drawn.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // With a 90 or 270 rotation, width and height swap, e.g. 612x459 becomes 459x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return scaledBitmap;
    }

    private String getRealPath(Uri contentUri) {

        // BitmapFactory.decodeFile and ExifInterface both need a filesystem path, so URIs are
        // resolved to one here; null is returned when no rule matches.
        String selectedImagePath = null;
        // Document URIs from the system picker are told apart by provider authority; their
        // document ids have the form type:id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(getActivity(), contentUri)) {
            if (isExternalStorageDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                // Only the primary volume is mapped, e.g. primary:DCIM/a.jpg becomes the external
                // storage root plus /DCIM/a.jpg; other volumes yield null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    selectedImagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            } else if (isDownloadsDocument(contentUri)) {
                final String id = DocumentsContract.getDocumentId(contentUri);
                // The downloads id is parsed as a long and appended to the public downloads URI
                // before querying.
                final Uri contentUri2 = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                selectedImagePath = queryDataColumn(getActivity(), contentUri2, null, null);
            } else if (isMediaDocument(contentUri)) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri1 = null;
                // The id's prefix picks the MediaStore table, and the part after the colon is
                // matched against _id.
                if ("image".equals(type)) {
                    contentUri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri1 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]};

                selectedImagePath = queryDataColumn(getActivity(), contentUri1, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            selectedImagePath = queryDataColumn(getActivity(), contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            selectedImagePath = contentUri.getPath();
        }

        return selectedImagePath;
    }

    // Returns the "_data" column of the first row, or null when there is none or the query fails
    private String queryDataColumn(Context context, Uri contentUri, String selection,
                                   String[] selectionArgs) {
        Cursor cursor = null;
        // _data is the MediaStore column that holds a file path.
        final String column = "_data";
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
            return null;
        } catch (Throwable th) {
        } finally {
            // The cursor is closed on every path, including after a swallowed Throwable, which
            // then returns null below.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Authorities match those of the system's external storage, downloads and media document
     * providers.
     */
    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());

    }

    /**
     * Starts from the smaller of the rounded height and width ratios. For 4000x3000 into 612x459,
     * both ratios round to 7, and 12,000,000/49 ≈ 244,898 is under the cap of 561,816, so 7 is
     * kept. An image already within the target gets 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > desiredHeight || width > desiredWidth) {

            final int halfHeight = Math.round((float) height / (float) desiredHeight);
            final int halfWidth = Math.round((float) width / (float) desiredWidth);

            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        final float totalPixels = width * height;

        final float totalReqPixelsCap = desiredWidth * desiredHeight * 2;

        // Raises the sample until the sampled pixel count is at most twice the target's. For
        // 888x888 into 612x612, 1.45 rounds to 1, and 788,544 exceeds 749,088, so the loop stops
        // at 2.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    private void uploadImage() {
        showProgress();
        // ApiHelper.scaleBitmap is given a 1200x1200 bound; the result is JPEG-compressed at
        // quality 85 into memory.
        Bitmap image = ApiHelper.scaleBitmap(selectedBitmap, 1200, 1200, true);
        RequestParams requestParams = new RequestParams();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        byte[] blob = baos.toByteArray();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(blob);
        requestParams.put("image", inputStream);
        // The compressed bytes already sit in blob, so recycling the scaled bitmap here does not
        // change what is sent.
        image.recycle();

        Map<String, String> params = new HashMap<>();
        // Entry 13 of the string table now carries entry 15 instead of the gallery request's entry
        // 10, and entry 16 carries the filter value.
        params.put(config.apiStrings[13], config.apiStrings[15]);
        // filterId holds the value of the grid item tapped last, set in the adapter's click
        // listener.
        params.put(config.apiStrings[16], filterId);
        String url = ApiHelper.buildUrl(getActivity(), config.apiStrings[14], params);
        // Posts through the client made by loadGallery; the callbacks run later, after this method
        // has returned.
        httpClient.post(getActivity(), url, requestParams, new ApiResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Progress is hidden, and ResultActivity is opened only when the response
                    // contains this key. Any other response is told as a failure.
                    hideProgress();
                    if (response.has(config.apiStrings[17])) {
                        String url = response.getString(config.apiStrings[17]);
                        Intent intent = new Intent(LatestFragment.this.getActivity(), ResultActivity.class);
                        // The server's string is passed on under the extra key URL.
                        intent.putExtra("URL", url);
                        LatestFragment.this.startActivity(intent);
                    } else
                        Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Any HTTP or network failure hides the HUD and shows the generic toast.
                hideProgress();
                Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Grid adapter over items; each cell shows a filter's name and image and starts the photo flow
     * when tapped.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the Filter; the code reads items directly instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Sizes are set only when a cell is inflated; recycled cells keep them and get their
            // ViewHolder back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item, parent, false);
                holder = new ViewHolder();
                holder.container = (LinearLayout) convertView.findViewById(R.id.main_linear);
                holder.imageFrame = (FrameLayout) convertView.findViewById(R.id.image_frame);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar4);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);

                // Cells and their square image frames are screenWidth/2.1 wide, e.g. 342 px on a
                // 720-wide screen.
                int size = (int) (config.screenWidth / 2.1);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL;
                holder.container.setLayoutParams(params);

                size = (int) (config.screenWidth / 2.1);
                params = new LinearLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL;
                holder.imageFrame.setLayoutParams(params);

                size = config.screenHeight * 60 / 1280;
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
                holder.nameText.setLayoutParams(params);

                // The spinner is a seventh of screen width, e.g. 102 px on a 720-wide screen.
                size = config.screenWidth / 7;
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(size, size, Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                holder.progressBar.setLayoutParams(params1);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Concatenating with "" makes the name a String; a null name shows as "null".
            holder.nameText.setText(items.get(position).getName() + "");
            // Shown again on every bind, since a recycled cell may have hidden it for its previous
            // item.
            holder.progressBar.setVisibility(View.VISIBLE);
            final ViewHolder finalHolder = holder;
            Glide.with(getActivity()).load(items.get(position).getImageUrl())
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            finalHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            finalHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.imageView);

            // A new listener on each bind captures this position, so a recycled cell opens the
            // filter it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!config.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
                    } else {
                        // Stored before the dialog opens; uploadImage reads it later.
                        filterId = items.get(position).getValue();
                        showChooseDialog();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            LinearLayout container;
            FrameLayout imageFrame;
            ImageView imageView;
            ProgressBar progressBar;
            TextView nameText;
        }
    }

    /**
     * Handles the filter-list response of loadGallery.
     */
    private class GalleryCallback extends ApiResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            progressBar.setVisibility(View.GONE);
            // Only the first success parses the response into items and attaches the adapter; a
            // later success keeps the current list and just refreshes the grid.
            if (adapter == null) {
                items = ApiHelper.parseFilters(response);
                adapter = new ImageAdapter();
                gridView.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            progressBar.setVisibility(View.GONE);
            // Marks the failure so that showRetry, now or when the tab later becomes visible,
            // offers the RETRY Snackbar.
            loadFailed = true;
            showRetry();
        }
    }
}
