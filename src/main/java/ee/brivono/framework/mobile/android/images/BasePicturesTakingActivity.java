/*
 * Runs a session of camera captures and lets the user review, step through and delete the pictures
 * before returning them to a calling app. onCreate restores state from the saved bundle or, on
 * first launch, from the launch intent extras, builds the whole layout in code and asks for
 * storage permission before loadImages can start the camera. Each successful shot is renamed to a
 * timestamp name, appended to imagePaths and shown as a thumbnail, and then the camera is
 * relaunched. Bitmaps are decoded on one low-priority background thread and handed to the UI
 * thread. Grid child i and imagePaths entry i must describe the same picture, because selection,
 * deletion and the result all rely on that index match.
 */
package ee.brivono.framework.mobile.android.images;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.ConfirmationDialog;
import ee.brivono.framework.mobile.android.permission.PermissionHelper;
import ee.brivono.framework.mobile.android.render.ButtonStyler;
import ee.brivono.framework.mobile.net.Profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Subclasses supply the drawable resource ids for the normal and pressed states of the primary,
 * navigation and delete buttons, and decide whether a logo view is created.
 */
public abstract class BasePicturesTakingActivity extends Activity {

    /**
     * Request code passed to the camera launch and matched in onActivityResult to recognise the
     * camera's return.
     */
    private static final int CAMERA_REQUEST = 76;
    /**
     * Accepted picture paths in grid order; the result string is built from this list, so its
     * order is the order the caller receives.
     */
    private List<String> imagePaths;
    /**
     * Absolute path of the temp file the camera writes into; it is saved in the bundle so a
     * recreated activity can still find the shot in onActivityResult.
     */
    private String capturePath;
    /**
     * Highest gallery image id seen just before the camera was launched, or 0 when the gallery
     * query found no rows.
     */
    private int galImageId;
    private GridLayout thumbGrid;
    ImageView previewView;
    /**
     * Saved across recreation so that only the very first creation counts as a new session and
     * auto-starts the camera.
     */
    private boolean hasBeenStarted;
    /**
     * One worker thread, so queued decodes run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    private int screenWidth;
    /**
     * Spacing between thumbnails and beside buttons: a third of 6% of the screen width.
     */
    private int thumbGap;
    /**
     * Vertical spacing: 4% of the screen height.
     */
    private int margin;
    /**
     * Parallel to aliasKeys: value i is the label for key i. The loop in onCreate indexes this
     * array by aliasKeys.length, so it must be at least that long.
     */
    private String[] aliasValues;
    private String[] aliasKeys;
    /**
     * Package whose launch intent receives the result string in relaunchCaller.
     */
    private String returnToPackage;
    private Map<String, String> aliases;
    private TextView counterLabel;
    /**
     * True only when this creation began the session; loadImages then opens the camera if no
     * pictures were passed in.
     */
    boolean isNewSession;
    private ScrollView scrollView;
    private long startStamp;
    private Button deleteButton;
    private Button nextButton;
    private Button prevButton;
    private int screenHeight;
    private ImageView logoView;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 10;

    public abstract int getPrimaryIcon();

    public abstract int getPrimaryIconPressed();

    public abstract int getNavIcon();

    public abstract int getNavIconPressed();

    public abstract int getDeleteIcon();

    public abstract int getDeleteIconPressed();

    public abstract boolean hasLogo();

