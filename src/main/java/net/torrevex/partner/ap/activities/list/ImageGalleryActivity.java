/*
 * Shows the image and video attachments of one conversation thread as full-screen pages that the
 * user can swipe through. onCreate reads the thread id and a starting path from the intent, fills
 * filePaths through getFilePaths, then opens the pager at that path. The adapter holds the same
 * list object, so paths added to filePaths show up as pages. Each page takes its bitmap from
 * ConversationViewActivity's memory cache or decodes it through addBitmap. The shared contentType
 * field is rewritten by getFilePaths, by every instantiateItem call and by the forward action, and
 * addBitmap reads whatever value it holds when it runs.
 */
package net.torrevex.partner.ap.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.torrevex.partner.ap.CashewnutActivity;
import net.torrevex.partner.ap.R;
import net.torrevex.partner.ap.activities.ContactTabsActivity;
import net.torrevex.partner.ap.attachments.ContentType;
import net.torrevex.partner.ap.attachments.ViewVideo;
import net.torrevex.partner.ap.database.AttachmentStore;
import net.torrevex.partner.ap.database.mappers.DBHeaderMapper;
import net.torrevex.partner.ap.model.AttachmentModel;
import net.torrevex.partner.ap.model.HeaderModel;
import net.torrevex.partner.ap.util.Helper;
import net.torrevex.partner.ap.util.TorrevexLog;
import net.torrevex.partner.ap.util.Utilities;

public class ImageGalleryActivity extends CashewnutActivity {

    private static String TAG = ImageGalleryActivity.class.getSimpleName();

    private String threadId = "";
    String contentType = "";
    AttachmentModel attachmentModel;
    /**
     * Path of the page currently shown, which the forward menu action sends; onCreate sets it
     * first, and onPageSelected updates it on every swipe.
     */
    String farwordImagePath = "";
    String currentPositionPath = "";
    /**
     * Index of the starting page; it stays 0 when the requested path is not in the list.
     */
    int currentAttachmentPosition;
    private ViewPager viewPager;
    /**
     * The adapter keeps this same list object as imagePaths, so getFilePaths fills both at once.
     */
    ArrayList<String> filePaths = new ArrayList<String>();
    AndroidImageAdapter adapter = null;


