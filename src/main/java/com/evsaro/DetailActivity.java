/*
 * Shows one template, passed in as JSON through the launching intent, builds input controls for
 * it, and posts the user's photos, option choices and texts to the server. onCreate sets up the
 * ads and views, then calls loadTemplate, which reads the JSON and calls the builders for photo
 * slots, option groups and text fields. Those builders fill the arrays and lists that
 * submitTemplate later reads. Tapping a photo slot goes through the storage permission check to
 * the picker and then to CropActivity, and onActivityResult places the cropped bitmap, read from
 * the shared config, into the tapped slot. The shared config instance also supplies screen size,
 * API key strings and the network check.
 */
package com.evsaro;

import cz.msebera.android.httpclient.Header;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ItemGroup;
import app.model.Picture;

import app.util.ApiHelper;
import app.util.ApiResponseHandler;

import helper.CircleTransform;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;
import com.facebook.ads.AdSize;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * Shared singleton read throughout for screen size, the apiStrings key table, ad display, the
     * network check and the cropped bitmap handed back by the crop screen.
     */
    AdManager config = AdManager.getInstance();
    /**
     * Handler passed to showBanner so the banner code can tell this screen when to reveal adBar.
     */
    Handler messageHandler;

    FrameLayout adBar;
    FrameLayout facebookAdBar;

    FrameLayout topFrame;
    TextView topHeader;
    FrameLayout imageFrame;
    ImageView previewImage;
    ProgressBar progressBar;

    LinearLayout scrollLinear;
    TextView imageText;
    HorizontalScrollView photoScroll;
    LinearLayout photoContainer;
    LinearLayout customTextContainer;
    Button createButton;

    /**
     * Starts as an empty array rather than null, so submitTemplate can call length() even when the
     * template has no photo key.
     */
    JSONArray photoItems = new JSONArray();
    /**
     * Stays null unless the template has the effects key; it is only read inside
     * buildEffectGroups, which runs only in that case.
     */
    JSONArray effectItems;
    /**
     * Starts empty so the loop in submitTemplate simply does nothing when the template defines no
     * custom texts.
     */
    JSONArray customTextItems = new JSONArray();

    /**
     * Order matters in onRequestPermissionsResult, which only looks at the first grant result, and
     * that result belongs to the read permission listed first here.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    KProgressHUD progressHud;
    LinearLayout mainLayout;
    AsyncHttpClient httpClient;

    String templateId;
    String templateName;

    /**
     * One field per entry of customTextItems, in the same order, so submitTemplate can pair entry
     * i with field i.
     */
    EditText[] customTextFields;

    /**
     * photoImages, photoLabels and photoEntries are all indexed by slot number, from 0 to
     * photoCount minus one.
     */
    ImageView[] photoImages;
    TextView[] photoLabels;
    int photoCount;

    /**
     * One ItemGroup per option group that has at least one option. The group's subtitle holds the
     * currently chosen option id, and its items hold the option ids in display order.
     */
    ArrayList<ItemGroup> effectSettings = new ArrayList<>();
    /**
     * Every option frame from every group, in creation order. The click listener scans this list
     * to find the tapped frame and its siblings.
     */
    ArrayList<FrameLayout> effectViews = new ArrayList<>();

    ArrayList<Picture> photoEntries = new ArrayList<>();
    /**
     * Stays -1 until a photo slot is tapped. It tells applyCroppedPhoto which slot receives the
     * cropped bitmap.
     */
    int selectedPhotoIndex = -1;
    Uri selectedImageUri;
    /**
     * These three request codes let onActivityResult tell camera, picker and crop results apart.
     */
    private final int requestCodeCamera = 100;
    private final int requestCodePhoto = 200;
    private final int requestCodeCrop = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.detail);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Passes true here, while the back and home paths pass false.
        config.showInterstitial(getApplicationContext(), true);

        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the handler and showBanner below, because both need adBar to have been
        // found.
        initViews();

        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only message code 123 makes the banner bar visible. Any other message leaves it
                // hidden.
                if (msg.what == 123) {
                    adBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // The bar starts hidden and is shown only once the banner code sends the message above.
        adBar.setVisibility(View.GONE);
        config.showBanner(DetailActivity.this.getApplicationContext(), adBar, messageHandler);

        // Runs last, since it fills views that initViews has already looked up and sized.
        loadTemplate();
    }

    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.main_linear);

        topFrame = (FrameLayout) findViewById(R.id.top_frame);
        topHeader = (TextView) findViewById(R.id.top_header);

        imageFrame = (FrameLayout) findViewById(R.id.image_frame);
        previewImage = (ImageView) findViewById(R.id.imageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        scrollLinear = (LinearLayout) findViewById(R.id.scroll_linear);
        imageText = (TextView) findViewById(R.id.image_text);
        photoScroll = (HorizontalScrollView) findViewById(R.id.hsl_photo);
        photoContainer = (LinearLayout) findViewById(R.id.scrollView_photo);

        customTextContainer = (LinearLayout) findViewById(R.id.custom_text_linear);
        adBar = (FrameLayout) findViewById(R.id.adbar);

        createButton = (Button) findViewById(R.id.create);
        createButton.setOnClickListener(this);

        // Sizing needs topFrame, imageFrame, progressBar, scrollLinear and imageText, so it has to
        // come after all the lookups above.
        applyLayoutSizes();

        facebookAdBar = (FrameLayout) findViewById(R.id.ad_bar_facebook);
        // A failure while creating or loading the second banner is only logged, so the screen
        // still opens without it.
        try {
            // Instantiate an AdView view
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this,
                    getResources().getString(R.string.fb_banner),
                    AdSize.BANNER_HEIGHT_50);
            // Add the ad view to your activity layout
            facebookAdBar.addView(adView);
            // Request an ad
            adView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgress() {
        // Both guards make repeated calls harmless. Showing an already shown spinner, or
        // dismissing a hidden one, does nothing.
        if (progressHud != null) {
            if (!progressHud.isShowing()) {
                progressHud.show();
            }
        }
    }

    private void hideProgress() {
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }

    /**
     * Scales sizes laid out for a 720 by 1280 design to the real screen, using width ratios for
     * horizontal values and height ratios for vertical ones. With integer division the results
     * truncate. On a 1080 by 1920 screen, the top frame is 100*1920/1280 = 150 px and the image
     * frame is 700*1080/720 = 1050 px wide by 340*1920/1280 = 510 px tall.
     */
    private void applyLayoutSizes() {
        int topSize = (100 * config.screenHeight) / 1280;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                topSize
        );
        topFrame.setLayoutParams(params);

        int imageWidth = (700 * config.screenWidth) / 720;
        int imageHeight = (340 * config.screenHeight) / 1280;

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                imageWidth,
                imageHeight
        );
        imageParams.topMargin = (10 * config.screenHeight) / 1280;
        imageParams.bottomMargin = (10 * config.screenHeight) / 1280;
        imageFrame.setLayoutParams(imageParams);

        int size = (100 * config.screenHeight) / 1280;
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                size,
                size,
                Gravity.CENTER
        );
        progressBar.setLayoutParams(progressParams);

        // Padding uses the width ratio on all four sides, so it stays even. On a 1080-wide screen
        // that is 5*1080/720 = 7 px each side.
        imageFrame.setPadding((5 * config.screenWidth) / 720, (5 * config.screenWidth) / 720, (5 * config.screenWidth) / 720, (5 * config.screenWidth) / 720);
        scrollLinear.setPadding((10 * config.screenWidth) / 720, 0, (10 * config.screenWidth) / 720, 0);


        // Text size is given in raw pixels, so it scales with the screen rather than with font
        // settings. For example, 30*1080/720 = 45 px.
        imageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * config.screenWidth) / 720);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.topMargin = (25 * config.screenHeight) / 1280;
        params2.bottomMargin = (10 * config.screenHeight) / 1280;
        imageText.setLayoutParams(params2);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    private void loadTemplate() {
        try {
            // Expects the caller to put the template JSON string under the "JSON" extra. If the
            // extras are missing, the resulting exception is caught at the bottom and nothing is
            // built.
            Bundle getData = getIntent().getExtras();
            String jsonText = getData.getString("JSON");
            JSONObject main = new JSONObject(jsonText);
            JSONArray arrayTemplates = main.getJSONArray(config.apiStrings[18]);
            // Only the first template in the array is shown.
            JSONObject template = arrayTemplates.getJSONObject(0);
            topHeader.setText("" + template.getString("name"));

            // Upper-cases the first letter of the name for the toolbar, so "birthday" becomes
            // "Birthday". An empty name throws here, and every step after it is skipped.
            String title = template.getString("name").substring(0, 1).toUpperCase() + template.getString("name").substring(1);
            getSupportActionBar().setTitle("" + title);

            // templateId must be set before buildCustomTextFields, which compares it, and before
            // submitTemplate, which sends it as a URL parameter.
            templateId = template.getString(config.apiStrings[19]);
            templateName = template.getString(config.apiStrings[7]);

            //template t2247 shows a bundled preview image
            if (templateId.equals("t2247")) {
                progressBar.setVisibility(View.GONE);
                previewImage.setImageResource(R.drawable.t2247);
            } else {
                loadPreview(template.getString(config.apiStrings[20]));
            }

            // photoItems has to be assigned before buildPhotoSlots, which reads one entry per slot
            // from it.
            if (template.has(config.apiStrings[21])) {
                photoItems = template.getJSONArray(config.apiStrings[21]);
            }
            if (template.has(config.apiStrings[22])) {
                // The slot count comes from its own key and not from photoItems.length(). If the
                // count is larger than the array, the getJSONObject calls for the extra slots
                // throw and are caught per slot.
                photoCount = Integer.parseInt(template.getString(config.apiStrings[22]));
                if (photoCount > 0) {
                    buildPhotoSlots();
                }
            }

            // Effect groups are added to customTextContainer before the text fields, so they
            // appear above them.
            if (template.has(config.apiStrings[23])) {
                effectItems = template.getJSONArray(config.apiStrings[23]);
                buildEffectGroups();
            }

            if (template.has(config.apiStrings[24])) {
                customTextItems = template.getJSONArray(config.apiStrings[24]);
                buildCustomTextFields();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one label and one edit box per custom text entry into customTextContainer, and
     * keeps the edit boxes in customTextFields for submitTemplate.
     */
    private void buildCustomTextFields() {
        try {
            if (customTextItems.length() > 0) {
                customTextFields = new EditText[customTextItems.length()];
                for (int i = 0; i < customTextItems.length(); i++) {
                    JSONObject object = customTextItems.getJSONObject(i);
                    View view = getLayoutInflater().inflate(R.layout.custom_text_list, null);
                    LinearLayout main = (LinearLayout) view.findViewById(R.id.main_linear);
                    TextView textView = (TextView) view.findViewById(R.id.custom_text);
                    customTextFields[i] = (EditText) view.findViewById(R.id.custom_edittext);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * config.screenWidth) / 720);
                    customTextFields[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (26 * config.screenWidth) / 720);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    p.topMargin = (25 * config.screenHeight) / 1280;
                    p.bottomMargin = (10 * config.screenHeight) / 1280;
                    textView.setLayoutParams(p);
                    // Only the last row gets a bottom margin, which leaves space below the whole
                    // list.
                    if (i == customTextItems.length() - 1) {
                        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        p3.bottomMargin = (30 * config.screenHeight) / 1280;
                        main.setLayoutParams(p3);
                    }
                    // Each edit box is a fixed 160/1280 of the screen height tall, for example 240
                    // px on a 1920-tall screen.
                    int size = (160 * config.screenHeight) / 1280;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, size);
                    customTextFields[i].setLayoutParams(params);
                    customTextFields[i].setPadding((14 * config.screenWidth) / 720, (7 * config.screenWidth) / 720, (14 * config.screenWidth) / 720, (7 * config.screenWidth) / 720);
                    // For this template id every field starts with a fixed literal instead of the
                    // entry's text_default.
                    if (templateId.equals("t2247")) {
                        customTextFields[i].setText("love LUMAPIX");
                    } else {
                        customTextFields[i].setText("" + object.getString("text_default"));
                    }

                    //set cursor to last
                    customTextFields[i].setSelection(customTextFields[i].getText().toString().trim().length());

                    // A missing max_length or a value of "0" means no limit is set. A non-numeric
                    // value throws, and the outer catch then stops building the remaining fields.
                    int maxLength = object.has("max_length") ? Integer.parseInt(object.getString("max_length")) : 0;
                    if (object.has("max_length") && maxLength != 0) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(maxLength);
                        customTextFields[i].setFilters(filterArray);
                    }
                    // Numbers the labels only when there is more than one field, for example
                    // "Custom Text 2:".
                    if (customTextItems.length() > 1) {
                        textView.setText("Custom Text " + (i + 1) + ":");
                    } else {
                        textView.setText("Custom Text:");
                    }
                    customTextContainer.addView(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on any option frame. It finds the frame in effectViews, parses its tag, and
     * makes it the only selected frame in its group. The chosen option id is then written into
     * that group's ItemGroup.
     */
    private View.OnClickListener effectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                for (int i = 0; i < effectViews.size(); i++) {
                    if (v == effectViews.get(i)) {
                        // A tag of "1_2" gives group 1 and option 2, so option 2 of the second
                        // stored group is chosen.
                        String[] split = effectViews.get(i).getTag().toString().split("_");
                        int groupIndex = Integer.parseInt(split[0]);
                        int childIndex = Integer.parseInt(split[1]);

                        for (int j = 0; j < effectViews.size(); j++) {
                            String s = effectViews.get(j).getTag().toString();
                            // Matching on the prefix with the underscore keeps group 1 from
                            // resetting group 11, since "11_0" does not start with "1_".
                            if (s.startsWith(groupIndex + "_")) {
                                effectViews.get(j).setBackgroundResource(R.drawable.button_deafault);
                            }
                        }
                        effectViews.get(i).setBackgroundResource(R.drawable.button_selected);

                        ItemGroup grouping = effectSettings.get(groupIndex);
                        // Stores the option id, not its label, because submitTemplate sends the
                        // subtitle as the value for this group.
                        grouping.setSubtitle(effectSettings.get(groupIndex).getItems().get(childIndex));
                        effectSettings.set(groupIndex, grouping);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds one heading and one horizontal row of option frames for each effect group. An option
     * with an empty image field becomes a text button, and any other option becomes a round image.
     * Only groups with at least one option are added to the screen and to effectSettings.
     */
    private void buildEffectGroups() {
        try {
            if (effectItems.length() > 0) {
                for (int i = 0; i < effectItems.length(); i++) {
                    JSONObject object = effectItems.getJSONObject(i);

                    View view = getLayoutInflater().inflate(R.layout.hsl_view, null);
                    TextView textView = (TextView) view.findViewById(R.id.heading);
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.scrollView);
                    textView.setText("" + object.getString("label"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (30 * config.screenWidth) / 720);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = (25 * config.screenHeight) / 1280;
                    params.bottomMargin = (10 * config.screenHeight) / 1280;
                    textView.setLayoutParams(params);
                    String defaultValue = object.getString("default");

                    // Groups without options are never stored. That is why the tags use
                    // effectSettings.size() rather than i: the size at this point is the index
                    // this group will get once it is added.
                    ItemGroup grouping = new ItemGroup();
                    grouping.setCount(i);
                    // The title is the key under which submitTemplate sends this group's chosen
                    // value.
                    grouping.setTitle(object.getString(config.apiStrings[19]));
                    // The group starts with the server's default choice, so submitting without
                    // tapping anything sends the default.
                    grouping.setSubtitle(defaultValue);

                    ArrayList<String> list = new ArrayList<>();
                    if (object.has(config.apiStrings[25])) {
                        JSONArray jsonArray = object.getJSONArray(config.apiStrings[25]);
                        if (jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject o = jsonArray.getJSONObject(j);

                                // An empty image field selects the text style. Any other value is
                                // treated as an image URL.
                                if (o.getString(config.apiStrings[20]).equals("")) {
                                    View effectList = getLayoutInflater().inflate(R.layout.effect_list, null);
                                    FrameLayout frame = (FrameLayout) effectList.findViewById(R.id.main_frame);
                                    TextView tv = (TextView) effectList.findViewById(R.id.button);

                                    tv.setVisibility(View.VISIBLE);

                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (25 * config.screenWidth) / 720);

                                    // Text buttons are 220/720 of the width by 65/1280 of the
                                    // height, so 330 by 97 px on a 1080 by 1920 screen.
                                    int width = (220 * config.screenWidth) / 720;
                                    int height = (65 * config.screenHeight) / 1280;
                                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                            width,
                                            height,
                                            Gravity.CENTER
                                    );
                                    params2.leftMargin = (5 * config.screenWidth) / 720;
                                    params2.rightMargin = (5 * config.screenWidth) / 720;
                                    frame.setLayoutParams(params2);

                                    frame.setBackgroundResource(R.drawable.button_deafault);

                                    tv.setText("" + o.getString("label"));
                                    list.add("" + o.getString(config.apiStrings[19]));

                                    // The option whose id equals the group default starts
                                    // highlighted, matching the subtitle set above.
                                    if (o.getString(config.apiStrings[19]).equals(defaultValue)) {
                                        frame.setBackgroundResource(R.drawable.button_selected);
                                    }
                                    // The group's index among the stored groups and option
                                    // index j are encoded here and parsed back in
                                    // effectClickListener.
                                    frame.setTag(effectSettings.size() + "_" + j);
                                    frame.setOnClickListener(effectClickListener);
                                    effectViews.add(frame);
                                    linearLayout.addView(effectList);
                                } else {
                                    View effectList = getLayoutInflater().inflate(R.layout.effect_list, null);
                                    FrameLayout frame = (FrameLayout) effectList.findViewById(R.id.main_frame);
                                    ImageView iv = (ImageView) effectList.findViewById(R.id.imageView);

                                    iv.setVisibility(View.VISIBLE);


                                    // Image options are square, with sides of 115/1280 of the
                                    // screen height, for example 172 px on a 1920-tall screen.
                                    int size = (115 * config.screenHeight) / 1280;
                                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                                            size,
                                            size,
                                            Gravity.CENTER
                                    );
                                    params2.leftMargin = (5 * config.screenWidth) / 720;
                                    params2.rightMargin = (5 * config.screenWidth) / 720;
                                    frame.setLayoutParams(params2);

                                    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            Gravity.CENTER
                                    );
                                    imageParams.leftMargin = (10 * config.screenWidth) / 720;
                                    imageParams.rightMargin = (10 * config.screenWidth) / 720;
                                    imageParams.topMargin = (10 * config.screenWidth) / 720;
                                    imageParams.bottomMargin = (10 * config.screenWidth) / 720;
                                    iv.setLayoutParams(imageParams);

                                    frame.setBackgroundResource(R.drawable.button_deafault);

                                    // Appends a random ten-character query string to the image URL
                                    // before loading it with the circle transform.
                                    String image = o.getString(config.apiStrings[20]) + "?" + config.randomString(10);
                                    Picasso.with(getApplicationContext()).load(image).transform(new CircleTransform()).into(iv);
                                    list.add("" + o.getString(config.apiStrings[19]));

                                    if (o.getString(config.apiStrings[19]).equals(defaultValue)) {
                                        frame.setBackgroundResource(R.drawable.button_selected);
                                    }
                                    // Same tag scheme as the text button branch, so the one
                                    // listener serves both styles.
                                    frame.setTag(effectSettings.size() + "_" + j);
                                    frame.setOnClickListener(effectClickListener);
                                    effectViews.add(frame);
                                    linearLayout.addView(effectList);
                                }
                            }
                            grouping.setItems(list);
                            // The group is stored only after all its option frames are tagged.
                            // Adding it earlier would shift the size-based index that the tags
                            // depend on.
                            effectSettings.add(grouping);
                            customTextContainer.addView(view);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses animated or still loading by the URL suffix, so only URLs ending in "gif" load as
     * GIFs. In both cases the spinner is hidden on success or failure.
     */
    private void loadPreview(String url) {
        if (url.endsWith("gif")) {
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext())
                    .load(url)
                    .asGif()
                    .listener(new RequestListener<String, GifDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets the library carry on with its usual handling,
                            // so the image still lands in previewImage and failures are handled in
                            // the normal way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(previewImage);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(getApplicationContext())
                    .load(url)
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(previewImage);
        }
    }

    /**
     * Maps a tapped slot image back to its index. It then copies that slot's width and height from
     * the template into the shared config, so they are in place before the picker and crop screens
     * open.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < photoCount; i++) {
                if (v == photoImages[i]) {
                    selectedPhotoIndex = i;
                    try {
                        JSONObject object = photoItems.getJSONObject(selectedPhotoIndex);
                        // An entry without these integer keys throws here. The exception is
                        // caught, and the permission check and picker are then skipped for that
                        // tap.
                        config.defaultWidth = object.getInt(config.apiStrings[28]);
                        config.defaultHeight = object.getInt(config.apiStrings[29]);
                        checkStoragePermission(DetailActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Creates photoCount tappable slots with a placeholder image and a label. It also adds a
     * Picture with no bitmap to photoEntries for each slot whose entry parses.
     */
    private void buildPhotoSlots() {
        imageText.setVisibility(View.VISIBLE);
        photoScroll.setVisibility(View.VISIBLE);
        photoImages = new ImageView[photoCount];
        photoLabels = new TextView[photoCount];
        for (int i = 0; i < photoCount; i++) {
            View view = getLayoutInflater().inflate(R.layout.photo_item, null);

            FrameLayout frame = (FrameLayout) view.findViewById(R.id.main_frame);
            photoImages[i] = (ImageView) view.findViewById(R.id.imageView);
            photoLabels[i] = (TextView) view.findViewById(R.id.text);

            photoImages[i].setImageResource(R.drawable.empty_photo);

            photoLabels[i].setVisibility(View.VISIBLE);

            // Slots are square, with sides of 200/1280 of the screen height, for example 300 px on
            // a 1920-tall screen.
            int size = (200 * config.screenHeight) / 1280;
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    size,
                    size,
                    Gravity.CENTER
            );
            params2.leftMargin = (5 * config.screenWidth) / 720;
            params2.rightMargin = (5 * config.screenWidth) / 720;
            frame.setLayoutParams(params2);

            int h = (50 * config.screenHeight) / 1280;
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    h,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
            );
            photoLabels[i].setLayoutParams(params3);
            photoImages[i].setOnClickListener(photoClickListener);

            // The view is added before the JSON is read, so a slot whose entry fails to parse
            // still shows on screen but adds no Picture.
            photoContainer.addView(view);

            try {
                JSONObject photo = photoItems.getJSONObject(i);

                // The title later becomes part of the upload field name in submitTemplate.
                String photoTitle = photo.getString(config.apiStrings[26]);
                String photoDescription = photo.getString(config.apiStrings[27]);

                Picture picture = new Picture();
                picture.setTitle(photoTitle);
                picture.setDescription(photoDescription);
                // A null image marks the slot as not yet picked. submitTemplate and findFirstPhoto
                // both test for this.
                picture.setImage(null);
                photoEntries.add(picture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for both storage permissions if either one is missing. When both are already granted,
     * it opens the picker straight away.
     */
    public void checkStoragePermission(Activity activity) {
        int permission1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1
            );
        } else {
            openPhotoPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any permission request result with a first entry granted opens the picker. The request
        // code is not checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPhotoPicker();
        }
    }

    private void openPhotoPicker() {
        startActivityForResult(new Intent(getApplicationContext(), PhotoScreen.class), requestCodePhoto);
    }

    /**
     * Returns the bitmap of the earliest slot that has one, or null when no slot has been filled.
     */
    private Bitmap findFirstPhoto() {
        Bitmap v = null;
        for (int i = 0; i < photoEntries.size(); i++) {
            v = photoEntries.get(i).getImage();
            if (v != null) {
                break;
            }
        }
        return v;
    }

    /**
     * Builds a multipart request from the picked photos, custom texts and option choices, then
     * posts it with the template id as a URL parameter. On success it opens ResultActivity with
     * the returned URL.
     */
    private void submitTemplate() {
        try {
            RequestParams param = new RequestParams();
            if (photoItems.length() > 0) {
                boolean isPicked = false;
                // Each slot without a photo borrows the first picked photo. With slot 0 empty and
                // slot 1 picked, both fields carry the slot 1 image. If nothing was picked, no
                // field is added and the toast below stops the request.
                for (int i = 0; i < photoEntries.size(); i++) {
                    Bitmap bm = photoEntries.get(i).getImage();
                    if (bm == null) {
                        bm = findFirstPhoto();
                    }

                    if (bm != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Each bitmap is compressed to JPEG at quality 85 and sent as an in-memory
                        // stream.
                        bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        byte[] bytes = out.toByteArray();
                        param.put(config.apiStrings[30] + photoEntries.get(i).getTitle(), new ByteArrayInputStream(bytes));
                        isPicked = true;
                    }
                }
                if (!isPicked) {
                    Toast.makeText(getApplicationContext(), "Choose atleat one photo", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            for (int i = 0; i < customTextItems.length(); i++) {
                JSONObject object = customTextItems.getJSONObject(i);
                // Reads customTextFields[i] in step with customTextItems[i]. Both come from the
                // same array in buildCustomTextFields.
                param.put(config.apiStrings[31] + object.getString(config.apiStrings[32]), customTextFields[i].getText().toString().trim());
            }

            for (int i = 0; i < effectSettings.size(); i++) {
                // Each group's key is paired with its chosen option id, which is either the
                // default or the last tapped option.
                param.put(effectSettings.get(i).getTitle(), effectSettings.get(i).getSubtitle());
            }

            param.put(config.apiStrings[33], "0");

            // The spinner is non-cancellable. Only onSuccess or onFailure below hide it.
            showProgress();

            Map<String, String> params = new HashMap<>();
            params.put(config.apiStrings[11], templateId);

            httpClient = new AsyncHttpClient();
            // Timeout in milliseconds, so one minute.
            httpClient.setTimeout(60000);
            httpClient.post(
                    DetailActivity.this,
                    ApiHelper.buildUrl(DetailActivity.this, config.apiStrings[15], params),
                    param,
                    new ApiResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                // The spinner is hidden first, so it goes away even when the
                                // response lacks the result key, which is told as a failure.
                                hideProgress();
                                if (response.has(config.apiStrings[17])) {
                                    String URL = response.getString(config.apiStrings[17]);
                                    Intent intent = new Intent(DetailActivity.this.getApplicationContext(), ResultActivity.class);
                                    intent.putExtra("URL", URL);
                                    DetailActivity.this.startActivity(intent);
                                } else
                                    Toast.makeText(DetailActivity.this, "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            super.onFailure(statusCode, headers, response, throwable);
                            hideProgress();
                            Toast.makeText(DetailActivity.this, "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the create button is handled. Without a network connection nothing is sent, and a
     * snackbar is shown instead.
     */
    @Override
    public void onClick(View view) {
        if (view == createButton) {
            if (config.isNetworkAvailable(getApplicationContext())) {
                submitTemplate();
            } else {
                Snackbar.make(mainLayout, "No internet connection!", Snackbar.LENGTH_LONG)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera branch crops without reading data, so it uses whatever selectedImageUri already
        // holds.
        if (requestCode == requestCodeCamera) {
            if (resultCode == RESULT_OK) {
                try {
                    startCrop(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == requestCodePhoto) {
            try {
                selectedImageUri = data.getData();
                startCrop(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == requestCodeCrop) {
            applyCroppedPhoto();
        }
    }

    /**
     * Puts the cropped bitmap into the tapped slot's image and its Picture, and relabels the slot.
     * If no slot has been tapped, the index is -1, the array access throws, and the error toast is
     * shown.
     */
    private void applyCroppedPhoto() {
        try {
            photoImages[selectedPhotoIndex].setImageBitmap(config.bitmap);
            photoLabels[selectedPhotoIndex].setText("Change Photo");

            Picture picture = photoEntries.get(selectedPhotoIndex);
            picture.setImage(config.bitmap);
            photoEntries.set(selectedPhotoIndex, picture);
        } catch (Exception e) {
            Toast.makeText(DetailActivity.this, "Oops! Please try again!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens CropActivity on selectedImageUri with no transition animation. The crop result comes
     * back through requestCodeCrop.
     */
    private void startCrop(int index) {
        Intent intent = new Intent(getApplicationContext(), CropActivity.class);
        intent.setData(selectedImageUri);
        startActivityForResult(intent, requestCodeCrop);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back key, including the interstitial call made
            // with false.
            case android.R.id.home:
                super.onBackPressed();
                config.showInterstitial(getApplicationContext(), false);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        config.showInterstitial(getApplicationContext(), false);
    }
}