    /**
     * Loading proceeds as soon as the permission prompt closes, whatever grantResults holds.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            loadImages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires the title feature to be dropped before setContentView is called.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout bg = new RelativeLayout(this);
        bg.setBackgroundColor(Color.rgb(0xCC, 0xCC, 0xCC));

        setContentView(bg);

        // A single thread at minimum priority keeps bitmap decoding off the UI thread without
        // competing with it.
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                System.out.println("CREATE THREAD");
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });

        LapTimer timer = new LapTimer();
        imagePaths = new ArrayList<>();

        // A saved bundle means the activity is being recreated, for example after the camera took
        // the foreground, so the in-progress capture path and gallery marker are restored.
        capturePath = savedInstanceState == null ? null : savedInstanceState.getString("capturePath");
        galImageId = savedInstanceState == null ? 0 : savedInstanceState.getInt("galImageId");
        if (savedInstanceState != null) {
            String[] strings = savedInstanceState.getStringArray("imagesList");
            if (strings != null) {
                for (String string : strings) {
                    imagePaths.add(string);
                }
            }
        }

        // With no saved flag this is the first creation, which marks a new session; a recreated
        // activity keeps isNewSession false so it does not reopen the camera by itself.
        hasBeenStarted = savedInstanceState == null ? false : savedInstanceState.getBoolean("hasBeenStarted",
                false);
        startStamp = savedInstanceState == null ? System.currentTimeMillis() : savedInstanceState.getLong("startStamp",
                System.currentTimeMillis());
        if (!hasBeenStarted) {
            hasBeenStarted = true;
            isNewSession = true;
            startStamp = System.currentTimeMillis();
        } else {
            isNewSession = false;
        }
        if (savedInstanceState != null) {
            aliasKeys = savedInstanceState.getStringArray("aliasKeys");
            aliasValues = savedInstanceState.getStringArray("aliasValues");
            returnToPackage = savedInstanceState.getString("returnToPackage");
        }
        // -1 means no saved selection; updateControls then checks the first thumbnail.
        int selImage = savedInstanceState == null ? -1 : savedInstanceState.getInt("selImage");

        // The intent extras are read only when the bundle lacked the alias arrays. This keeps a
        // recreated activity from appending the intent's paths to its restored list a second time.
        // The launch intent must carry both "keys" and "values" arrays, or the loop below fails on
        // a null array.
        if ((aliasKeys == null) || (aliasValues == null)) {
            Bundle extras = getIntent().getExtras();
            aliasKeys = extras.getStringArray("keys");
            aliasValues = extras.getStringArray("values");
            returnToPackage = extras.getString("returnToPackage");
            String[] imagePaths = extras.getStringArray("imagePaths");
            if (imagePaths != null) {
                for (String path : imagePaths) {
                    this.imagePaths.add(path);
                }
            }
        }
        // Built on every creation from the two arrays; a repeated key keeps its last value.
        aliases = new HashMap<String, String>();
        for (int i = 0; i < aliasKeys.length; i++) {
            aliases.put(aliasKeys[i], aliasValues[i]);
        }
        timer.logLap("readState");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Example for a 1080x1920 screen: gap = 64, thumbGap = 64/3 = 21, margin = 76.
        int gap = (int) (screenWidth * 0.06);
        margin = (int) (screenHeight * 0.04);
        thumbGap = gap / 3;

        // The top banner. MATRIX scale draws the bitmap unscaled from the top-left corner, and id
        // 20 lets the scroll view be placed BELOW it.
        previewView = new ImageView(this);
        try {
            previewView.setScaleType(ScaleType.MATRIX);

            LayoutParams backParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            previewView.setBackgroundColor(Color.rgb(0, 110, 184));
            previewView.setId(20);
            bg.addView(previewView, backParams);
            if (hasLogo()) {
                LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, the value a verb rule needs in order to take effect.
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                logoView = new ImageView(this);
                bg.addView(logoView, imgParams);
            } else {
                logoView = null;
            }

            final Button shootButton = new Button(this);
            shootButton.setText(getLabel("takePictureCommand"));
            shootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capturePicture();
                }
            });
            styleButton(shootButton, getPrimaryIcon(), getPrimaryIconPressed());
            timer.logLap("shootCreated");

            // Bottom bar: cancel and OK share the width equally through weight 1. Id 22 lets the
            // navigation row sit ABOVE it.
            LinearLayout backLayout = new LinearLayout(this);
            backLayout.setOrientation(LinearLayout.HORIZONTAL);
            Button cancel = new Button(this);
            cancel.setText(getLabel("finePicturesBackCommand"));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelCapture();
                }
            });
            styleButton(cancel, getNavIcon(), getNavIconPressed());
            LinearLayout.LayoutParams shParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            shParam.weight = 1;
            shParam.leftMargin = gap;
            shParam.rightMargin = thumbGap;
            backLayout.addView(cancel, shParam);

            Button ok = new Button(this);
            ok.setText(getLabel("finePicturesOkCommand"));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitSelection();
                }
            });
            styleButton(ok, getPrimaryIcon(), getPrimaryIconPressed());
            shParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            shParam.weight = 1;
            shParam.rightMargin = gap;
            shParam.leftMargin = thumbGap;
            backLayout.addView(ok, shParam);

            LayoutParams backParams2 = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            backParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            backLayout.setId(22);
            backParams2.bottomMargin = margin;
            backParams2.topMargin = margin / 2;
            bg.addView(backLayout, backParams2);

            // The navigation row is anchored right to left by id: next (24) sits above the bar at
            // the right, delete (25) to the left of next, prev (23) to the left of delete, and the
            // shoot button fills the remaining width left of prev.
            nextButton = new Button(this);
            nextButton.setText(getLabel("finePicturesFormSelectNextImageCommand"));
            styleButton(nextButton, getNavIcon(), getNavIconPressed());
            LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            nextButton.setId(24);
            imgParams.addRule(RelativeLayout.ABOVE, 22);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imgParams.rightMargin = gap;
            imgParams.leftMargin = thumbGap;
            bg.addView(nextButton, imgParams);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveSelection(1);
                }
            });

            deleteButton = new Button(this);
            deleteButton.setText(getLabel("finePictureDeleteCommand"));
            styleButton(deleteButton, getDeleteIcon(), getDeleteIconPressed());
            imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            deleteButton.setId(25);
            imgParams.addRule(RelativeLayout.ALIGN_BOTTOM, 24);
            imgParams.addRule(RelativeLayout.LEFT_OF, 24);
            bg.addView(deleteButton, imgParams);
            // Deletion goes through a confirmation dialog, and only its OK path calls
            // deleteSelected.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirm(
                            getLabel("confirmTitle"),
                            getLabel("confirmImageDeletion"),
                            getLabel("commandClear"),
                            getLabel("cancel"),
                            new Runnable() {
                                @Override
                                public void run() {
                                    deleteSelected();
                                }
                            });
                }
            });

            prevButton = new Button(this);
            prevButton.setText(getLabel("finePicturesFormSelectPrevImageCommand"));
            styleButton(prevButton, getNavIcon(), getNavIconPressed());
            imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            prevButton.setId(23);
            imgParams.addRule(RelativeLayout.ALIGN_BOTTOM, 25);
            imgParams.addRule(RelativeLayout.LEFT_OF, 25);
            imgParams.rightMargin = thumbGap;
            bg.addView(prevButton, imgParams);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveSelection(-1);
                }
            });

            imgParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            imgParams.addRule(RelativeLayout.ALIGN_BOTTOM, 23);
            imgParams.addRule(RelativeLayout.LEFT_OF, 23);
            shootButton.setId(21);
            imgParams.leftMargin = gap;
            imgParams.rightMargin = thumbGap;
            bg.addView(shootButton, imgParams);
            timer.logLap("shootAdded");

            counterLabel = new TextView(this);
            counterLabel.setTextColor(Color.BLACK);
            counterLabel.setId(26);
            imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The counter sits above the next button at the right, and its id 26 bounds the scroll
            // view from below.
            imgParams.addRule(RelativeLayout.ABOVE, 24);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imgParams.rightMargin = gap;
            bg.addView(counterLabel, imgParams);

            // The grid must exist before computeThumbWidth, which sets its row and column counts.
            thumbGrid = new GridLayout(this);

            int thumbWidth = computeThumbWidth(screenWidth, screenHeight, imagePaths.size());

            // Only the thumbnail at the restored selImage index starts checked; with selImage -1
            // none does.
            for (int i = 0; i < imagePaths.size(); i++) {
                boolean chk = selImage == i;
                addThumbnail(imagePaths.get(i), thumbWidth, chk);
            }

            // Every control updateControls touches has been created by this point, so it can set
            // the counter and button states.
            updateControls();

            scrollView = new ScrollView(this);
            scrollView.addView(thumbGrid);

            imgParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            imgParams.addRule(RelativeLayout.BELOW, 20);
            imgParams.addRule(RelativeLayout.ABOVE, 26);
            imgParams.topMargin = margin / 3;
            bg.addView(scrollView, imgParams);

        } catch (Exception ex) {
            showError(ex);
        }

        // Images load only once write access is granted; otherwise they load from
        // onRequestPermissionsResult after the prompt.
        List<String> missingPermissions = PermissionHelper.getMissingPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (!missingPermissions.isEmpty()) {
            PermissionHelper.requestPermissions(this, missingPermissions, permissionRequestCode);
        } else {
            loadImages();
        }
    }

    /**
     * Queues the banner and logo decodes on the worker thread, and may start the camera at once on
     * the calling thread. loadPreview posts each bitmap back to the UI thread, so the callbacks
     * here can touch the views directly.
     */
    private void loadImages() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadPreview(Math.min(screenWidth, screenHeight), "title", new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap b) {
                        previewView.setImageBitmap(b);
                    }
                });
                // logoView is null when hasLogo() returned false, so no logo asset is loaded.
                if (logoView != null) {
                    loadPreview(Math.min(screenWidth, screenHeight), "right_logo", new BitmapCallback() {
                        @Override
                        public void onBitmapReady(Bitmap b) {
                            logoView.setImageBitmap(b);
                        }
                    });
                }
            }
        });

        // The camera opens by itself only on a fresh session with no pictures handed over by the
        // caller.
        if (isNewSession && imagePaths.isEmpty()) {
            capturePicture();
        }
    }

    /**
     * Shows a two-choice dialog by filling a Profile: the message goes in the first name,
     * "confirm" in the last name, the OK label in the email, the cancel label in the phone and the
     * title in the country. onOk runs only when the dialog reports "YES" or "YES_ON"; "NO",
     * "NO_ON" and any other value do nothing.
     */
    private void showConfirm(String title, String text, String okLabel, String cancelLabel, final Runnable onOk) {
        try {
            Profile p = new Profile() {

                @Override
                public Object getResult() {
                    return BasePicturesTakingActivity.this;
                }

                @Override
                public void onResult(Task source, Object cmdClicked) {
                    boolean clicked = "YES_ON".equals(cmdClicked)
                            || "YES".equals(cmdClicked);
                    if (clicked || "NO_ON".equals(cmdClicked)
                            || "NO".equals(cmdClicked)) {
                        if (clicked) {
                            onOk.run();
                        }
                    }
                }

                @Override
                public void onError(Exception err) {
                    showError(err);
                }
            };

            p.setFirstName(text);
            p.setLastName("confirm");
            p.setEmail(okLabel);
            p.setPhone(cancelLabel);
            p.setCountry(title);

            new ConfirmationDialog("now-dialog:confirm?").run2(p);
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Builds "1;" followed by the paths joined with ";". Two paths a.jpg and b.jpg give
     * "1;a.jpg;b.jpg", and an empty list gives "1;". The flag is false before the first path and
     * true afterwards, so separators appear only between paths.
     */
    private void submitSelection() {
        StringBuilder result = new StringBuilder("1");
        result.append(";");
        boolean first = false;
        for (String path : imagePaths) {
            if (first) {
                result.append(";");
            }
            result.append(path);
            first = true;
        }
        returnResult(result.toString());
    }

    /**
     * After confirmation, deleteImageFile is called for every listed path, then "0;" is returned.
     * deleteImageFile only removes files inside the capture directory, so paths handed in from
     * elsewhere stay on disk.
     */
    private void cancelCapture() {
        showConfirm(getLabel("confirmTitle"), getLabel("confirmFineCancel"),
                getLabel("cancelFineCommand"), getLabel("cancel"), new Runnable() {
                    @Override
                    public void run() {
                        for (String image : imagePaths) {
                            deleteImageFile(image);
                        }
                        returnResult("0;");
                    }
                });
    }

    /**
     * Back is routed to the cancel confirmation instead of simply finishing, so the caller always
     * gets a result string.
     */
    @Override
    public void onBackPressed() {
        cancelCapture();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets already queued decodes finish but refuses new tasks.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Adds a thumbnail button to the grid at once and queues its bitmap decode. The image and, for
     * a checked thumbnail, the scroll are applied later on the UI thread, after the button has
     * been laid out. Decode failures are passed to showError.
     */
    private ImageChoiceButton addThumbnail(final String path, final int size,
                                           final boolean checked) {
        final ImageChoiceButton choiceButton = new ImageChoiceButton(this, size);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = ImageActionHandler.loadScaledBitmap(BasePicturesTakingActivity.this,
                            Uri.fromFile(resolveFile(path)), size, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            choiceButton.setImage(bitmap);
                            if (checked) {
                                scrollToThumbnail(choiceButton);
                            }
                        }
                    });

                } catch (Exception ex) {
                    showError(ex);
                }

            }

        });
        // Checking one thumbnail unchecks all the others, so at most one stays selected.
        // Unchecking does not trigger updateControls.
        choiceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    for (int i = 0; i < thumbGrid.getChildCount(); i++) {
                        ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
                        if (child != choiceButton) {
                            child.setChecked(false);
                        }
                    }
                    updateControls();
                }
            }
        });
        GridLayout.LayoutParams shParam = new GridLayout.LayoutParams();
        shParam.leftMargin = thumbGap;
        shParam.bottomMargin = margin / 3;
        thumbGrid.addView(choiceButton, shParam);
        // The button is checked only after its listener is attached and it is in the grid, so the
        // listener can clear the others and refresh the controls.
        if (checked) {
            choiceButton.setChecked(true);
        }
        return choiceButton;
    }

    /**
     * Sets the grid to 3 columns in landscape or 2 in portrait, with ceil(n / columns) rows, and
     * returns the width that leaves columns+1 gaps. Example: portrait 1080 px with thumbGap 21
     * gives (1080 - 42 - 21) / 2 = 508. With no images the row count is 0.
     */
    private int computeThumbWidth(int screenWidth, int screenHeight, int size) {
        int columns = screenWidth > screenHeight ? 3 : 2;
        int rows = (int) Math.ceil(size * 1.0 / columns);

        thumbGrid.setRowCount(rows);
        thumbGrid.setColumnCount(columns);
        return (screenWidth - thumbGap * columns - thumbGap) / columns;
    }

    /**
     * Checks the thumbnail at pos, unchecks the rest and scrolls to it. A pos outside the grid
     * leaves everything unchecked, and updateControls then checks the first thumbnail.
     */
    private void selectThumbnail(int pos) {
        int childCount = thumbGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
            if (i == pos) {
                child.setChecked(true);
                scrollToThumbnail(child);
            } else {
                child.setChecked(false);
            }
        }
        updateControls();
    }

    private void scrollToThumbnail(ImageChoiceButton child) {
        // Asks the scroll view to bring the child's whole bounds into view; true makes the scroll
        // happen at once, without animation.
        scrollView.requestChildRectangleOnScreen(child, new Rect(0, 0, child.getWidth(),
                        child.getHeight()),
                true);
    }

    /**
     * Moves the selection by delta without wrapping. For example, -1 at index 0 gives -1 and is
     * ignored. Nothing happens when no thumbnail is checked.
     */
    private void moveSelection(int delta) {
        int selpos = -1;
        int childCount = thumbGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
            if (child.isChecked()) {
                selpos = i;
                break;
            }
        }
        if (selpos >= 0) {
            int newPos = selpos + delta;
            if (newPos >= 0 && newPos < childCount) {
                selectThumbnail(newPos);
            }
        }
    }

    /**
     * Removes the checked picture from imagePaths, from disk and from the grid at the same index,
     * which relies on the index match between the list and the grid. The grid is then resized for
     * the new count and the previous neighbour is selected. Deleting index 2 of 4 selects 1;
     * deleting index 0 selects the new index 0.
     */
    private void deleteSelected() {
        int selpos = -1;
        int childCount = thumbGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
            if (child.isChecked()) {
                selpos = i;

                String image = imagePaths.remove(i);
                deleteImageFile(image);
                thumbGrid.removeView(child);
                computeThumbWidth(screenWidth, screenHeight, imagePaths.size());
                // childCount was read before the removal, so 1 here means the grid is now empty;
                // updateControls then clears the counter and disables the buttons.
                if (childCount > 1) {
                    selectThumbnail(selpos > 0 ? selpos - 1 : 0);
                } else {
                    updateControls();
                }
                break;
            }
        }
    }

    /**
     * Files outside the capture directory are never deleted; the result of delete is only printed.
     */
    private void deleteImageFile(final String path) {
        File f = resolveFile(path);
        if (!isInCaptureDir(f)) {
            return;
        }
        System.out.println("path delete: " + f.delete());
    }

    /**
     * Falls back to java.io.tmpdir, the same directory File.createTempFile uses when it is given
     * none. Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling
     * directory whose name merely starts with the same text from matching. An IOException counts
     * as outside, so the file is kept.
     */
    private boolean isInCaptureDir(File f) {
        File base = getCaptureDir();
        if (base == null) {
            base = new File(System.getProperty("java.io.tmpdir"));
        }
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Derives the counter and button states from the grid's checked child. If nothing is checked
     * in a non-empty grid, the first thumbnail is checked, which fires its listener and so calls
     * this method once more. With 3 thumbnails and index 1 checked, the counter reads "2/3" and
     * all three buttons are enabled. With an empty grid, selpos stays -1, so prev and next are
     * disabled (-1 < -1 is false).
     */
    private void updateControls() {
        int selpos = -1;
        int childCount = thumbGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
            if (child.isChecked()) {
                selpos = i;
            }
        }
        if (childCount > 0) {
            if (selpos == -1) {
                ((ImageChoiceButton) thumbGrid.getChildAt(0)).setChecked(true);
                selpos = 0;
            }
            final int place = selpos + 1;
            counterLabel.setText(place + "/" + childCount);
        } else {
            counterLabel.setText("");
        }
        deleteButton.setEnabled(childCount > 0);
        prevButton.setEnabled(selpos > 0);
        nextButton.setEnabled(selpos < childCount - 1);
    }

    /**
     * Falls back to the key itself when there is no alias, so a missing label shows its key name.
     */
    private String getLabel(String kname) {
        final String label = aliases == null ? null : aliases.get(kname);
        return label == null ? kname : label;
    }

    private void returnResult(String result) {
        relaunchCaller(result);
    }

    /**
     * Relaunches the caller's launch activity with CLEAR_TOP and the result in the
     * "<package>.intentRequest" extra, then ends the whole process right after startActivity.
     * returnToPackage must name an installed package with a launch activity, or
     * getLaunchIntentForPackage returns null.
     */
    private void relaunchCaller(String result) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(returnToPackage);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra(returnToPackage + ".intentRequest", result);
        startActivity(launchIntent);
        System.exit(0);
    }

    /**
     * Applies the normal and pressed drawables with white and grey text. The text size in pixels
     * is half the pressed drawable's minimum height, so a 96 px drawable gives 48 px text.
     */
    private void styleButton(Button btn, int up, int down) {
        Drawable normalDrawable = getResources().getDrawable(up);
        Drawable pressedDrawable = getResources().getDrawable(down);
        ButtonStyler.styleButton(btn, normalDrawable, pressedDrawable, Color.WHITE, Color.rgb(0x66, 0x66, 0x66));
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, pressedDrawable.getMinimumHeight() / 2);
    }

    /**
     * Creates an empty "pic*.jpg" temp file in the capture directory, or in the default temp
     * directory when there is none. The path is kept both in capturePath and in the "captureStore"
     * preferences, and the newest gallery id is recorded before the camera starts writing. Returns
     * true once the camera has been launched, or false after showing an error.
     */
    private boolean capturePicture() {
        try {
            File imagePath = getCaptureDir();
            File newFile = imagePath == null ? File
                    .createTempFile("pic", ".jpg") : File
                    .createTempFile("pic", ".jpg", imagePath);

            if (newFile == null) {
                throw new Exception("Failed to create tmp file");
            }
            SharedPreferences pref = getSharedPreferences("captureStore", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            capturePath = newFile.getAbsolutePath();
            // This records the newest gallery id before the camera starts. After a successful
            // shot, deleteCapturedMedia removes gallery rows with an id above it.
            galImageId = getLastImageId();
            editor.putString("path", newFile.getAbsolutePath());

            editor.apply();
            ImageActionHandler.startCameraCapture(this, newFile, CAMERA_REQUEST);
            return true;

        } catch (Exception ex) {
            showError(ex);

        }
        return false;
    }

    /**
     * Sorting ids in descending order puts the largest id in the first row; an empty result gives
     * 0.
     */
    private int getLastImageId() {
        String[] imageColumns = {
                MediaStore.Images.Media._ID};
        String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                        null, null, imageOrderBy);

        if (imageCursor.moveToFirst()) {
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            imageCursor.close();
            return id;
        } else {
            imageCursor.close();
            return 0;
        }
    }

    /**
     * Prints the stack trace and shows an info dialog containing the exception text and the OK
     * label. The dialog's result is ignored, and a failure while showing it is only printed.
     */
    private void showError(Exception ex) {
        ex.printStackTrace(System.out);
        try {
            Profile p = new Profile() {

                @Override
                public Object getResult() {
                    return BasePicturesTakingActivity.this;
                }

                @Override
                public void onError(Exception err) {
                    err.printStackTrace(System.out);
                }

                @Override
                public void onResult(Task source, Object cmdClicked) {

                }

            };
            p.setFirstName("Error: " + ex);
            p.setLastName("info");
            p.setEmail(getLabel("keyboardOK"));

            new ConfirmationDialog("now-dialog:confirm?").run2(p);

        } catch (Exception showExc) {
            showExc.printStackTrace(System.out);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null list is saved as an empty array.
        String[] strings = new String[imagePaths != null ? imagePaths.size() : 0];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = imagePaths.get(i);
        }
        outState.putStringArray("imagesList", strings);
        outState.putString("capturePath", capturePath);
        outState.putBoolean("hasBeenStarted", hasBeenStarted);
        outState.putStringArray("aliasKeys", aliasKeys);
        outState.putStringArray("aliasValues", aliasValues);
        outState.putString("returnToPackage", returnToPackage);
        outState.putLong("startStamp", startStamp);
        // The index of the last checked thumbnail, or 0 when none is checked.
        int selImage = 0;
        int childCount = thumbGrid.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageChoiceButton child = (ImageChoiceButton) thumbGrid.getChildAt(i);
            if (child.isChecked()) {
                selImage = i;
            }
        }
        outState.putInt("selImage", selImage);
        outState.putInt("galImageId", galImageId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from this activity's camera request is handled. The temp file
        // is renamed within the same directory, newer gallery rows are removed, and the picture is
        // added and selected. The camera is then launched again, so capturing continues until the
        // user backs out of the camera. If the rename fails, nothing is added and the camera is
        // not reopened.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            File f = resolveFile(capturePath);
            File g = new File(f.getParentFile(), createFileName());
            if (f.renameTo(g)) {
                deleteCapturedMedia();
                String path = g.getAbsolutePath();
                imagePaths.add(path);
                int thumbWidth = computeThumbWidth(screenWidth, screenHeight, imagePaths.size());
                addThumbnail(path, thumbWidth, true);
                selectThumbnail(imagePaths.size() - 1);
                capturePicture();
            }
        }
    }

    private File resolveFile(String filePath) {
        return ImageActionHandler.toLocalFile(this, filePath);
    }

    private File getCaptureDir() {
        return ImageActionHandler.getPicturesDir(this);
    }

    // Removes gallery entries added since the capture was started.
    private void deleteCapturedMedia() {
        // Rows come back newest first; the selection keeps only ids above galImageId. For example,
        // with galImageId 120, a row 121 inserted by the camera app is deleted by its id.
        String[] imageColumns = {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media._ID + ">?";
        String[] selectionArgs = {Integer.toString(galImageId)};
        String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, selection,
                        selectionArgs, imageOrderBy);
        if (imageCursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits every matching row.
            while (imageCursor.moveToNext()) {
                int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                String path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                Long timestamp = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                Long size = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = ?",
                        new String[]{Long.toString(id)});

            }
        }
        imageCursor.close();
    }

    /**
     * Local time to the second as 14 digits plus ".jpg"; two names made within the same second are
     * identical.
     */
    private static String createFileName() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(cal.getTime())
                + ".jpg";
    }

    /**
     * Lists the asset root, since getAssetDir returns "", and parses the number between the last
     * "_" and the last "px" of each name that starts with the prefix. Names without that pattern
     * are skipped. For example, with expected 1080 and sizes 720 and 1440, found becomes 720, the
     * largest below expected; it falls back to the smallest when none is below. found is only
     * printed, and the file actually opened is picked by findAssetName. A bitmap wider than
     * expected is cropped from the left edge, and any failure is only printed.
     */
    private void loadPreview(final int expected,
                             final String prefix, final BitmapCallback listener) {
        try {
            AssetManager assets = getAssets();
            String[] lst = assets.list(getAssetDir(false));
            int found = Integer.MIN_VALUE;
            int foundSmall = Integer.MAX_VALUE;
            Set<String> itemSet = new HashSet<String>();
            for (String item : lst) {
                if (item.startsWith(prefix)) {
                    int start = item.lastIndexOf("_");
                    int end = item.lastIndexOf("px");
                    if (start <= 0 || end <= start) {
                        continue;
                    }
                    itemSet.add(item);
                    int size = Integer.parseInt(item.substring(start + 1, end));
                    if (size < expected && found < size) {
                        found = size;
                    }
                    if (size < foundSmall) {
                        foundSmall = size;
                    }
                }
            }
            if (found == Integer.MIN_VALUE) {
                found = foundSmall;
            }
            System.out.println(prefix + " w = " + found + " " + expected);

            String name = findAssetName(prefix + "_", "px.png", expected, itemSet);
            System.out.println("but lwuit " + name);
            InputStream is = assets.open(getAssetDir(true) + name);
            Bitmap res;
            try {
                res = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
            if (res.getWidth() > expected) {
                res = Bitmap.createBitmap(res, 0, 0, expected, res.getHeight());
            }
            final Bitmap b = res;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onBitmapReady(b);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    // Tries the breakpoint sizes starting from the largest one not above the expected width.
    private String findAssetName(String p, String s, int expected, Set<String> itemSet) {
        // breakIdx ends as the index just before the first breakpoint above expected, or 0 when
        // even the first is above it.
        int breakIdx = 0;
        for (; breakIdx < MobileApp.breakpoints.length; breakIdx++) {
            if (MobileApp.breakpoints[breakIdx] > expected) {
                break;
            }
        }
        breakIdx--;
        breakIdx = Math.max(0, breakIdx);
        // Visits every index once: upward from breakIdx to the end, then downward below it. With 4
        // breakpoints and breakIdx 2, the order is 2, 3, 1, 0, because a wrapped index m below
        // breakIdx maps to breakIdx - m - 1. The first name present in itemSet wins, and null is
        // returned when none matches.
        for (int i = 0; i < MobileApp.breakpoints.length; i++) {
            int idx = breakIdx + i;
            try {

                final String pref = p;
                final String suff = s;
                final int modidx = idx % MobileApp.breakpoints.length;
                final int origIdx = modidx < breakIdx ? breakIdx - modidx - 1 : modidx;
                final int bp = MobileApp.breakpoints[origIdx];
                String test = pref + bp + suff;
                System.out.println("test: " + test);
                if (itemSet.contains(test)) {
                    return test;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Returns "" for both forms, so assets are listed from, and opened at, the asset root.
     */
    private String getAssetDir(boolean sep) {
        return "";
    }

}
