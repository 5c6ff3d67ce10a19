/*
 * Shows the signed-in user's profile (name, e-mail, id, mobile number and picture) and lets the
 * user change the picture, name and number. onCreate binds the views, reads the account id and
 * fills them through setUserData, which also draws the picture through setProfilePicture. The
 * floating button opens selectImage; the camera or gallery result comes back to onActivityResult,
 * is rewritten on disk and then redrawn. Edit screens return through onActivityResult too, and a
 * result of 100 starts UpdateFormDataTask, which refreshes subscription data off the main thread
 * before setUserData runs again.
 */
package net.torrevex.partner.ap.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.CashewnutApplication;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.sthithi.connection.AccountHandler;
import net.torrevex.partner.ap.sthithi.connection.SubscriptionHandler;
import net.torrevex.partner.ap.util.ContactPhotoHandler;
import net.torrevex.partner.ap.util.Helper;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.NotificationCenter;
import net.torrevex.partner.ap.util.Permission;
import net.torrevex.partner.ap.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends CashewnutActivity implements View.OnClickListener {

    /**
     * Profile loaded from ProfileStore; setUserData and onActivityResult reload it, and the phone
     * editor reads its mobile number.
     */
    TorrevexDataModel dataModel = null;
    /**
     * Holds a single space until onCreate replaces it with the account's id, which names the
     * picture file.
     */
    String cashewid = " ";
    TextView registration_details, editDisplayName, editMobileNumber, lomentid, mobileNumber, primary_email, cashewnutId;
    ImageView expandedImage;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * Absolute path handed to the camera as its output file; onCaptureImageResult reads the photo
     * back from here.
     */
    private String currentPicturePath;
    private static String TAG = "ReportActivity";
    private FloatingActionButton fab;
    // Activity request codes
    int REQUEST_CODE_TAKE_PICTURE = 0;
    /**
     * The edit screens are started with request codes 101 (phone) and 102 (name) instead of named
     * fields.
     */
    int SELECT_FILE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity in fields that CashewnutActivity declares; the progress and
        // activation code later passes context along.
        context = this;
        currentActivity = this;
        setContentView(R.layout.userprofile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        collapsingToolbar.setTitle(getTitle());
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.HeaderTitleStyle);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.HeaderTitleStyle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Resets the inherited idle timer so the time spent on this screen is counted from its
        // creation.
        idleTime = System.currentTimeMillis();
        registration_details = (TextView) findViewById(R.id.registration_details);

        lomentid = (TextView) findViewById(R.id.lomentid);
        editDisplayName = (TextView) findViewById(R.id.edit_displayname);
        editMobileNumber = (TextView) findViewById(R.id.edit_mobilenumber);
        mobileNumber = (TextView) findViewById(R.id.mobilenumber);
        primary_email = (TextView) findViewById(R.id.primary_email);
        cashewnutId = (TextView) findViewById(R.id.cashewnutid);

        expandedImage = (ImageView) findViewById(R.id.expandedImage);

        registration_details.setTypeface(CashewnutApplication.setRobotoBold());
        primary_email.setTypeface(CashewnutApplication.setRobotoFont());
        cashewnutId.setTypeface(CashewnutApplication.setRobotoFont());

        // Must run before setUserData, because setUserData calls setProfilePicture with this id.
        cashewid = DBAccountsMapper.getInstance().getAccount().getCashewnutId();

        // The toolbar and every text view are looked up above, so setUserData can write to them
        // without null views.
        setUserData();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        editDisplayName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity.this, EditUserNameActivity.class);
                // Launched with 102, and onActivityResult reads the new name when resultCode is
                // 102.
                startActivityForResult(intent, 102);

            }
        });

        editMobileNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity.this, EditPhoneNumberActivity.class);
                // Passes the current number so the editor can show it.
                intent.putExtra("phonenumber", dataModel.getMobileNumber());


                startActivityForResult(intent, 101);

            }
        });
    }

    /**
     * Reloads the profile from ProfileStore each time it is called, so it also refreshes the
     * screen after UpdateFormDataTask has stored new data.
     */
    private void setUserData() {
        dataModel = ProfileStore.getInstance().getTorrevexData();

        String primary_email_id = dataModel.getEmail();
        String display_name = dataModel.getUsername();
        String cashewnutid = DBAccountsMapper.getInstance().getAccount().getCashewnutId();
        primary_email.setText(primary_email_id);
        cashewnutId.setText(cashewnutid);
        collapsingToolbar.setTitle(display_name);

        // Numbers ending in this fixed run of ones are not shown; a " .. " placeholder appears
        // instead.
        if (!dataModel.getMobileNumber().endsWith("111111111111111")) {
            mobileNumber.setText(dataModel.getMobileNumber());
        } else {
            mobileNumber.setText(" .. ");
        }
        // Passes false, so no group picture is updated while only the profile is being displayed.
        setProfilePicture(cashewid, false);
    }


    /**
     * The 101, 102 and 100 branches test resultCode, not requestCode, while the picture branches
     * test requestCode; several branches can match one result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 101 && data != null) {
            String phoneNumber = data.getStringExtra("phonenumber");
            data.getStringExtra("countrycode");
            mobileNumber.setText(phoneNumber);
        }

        if (resultCode == 102 && data != null) {
            String userName = data.getStringExtra("username");

            collapsingToolbar.setTitle(userName);
        }

        // Re-reads the profile, and when online contacts the server through UpdateFormDataTask;
        // offline, nothing is refreshed.
        if (resultCode == 100) {
            dataModel = ProfileStore.getInstance().getTorrevexData();
            if (CashewnutApplication.isInternetOn()) {
                new UpdateFormDataTask().execute();
            }
        }

        // Runs on any result code; after a cancelled pick the intent is null, so nothing is
        // copied, and the existing picture is just redrawn.
        if (requestCode == SELECT_FILE) {
            onSelectFromGalleryResult(data);
            setProfilePicture(cashewid, true);
        }

        // The camera branch needs RESULT_OK, because the photo is only in currentPicturePath once
        // capture succeeded.
        if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {

            onCaptureImageResult(data);
            setProfilePicture(cashewid, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profilemenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up navigation reports RESULT_OK to the caller, the same as the back key in
                // onKeyDown.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.edit:
                Intent intent = new Intent(ReportActivity.this, EditUserNameActivity.class);
                startActivityForResult(intent, 102);
                break;
        }

        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so the caller always receives RESULT_OK; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setResult(RESULT_OK);
                finish();
            } catch (Exception ex) {

                TorrevexLog.i(TAG + ex.getMessage());

            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always accepts; neither argument is read.
     */
    protected boolean validateData(String password, String value) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            selectImage();
        }
    }

    /**
     * Offers camera, gallery or cancel; each choice is recognised by comparing its label with the
     * same string resource.
     */
    protected void selectImage() {

        final CharSequence[] items = {
                getString(R.string.attach_take_photo),
                getString(R.string.choose_from_Gallery),
                getString(R.string.dlg_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ReportActivity.this);
        builder.setTitle(getString(R.string.choose_picture));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.attach_take_photo))) {
                    // Without camera permission the request is shown and the dialog returns, so
                    // the user must choose the camera again after granting it.
                    boolean cameraImg = getCameraPermission();
                    if (!cameraImg) {
                        return;
                    }
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Start the image capture intent to take photo
                        File file = Utilities.generateProfilePicturePath(cashewid);
                        if (file != null) {
                            // Up to API 23 a plain file Uri is passed; on later versions the file
                            // is shared through the FileProvider with this authority.
                            if (Build.VERSION.SDK_INT <= 23) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ReportActivity.this, "net.torrevex.partner.ap.provider", file));
                            }
                            // Recorded only when a file was generated; otherwise
                            // currentPicturePath keeps its earlier value.
                            currentPicturePath = file.getAbsolutePath();
                        } else {
                            // When no file could be made, the camera is pointed at the shared
                            // image store, and onCaptureImageResult finds no new file at
                            // currentPicturePath.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                    } catch (Exception e) {

                        TorrevexLog.i(TAG + e.getMessage());


                    }
                } else if (items[item].equals(getString(R.string.choose_from_Gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            SELECT_FILE);
                } else if (items[item].equals(getString(R.string.dlg_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Below API 23 permissions are granted at install, so the method returns true there without
     * checking.
     */
    public boolean getCameraPermission() {
        if (Build.VERSION.SDK_INT > 22) {
            Permission appPerm = new Permission(this, getApplicationContext());
            boolean cameraPermission = appPerm.isCameraPermission();
            if (!cameraPermission) {
                appPerm.cameraPermission();
                return false;
            }
        }
        return true;
    }

    /**
     * Select Photo from gallery
     */
    private void onSelectFromGalleryResult(Intent data) {
        // Empty or null paths from Utilities.getPath skip all copying, so a gallery item without a
        // file path leaves the picture unchanged.
        String selectedImagePath = "";
        if (data != null) {
            try {
                Uri selectedImage = data.getData();
                selectedImagePath = Utilities.getPath(selectedImage);
                if (selectedImagePath != null && !selectedImagePath.equals("")) {
                    File picturePath = new File(selectedImagePath);
                    // The chosen image is copied to <cashewid>.jpg in the ProfilePics folder and
                    // only that copy is edited.
                    String path = Helper.getCashewnutFolderPath("ProfilePics") + cashewid + ".jpg";
                    File destFile = new File(path);
                    try {
                        // A failed copy is only logged; the next step checks that the destination
                        // exists before using it.
                        FileUtils.copyFile(picturePath, destFile);
                    } catch (IOException e) {

                        TorrevexLog.i(TAG + e.getMessage());


                    }
                    // Add to media gallery
                    if (destFile.exists()) {
                        Utilities.addMediaToGallery(path);
                        // When the orientation tag is missing the default 0 is passed to
                        // rotateBitmap.
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Bitmap thumbnail = BitmapFactory.decodeFile(path);
                        thumbnail = Utilities.rotateBitmap(thumbnail, orientation);

                        // Overwrites the copy with the rotated image as JPEG at quality 70, so the
                        // stored file is upright.
                        FileOutputStream fos = new FileOutputStream(destFile);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        // The shaped bitmap that comes back is not stored; only the rotated image
                        // is written to the file.
                        cropAndGivePointedShape(thumbnail);

                        try {
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {

                            TorrevexLog.i(TAG + e.getMessage());


                        }
                    }
                }
            } catch (Exception ex) {

                TorrevexLog.i(TAG + ex.getMessage());

            }
        }
    }

    /**
     * Looks for <cashewid>.jpg under AppConfiguration.PROFILEPICS. If the file is missing it draws
     * a grey square with the username's initials; otherwise it shows a 300x300 crop, stores a
     * rounded copy in the memory cache under cashewid and posts updateProfile with the username.
     * When isGroup is true, ContactPhotoHandler.setGroupProfilePicture is also called. Any
     * exception is logged, and the image view then keeps what it showed before.
     */
    public void setProfilePicture(String cashewid, boolean isGroup) {
        try {
            String imgPath = Helper.getCashewnutFolderPath(AppConfiguration.PROFILEPICS) + cashewid + ".jpg";
            File imageFile = new File(imgPath);
            if (imgPath == null || imgPath.equals("") || !imageFile.exists()) {

                // Strips - + . ^ : and commas, splits on whitespace and keeps the upper-cased
                // first letter of at most two non-empty words: "anna-maria smith jones" gives
                // "annamaria", "smith", "jones" and the text "AS".
                String[] stringArrays = torrevexDataModel.getUsername().replaceAll("[-+.^:,]", "").split("\\s+");
                String replacedTxt = "";
                int count = 0;
                for (String name : stringArrays) {
                    if (!name.equals("") && count < 2) {
                        replacedTxt += name.substring(0, 1).toUpperCase();
                        count++;
                    }
                }
                int color = android.graphics.Color.GRAY;
                TextDrawable drawable = TextDrawable.builder()
                        .buildRect(replacedTxt, color);
                Bitmap thumbnail = Utilities.convertToBitmap(drawable, 100, 100);
                palleteView(thumbnail);
                expandedImage.setImageBitmap(thumbnail);
                return;
            }
            Bitmap thumbnail = BitmapFactory.decodeFile(imgPath);
            // extractThumbnail scales and centre-crops to exactly 300x300, so each image shown
            // here is square.
            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 300, 300);
            if (thumbnail != null) {
                palleteView(thumbnail);
                expandedImage.setImageBitmap(thumbnail);
                // Removes the old cached bitmap before adding the new one, so the cache under this
                // key holds only the current picture.
                CashewnutApplication.removeBitmapFromCacheFiles(cashewid);
                ContactPhotoHandler photoHandler = new ContactPhotoHandler();

                thumbnail = photoHandler.getRoundedShape(thumbnail);
                CashewnutApplication.addBitmapToMemoryCacheFiles(String.valueOf(cashewid), thumbnail);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateProfile, torrevexDataModel.getUsername());
            }
            if (isGroup) {
                ContactPhotoHandler contactPhotoHandler = new ContactPhotoHandler();
                contactPhotoHandler.setGroupProfilePicture(cashewid);
            }

        } catch (Exception ex) {

            TorrevexLog.i(TAG + ex.getMessage());

        }
    }

    /**
     * Palette runs asynchronously, and the listener tints the toolbar scrim and status bar after
     * the view has shown the bitmap. If the image has no muted or dark muted swatch, colorPrimary
     * and colorPrimaryDark are used.
     */
    private void palleteView(Bitmap thumbnail) {
        Palette.PaletteAsyncListener paletteAsyncListener = new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int color = palette.getMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                int darkRGB = palette.getDarkMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                collapsingToolbar.setContentScrimColor(color);

                collapsingToolbar.setStatusBarScrimColor(darkRGB);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(color);
                }
            }
        };
        Palette.from(thumbnail).generate(paletteAsyncListener);
    }

    /**
     * Capture image from Camera
     */

    private void onCaptureImageResult(final Intent data) {
        // Works on the file the camera wrote to currentPicturePath: it registers the file with the
        // gallery, rotates the image by its EXIF orientation and overwrites the file as JPEG
        // quality 70. When the path is empty or the file is missing, the file is left as it was.
        try {
            if (currentPicturePath != null && !currentPicturePath.equals("")) {
                File imagefile = new File(currentPicturePath);

                if (imagefile.exists()) {
                    // Add to media gallery
                    Utilities.addMediaToGallery(currentPicturePath);
                    ExifInterface exif = new ExifInterface(imagefile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    Bitmap thumbnail = BitmapFactory.decodeFile(currentPicturePath);
                    thumbnail = Utilities.rotateBitmap(thumbnail, orientation);
                    FileOutputStream fos = new FileOutputStream(imagefile);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    cropAndGivePointedShape(thumbnail);
                    try {

                        fos.flush();
                        fos.close();
                    } catch (Exception e) {

                        TorrevexLog.i(TAG + e.getMessage());

                    }
                }
            }
        } catch (Exception e) {

            TorrevexLog.i(TAG + e.getMessage());


        }
    }


    // Revalidates the account and refreshes subscription data in a background thread
    private class UpdateFormDataTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Created in onPreExecute; every outcome of onPostExecute dismisses it.
         */
        protected ProgressDialog _pd;

        // Show a progress dialog before the background task starts
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the screen is blocked until onPostExecute runs.
            _pd = ProgressDialog.show(ReportActivity.this, "", getString(R.string.login_please_wait), true, false);
        }

        //Background task
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                final TorrevexDataModel torrevexDataModel;
                torrevexDataModel = ProfileStore.getInstance().getTorrevexData();
                // Revalidation needs a non-blank torrevex id and password. The subscription data is
                // fetched either way.
                if (!torrevexDataModel.getTorrevexId().trim().equals("")
                        && !torrevexDataModel.getPassword().trim().equals("")) {
                    AccountHandler.getInstance().isValidUser(torrevexDataModel.getTorrevexId(), torrevexDataModel.getPassword());
                }
                // Runs even when the id or password is blank; its JSON is the value given to
                // onPostExecute.
                return SubscriptionHandler.getInstance().getSubscriptionDataFromSthithi();
            } catch (Exception ex) {

                TorrevexLog.i(TAG + ex.getMessage());

                if (ex instanceof UnknownHostException) {
                    CashewnutApplication.showShortToast(getApplicationContext(), getString(R.string.no_interner_connection));
                }

                TorrevexLog.i(TAG + ex.getMessage());

                // A null result makes onPostExecute only close the dialog, so failures leave the
                // screen unchanged.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                _pd.dismiss();
                return;
            }
            try {
                // Reading status and comments throws JSONException when either key is missing; the
                // catch below then closes the dialog.
                int status = (int) result.get("status");
                String comments = (String) result.get("comments");
                if (status == 0) {
                    if (result != null && !result.toString().trim().equals("")) {
                        SubscriptionHandler.getInstance().subscriptionStatus(result, false);
                    }
                    setUserData();
                    _pd.dismiss();
                } else if (status == 20003) {
                    _pd.dismiss();
                    activateDevice(context, comments);

                } else if (status == 50209) {
                    _pd.dismiss();
                    String serverMessage = (String) result.get("comments");
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ReportActivity.this);
                    builder.setTitle(getString(R.string.activate_subscription_details));
                    builder.setMessage(serverMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                } else {
                    _pd.dismiss();
                }
            } catch (JSONException e) {
                _pd.dismiss();

                TorrevexLog.i(TAG + e.getMessage());


            }
        }
    }

    /**
     * Copies the bitmap into an ARGB_8888 bitmap of the same size and clears parts of its left
     * 20-pixel strip with a CLEAR paint, leaving a wedge whose tip touches the left edge at y =
     * 40. The strip is clear from y = 0 to 20 and from y = 60 to the bottom, and between those the
     * wedge widens back to the full 20 pixels at y = 20 and y = 60. It returns the new bitmap and
     * leaves the input unchanged.
     */
    private Bitmap cropAndGivePointedShape(Bitmap bitmap) {
        /* 20 pixel Square*/
        int pl = 0;
        int pt = 0;
        int rightXY = 20;
        int pr = bitmap.getWidth();
        int pb = bitmap.getHeight();
        int width = 20;
        int pixels = 60;


        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        // CLEAR makes each shape drawn with this paint transparent instead of painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(pl, pt, pr, pb);
        Rect innerRect = new Rect(pl, pt, pl + rightXY, pt + rightXY);

        // Using the full-size rect as both source and destination copies the image 1:1.
        canvas.drawBitmap(bitmap, rect, rect, null);
        canvas.drawRect(innerRect, paint);


        int w;
        int h;
        h = width;
        w = width;
        Point p01 = new Point(0, h);
        Point p11 = new Point(w, h);
        Point p21 = new Point(0, h * 2);


        // No moveTo is used, so the path starts at (0,0): it runs to (20,20), (0,40) and (0,20),
        // then closes, which clears the triangle above the wedge's tip.
        Path triPath = new Path();
        triPath.setFillType(Path.FillType.EVEN_ODD);
        triPath.lineTo(p11.x, p11.y);
        triPath.lineTo(p21.x, p21.y);
        triPath.lineTo(p01.x, p01.y);

        triPath.close();

        canvas.drawPath(triPath, paint);

        int width3 = 20;
        int oppcurvepoint = 40;


        Point p5 = new Point(0, oppcurvepoint);

        Point p6 = new Point(0, oppcurvepoint + oppcurvepoint / 2);
        Point p7 = new Point(width3, oppcurvepoint + oppcurvepoint / 2);

        // Also starts at (0,0): it runs to (0,60), (20,60) and (0,40); the stretch along x = 0 has
        // no area, so only the triangle (0,40), (20,60), (0,60) below the tip is cleared.
        Path trianglePath = new Path();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        trianglePath.lineTo(p6.x, p6.y);
        trianglePath.lineTo(p7.x, p7.y);
        trianglePath.lineTo(p5.x, p5.y);
        trianglePath.close();

        canvas.drawPath(trianglePath, paint);
        // Clears the rest of the strip from y = 60 to the bitmap's height.
        Rect rectangle3 = new Rect(0, pixels, 20, pb);
        canvas.drawRect(rectangle3, paint);
        return output;
    }
}
