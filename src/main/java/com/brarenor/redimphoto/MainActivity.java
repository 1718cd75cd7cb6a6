/*
 * Loads one photo, from the gallery picker or from a shared image, and shows it in a
 * TouchImageView. The user can mark and apply a crop rectangle, then write a resized JPEG under
 * DCIM/redimphoto with a chosen size and quality, and send it by MMS, email or a fixed messaging
 * package. picturePath and orientation name the source photo. initvar derives the view-to-file
 * ratios and letterbox offsets used by the default rectangle in onActivityResult and by the crop
 * mapping in valideronclick, so it must run after showPhoto, once the view has its size. dialogue
 * proposes a target name, enregistre writes the pixels and changeexif then copies selected EXIF
 * tags into that written file.
 */
package com.brarenor.redimphoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class MainActivity extends Activity {
	/**
	 * Displays the photo and holds the crop rectangle; its viewWidth and viewHeight feed initvar,
	 * the default rectangle and the view-rendering save path.
	 */
	TouchImageView touch;
	/**
	 * picturePath is the source file; newpicturePath and ett are set only after a successful save,
	 * and ett gates the saved-size toast in frameLayoutonclick; numero and adresse are filled from
	 * the picked contact.
	 */
	String picturePath = null,newpicturePath = null,ett = null,numero = null,adresse = null;
	/**
	 * et is the file handed to the send intents: the source after loading, a proposed or saved
	 * target while and after the save dialog runs. poids receives the last formatted size text.
	 */
	String et,poids=null;
	/**
	 * ratiohl is source height over width, used to derive the second dimension field from the
	 * first; fittedHeight and fittedWidth are the image size when fitted to the view's width or
	 * height.
	 */
	float fittedHeight,fittedWidth,ratiohl,ratiolh;
	/**
	 * ratio1 and ratio2 convert view pixels to source pixels along width and height. showPhoto
	 * briefly stores an aspect ratio in ratio1, so initvar must run after it before a crop is
	 * applied.
	 */
	float ratio1,ratio2,offsetY,offsetX,ratiovue;
	/**
	 * Request codes that onActivityResult uses to tell the gallery pick from the contact pick.
	 */
	private static int RESULT_LOAD_IMAGE = 1,RESULT_CONTACT = 2;
	/**
	 * toast carries the current photo's dimensions and size; until showPhoto has built it, a tap
	 * on the frame does nothing.
	 */
	Toast toast = null,toast2,toast3;
	TextView et5;
	/**
	 * orientation is the rotation in degrees from MediaStore; cp is the JPEG quality, 70 until the
	 * dialog sets it; n is the suffix counter for proposed file names.
	 */
	int orientation=0,cp=70,heightorig,widthorig,newWidth,newHeight,n=1;
	/**
	 * flagmailmms picks email over MMS for the contact result; orient is true only while the view
	 * rendering is saved, so changeexif skips the orientation tag; defvaleur makes the dialog
	 * ignore and not store saved values.
	 */
	boolean flagmailmms =false,orient = false,defvaleur = false;
	 protected static final ContentValues values = null;

	/**
	 * Only the source path and its rotation survive recreation; the crop rectangle and saved-file
	 * state are rebuilt by the user.
	 */
	@Override 
	protected void onSaveInstanceState(Bundle outState) {
			outState.putString("fich_courant",picturePath);
	        outState.putInt("orientation",orientation);
	    super.onSaveInstanceState(outState);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			picturePath = savedInstanceState.getString("fich_courant");
	        orientation = savedInstanceState.getInt("orientation");
	    super.onRestoreInstanceState(savedInstanceState);
	    // Reloads the photo only when one was open, because showPhoto needs a real file path.
	    if (picturePath !=null) {
		    showPhoto(picturePath,orientation);
		    // initvar needs the view's size, which the view gets at its first layout after this.
		    touch.post(new Runnable() { public void run() { initvar(); } });
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		touch = findViewById(R.id.imgView);
		et5 = findViewById(R.id.nomfichier); 
		
		// Asks for external storage write access up front, since saving writes into DCIM.
		getPermission();
		
		// Get intent, action and extras
		Intent intent = getIntent();
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
			
		// When the app is started through a share, the image URI comes in EXTRA_STREAM and is
		// resolved through MediaStore to a file path and a rotation.
		if (Intent.ACTION_SEND.equals(action)) {
			Uri imageUri;

			if( extras != null) {
				imageUri = (Uri) extras.get(Intent.EXTRA_STREAM);
			    } else {
			        imageUri = null;
			    } 

			String[] filePathColumn = { MediaStore.Images.Media.DATA};

			// Get the cursor
			Cursor cursor = null;
			// Queries only with a URI; both projected columns are read below, so a cursor lacking
			// either throws from getColumnIndexOrThrow.
			if (imageUri != null) cursor = getContentResolver().query(imageUri,new String[] { MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.ORIENTATION },null,null,null);
			if (cursor != null && cursor.moveToFirst()) {
				// Get the path
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				int orientationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
				// Rotation in degrees, stored in the field and passed to showPhoto so the bitmap
				// is drawn upright.
				orientation = cursor.getInt(orientationIndex);
				showPhoto(cursor.getString(columnIndex),cursor.getInt(orientationIndex));
		        picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
		        et = picturePath;
				cursor.close();
				// initvar needs the view's size, which the view gets at its first layout after onCreate.
				touch.post(new Runnable() { public void run() { initvar(); } });
			}
			else if (cursor != null) cursor.close();
		}	
		
	} 
	
	/**
	 * Requests WRITE_EXTERNAL_STORAGE with request code 1, and only when it is not yet granted.
	 */
	private void getPermission()
	{
	      int PERMISSION_ALL = 1;
	      
	      String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,};
	              
	      boolean hasPermissions = (ContextCompat.checkSelfPermission(this,
	                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	                        
		       if (!hasPermissions)
		       {
		          ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		       }
	 }
	
	
	/**
	 * After a save, the tap shows the saved file's size; before any save it repeats the current
	 * photo's info toast; before any photo it does nothing.
	 */
	public void frameLayoutonclick(View v) {
		if (toast != null ) {
			if (ett != null) {
				poidsphoto(ett);
			}
			else toast.show();
		}
	}
	
	/**
	 * Picks a phone entry; flagmailmms false makes onActivityResult send through the MMS package.
	 * Does nothing until a photo is loaded.
	 */
	public void envoi1onclick(View v) {
		if (et != null ) {
			flagmailmms =false;
			Intent IntentContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
	        startActivityForResult(IntentContact, RESULT_CONTACT);
		}
	}
	
	/**
	 * Picks an email entry; flagmailmms true makes onActivityResult build a message/rfc822 intent.
	 */
	public void envoi2onclick(View v) {
		if (et != null ) {
			flagmailmms =true;
			Intent IntentContact = new Intent(Intent.ACTION_PICK, Email.CONTENT_URI);
	        startActivityForResult(IntentContact, RESULT_CONTACT);
		}
	}
	
	/**
	 * Resets the name counter and the saved-file state so the next photo's first save proposes
	 * suffix 1 and the frame tap shows the new photo's info.
	 */
	public void loadpictureonclick(View v) {
		n = 1;
		ett = null;
		newpicturePath = null;
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}
	
	/**
	 * Switches the view to drawing the crop rectangle and reloads the uncropped photo, discarding
	 * a crop shown earlier.
	 */
	public void croponclick(View v) {
		TouchImageView.setZoomEnable(false);
	    TouchImageView.setDrawingEnabled(true);
		if (picturePath !=null) showPhoto2(picturePath,orientation);
	}
	
	/**
	 * Switches back to zooming and reloads the uncropped photo.
	 */
	public void zoomonclick(View v) {
		TouchImageView.setZoomEnable(true);
		TouchImageView.setDrawingEnabled(false);
		if (picturePath !=null) showPhoto2(picturePath,orientation);
	}
	
	
	  /**
	   * Maps the display rotation to degrees; ROTATION_0 and any other value give 0.
	   */
	  public int getScreenOrientation(Context context) {
	        
			// This local shadows the orientation field, which stays unchanged.
			int orientation = 0;
	        
			WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			
			int rotation = windowManager.getDefaultDisplay().getRotation();
			
			switch(rotation) {
		      case Surface.ROTATION_90:
		        orientation = 90;
		        break;
		      case Surface.ROTATION_180:
		        orientation = 180;
		        break;
		      case Surface.ROTATION_270:
		        orientation = 270;
		        break;
		      default:
		        orientation = 0;
		        break;
		    }
	        return orientation;
	    }
	    
	
	/**
	 * Needs the view laid out: with viewWidth or viewHeight at 0 the ratios become infinite.
	 * Example: a 4000x3000 file in a 1080x1620 view gives ratiohl 0.75, fittedHeight 810, offsetY
	 * 405, fittedWidth 2160, offsetX -540, ratio1 about 3.704 and ratio2 about 1.852.
	 */
	private void initvar() {
			
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding reads the dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		widthorig = options.outWidth; 
		heightorig = options.outHeight;
	    
		// Uses the file's stored dimensions; the MediaStore rotation is not applied here.
		ratiohl =  (float)options.outHeight / (float)options.outWidth;
	    ratiolh =  (float)options.outWidth  / (float)options.outHeight;
	    
	    fittedHeight = touch.viewWidth * ratiohl;
	    fittedWidth = touch.viewHeight * ratiolh;
    
	    // Half of the empty space left above and below the image when it is fitted to the view's
	    // width; negative when the fitted image is taller than the view.
	    offsetY = (touch.viewHeight - fittedHeight) / 2;  
	    offsetX = (touch.viewWidth - fittedWidth) / 2;  
	    
	    options.inJustDecodeBounds = false;
	    
	    // Source pixels per view pixel, applied to crop coordinates in valideronclick.
	    ratio1 = (float)widthorig / (float)touch.viewWidth; 
	    ratio2 = (float)heightorig / (float)touch.viewHeight;
	}
	
	 /**
	  * The matrix multiplies red, green and blue by contrast and adds brightness, leaving alpha
	  * unchanged; results are clamped to 0 to 255, so with 1.1 a channel of 200 becomes 220 and
	  * 240 becomes 255. The result is a new bitmap of the same size and config.
	  */
	 public static Bitmap changeBitmapContrast (Bitmap bm,float contrast,float brightness) {
		 float array[] = { contrast, 0, 0, 0, brightness,0, contrast, 0, 0, brightness,0, 0, contrast, 0, brightness,0, 0, 0, 1, 0 };
		 ColorMatrix cm = new ColorMatrix(array);
		 Bitmap ret = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
		 Canvas canvas = new Canvas(ret);
		 Paint paint = new Paint();
		 paint.setColorFilter(new ColorMatrixColorFilter(cm));
		 canvas.drawBitmap(bm, 0, 0, paint);
		 	 
		 return ret;
	 }	 
	
	/**
	 * Applies the crop: point1 is the rectangle's top-left and point3 its bottom-right in view
	 * pixels, as set in onActivityResult and moved in TouchImageView.
	 */
	public void valideronclick(View v) {
		
		newWidth = Math.round(TouchImageView.point3.x - TouchImageView.point1.x);
	    newHeight = Math.round(TouchImageView.point3.y - TouchImageView.point1.y);
	   
        touch.setImageBitmap(null);
		touch.setImageResource(android.R.color.transparent);
		
		// Decodes the source at full resolution, unlike the display loaders, so the crop maps onto
		// real file pixels.
		Bitmap mBitmap = BitmapFactory.decodeFile(picturePath);
		if (mBitmap != null) mBitmap = changeBitmapContrast(mBitmap,1.1f,0f);	
	   		
		//recadre l'image selon la zone selectionee
	   		if (orientation !=0 ) {
	   			// Rotated photo: x is shifted by offsetX and both axes are scaled by ratio2, then
	   			// the cut is rotated by orientation.
	   			Matrix matrix = new Matrix();
	   		    matrix.reset(); 
	   		    matrix.postRotate(orientation);
	   			try {
               if (getScreenOrientation(MainActivity.this) == 0) touch.setImageBitmap(Bitmap.createBitmap(mBitmap, Math.round((TouchImageView.point1.x - offsetX) * ratio2), Math.round(TouchImageView.point1.y * ratio2), Math.round((newWidth * ratio2)), Math.round((newHeight * ratio2)),matrix, true));
               else touch.setImageBitmap(Bitmap.createBitmap(mBitmap, Math.round((TouchImageView.point1.x - offsetX) * ratio2), Math.round(TouchImageView.point1.y * ratio2), Math.round((newWidth * ratio2)), Math.round((newHeight * ratio2)),matrix, true));
	   		    
	   			} catch (Exception e) {}
	   		}
	   		else {
	   			// Unrotated photo in the natural screen rotation: y is shifted by offsetY and all
	   			// is scaled by ratio1. Example with ratio1 3.704, offsetY 405, point1 (324,648)
	   			// and point3 (756,972): the cut starts at (1200,900) and is 1600x1200. A rectangle
	   			// outside the bitmap, or a failed decode, throws; the exception is ignored and the
	   			// view stays cleared.
	   			try {
               if (getScreenOrientation(this) == 0) touch.setImageBitmap(Bitmap.createBitmap(mBitmap, Math.round((TouchImageView.point1.x * ratio1)), Math.round((TouchImageView.point1.y - offsetY) * ratio1), Math.round((newWidth * ratio1)), Math.round((newHeight * ratio1))));
               else touch.setImageBitmap(Bitmap.createBitmap(mBitmap, Math.round((TouchImageView.point1.x - offsetX) * ratio2), Math.round(TouchImageView.point1.y * ratio2), Math.round((newWidth * ratio2)), Math.round((newHeight * ratio2))));
	   		    
	   			} catch (Exception e) {}
	   		    
	   			 
	   		}
	    // The crop is only shown on screen; enregistre writes it only through the checked,
	    // view-rendering path.
	    TouchImageView.setZoomEnable(true);
	    TouchImageView.setDrawingEnabled(false);
	}
	
	/**
	 * The dialog needs a source path to propose a target name.
	 */
	public void saveonclick(View v) {
		if (picturePath !=null ) dialogue();
	}
	
	/**
	 * Sends the file at et as an image to the single package set below, through a chooser.
	 */
	public void whatsapponclick(View v) {
		if (et != null)
    	{
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, "photo...");
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(et)));
        // Replaces the text/plain type set above, so the intent is typed as an image.
        i.setType("image/*");
        i.setPackage("com.whatsapp");
        startActivity(Intent.createChooser(i,""));
    	}		
	}
	
	 /**
	  * Stores a string in this activity's private preferences; apply writes it in the background.
	  */
	 private void SavePreferences(String key, String value){
		 	SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		 	SharedPreferences.Editor editor = sharedPreferences.edit();
		 	editor.putString(key, value);
		 	editor.apply();
		}

	 /**
	  * Builds the save dialog: target path, width, height and JPEG quality fields, and a checkbox
	  * for saving what the view shows.
	  */
	 protected void dialogue(){

		 LayoutInflater inflater = getLayoutInflater();
		 final View alertLayout = inflater.inflate(R.layout.alertdialogperso, null);

		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setView(alertLayout);
		 final AlertDialog[] alertD = {alert.create()};
		 
		final EditText et1 = alertLayout.findViewById(R.id.haut1);
		final EditText et2 = alertLayout.findViewById(R.id.larg1);
		final EditText et3 = alertLayout.findViewById(R.id.chemin1);
		final EditText cp1 = alertLayout.findViewById(R.id.compres1);
		
		final CheckBox rz1 = alertLayout.findViewById(R.id.rcdz1);
		Button button = alertLayout.findViewById(R.id.positive_btn);
		Button button1 = alertLayout.findViewById(R.id.negative_btn);
		
		File file = new File(picturePath);
		// Creates the output folder under external storage on first use.
		File repertoireRedimphoto = new File(Environment.getExternalStorageDirectory() + "/DCIM/redimphoto");
		if (!repertoireRedimphoto.exists()) {
		repertoireRedimphoto.mkdirs();
		}
		// et now names a proposed file that does not exist yet; the cancel button restores it.
		et = repertoireRedimphoto+"/"+ removeExtension(file.getName())+n+".jpg";
			file = new File(et);
			// On a collision the name loses its extension and one character before the dot, then
			// gets n. Example: with IMG1.jpg present, the loop retries IMG1.jpg, then IMG2.jpg,
			// and stops with n at 3.
			while (file.exists()) {
				int pos = file.getName().lastIndexOf(".");
				et = repertoireRedimphoto+"/"+ file.getName().substring(0, pos-1) +n+".jpg";			
				file = new File(et);
				n++;
						    }
	    	et3.setText(et);
		
    	// HAUT1 and COMP1 hold the width and quality of the last confirmed save.
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
	    final String h1, com1;
	    h1 = pref.getString("HAUT1", "");
	    com1 = pref.getString("COMP1", "");
		if(h1 != null){
			if (h1.length() > 0 && defvaleur != true ) {
				et1.setText(h1);
				// The height follows the saved width through the source aspect: 1280 with ratiohl
				// 0.75 gives 960.
				et2.setText(String.valueOf(Math.round(Integer.parseInt(h1) * ratiohl)));
			}
			else {
				// Fixed defaults when nothing is saved or defvaleur is on.
				et1.setText("1280");
				et2.setText("960");
			}
		}
		if(com1 != null){
			if (com1.length() > 0 && defvaleur != true ) {
				cp1.setText(com1);
			}	
			else cp1.setText(String.valueOf(cp));
		}
		// Checked means "save what the view shows": the fields take the view's pixel size, and
		// ratiovue keeps the view's height/width so that later edits keep that shape.
		rz1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView,
		                                 boolean isChecked) {
		        if (buttonView.isChecked()) { 
		    		int haut = touch.getWidth();
		    		int larg = touch.getHeight();
			        et1.setText(String.valueOf(haut));
		    		et2.setText(String.valueOf(larg));
		    		ratiovue = 	(float)touch.getHeight() / (float)touch.getWidth();
		    		}
		        else {
		        	if(h1 != null){
		    			if (h1.length() > 0 && defvaleur != true) {
		    				et1.setText(h1);
		    				et2.setText(String.valueOf(Math.round(Integer.parseInt(h1) * ratiohl)));
		    			}
		    			else {
		    				et1.setText("1280");
		    				et2.setText("960");
		    			}
		    		}
			    }
		    }
		});
		// Each edit of the width recomputes the height, from the source aspect when unchecked and
		// from the view's aspect when checked. Typing 2000 with ratiohl 0.75 yields 1500; each
		// keystroke recomputes, so 2 and 20 give 2 and 15 on the way.
		et1.addTextChangedListener(new TextWatcher() {

	        public void afterTextChanged(Editable s) {

	           if(!et1.getText().toString().trim().equals("")){
	        	   if (rz1.isChecked() == false) {
		        	   	int multip = Integer.parseInt(et1.getText().toString());
		           		et2.setText(String.valueOf(Math.round(multip * ratiohl)));
	        	   }
	        	   else {
	        		   int multip = Integer.parseInt(et1.getText().toString());
	        		   et2.setText(String.valueOf(Math.round(multip * ratiovue)));
	        	   }
	            }
	        }
	 
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });
 		
		// Quality insertions must leave a value from 1 to 100; deletions still pass, so an emptied
		// field is caught by the check below.
		cp1.setFilters(new InputFilter[]{new InputFilterMinMax("1", "100")});
		
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

         	   // The values are stored before validation, so even a rejected attempt updates the
         	   // saved defaults.
         	   if(defvaleur != true)  {
        		   SavePreferences("HAUT1",et1.getText().toString());
        		   SavePreferences("COMP1",cp1.getText().toString());
        	   }
         	   // Any empty field keeps the dialog open with an error toast.
         	   if(et1.getText().length() == 0 || et2.getText().length() == 0 || cp1.getText ().length() == 0) {
         		  toast3 = Toast.makeText(MainActivity.this,R.string.errvalvide, Toast.LENGTH_LONG);
       		      toast3.setGravity(Gravity.CENTER, 0, 0);	
    		      toast3.show();
         	   }
         	   else
         	   {
         		   cp = Integer.parseInt(cp1.getText().toString());
	               // The file must be written before changeexif opens it as the EXIF target; if
	               // writing fails, the dialog stays open with a message and nothing is recorded.
	               if (!enregistre(et3.getText().toString())) {
	            	   Toast.makeText(MainActivity.this,R.string.errenreg, Toast.LENGTH_LONG).show();
	            	   return;
	               }
	               // After the write succeeds, the saved file becomes the one sent and measured.
	               et = et3.getText().toString();
                   ett = et;
                   newpicturePath = et;
                   // EXIF failures are ignored; the JPEG then keeps only what compress wrote.
                   try {
                	   changeexif(picturePath,et3.getText().toString(),Integer.parseInt(et1.getText().toString()),Integer.parseInt(et2.getText().toString()));
	                   }
                   catch (Exception e) {}
                   if(alertD[0] != null && alertD[0].isShowing()){
                       alertD[0].dismiss();
                       alertD[0] = null;
                   }
         	   }
            }
            
            // Writes the JPEG to filename and returns false, after deleting it, if any step
            // throws.
            private boolean enregistre(String filename) {
            	
            	BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);
            	        	
            	File file = new File(filename);
            	
            	// Sources wider or taller than 2560 pixels are decoded at half size before
            	// scaling: 4000x3000 decodes as 2000x1500, then scales to the entered size.
            	if ((options.outWidth <= 2560) && (options.outHeight <= 2560)) options.inSampleSize = 1;
       			else options.inSampleSize = 2;
            	
       			options.inJustDecodeBounds = false;
       			orient = false;
       			OutputStream fOut = null;
       			
            		try {
            			fOut = new FileOutputStream(file);
            			// Checked: the view is drawn into a bitmap of its own size, including any
            			// crop or rotation shown, then scaled to the fields. Its pixels are
            			// already upright, hence orient true.
            			if (rz1.isChecked() == true) {
            				orient = true;
            				Bitmap bitmap1 = Bitmap.createBitmap(touch.viewWidth, touch.viewHeight, Bitmap.Config.ARGB_8888);	        
            				Canvas c1 = new Canvas(bitmap1);
            				touch.draw(c1);
	            			Bitmap bitmapout = Bitmap.createScaledBitmap(bitmap1,Integer.parseInt(et1.getText().toString()),Integer.parseInt(et2.getText().toString()), false);
	            			bitmapout.compress(Bitmap.CompressFormat.JPEG, cp, fOut);
            			} else {
            				// Unchecked: the source file is decoded again, unrotated and
            				// uncropped, so changeexif copies its orientation tag.
            				Bitmap mbmp = BitmapFactory.decodeFile(picturePath, options);
            				int w = Integer.parseInt(et1.getText().toString());
            				int h = Integer.parseInt(et2.getText().toString());
	                		Bitmap out = Bitmap.createScaledBitmap(mbmp, w, h, false);
	                		out.compress(Bitmap.CompressFormat.JPEG, cp, fOut);
            				}
            			fOut.flush();
            			fOut.close();
            		} catch (Exception e) {
            			// A failed write leaves no empty or partial file behind.
            			try { if (fOut != null) fOut.close(); } catch (IOException e1) {}
            			file.delete();
            			return false;
            		}finally {
            			// The media scan is requested even when writing failed, so the gallery
            			// forgets a file that is gone.
            			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            		}
            		return true;
            }
       });
		
		// Cancel: the proposed file was never written, so et goes back to the last saved file or
		// the source and n restarts at 1.
		button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	n=1;
            	if (newpicturePath !=null )	et = newpicturePath; else et = picturePath;
            	if(alertD[0] != null && alertD[0].isShowing()){
                    alertD[0].dismiss();
                    alertD[0] = null;
                }
            }
       });
		alertD[0].show();
	}
	
	/**
	 * Copies a fixed set of tags from pt1 into pt2 when present, sets pt2's dimension tags to cx
	 * and cy, and rewrites pt2. pt2 must already exist, which is why it runs after enregistre.
	 */
	private void changeexif(String pt1, String pt2,int cx,int cy) throws IOException {
		ExifInterface exif = new ExifInterface(pt1);
	    ExifInterface exif1 = new ExifInterface(pt2);
	    // Tag groups are guarded by API level checks.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if(exif.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
	    	{	
	    		exif1.setAttribute(ExifInterface.TAG_F_NUMBER, exif.getAttribute(ExifInterface.TAG_F_NUMBER));
	    	}
	    	if(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
	    	}
	    	if(exif.getAttribute("ISOSpeedRatings") != null)
	    	{
	    		exif1.setAttribute("ISOSpeedRatings", exif.getAttribute("ISOSpeedRatings"));
	    	}
	    }
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	if(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
	    	}
	    	if(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
	    	}
	    }
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {	 
	    	if(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
	    	}
	    	if(exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
	    	}
	    	if(exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
	    	}
	    	if(exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
	    	{
	    		exif1.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
	    	}
	    }
		
	    if(exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_FLASH) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_FLASH, exif.getAttribute(ExifInterface.TAG_FLASH));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
	    }
	    	// The dimension tags always take the entered size, matching the pixels that were
	    	// written.
	    	exif1.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, ""+cy);
	    	exif1.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, ""+cx);
	    if(exif.getAttribute(ExifInterface.TAG_MAKE) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_MAKE, exif.getAttribute(ExifInterface.TAG_MAKE));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_MODEL) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
	    }
	    // The orientation tag is copied only for the unchecked save, whose pixels keep the
	    // source's stored orientation.
	    if(exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null && orient == false) {
	    		exif1.setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
	    }
	    if(exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
	    {
	    	exif1.setAttribute(ExifInterface.TAG_WHITE_BALANCE, exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
	    }
	    // Writes the tags into pt2; orient is then cleared for the next save.
	    exif1.saveAttributes();
	    orient = false;
	}
	
	
	/**
	 * Rejects edits whose resulting number falls outside min to max; the bounds may be given in
	 * either order.
	 */
	public class InputFilterMinMax implements InputFilter {

	    private int min;
	    private int max;

	    public InputFilterMinMax(int min, int max) {
	        this.min = min;
	        this.max = max;
	    }

	    InputFilterMinMax(String min, String max) {
	        this.min = Integer.parseInt(min);
	        this.max = Integer.parseInt(max);
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        try {
	            // The candidate is the text that the edit would leave. For example, with "10" in the
	            // field and "0" typed at the end, 100 passes; typing "5" gives 105, which is rejected.
	            int input = Integer.parseInt(dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend));
	            if (isInRange(min, max, input))
	                return null;
	        } catch (NumberFormatException nfe) { }
	        return "";
	    }

	    /**
	     * Accepts either order of bounds: 50 is in range for (1,100) and for (100,1).
	     */
	    private boolean isInRange(int a, int b, int c) {
	        return b > a ? c >= a && c <= b : c >= b && c <= a;
	    }
	}
	
	
	// Returns the file name without its directory and without its extension
	public static String removeExtension(String filePath) {
		    // Example: /sdcard/DCIM/IMG_01.jpg gives IMG_01.
		    String separator = System.getProperty("file.separator");
		    int sepPosition;
		    // Without a separator property, sepPosition 0 makes the substring below drop the first
		    // character.
		    if (separator != null) {
		          sepPosition = filePath.lastIndexOf(separator);
		    }
		          else {
		          sepPosition = 0;
		    }
		    if (sepPosition != -1) {
		          filePath = filePath.substring(sepPosition + 1);
		    }
		    // Only the last dot counts: photo.edit.jpg gives photo.edit; a name without a dot is
		    // returned whole.
		    int dot = filePath.lastIndexOf(".");
		  
		    if (dot == -1) {
		          return filePath;
		    }
		    return filePath.substring(0, dot);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Gallery result: resolves the path and rotation, shows the photo, then computes ratios
		// and the default crop rectangle.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {	
			Uri imageUri = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			if (imageUri!=null) {
				cursor = getContentResolver().query(imageUri,new String[] { MediaStore.Images.Media.DATA,MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			}
			if(cursor!= null && cursor.moveToFirst() ) {
				int orientationIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
				orientation = cursor.getInt(orientationIndex);
				picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));		
		        et = picturePath;
				cursor.close();	
				showPhoto(picturePath,orientation);
			}
			else if (cursor != null) cursor.close();
			
			// Called directly, because the view is already laid out when the activity returns from
			// the picker. It runs even if the cursor failed, using the previous picturePath.
			initvar();
			
			// Default crop rectangle as percentages of the view: 35 to 65 % on both axes for
			// rotated photos, and 30 to 70 % across by 40 to 60 % down otherwise. TouchImageView's
			// offsetY and offsetX get the letterbox offset for the matching axis.
			if (orientation != 0) {
				// Points run clockwise from top-left. Example: viewWidth 1080 gives x values 378
				// and 702.
				TouchImageView.point1.x = Math.round((touch.viewWidth * 35) / 100) ;
				TouchImageView.point2.x = Math.round((touch.viewWidth * 65) / 100) ;
				TouchImageView.point3.x = Math.round((touch.viewWidth * 65) / 100) ;
				TouchImageView.point4.x = Math.round((touch.viewWidth * 35) / 100) ;	
				TouchImageView.point1.y = Math.round((touch.viewHeight * 35) / 100) ;
				TouchImageView.point2.y = Math.round((touch.viewHeight * 35) / 100) ;
				TouchImageView.point3.y = Math.round((touch.viewHeight * 65) / 100) ;
				TouchImageView.point4.y = Math.round((touch.viewHeight * 65) / 100) ;
				TouchImageView.offsetY =  offsetY;
				TouchImageView.offsetX =  0;
			}
			else{
				TouchImageView.point1.x = Math.round((touch.viewWidth * 30) / 100) ;
				TouchImageView.point2.x = Math.round((touch.viewWidth * 70) / 100) ;
				TouchImageView.point3.x = Math.round((touch.viewWidth * 70) / 100) ;
				TouchImageView.point4.x = Math.round((touch.viewWidth * 30) / 100) ;	
				TouchImageView.point1.y = Math.round((touch.viewHeight * 40) / 100) ;
				TouchImageView.point2.y = Math.round((touch.viewHeight * 40) / 100) ;
				TouchImageView.point3.y = Math.round((touch.viewHeight * 60) / 100) ;
				TouchImageView.point4.y = Math.round((touch.viewHeight * 60) / 100) ;
				TouchImageView.offsetY = 0 ;
				TouchImageView.offsetX =   offsetX;
			}
			// TouchImageView's static width and height take the view's size.
			TouchImageView.width = touch.viewWidth;
			TouchImageView.height = touch.viewHeight;
		}	
			
			// Contact result: builds one send intent carrying the file at et.
			if (requestCode == RESULT_CONTACT && resultCode == RESULT_OK  && null !=  data) {
					Uri result = data.getData();
	
					if (result != null) {
					  Cursor c=null;
					    try {
					    	// Phone.NUMBER and Email.DATA1 are both the data1 column, so numero
					    	// and adresse receive the same value: the picked number or address.
					    	c = getContentResolver().query(result,new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,Email.DATA1}, null, null, null);
				      
					       if (c != null && c.moveToFirst()) {
					    	   numero = c.getString(0);        
					           adresse = c.getString(1);
					      }
					    }
					    finally {
					        if (c != null) {
					           c.close();
					        }
					    } 		
					}
				
	        	// Sends the file at et as a file URI.
	        	Uri uri = Uri.fromFile( new File(et));
								
	    		Intent i = new Intent(Intent.ACTION_SEND);
	    		i.putExtra("sms_body", "photo...");
	    		i.putExtra(Intent.EXTRA_STREAM, uri);
	    		i.putExtra("address", numero);
	    		i.putExtra(Intent.EXTRA_EMAIL, new String[] { adresse });
	    		i.setType("image/*");
	    		// Email uses message/rfc822 with EXTRA_EMAIL; MMS keeps the image type and is
	    		// limited to com.android.mms with the address and sms_body extras.
	    		if (flagmailmms == true ) {
	    			i.setType("message/rfc822");
	    		}
	    		if (flagmailmms == false) {
				  i.setPackage("com.android.mms");
			    }
	    		startActivity(i);
			}
	}
		

	/**
	 * Shows the size of the file at pic as a toast, and stores the same text in poids.
	 */
	private void poidsphoto(String pic) {	 
		File file = new File(pic);
		// Above 1048576 bytes the size is shown in megabytes with up to two decimals, so 1572864
		// bytes shows as "1.5 Mb"; below that, in kibibytes.
		long fileSizeInBytes = file.length();
		// Integer division: 500000 bytes show as 488 Kb.
		long fileSizeInKB=fileSizeInBytes / 1024L;
		if(fileSizeInBytes > 1048576L) {
			 DecimalFormat df = new DecimalFormat("#.##");
			 String tx = getResources().getString(R.string.poidsenreg);
			 toast2 = Toast.makeText(MainActivity.this,tx+df.format((double)fileSizeInBytes / 1048576L)+" Mb",Toast.LENGTH_LONG);
			 toast2.setGravity(Gravity.START|Gravity.CENTER_VERTICAL, 0, 120);
			 poids = df.format((double)fileSizeInBytes / 1048576L)+" Mb";
		}
		else {
			String tx = getResources().getString(R.string.poidsenreg);
			toast2 = Toast.makeText(MainActivity.this,tx+String.valueOf(fileSizeInKB)+" Kb",Toast.LENGTH_LONG);
			toast2.setGravity(Gravity.START|Gravity.CENTER_VERTICAL, 0, 120);
			poids = String.valueOf(fileSizeInKB)+" Kb";
		}
		toast2.show();
	}  
	
	
	/**
	 * Reloads the photo without the info toast, label or ratio changes.
	 */
	private void showPhoto2(String photoPath,int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(photoPath, options); 
	    
	    // Sides above 2500 pixels are decoded at half size: 4000x3000 becomes 2000x1500.
	    if ((options.outWidth <= 2500) && (options.outHeight <= 2500)) options.inSampleSize = 1;
		else options.inSampleSize = 2;

	    options.inJustDecodeBounds = false;
	   
        touch.setImageBitmap(null);
		touch.setImageResource(android.R.color.transparent);
	       if (orientation !=0 ) {
	   			Matrix matrix = new Matrix();
	   		    matrix.reset(); 
	   		    matrix.postRotate(orientation);
	   		    // After decoding, outWidth and outHeight hold the sampled size, so the rotation
	   		    // covers the whole decoded bitmap.
	   		    touch.setImageBitmap(Bitmap.createBitmap(BitmapFactory.decodeFile(photoPath,options), 0, 0, options.outWidth, options.outHeight,matrix, true));
	       }
	       else touch.setImageBitmap(BitmapFactory.decodeFile(photoPath,options));       
	}
	

	/**
	 * Shows the name, dimensions and size of a photo, then loads it into the view, rotated by
	 * orientation when non-zero.
	 */
	private void showPhoto(String photoPath,int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(photoPath, options); 
	    		
		File file = new File(photoPath);
		long fileSizeInBytes = file.length();
		long fileSizeInKB=fileSizeInBytes / 1024L;
		
		// The label shows the file name without its folder.
		et5.setText(file.getName());
		
		if(fileSizeInBytes > 1048576L) {
			 DecimalFormat df = new DecimalFormat("#.##");
			 toast = Toast.makeText(MainActivity.this,options.outWidth+" x "+options.outHeight+"\n"+df.format((double)fileSizeInBytes / 1048576L)+" Mb",Toast.LENGTH_LONG);
			 toast.setGravity(Gravity.START|Gravity.CENTER_VERTICAL, 0, 120);
			 poids = df.format((double)fileSizeInBytes / 1048576L)+" Mb";
		}
		else {
			toast = Toast.makeText(MainActivity.this, options.outWidth+" x "+options.outHeight+"\n"+String.valueOf(fileSizeInKB)+" Kb", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.START|Gravity.CENTER_VERTICAL, 0, 120);
			poids = String.valueOf(fileSizeInKB)+" Kb";
		}
		toast.show();
		
		// Overwritten by initvar, which must follow before a crop.
		ratio1 = (float)options.outHeight / (float)options.outWidth;  
		
		// Same 2500-pixel halving as showPhoto2; the toast above shows the file's full dimensions.
		if ((options.outWidth <= 2500) && (options.outHeight <= 2500)) options.inSampleSize = 1;
		else options.inSampleSize = 2;

	    options.inJustDecodeBounds = false;
	   
        touch.setImageBitmap(null);
		touch.setImageResource(android.R.color.transparent);
	       if (orientation !=0 ) {
	   			Matrix matrix = new Matrix();
	   		    matrix.reset(); 
	   		    matrix.postRotate(orientation);
	   		    touch.setImageBitmap(Bitmap.createBitmap(BitmapFactory.decodeFile(photoPath,options), 0, 0, options.outWidth, options.outHeight,matrix, true));
	       }
	       else touch.setImageBitmap(BitmapFactory.decodeFile(photoPath,options));       
	}
	
	 /**
	  * Toggles the default-values item, keeping defvaleur and the MEN1 preference in step; other
	  * items are left unhandled.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 
		   switch(item.getItemId()) {

		    case R.id.valdef:
		     if (item.isChecked())  {
		    	 item.setChecked(false);
		    	 defvaleur = false;
		    	 SavePreferences("MEN1","false"); // sauvegarde de la préférence
			     }
		     else 	{
		    	 item.setChecked(true);
		    	 defvaleur = true;
		    	 SavePreferences("MEN1","true");  // sauvegarde de la préférence
		    	}
		    	 return true;
		   }
		   return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Reads MEN1 each time the menu is prepared and sets both the first menu item and defvaleur
	 * from it, so the option survives restarts.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
			SharedPreferences pre = getPreferences(MODE_PRIVATE);// récupération de la préférence	
			final String men1;
			men1 = pre.getString("MEN1","");
			if (men1 != null)
			{	
				// Only the exact text true turns the option on; an empty or other value turns it
				// off.
				if (men1.equals("true")) 
				{
					menu.getItem(0).setChecked(true);
					defvaleur = true;
				}
				else 
				{
					menu.getItem(0).setChecked(false);
					defvaleur = false;
				}
			}
			return true;

	}
	
	}
