/*
 * Compound view that shows one photo with rotate, edit and delete buttons and keeps the current
 * picture in selectedImage. Pictures arrive by three paths: getCameraIntent creates photoFile and
 * builds a camera intent that writes to it, after which setBitmapFromFile decodes that file;
 * setBitmap takes a ready bitmap; setImage decodes a stream. Each path caps the longer edge at
 * maxSize and, in square mode, centre-crops before showing the result. Rotate and edit fall back
 * to the bitmap already in imageView, and rotate, edit and delete are reported to one
 * PhotoControlListener.
 */
package it.melleren.loquis.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import it.melleren.loquis.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoControlView extends LinearLayout {
    public Context context;
    public ImageButton buttonPhoto;
    public ImageButton buttonGallery;
    public ImageButton buttonStreetView;
    public ImageButton buttonRotate;
    public ImageButton buttonEditor;
    public ImageButton buttonBin;
    public ImageButton buttonHelp;
    public RelativeLayout leftPanel;
    public RelativeLayout rightPanel;
    public ImageView imageView;
    /**
     * Gets a circle matching imageView's centre in onLayout; setOverlayVisible switches it between
     * VISIBLE and GONE.
     */
    OverlayImageView imageOverlay;
    public Bitmap selectedImage;
    /**
     * When true, setBitmap and setImage centre-crop after scaling; changing it affects only later
     * images.
     */
    private boolean squareImage = false;
    /**
     * Set by the bin button and cleared by setBitmap; setImage leaves it unchanged.
     */
    public boolean deleted = false;
    /**
     * Written by createImageFile, so getCameraIntent must run before setBitmapFromFile can load
     * the captured photo.
     */
    public File photoFile;
    int maxSize = 1600;

    public interface PhotoControlListener {
        void onPhotoControlEdit();
        void onPhotoControlDelete();
        void onPhotoControlRotate();
    }
    /**
     * May be null; each handler checks before calling it.
     */
    public PhotoControlListener listener;

    public PhotoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflate(context, R.layout.photocontrol_view, this);
        initComponents();
    }

    private void initComponents() {
        buttonPhoto = findViewById(R.id.buttonPhoto);
        buttonGallery = findViewById(R.id.buttonGallery);
        buttonStreetView = findViewById(R.id.buttonStreetView);
        buttonRotate = findViewById(R.id.buttonRotate);
        buttonEditor = findViewById(R.id.buttonEditor);
        buttonBin = findViewById(R.id.buttonBin);
        buttonHelp = findViewById(R.id.buttonHelp);
        imageView = findViewById(R.id.imageView);
        imageOverlay = findViewById(R.id.imageOverlay);
        leftPanel = findViewById(R.id.leftPanel);
        rightPanel = findViewById(R.id.rightPanel);

        buttonRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no bitmap yet, take it from imageView; an absent or non-bitmap drawable
                // throws, is caught, and leaves selectedImage null so the rotation is skipped.
                if(selectedImage==null)
                    try {
                        selectedImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    }catch(Exception e){
                    }
                if(selectedImage!=null) {
                    // A 90 degree turn swaps the edges, e.g. 1600x1200 becomes 1200x1600; the
                    // listener is told only after the view shows the new bitmap.
                    selectedImage = rotateBitmap(selectedImage, 90);
                    imageView.setImageBitmap(selectedImage);
                    if(listener!=null)
                        listener.onPhotoControlRotate();
                }
            }
        });
        buttonEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedImage==null)
                    try {
                        selectedImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    }catch(Exception e){
                    }
                // Edit is reported only when a bitmap exists, so the listener can read it through
                // getBitmap.
                if (selectedImage != null && listener!=null) {
                    listener.onPhotoControlEdit();
                }
            }
        });
        buttonBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast runs first, so when imageView holds no bitmap drawable the exception
                // skips the clearing, the flag and the callback.
                try {
                    selectedImage = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                    imageView.setImageResource(0);
                    deleted = true;
                    selectedImage = null;
                    if (listener != null)
                        listener.onPhotoControlDelete();
                }catch(Exception e){
                }
            }
        });
    }

    public ImageView getImageView(){
        return imageView;
    }
    public Bitmap getBitmap(){ return selectedImage; }
    /**
     * Rotating about the origin and then calling createBitmap gives a new bitmap sized to the
     * rotated bounds; true turns on filtering.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void setSquareMode(boolean square){
        squareImage = square;
    }

    /**
     * Any exception from file or URI creation is swallowed, so the intent may come back without
     * EXTRA_OUTPUT and photoFile keeps its previous value; the read grant lets the receiving app
     * open the URI.
     */
    public Intent getCameraIntent(Context context) {
        Intent galleryIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri photoURI = createImageFile(context);
            galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        return galleryIntent;
   }

   /**
    * Decodes photoFile downsampled toward 1600x1600 and then passes it through setBitmap for the
    * exact cap; with no photoFile it returns selectedImage unchanged.
    */
   public Bitmap setBitmapFromFile(){
        if (photoFile != null) {
            selectedImage = decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), 1600, 1600);
            setBitmap(selectedImage);
        }
        return selectedImage;
   }

   /**
    * Takes a bitmap, which must not be null because getWidth is called on it, and marks the view
    * as not deleted. The longer edge sets the scale, so for example 3200x2400 gives a ratio of 2
    * and becomes 1600x1200. Square cropping runs after scaling.
    */
   public void setBitmap(Bitmap bitmap){
       selectedImage = bitmap;
       deleted = false;
       float width = selectedImage.getWidth();
       float height = selectedImage.getHeight();

       // Check if the Bitmap dimensions exceed the limits
       if (width > maxSize && width >= height) {
           float ratio = width / maxSize;
           width = maxSize;
           height = height / ratio;
           selectedImage = Bitmap.createScaledBitmap(selectedImage, (int) width, (int) height, false);
       } else if (height > maxSize) {
           float ratio = height / maxSize;
           height = maxSize;
           width = width / ratio;
           selectedImage = Bitmap.createScaledBitmap(selectedImage, (int) width, (int) height, false);
       }
       if(squareImage)
           selectedImage = cropToSquare(selectedImage);
       imageView.setImageBitmap(selectedImage);
       buttonRotate.setVisibility(VISIBLE);
   }

    public void setImage(InputStream inputStream){
        // Same scaling as setBitmap, but the stream is decoded at full size first, and deleted and
        // the rotate button are left as they are.
        selectedImage = BitmapFactory.decodeStream(inputStream);
        float width = selectedImage.getWidth();
        float height = selectedImage.getHeight();

        // Check if the Bitmap dimensions exceed the limits
        if (width > maxSize && width >= height) {
            float ratio = width / maxSize;
            width = maxSize;
            height = height / ratio;
            selectedImage = Bitmap.createScaledBitmap(selectedImage, (int) width, (int) height, false);
        } else if (height > maxSize) {
            float ratio = height / maxSize;
            height = maxSize;
            width = width / ratio;
            selectedImage = Bitmap.createScaledBitmap(selectedImage, (int) width, (int) height, false);
        }
        if(squareImage)
            selectedImage = cropToSquare(selectedImage);
        imageView.setImageBitmap(selectedImage);
    }

    /**
     * Keeps the centred square whose side is the shorter edge: 1600x1200 gives side 1200, cropW
     * 200 and cropH -200 clamped to 0; 1200x1600 gives cropW 0 and cropH 200.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width)? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0)? 0: cropH;
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        int sideOffset = (width - height) / 2;
        RectF circleArea = new RectF(sideOffset, 0, width-sideOffset, height);
        imageOverlay.setCircle(circleArea, height/2);
    }

    public void setOverlayVisible(boolean visible){
        if(visible)
            imageOverlay.setVisibility(View.VISIBLE);
        else
            imageOverlay.setVisibility(View.GONE);
    }

    public void setListener(PhotoControlListener listener) {
        this.listener = listener;
    }

    /**
     * Reads only the bounds first, then picks an integer inSampleSize from height and then width.
     * For 4000x3000 with 1600x1600: height gives round(1.875)=2, 4000/2=2000 still exceeds 1600,
     * so width sets round(2.5)=3. RGB_565 stores two bytes per pixel.
     */
    public Bitmap decodeSampledBitmapFromFile(String filePath, int targetWidth, int targetHeight) {
        // First, decode the image dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate the inSampleSize based on the target dimensions
        int sampleSize = 1;
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (originalHeight > targetHeight) {
            sampleSize = Math.round((float) originalHeight / (float) targetHeight);
        }

        if (originalWidth / sampleSize > targetWidth) {
            sampleSize = Math.round((float) originalWidth / (float) targetWidth);
        }

        // Now, decode the image with the calculated sample size
        options.inSampleSize = sampleSize;
        // Must be reset, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * createTempFile adds a unique part between the timestamp prefix and .jpg, so two calls in the
     * same second still get different files.
     */
    public Uri createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photoFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The authority must match a FileProvider declared by the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider_photo_loquis", photoFile);
        return photoURI;
    }
}