    @SuppressWarnings("rawtypes")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.pager);

        Intent intent = getIntent();
        threadId = intent.getStringExtra("thread");
        currentPositionPath = intent.getStringExtra("path");

        // The adapter must exist before getFilePaths runs, because getFilePaths calls
        // adapter.notifyDataSetChanged for each path it adds.
        adapter = new AndroidImageAdapter(ImageGalleryActivity.this, filePaths);
        // onCreate runs on the UI thread, so runOnUiThread runs this runnable at once; the list is
        // therefore full before setAdapter and the position lookup below.
        runOnUiThread(new Runnable() {

            public void run() {
                getFilePaths();
            }
        });
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // For example, with paths [a, b, c] and a requested path b, the index is 1 and the title
        // reads "2 of 3"; an unknown path leaves page 0 selected.
        if (adapter.imagePaths.contains(currentPositionPath)) {
            currentAttachmentPosition = adapter.imagePaths.indexOf(currentPositionPath);
            viewPager.setCurrentItem(currentAttachmentPosition, true);
        }
        // The guard stops get(0) from throwing on an empty list; the title then reads "1 of 0".
        if (!filePaths.isEmpty()) farwordImagePath = filePaths.get(currentAttachmentPosition);
        getSupportActionBar().setTitle((currentAttachmentPosition + 1) + " of " + filePaths.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // position counts from 0, hence the +1 in the title; the forward path follows the page
            // the user lands on.
            public void onPageSelected(int position) {
                farwordImagePath = adapter.imagePaths.get(position);
                getSupportActionBar().setTitle((position + 1) + " of " + filePaths.size());
            }

            public void onPageScrollStateChanged(int state) {
            }


        });

    }

    /**
     * Headers are scanned in the order the mapper returns them, and the attachments of each header
     * in stored order, so pages follow that order. A header is scanned only when it has more than
     * two body parts and a "<localHeaderId>_0.txt" file exists in the attachment folder. Only
     * paths that exist on disk and have an image or video type are added.
     */
    public void getFilePaths() {
        List<HeaderModel> headers = DBHeaderMapper.getInstance().getConversationViewHeaders(threadId);

        for (int x = 0; x < headers.size(); x++) {

            HeaderModel header = headers.get(x);
            if (header.getNumberOfBodyparts() > 2) {
                String path = Helper.getCashewnutFolderPath("attachment") + header.getLocalHeaderId() + "_0.txt";
                File file = new File(path);
                if (file.exists()) {

                    AttachmentStore attachmentStore = new AttachmentStore();
                    Vector attachmentIDs = attachmentStore.getAttachmentsByHeaderLocalId(header.getLocalHeaderId());


                    for (int count = 0; count < attachmentIDs.size(); count++) {
                        attachmentModel = attachmentStore.getAttachmentByAttachmentLocalId((Integer) attachmentIDs.elementAt(count));
                        String url = attachmentModel.getAttachmentOriginalFilePath();

                        // A non-null result means the original file can be used, and url keeps the
                        // original path read just above.
                        File origanlAttachment = getOriganlAttachment(header, attachmentModel);

                        if (origanlAttachment == null) {
                            String attachmentName = attachmentModel.getAttachmentName();
                            String decryptedFileName = header.getLocalHeaderId() + "_0_" + attachmentName;
                            // The fallback decrypted copy for header 42 and attachment "photo.jpg"
                            // is "42_0_photo.jpg". Its folder depends on whether getRestricted()
                            // equals 3.
                            url = Helper.getAttachmentDecryptFolderPath((header.getRestricted() == 3)) + decryptedFileName;
                            origanlAttachment = new File(url);
                        }

                        if (url != null && !url.equals("") && origanlAttachment != null && origanlAttachment.exists()) {
                            contentType = attachmentModel.getAttachmentType();

                            if (ContentType.isImageType(contentType) || ContentType.isVideoType(contentType)) {
                                filePaths.add(url);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Decodes one page's bitmap, shows it in imageView and stores it in the memory cache under the
     * path. The type comes from the shared contentType field rather than a parameter.
     * instantiateItem sets that field just before the call, and from the UI thread the runnable
     * runs at once, so it sees that page's type. Any exception is logged and the view keeps its
     * current content.
     */
    private void addBitmap(final ImageView imageView, final ImageView palyIcon, final String attchmentPath) {

        runOnUiThread((new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of each dimension; a 4000x3000 photo
                // becomes 1000x750.
                options.inSampleSize = 4;
                try {
                    if (ContentType.isImageType(contentType)) {
                        ExifInterface exif = new ExifInterface(attchmentPath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        Bitmap decoded = BitmapFactory.decodeFile(attchmentPath, options);
                        // The EXIF orientation (0 when the tag is missing) is applied so the photo
                        // appears upright.
                        bitmap = Utilities.rotateBitmap(decoded, orientation);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 90 has no effect; the round
                        // trip yields a fresh decoded copy of the rotated bitmap.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(outputStream.toByteArray());
                        bitmap = BitmapFactory.decodeStream(byteArrayInputStream);
                        palyIcon.setVisibility(View.GONE);
                    } else if (ContentType.isVideoType(contentType)) {
                        palyIcon.setVisibility(View.VISIBLE);
                        // MINI_KIND asks for a small thumbnail frame, and the play icon marks the
                        // page as a video.
                        Bitmap videoThumnail = ThumbnailUtils.createVideoThumbnail(attchmentPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        videoThumnail.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(outputStream.toByteArray());
                        bitmap = BitmapFactory.decodeStream(byteArrayInputStream);
                    }

                    imageView.setImageBitmap(bitmap);
                    ConversationViewActivity.addBitmapToMemoryCache(attchmentPath, bitmap);

                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }

            }
        }));

    }

    /**
     * Pager adapter over the shared path list. Every page comes from layout_fullscreen_image, and
     * the page's root view is also its key. The casts in isViewFromObject and destroyItem require
     * that layout's root to be a RelativeLayout.
     */
    public class AndroidImageAdapter extends PagerAdapter {
        private ArrayList<String> imagePaths;
        private LayoutInflater inflater;
        private Activity activity;


        public AndroidImageAdapter(Activity activity, ArrayList<String> imagePaths) {
            this.activity = activity;
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            return this.imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
            ImageView imgDisplay = (ImageView) view.findViewById(R.id.imgDisplay);
            final ImageView vedioImage = (ImageView) view.findViewById(R.id.vedioImage);
            final ImageButton playButton = (ImageButton) view.findViewById(R.id.playButton);
            final String filePath = imagePaths.get(position);
            // Sets the shared field so that addBitmap, if called below, decodes this page as the
            // right type.
            contentType = ContentType.getContentType(filePath);
            Bitmap bitmap = ConversationViewActivity.getBitmapFromMemCache(filePath);
            if (bitmap == null) {
                addBitmap(imgDisplay, playButton, filePath);
            } else {
                // On a cache hit, a video's cached thumbnail goes into vedioImage. For an image,
                // the cached bitmap is replaced by a full decode of the file, which is rotated and
                // scaled.
                if (ContentType.isVideoType(contentType)) {
                    playButton.setVisibility(View.VISIBLE);
                    vedioImage.setImageBitmap(bitmap);
                } else {
                    try {
                        ExifInterface exif = new ExifInterface(filePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        bitmap = BitmapFactory.decodeFile(filePath);
                        bitmap = Utilities.rotateBitmap(bitmap, orientation);

                        // Keeps the aspect ratio at a width of 1024. For example, a rotated
                        // 3000x2000 bitmap gives 2000 * 1024 / 3000 = 682.67, truncated to 682.
                        int height = (int) (bitmap.getHeight() * (1024.0 / bitmap.getWidth()));
                        // getResizedBitmap may recycle its input, so only resizeBitmap is used
                        // after this call.
                        Bitmap resizeBitmap = getResizedBitmap(bitmap, 1024, height);
                        imgDisplay.setImageBitmap(resizeBitmap);
                        playButton.setVisibility(View.GONE);
                    } catch (IOException e) {
                        TorrevexLog.i(TAG + e.getMessage());
                    }
                }

            }
            // The listener is attached on every page. On image pages the button is hidden, so only
            // video pages can start ViewVideo with the page's path.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ViewVideo.class);
                    intent.putExtra("videoFilePath", filePath);
                    activity.startActivity(intent);
                }
            });

            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
    }

    /**
     * Detaches drawables and empties the layout tree under MainView before asking the VM to
     * collect garbage.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.MainView));
        System.gc();
    }

    /**
     * Recurses into the children first and then empties each group. AdapterView is skipped because
     * its removeAllViews throws UnsupportedOperationException. Any exception stops the walk at
     * that view and is logged.
     */
    private void unbindDrawables(View view) {
        if (view == null)
            return;
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                if (!(view instanceof AdapterView))
                    ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
    }

    /**
     * Returns the sender's original file only when getMessageFromThisDevice() is above 1, the
     * stored path is not blank, and the file exists with exactly the recorded size. A 998-byte
     * file recorded as 1000 bytes returns null. In every other case the caller falls back to the
     * decrypted copy.
     */
    private File getOriganlAttachment(HeaderModel header, AttachmentModel attachmentModel) {
        try {
            if (header.getMessageFromThisDevice() > 1 && attachmentModel.getAttachmentOriginalFilePath() != null && !attachmentModel.getAttachmentOriginalFilePath().trim().equalsIgnoreCase("")) {
                File file = new File(attachmentModel.getAttachmentOriginalFilePath());
                if (file != null && file.exists() && (file.length() == attachmentModel.getAttachmentSize())) {
                    return file;
                }
            }
        } catch (Exception e) {
            TorrevexLog.i(TAG + e.getMessage());
        }
        return null;
    }

    /**
     * Each axis is scaled on its own. A 2048x1536 bitmap resized to 1024x768 uses factors of 0.5
     * and 0.5, and unequal targets would stretch the image.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled here unless createBitmap returned it unchanged, so callers
        // must not use bm after this returns.
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.image_gallery_menu, menu);
        return true;
    }

    /**
     * Home returns RESULT_OK and closes the gallery. fwd_image hands the current page's path and
     * its type to ContactTabsActivity. Every item, handled or not, reports true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                setResult(RESULT_OK);
                finish();
                break;
            }
            case R.id.fwd_image: {
                try {
                    // The type is derived from the forwarded file's path.
                    contentType = ContentType.getContentType(farwordImagePath);

                    Intent intent = new Intent(context, ContactTabsActivity.class);
                    intent.putExtra("forwarded_attchment", farwordImagePath);
                    intent.putExtra("mimeType", contentType);
                    startActivity(intent);
                } catch (Exception e) {
                    TorrevexLog.i(TAG + e.getMessage());
                }
                break;
            }
        }
        return true;
    }
}
