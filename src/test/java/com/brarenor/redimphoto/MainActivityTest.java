/*
 * Robolectric tests that drive MainActivity the way a user would, through its buttons, save
 * dialog, options menu and touch events sent to its TouchImageView, then check the picture shown,
 * the files written and the intents started. The gallery and contact pickers are answered by Rows,
 * a content provider whose single static row each test sets just before the activity queries it.
 * setUp writes a grey JPEG with camera EXIF tags that every pick returns as its file path. The
 * helpers read the activity field, so start must run first in each test; pick, save and send chain
 * on top of click.
 */
package com.brarenor.redimphoto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Stands in for the phone's gallery and contacts: each query gets the one row set here. */
	public static class Rows extends ContentProvider {
		/**
		 * Shared by every query on both authorities, so a test must set it before the activity
		 * reads it; its length must match the projection the activity asks for, or MatrixCursor's
		 * addRow throws.
		 */
		static Object[] row;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns come from the caller's projection, so the values in row are read back in
			// the order the activity requested them.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(row);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static final Uri PHOTO = Uri.parse("content://media/external/images/media/1");
	ActivityController<MainActivity> controller;
	MainActivity activity;
	String photo;
	long time;

	@Before
	public void setUp() throws IOException {
		// The same class serves media and contacts, so one static row answers gallery queries and
		// contact queries alike.
		Robolectric.setupContentProvider(Rows.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
		// a 400 x 300 grey JPEG with the camera's tags
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG.jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(100, 100, 100));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Model 1");
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:01:02 03:04:05");
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		photo = file.getPath();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible; the controller is kept
	 * so a test can recreate the activity later.
	 */
	MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return activity = controller.get();
	}

	MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Matches the visible text of a string resource; get(0) throws if no view shows that text.
	 */
	View button(int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	void click(int text) {
		button(text).performClick();
		// Runs the tasks the click posted to the main looper before the test asserts anything.
		shadowOf(getMainLooper()).idle();
	}

	void pick(int orientation) {
		click(R.string.charger);
		// Takes the intent the click just started, so the click must come first.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Set before the result is delivered, so a query made while handling it reads this path
		// and this orientation.
		Rows.row = new Object[] {photo, orientation};
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
	}

	Menu menu() {
		// Calling create then prepare mirrors the framework's order, so check states set in
		// onPrepareOptionsMenu are present.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	Bitmap shown() {
		// Works only while the view holds a BitmapDrawable; any other drawable makes the cast
		// throw.
		return ((BitmapDrawable) activity.touch.getDrawable()).getBitmap();
	}

	void assertShown(int width, int height) {
		assertEquals(width, shown().getWidth());
		assertEquals(height, shown().getHeight());
	}

	Dialog save() {
		click(R.string.enregistrer);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/DCIM/redimphoto", name);
	}

	static void assertSize(int width, int height, File jpeg) {
		// With inJustDecodeBounds only the header is read: decodeFile returns no bitmap but fills
		// outWidth and outHeight.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg.getPath(), options);
		assertEquals(width, options.outWidth);
		assertEquals(height, options.outHeight);
	}

	/** A finger on the picture: one x, y pair a pointer, the second one taking index 1. */
	void touch(int action, float... xy) {
		// Each x, y pair is one pointer, so four values give two fingers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids equal indices, so the pointer at index 1 always has id 1 and the scale detector
			// can follow each finger across events.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// Each event is 1000 ms after the previous one, all sharing down time 0; the counter
		// restarts at 0 for each test.
		time += 1000;
		// Sent through dispatchTouchEvent, so it reaches TouchImageView's onTouchEvent just as a
		// real touch would.
		activity.touch.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// One move from the start point: past the touch slop it clears the tap, and in drawing
		// mode it moves whichever corner the down event grabbed.
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	void tap() {
		// Down and up at the same point with no move in between, so tap stays true and the up
		// calls the parent's performClick.
		touch(MotionEvent.ACTION_DOWN, 160, 140);
		touch(MotionEvent.ACTION_UP, 160, 140);
	}

	float scale() {
		float[] values = new float[9];
		activity.touch.getImageMatrix().getValues(values);
		// values[0] is the x scale; the matrix only ever receives scales and translations, so this
		// is the zoom factor.
		return values[0];
	}

	@Test
	public void startShowsTheScreenAndAsksForStorageWhenNotGranted() {
		start();
		assertTrue(activity.findViewById(R.id.nomfichier).isShown());
		assertTrue(activity.findViewById(R.id.imgView).isShown());
		for (int text : new int[] {R.string.charger, R.string.recadrer, R.string.zoom, R.string.valider,
				R.string.enregistrer, R.string.mms, R.string.mail, R.string.whatsapp}) {
			assertTrue(button(text).isShown());
		}
		assertNotNull(menu().findItem(R.id.valdef));
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		// Granted only after the first start, so the second activity must request nothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void pickShowsThePhotoRotatedWithItsNameSizeAndCropRectangle() {
		start();
		pick(0);
		assertEquals("IMG.jpg", ((TextView) activity.findViewById(R.id.nomfichier)).getText().toString());
		assertShown(400, 300);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("400 x 300\n"));
		int width = activity.touch.viewWidth, height = activity.touch.viewHeight;
		// Integer division runs before rounding: a 321-pixel-wide view gives 9630 / 100 = 96.
		assertEquals(Math.round(width * 30 / 100), TouchImageView.point1.x, 0);
		assertEquals(Math.round(height * 60 / 100), TouchImageView.point3.y, 0);

		pick(90);
		// The orientation column of 90 turns the 400 x 300 photo into 300 x 400, and the rectangle
		// moves to 35% and 65%.
		assertShown(300, 400);
		assertEquals(Math.round(width * 35 / 100), TouchImageView.point1.x, 0);
		assertEquals(Math.round(height * 65 / 100), TouchImageView.point3.y, 0);
	}

	@Test
	public void sharedPhotoIsShownSavedAndSent() {
		// Set before start, because a shared photo is read while the activity is created.
		Rows.row = new Object[] {photo, 90};
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, PHOTO));
		assertShown(300, 400);
		Dialog dialog = save();
		type(dialog, R.id.haut1, "200");
		// The second field follows the first in the photo's 4:3 proportion: 200 gives 150.
		assertEquals("150", text(dialog, R.id.larg1));
		press(dialog, R.id.positive_btn);
		assertSize(200, 150, saved("IMG1.jpg"));

		click(R.string.whatsapp);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Once a file is saved, WhatsApp is sent the saved file rather than the source.
		assertEquals(Uri.fromFile(saved("IMG1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void tapShowsThePhotoSizeThenTheSavedFileSize() {
		start();
		pick(0);
		ShadowToast.reset();
		tap();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("400 x 300\n"));

		press(save(), R.id.positive_btn);
		tap();
		// The size is the file length divided by 1024 in integer arithmetic, so 5000 bytes shows
		// as 4.
		assertEquals(activity.getString(R.string.poidsenreg) + saved("IMG1.jpg").length() / 1024 + " Kb",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropShowsThePartUnderTheDraggedRectangleThenZoomsAgain() {
		start();
		click(R.string.valider);
		pick(0);
		click(R.string.recadrer);
		float x = TouchImageView.point3.x, y = TouchImageView.point3.y;
		// Dragging point3 (index 2) makes moveCorner give point4 (2 ^ 1 = 3) its y and point2 (3 -
		// 2 = 1) its x, which the next two asserts check.
		drag(x, y, x + 20, y + 20);
		assertEquals(x + 20, TouchImageView.point2.x, 0);
		assertEquals(y + 20, TouchImageView.point4.y, 0);

		click(R.string.valider);
		// valideronclick's ratio on a portrait screen: the photo's width over the view's
		float ratio = 400f / activity.touch.viewWidth;
		// Each side is the rectangle's view size rounded, then scaled and rounded again: with a
		// 320-pixel-wide view the ratio is 1.25, so a 100-pixel width gives 125.
		assertShown(Math.round(Math.round(x + 20 - TouchImageView.point1.x) * ratio),
				Math.round(Math.round(y + 20 - TouchImageView.point1.y) * ratio));
		assertEquals(110, Color.red(shown().getPixel(5, 5)), 3);

		// zoom mode is back: a finger moves the picture, not the corner
		float[] origin = {0, 0};
		// Maps the picture's top-left corner into view coordinates, so the drag can be measured as
		// a shift of the picture.
		activity.touch.getImageMatrix().mapPoints(origin);
		// Starts on point3's current position, so the finger would grab the corner if drawing mode
		// were still on.
		drag(x + 20, y + 20, x + 40, y + 20);
		float[] moved = {0, 0};
		activity.touch.getImageMatrix().mapPoints(moved);
		assertEquals(origin[0] + 20, moved[0], 0.01);
		assertEquals(x + 20, TouchImageView.point3.x, 0);
	}

	@Test
	public void draggedCornerStaysInsideTheViewAndThePictureMargins() {
		start();
		pick(90);
		click(R.string.recadrer);
		// Pulled outside the view: x clamps to 0 because the landscape view leaves no side margin,
		// and y clamps to the top margin.
		drag(TouchImageView.point1.x, TouchImageView.point1.y, -50, -50);
		assertEquals(0, TouchImageView.point1.x, 0);
		assertEquals(TouchImageView.offsetY, TouchImageView.point1.y, 0);
		assertTrue(TouchImageView.offsetY > 0);
		drag(TouchImageView.point3.x, TouchImageView.point3.y, 1000, 1000);
		// Equal to viewWidth, so the width handed to TouchImageView must match the view's own
		// width here.
		assertEquals(activity.touch.viewWidth, TouchImageView.point3.x, 0);
		assertEquals(activity.touch.viewHeight - TouchImageView.offsetY, TouchImageView.point3.y, 0);
	}

	@Test
	public void pinchScalesThePictureAndANewPictureIsFittedAgain() {
		start();
		pick(0);
		click(R.string.zoom);
		float fitted = scale();
		touch(MotionEvent.ACTION_DOWN, 60, 140);
		// The pointer index goes into the action's high bits; here the second finger goes down 200
		// pixels from the first.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 140, 260, 140);
		touch(MotionEvent.ACTION_MOVE, 40, 140, 280, 140);
		// The fingers are now 320 pixels apart instead of 200, so the detector's factors compound
		// to well above 1.1.
		touch(MotionEvent.ACTION_MOVE, 0, 140, 320, 140);
		// Index 1 lifts, so TouchImageView resets last to finger 0 and a later one-finger move
		// would not jump.
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 140, 320, 140);
		touch(MotionEvent.ACTION_UP, 0, 140);
		assertTrue(scale() > fitted * 1.1f);

		click(R.string.zoom);
		// A second click on zoom brings back the fitted scale within 1e-4.
		assertEquals(fitted, scale(), 1e-4);
	}

	@Test
	public void saveWritesTheResizedJpegWithItsExifAndRemembersTheValues() throws IOException {
		start();
		pick(0);
		Dialog dialog = save();
		assertEquals(saved("IMG1.jpg").getPath(), text(dialog, R.id.chemin1));
		assertEquals("1280", text(dialog, R.id.haut1));
		assertEquals("960", text(dialog, R.id.larg1));
		assertEquals("70", text(dialog, R.id.compres1));
		type(dialog, R.id.haut1, "200");
		assertEquals("150", text(dialog, R.id.larg1));
		type(dialog, R.id.compres1, "50");
		press(dialog, R.id.positive_btn);
		assertFalse(dialog.isShowing());

		File out = saved("IMG1.jpg");
		assertSize(200, 150, out);
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// Scans for the 0xFF 0xDB quantization-table marker; the loop has no bound and throws if
		// the marker is missing.
		for (int i = 0; ; i++) {
			if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) {
				// quality 50 keeps the standard luminance table, whose first value is 16
				assertEquals(16, jpeg[i + 5]);
				break;
			}
		}
		// Make, model, date and orientation are copied from the source, while the two dimension
		// tags carry the new 200 x 150 size.
		ExifInterface exif = new ExifInterface(out.getPath());
		assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals("Model 1", exif.getAttribute(ExifInterface.TAG_MODEL));
		assertEquals("2026:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("200", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
		assertEquals("150", exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

		// The next save proposes IMG2 and the last values typed.
		dialog = save();
		assertEquals(saved("IMG2.jpg").getPath(), text(dialog, R.id.chemin1));
		assertEquals("200", text(dialog, R.id.haut1));
		assertEquals("150", text(dialog, R.id.larg1));
		assertEquals("50", text(dialog, R.id.compres1));
	}

	@Test
	public void checkedBoxSavesWhatTheViewShowsAtItsSize() throws IOException {
		start();
		pick(0);
		Dialog dialog = save();
		((CheckBox) dialog.findViewById(R.id.rcdz1)).setChecked(true);
		int width = activity.touch.getWidth(), height = activity.touch.getHeight();
		// With the box checked, both size fields become the view's width and height.
		assertEquals(String.valueOf(width), text(dialog, R.id.haut1));
		assertEquals(String.valueOf(height), text(dialog, R.id.larg1));
		press(dialog, R.id.positive_btn);

		Bitmap out = BitmapFactory.decodeFile(saved("IMG1.jpg").getPath());
		assertEquals(width, out.getWidth());
		assertEquals(height, out.getHeight());
		// the grey photo, fitted to the view's width, between black bands
		assertEquals(100, Color.red(out.getPixel(width / 2, height / 2)), 4);
		assertEquals(0, Color.red(out.getPixel(width / 2, 2)), 4);
		// the view's pixels are upright: the source's orientation tag is not copied
		assertEquals("0", new ExifInterface(saved("IMG1.jpg").getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
	}

	@Test
	public void saveRefusesAnEmptyFieldKeepsTheQualityIn1To100AndCancels() {
		start();
		pick(0);
		Dialog dialog = save();
		// A zero size is refused with a toast and the dialog stays open.
		type(dialog, R.id.haut1, "0");
		press(dialog, R.id.positive_btn);
		assertEquals(activity.getString(R.string.errenreg), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		EditText quality = dialog.findViewById(R.id.compres1);
		// A value above 100 is refused whole, leaving the field empty; after 10 then 0, appending
		// 5 would make 1005, so the field stays at 100.
		quality.setText("101");
		assertEquals("", quality.getText().toString());
		quality.setText("10");
		quality.append("0");
		quality.append("5");
		assertEquals("100", quality.getText().toString());

		quality.setText("");
		// An empty field gets its own message, separate from the zero case.
		press(dialog, R.id.positive_btn);
		assertEquals(activity.getString(R.string.errvalvide), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		press(dialog, R.id.negative_btn);
		assertFalse(dialog.isShowing());
		// Cancelling closes the dialog and writes no file.
		assertFalse(saved("IMG1.jpg").exists());
	}

	@Test
	public void defaultValuesReplaceTheRememberedOnesAndAreKeptAcrossARestart() {
		start();
		pick(0);
		Dialog dialog = save();
		type(dialog, R.id.haut1, "200");
		press(dialog, R.id.positive_btn);

		activity.onOptionsItemSelected(menu().findItem(R.id.valdef));
		dialog = save();
		// With the default box on, the default values replace the remembered 200.
		assertEquals("1280", text(dialog, R.id.haut1));
		assertEquals("960", text(dialog, R.id.larg1));
		type(dialog, R.id.haut1, "300");
		press(dialog, R.id.positive_btn);

		start();
		Menu menu = menu();
		// The box's state survives a new activity.
		assertTrue(menu.findItem(R.id.valdef).isChecked());
		pick(0);
		assertEquals("1280", text(save(), R.id.haut1));
		activity.onOptionsItemSelected(menu.findItem(R.id.valdef));
		dialog = save();
		// Turning the box off brings back 200 and 150, not the 300 typed while defaults were on.
		assertEquals("200", text(dialog, R.id.haut1));
		assertEquals("150", text(dialog, R.id.larg1));
	}

	/**
	 * Clicks a send button, answers its contact picker with a row holding the same value in both
	 * columns, and returns the send intent; since nothing was saved, it must carry the picked
	 * photo's own file.
	 */
	Intent send(int button, Uri picker, String contact) {
		start();
		pick(0);
		click(button);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(picker, pick.intent.getData());
		Rows.row = new Object[] {contact, contact};
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(photo)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		return send;
	}

	@Test
	public void mmsSendsTheFileToTheChosenNumber() {
		Intent send = send(R.string.mms, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "0612345678");
		// MMS goes to a fixed package with the number in the address extra.
		assertEquals("com.android.mms", send.getPackage());
		assertEquals("0612345678", send.getStringExtra("address"));
		assertEquals("image/*", send.getType());
	}

	@Test
	public void mailSendsTheFileToTheChosenAddress() {
		Intent send = send(R.string.mail, ContactsContract.CommonDataKinds.Email.CONTENT_URI, "ami@example.org");
		assertEquals("message/rfc822", send.getType());
		assertArrayEquals(new String[] {"ami@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Mail carries the address as a one-element array and names no package, so the system may
		// pick any mail app.
		assertNull(send.getPackage());
	}

	@Test
	public void whatsappGetsAChooserOfTheCurrentFile() {
		start();
		pick(0);
		click(R.string.whatsapp);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("com.whatsapp", send.getPackage());
		assertEquals(Uri.fromFile(new File(photo)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rotatedCropKeepsItsScaleAfterTheViewSizeBoxAndARecreation() {
		start();
		pick(90);
		// The crop's size is recorded here and must come back unchanged after the view-size box is
		// checked and then cancelled.
		click(R.string.valider);
		int width = shown().getWidth(), height = shown().getHeight();
		Dialog dialog = save();
		((CheckBox) dialog.findViewById(R.id.rcdz1)).setChecked(true);
		press(dialog, R.id.negative_btn);
		click(R.string.valider);
		assertShown(width, height);

		controller.recreate();
		activity = controller.get();
		// After recreation the full rotated photo and its name are shown again.
		assertShown(300, 400);
		assertEquals("IMG.jpg", ((TextView) activity.findViewById(R.id.nomfichier)).getText().toString());
		click(R.string.valider);
		assertShown(width, height);
	}

	@Test
	public void removeExtensionKeepsTheNameBeforeTheLastDot() {
		// Only the last dot counts, and the directory is dropped; a name without a dot comes back
		// whole.
		assertEquals("IMG.2", MainActivity.removeExtension("/DCIM/IMG.2.jpg"));
		assertEquals("IMG", MainActivity.removeExtension("/DCIM/IMG"));
	}
}
