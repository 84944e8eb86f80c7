/*
 * Hosts a text editor and moves its content between that editor, the clipboard, stored preferences
 * and many input and output actions. Every action, whether picked from the options menu or from a
 * shortcut button, goes through doMenuItem. There the text either changes at once or another
 * activity is launched, and most of those result callbacks only park a value in a field.
 * updateViewWithInputResult applies the parked values when the window regains focus and clears
 * each one. Text beginning with "Media:" names a stored media file, which is previewed as an image
 * and never merged with other text. saveTextInView runs around nearly every user action, and it
 * also copies the text to the clipboard when auto sync is on.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
		TextToSpeech.OnInitListener, View.OnLongClickListener {

	private static final String logTag = "MainActivity";
	/**
	 * Static handle that lets other classes reach the running activity without keeping it alive.
	 * It is set in onCreate, so it is null before the first creation.
	 */
	public static WeakReference<MainActivity> weakActivity;
	/**
	 * Returns null before onCreate has run and after the activity has been collected, so callers
	 * must check the result.
	 */
	public static MainActivity getInstanceActivity() {
		if (weakActivity != null)
			return weakActivity.get();
		else
			return null;
	}

	/**
	 * Size of the content layout in pixels. onWindowFocusChanged refreshes it on every focus
	 * change, gained or lost, and 500 by 500 is reported until the first change.
	 */
	static int contentWidth = 500;
	static int contentHeight = 500;
	/**
	 * Builds a fresh Point on each call, so a caller may change it without touching the stored
	 * size.
	 */
	static Point getMainViewSize() {
		return new Point(contentWidth, contentHeight);
	}


	/**
	 * How updateTextEditView merges new text into the editor. OVERWRITE replaces everything,
	 * INSERT replaces the current selection, ADD_TO_HEAD prepends and ADD_TO_TAIL appends.
	 */
	enum InputMode {
		OVERWRITE, INSERT, ADD_TO_HEAD, ADD_TO_TAIL;
	}

	Billing billing;
	Toolbar toolbar;
	AppBarLayout appBarLayout;
	ZoomFrameLayout zoomFrameLayout;
	EditText textEditView = null;
	ImageView mediaView = null;
	ShortcutButtons shortcutButtons;
	TextView charsCounterView = null;
	ToggleButton insModeToggleButton = null;

	/**
	 * Created last in onCreate and refreshed on every resume; the remove-ad menu item starts a
	 * purchase through it.
	 */
	AdViewControl adViewControl;

	/**
	 * One launcher per external screen. All are registered from onCreate through
	 * registerActivityResultLaunchers, because the Activity Result API only allows registration
	 * before the activity reaches the started state.
	 */
	ActivityResultLauncher<Intent> settingsActivityResultLauncher;
	ActivityResultLauncher<Intent> memoListActivityHistoryResultLauncher;
	ActivityResultLauncher<Intent> memoListActivityFavoritesResultLauncher;
	ActivityResultLauncher<Intent> shortcutSettingActivityResultLauncher;
	ActivityResultLauncher<Intent> randomGeneratorActivityResultLauncher;
	ActivityResultLauncher<Intent> voiceInputActivityResultLauncher;
	ActivityResultLauncher<Intent> handWriteActivityResultLauncher;
	ActivityResultLauncher<Intent> scriptsActivityResultLauncher;
	ActivityResultLauncher<Intent> openDocumentResultLauncher;
	ActivityResultLauncher<Intent> createDocumentResultLauncher;
	ActivityResultLauncher<Intent> imageEditActivityResultLauncher;
	ActivityResultLauncher<Intent> imageCaptureActivityResultLauncher;
	ActivityResultLauncher<Intent> videoCaptureActivityResultLauncher;
	private ActivityResultLauncher<ScanOptions> qrCodeScannerLauncher = null;

	/**
	 * Result extras parked by the history and favorites list callbacks. updateViewWithInputResult
	 * reads memo_text from them and then resets them to null.
	 */
	Bundle historyResultBundle = null;
	Bundle favoritesResultBundle = null;

	Conf conf = null;
	/**
	 * Created on demand by speakStr. It is shut down on every resume and on destroy, so the first
	 * speech request after returning to the activity builds a new engine.
	 */
	TextToSpeech tts = null;
	/**
	 * Shared slot for text from the random generator, voice input, scripts, opened documents and
	 * the QR scanner. A newer result overwrites an older one that has not been applied yet.
	 */
	String inputResultSavedString = null;
	Media media = null;
	ClipboardControl clipboardControl = null;

	/**
	 * Index of the shortcut button behind the current action, or -1 for options menu actions. It
	 * picks the input mode in updateTextEditView and the button whose settings the specific share,
	 * script and random actions read. It is reset only when an options item is selected, so
	 * results that arrive later still use the same button's settings.
	 */
	int clickedButtonNumber = -1;

	/**
	 * Written by showKeyboard, hideKeyboard and the global layout listener; the layout listener
	 * overwrites it on each layout pass.
	 */
	boolean isKeyboardVisible = true;
	/**
	 * Text requested while the speech engine was still starting. onInit speaks it and clears it.
	 */
	String strWaitingToSpeak = null;
	/**
	 * Set by onMenuOpened and cleared by onPanelClosed; onOptionsItemSelected acts only while it
	 * is true.
	 */
	boolean isMenuOpened = false;

	/**
	 * Only whether this is null matters. When it is set, updateViewWithInputResult builds the
	 * media text from media.capturedUri and then clears it.
	 */
	String captureCameraResult = null;
	/**
	 * When set, updateViewWithInputResult copies this file under its own name into a new media
	 * entry and puts the prefixed name into the editor.
	 */
	Uri captureAudioResultUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so the static handle already points at this activity while the
		// helpers below are built.
		weakActivity = new WeakReference<>(this);
		// Conf, Media and ClipboardControl must exist before loadTextEditViewContent and any click
		// handler run, since both read settings and save through them.
		conf = new Conf(this);
		media = new Media(this);
		clipboardControl = new ClipboardControl(this);

		setContentView(R.layout.activity_main);
		appBarLayout = findViewById(R.id.app_bar_layout);
		textEditView = findViewById(R.id.edit_text_view);
		mediaView = findViewById(R.id.media_view);
		charsCounterView = findViewById(R.id.chars_counter_view);
		zoomFrameLayout = findViewById(R.id.main_zoom_frame_layout);
		zoomFrameLayout.setZoomingTextView(textEditView);
		insModeToggleButton = findViewById(R.id.toggle_button_ins_mode);
		insModeToggleButton.setOnClickListener(this);
		textEditView.setOnClickListener(this);
		mediaView.setOnClickListener(this);
		mediaView.setOnLongClickListener(this);

		// Restores the text and selection stored by saveTextEditViewContentToPref; onResume does
		// this again on every return.
		loadTextEditViewContent();

		toolbar = findViewById(R.id.toolbar);
		toolbar.setLogo(R.mipmap.ic_launcher);
		// An empty title leaves only the logo in the toolbar.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		// Built before the keyboard listener is registered, because that listener calls
		// shortcutButtons.updateVisibility on every layout pass.
		shortcutButtons = new ShortcutButtons(this);

		setKeyboardVisibilityChangeListener();
		registerActivityResultLaunchers();

		adViewControl = new AdViewControl(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the activity's intent, so getStrFromShare reads the newly shared content on the
		// next focus gain instead of the content that first started the activity.
		setIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		adViewControl.updateView();

		// Reloads the saved editor state before the watcher is attached. The watcher is added here
		// and removed in onPause, so each resume attaches it exactly once.
		loadTextEditViewContent();
		registerTextChangedListener();

		// Shuts down any engine left from an earlier visit; speakStr builds a new one when speech
		// is next requested.
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
		shortcutButtons.drawButtons();
		shortcutButtons.updateVisibility();
		setScreenDarkMode();

		// The toggle is checked for insert mode, which is the inverse of the overlay setting.
		insModeToggleButton.setChecked(!conf.isOverlayMode());

		if (conf.isHideKeyboardAtResuming()) {
			hideKeyboard();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Records the content area size on every focus change, gained or lost, for
		// getMainViewSize.
		View contentLayout = findViewById(R.id.content_layout);
		contentWidth = contentLayout.getWidth();
		contentHeight = contentLayout.getHeight();

		if (hasFocus) {
			// Under auto sync this reads the clipboard, so text copied in another app is merged on
			// return. The merge uses the current input mode. Example: with the editor holding
			// "abc", the cursor at 3 and insert mode, clipboard "xyz" gives "abcxyz".
			String loadedStr = loadViewText();
			// When loadViewText returns null, all pending results stay parked until a later focus
			// gain.
			if (loadedStr != null) {
				if (!textEditView.getText().toString().equals(loadedStr)) {
					updateTextEditView(loadedStr);
				}
				updateViewWithInputResult();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();

		// The watcher is removed before saving. The text is saved with isSaveToDb set to true, so
		// every pause also records it through ClipboardControl.saveClipToDb.
		unRegisterTextChangedListener();
		String saveStr = textEditView.getText().toString();
		saveTextInView(saveStr, true);

		if (tts != null && tts.isSpeaking()) {
			tts.stop();
		}
	}
	@Override
	protected void onDestroy() {
		// Ends the static billing connection held by AdViewControl before super.onDestroy runs.
		// The instance field billing is ended separately at the end when it is set.
		AdViewControl.billing.endConnection();
		super.onDestroy();

		if (tts != null) {
			if (tts.isSpeaking()) {
				tts.stop();
			}
			if (tts != null) {
				tts.shutdown();
			}
			tts = null;
		}
		if (billing != null) {
			billing.endConnection();
		}
	}
	/**
	 * Callback for the engine created in speakStr. It speaks the queued text once and clears it,
	 * so later requests take speakStr's direct path.
	 */
	public void onInit(int status) {
		if (strWaitingToSpeak != null) {
			tts.speak(strWaitingToSpeak, TextToSpeech.QUEUE_ADD, null, null);
			strWaitingToSpeak = null;
		}
	}

	/**
	 * The stored setting begins with a numeric prefix and a colon, and only that prefix is
	 * compared. Example: "2:" followed by anything selects MODE_NIGHT_YES. Any other prefix leaves
	 * the current night mode unchanged.
	 */
	void setScreenDarkMode() {
		final String DARK_MODE_SETTING_1 = "1:";
		final String DARK_MODE_SETTING_2 = "2:";
		final String DARK_MODE_SETTING_3 = "3:";

		String darkModeSetting = conf.getDarkModeSetting();
		if (darkModeSetting.startsWith(DARK_MODE_SETTING_1)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		} else if (darkModeSetting.startsWith(DARK_MODE_SETTING_2)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		} else if (darkModeSetting.startsWith(DARK_MODE_SETTING_3)) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
	}

	/**
	 * Uses the older three-argument speak overload that takes a parameter map, with the
	 * deprecation warning suppressed.
	 */
	@SuppressWarnings("deprecation")
	private void ttsSpeak(String str) { // ttsSpeakそのままの呼び方はApiレベルにより廃止予定なので。
		tts.speak(str, TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * Display name, without extension, of the temporary MediaStore image shared with an external
	 * editor. startImageEditActivityForResult adds ".jpg", and the edit result callback searches
	 * for that name.
	 */
	final String tempFileNameOmitExt = "_cft_temporary";

	void unRegisterTextChangedListener() {
		textEditView.removeTextChangedListener(textWatcher);
	}
	void registerTextChangedListener() {
		textEditView.addTextChangedListener(textWatcher);
	}
	/**
	 * Only afterTextChanged acts: it sets the counter to the full text length after every edit.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			charsCounterView.setText(String.valueOf(s.length()));
		}
	};
	/**
	 * Each click first saves the current text without a database entry, so the action starts from
	 * stored state that matches the screen.
	 */
	@Override
	public void onClick(View v) {
		String currentText = textEditView.getText().toString();
		saveTextInView(currentText, false);

		if (v == textEditView) {
			showKeyboard();
		} else if (v == mediaView) {
			// Tapping the preview asks Media to open the file named by the editor text.
			Media.showMediaFileForMemoText(this, textEditView.getText().toString());
		} else if (v == insModeToggleButton) {
			// Checked means insert, so the stored overlay flag is the inverse of the toggle.
			if (insModeToggleButton.isChecked()) {
				conf.setOverlayMode(false);
				MyToast.show(this, getString(R.string.text_is_inserted), Toast.LENGTH_LONG);
			} else {
				conf.setOverlayMode(true);
				MyToast.show(this, getString(R.string.text_overwrite), Toast.LENGTH_LONG);
			}
		} else { // ShortcutButton がクリックされた
			// Any other view is treated as a shortcut button, and the loop finds its index. When
			// no button matches, clickedButtonNumber keeps its previous value.
			for (int i = 0; i < shortcutButtons.buttonTotalCount; ++i) {
				if (v == shortcutButtons.button[i]) {
					clickedButtonNumber = i;
					break;
				}
			}

			// The button's stored JSON names its action by its localized label. A missing entry or
			// a missing key leaves the label for none in place, and convertMenuStrToMenuId maps
			// the label back to a menu id.
			JSONObject jsonObj = Conf.getJsonObjForButtonFromPref(this, clickedButtonNumber);
			String menuStr = getString(R.string.none);
			try {
				menuStr = jsonObj.getString("action");
			} catch (Exception e) {
				Log.d(logTag, "====onClick Error"+e.toString());
			}
			int menuId = convertMenuStrToMenuId(menuStr);
			doMenuItem(menuId);
		}
	}

	/**
	 * Long pressing a shortcut button opens that button's settings screen. Returning false leaves
	 * the long press unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		String currentText = textEditView.getText().toString();
		saveTextInView(currentText, false);
		for (int i = 0; i < conf.getTotalCountOfShortcutButtons(); ++i) {
			if (v == shortcutButtons.button[i]) {
				startShortcutSettingsActivityForResult(i);
				break;
			}
		}
		return false;
	}

	/**
	 * Compares the label with each Conf.Action's string resource in the current locale and returns
	 * that action's menu id. It returns -1 when nothing matches, which doMenuItem reports as no
	 * shortcut set. A label that differs from the current translation therefore finds no action.
	 */
	int convertMenuStrToMenuId(String menuStr) {
		for (Conf.Action action : Conf.Action.values()) {
			if (menuStr.equals(getString(action.getStrResId()))) {
				return action.getMenuId();
			}
		}
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// The manual clipboard items are shown only when auto sync is off, since with auto sync
		// saveTextInView already copies every save to the clipboard.
		boolean isManualSync = !conf.isAutoSync();
		menu.findItem(R.id.menu_to_clipboard).setVisible(isManualSync);
		menu.findItem(R.id.menu_from_clipboard).setVisible(isManualSync);

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Saves when the panel opens, so the stored text matches the editor before any item runs.
		isMenuOpened = true;
		String currentText = textEditView.getText().toString();
		saveTextInView(currentText, false);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, @NonNull Menu menu) {
		super.onPanelClosed(featureId, menu);

		isMenuOpened = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String currentText = textEditView.getText().toString();
		saveTextInView(currentText, false);

		// Menu actions are not tied to a shortcut button, so the default input mode applies and no
		// button settings are read.
		clickedButtonNumber = -1;

		// Does nothing and returns false unless onMenuOpened has set isMenuOpened and
		// onPanelClosed has not cleared it yet.
		if (! isMenuOpened) {
			return false;
		}

		int itemId = item.getItemId();
		doMenuItem(itemId);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs one action chosen by menu id, from either the options menu or a shortcut button.
	 * Actions that launch another screen return at once, because their result arrives later
	 * through a launcher callback. All other actions fall through to the final save, so their
	 * change is stored immediately. Most output actions refuse text that names a media file.
	 */
	private void doMenuItem(int itemId) {
		String currentText = textEditView.getText().toString();

		// menu_new and menu_from_new both clear the editor, and the final save stores the empty
		// text.
		if (itemId == R.id.menu_new) {
			textEditView.setText("");
		} else if (itemId == R.id.menu_settings) {
			startSettingsActivityForResult();
		} else if (itemId == R.id.menu_how_to_use) {
			startWebViewActivity(getString(R.string.how_to_use_url));
		} else if (itemId == R.id.menu_help) {
			startWebViewActivity(getString(R.string.help_url));
		} else if (itemId == R.id.menu_show_about) {
			showVersionDialog();
		} else if (itemId == R.id.menu_remove_ad) {
			adViewControl.startPurchase();
		} else if (itemId == R.id.menu_from_clipboard) {
			// The clipboard text is merged by the current input mode. The raw clipboard text is
			// stored first, and the final save then replaces it with the merged editor text.
			String clipStr = ClipboardControl.getClip(this);
			updateTextEditView(clipStr);
			conf.putStrToPrefViewText(clipStr);
		} else if (itemId == R.id.menu_from_history) {
			startMemoListActivityHistoryForResult(currentText);
			return;
		} else if (itemId == R.id.menu_from_new) {
			textEditView.setText("");
		} else if (itemId == R.id.menu_from_share) {
			showShareInDescriptionDialog();
		} else if (itemId == R.id.menu_from_favorites) {
			// Opens favorites with an empty memo_text, while menu_to_favorites below passes the
			// editor text.
			startMemoListActivityFavoritesResult("");
			return;
		} else if (itemId == R.id.menu_from_file) {
			startOpenDocumentForResult();
			return;
		} else if (itemId == R.id.menu_from_qr_code) {
			startQrCodeScannerForResult();
			return;
		} else if (itemId == R.id.menu_from_voice) {
			startVoiceInputActivityForResult();
			return;
		} else if (itemId == R.id.menu_from_location) {
			// Only shows a notice dialog; no location is read.
			startLocationInput();
			return;
		} else if (itemId == R.id.menu_from_date) {
			updateTextEditView(conf.getDateNowString());
		} else if (itemId == R.id.menu_from_time) {
			updateTextEditView(conf.getTimeNowString());
		} else if (itemId == R.id.menu_from_datetime) {
			updateTextEditView(conf.getDateTimeNowString());
		} else if (itemId == R.id.menu_from_random) {
			startRandomGeneratorActivityForResult();
			return;
		} else if (itemId == R.id.menu_from_camera) {
			// Camera actions begin with a permission request, and onRequestPermissionsResult
			// starts the capture once the permission is granted.
			confirmOrStartImageCapture();
			return;
		} else if (itemId == R.id.menu_from_video_camera) {
			confirmOrStartVideoCapture();
			return;
		} else if (itemId == R.id.menu_from_hand_write) {
			startHandWriteActivityForResult("", "");
			return;
		} else if (itemId == R.id.menu_from_random_specific) {
			startRandomGeneratorActivityForResultSpecific();
			return;
		} else if (itemId == R.id.menu_to_clipboard) {
			// Copies the text to the clipboard and also stores it as the view text.
			ClipboardControl.putClip(this, currentText);
			conf.putStrToPrefViewText(currentText);
		} else if (itemId == R.id.menu_to_share) {
			putStrToShare(currentText);
		} else if (itemId == R.id.menu_to_share_specific) {
			putStrToShareSpecific(currentText);
		} else if (itemId == R.id.menu_to_favorites) {
			startMemoListActivityFavoritesResult(currentText);
			return;
		} else if (itemId == R.id.menu_to_file) {
			// Suggests new.txt for plain text. For media text it suggests the stored file name
			// after the six-character prefix. Example: "Media:cat.jpg" suggests "cat.jpg".
			String nameForCreateDocument = "new.txt";
			if (isTextForMedia(currentText)) {
				nameForCreateDocument = currentText.substring(6); // "Media:".length()
			}
			startCreateDocumentForResult(nameForCreateDocument);
			return;
		} else if (itemId == R.id.menu_to_web_search) {
			// Each text-only action below shows a notice instead of running when the text names a
			// media file.
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				startWebSearchActivity(currentText);
			}
		} else if (itemId == R.id.menu_to_qr_code) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				showQRCodeDisplayDialog(currentText);
			}
		} else if (itemId == R.id.menu_to_speech) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				speakStr(currentText);
			}
		} else if (itemId == R.id.menu_to_mailer_body) {
			if (isTextForMedia(currentText)) {
				// Mail bodies cannot carry media, so the user is pointed to sharing instead.
				MyToast.show(this, getString(R.string.use_share_to_attach_media), Toast.LENGTH_LONG);
			} else {
				startMailerWithBody(currentText);
			}
		} else if (itemId == R.id.menu_to_mailer_destination) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				startMailerWithDestination(currentText);
			}
		} else if (itemId == R.id.menu_to_phone_dialer) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				startPhoneDialer(currentText);
			}
		} else if (itemId == R.id.menu_to_url_encode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				saveTextInView(textEditView.getText().toString(), false);
				try {
					// Encoders and decoders run through Tools. A thrown exception appears as a
					// toast and leaves the editor unchanged.
					updateTextEditView(Tools.urlEncode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Encode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_url_decode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				try {
					updateTextEditView(Tools.urlDecode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Decode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_base64_encode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				try {
					updateTextEditView(Tools.base64Encode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Encode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_base64_decode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				try {
					updateTextEditView(Tools.base64Decode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Decode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_hex_encode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				try {
					updateTextEditView(Tools.hexEncode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Encode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_hex_decode) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				try {
					updateTextEditView(Tools.hexDecode(currentText));
				} catch (Exception e) {
					MyToast.show(this, "Decode Error: " + e.toString(), Toast.LENGTH_LONG);
				}
			}
		} else if (itemId == R.id.menu_to_aes_encrypt) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				// Asks for a key in a dialog. The dialog updates and saves the editor itself when
				// its OK button is pressed.
				showDialogInputCryptKey(Tools.CryptMode.Encrypt, currentText);
			}
		} else if (itemId == R.id.menu_to_aes_decrypt) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				showDialogInputCryptKey(Tools.CryptMode.Decrypt, currentText);
			}
		} else if (itemId == R.id.menu_to_script) {
			// Media text shows the notice and falls through to the final save; plain text leaves
			// for the scripts screen.
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				startScriptsActivityForResult(currentText);
				return;
			}
		} else if (itemId == R.id.menu_to_script_specific) {
			if (isTextForMedia(currentText)) {
				showMsgNotSupportForMedia();
			} else {
				startScriptsActivityForResultSpecific(currentText);
				return;
			}
		} else if (itemId == R.id.menu_to_image_edit) {
			// Only text that Media reports as a showing image can be edited. The name after the
			// prefix is passed on.
			if (Media.isImageShowing(this, currentText)) {
				startImageEditActivityForResult(currentText.substring(6)); // length of "Media:"
			} else {
				showMsgSupportOnlyForImage();
			}
		} else if (itemId == R.id.menu_toggle_ins_over) {
			// Flips the stored mode and mirrors it on the toggle, which is checked for insert.
			conf.toggleInsOver();
			insModeToggleButton.setChecked(!conf.isOverlayMode());
		} else if (itemId == R.id.menu_toggle_auto_sync) {
			// Rebuilds the options menu, so the manual clipboard items appear or disappear.
			conf.toggleAutoSync();
			invalidateOptionsMenu();
		} else if (itemId == R.id.menu_to_none) {
		} else if (itemId == -1) {
			// -1 comes from a shortcut button whose label matched no known action.
			MyToast.show(this, R.string.no_shortcut_is_set, Toast.LENGTH_LONG);
		}
		// Final save for every action that did not return early, storing any change made above.
		String saveStr = textEditView.getText().toString();
		saveTextInView(saveStr, false);
	}

	/**
	 * True only when the text starts with "Media:" and has at least one more character, so the
	 * bare prefix counts as plain text. Example: "Media:a.png" is media, "Media:" is not. Callers
	 * rely on this before taking substring(6).
	 */
	boolean isTextForMedia(String text) {
		final String mediaStr = "Media:";
		return (text.length() > mediaStr.length() && text.startsWith(mediaStr));
	}
	void showMsgNotSupportForMedia() {
		MyToast.show(this, getString(R.string.this_is_not_supported_for_media), Toast.LENGTH_LONG);
	}
	void showMsgSupportOnlyForImage() {
		MyToast.show(this, getString(R.string.this_is_supported_only_for_image), Toast.LENGTH_LONG);
	}

	/**
	 * Called once from onCreate; every launcher must exist before its start method can be used.
	 */
	void registerActivityResultLaunchers() {
		registerSettingsActivityResultLauncher();
		registerMemoListActivityHistoryResultLauncher();
		registerShortcutSettingsActivityResultLauncher();
		registerRandomGeneratorActivityResultLauncher();
		registerVoiceInputActivityResultLauncher();
		registerMemoListActivityFavoritesResultLauncher();
		registerScriptsActivityResultLauncher();
		registerOpenDocumentResultLauncher();
		registerCreateDocumentResultLauncher();
		registerImageCaptureActivityResultLauncher();
		registerVideoCaptureActivityResultLauncher();
		registerHandWriteActivityResultLauncher();
		registerImageEditActivityResultLauncher();
		registerQrCodeScannerResultLauncher();
	}

	/**
	 * Set by the image edit callback to the prefixed name of the copied image;
	 * updateViewWithInputResult applies it and clears it.
	 */
	String imageEditResultString = null;
	/**
	 * The editor saves into the MediaStore entry named tempFileNameOmitExt + ".jpg". Every image
	 * with that display name is looked up, after a saved edit the first one is copied into a new
	 * .jpg, and then all of them are deleted, also after a cancel, so the temporary name stays free.
	 */
	void registerImageEditActivityResultLauncher() {
		imageEditActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Cleared first, so a cancelled or failed edit leaves no stale result behind.
					imageEditResultString = null;
					List<Uri> uriList = Media.searchMediaStoreImageForDisplayName(this, tempFileNameOmitExt);
					if (uriList != null && uriList.size() > 0) {
						Uri resultUri = uriList.get(0); // 複数存在したら、最初のものを利用
						// The copy goes to media.capturedUri, so createMediaUriAndFileForExtension
						// must succeed first. If it fails, nothing is copied, but the temporary
						// entries are still deleted below.
						if (result.getResultCode() == Activity.RESULT_OK && media.createMediaUriAndFileForExtension(".jpg")) {
							if (Media.copyUri(this, resultUri, media.capturedUri)) {
								imageEditResultString = "Media:" + Media.getFileNameFromUri(this, media.capturedUri);
							}
						}
						for (Uri uri : uriList) {
							Media.deleteUri(this, uri); // 複数あれば全て削除
						}
					}
				});
	}
	/**
	 * Copies the named media file into a new MediaStore image called tempFileNameOmitExt plus
	 * ".jpg". It then hands that entry to an editor picked from a chooser and grants read and
	 * write access. EXTRA_OUTPUT asks the editor to save back to the same entry, which the result
	 * callback then copies out under a new name.
	 */
	void startImageEditActivityForResult(String fileName) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		// setFlags and then addFlags, so both the read grant and the write grant are present.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, tempFileNameOmitExt + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri locationUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Media.copyUri(this, Media.getUriAndFileFromFileName(this, fileName).uri, locationUri);
		intent.setDataAndType(locationUri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, locationUri);
		imageEditActivityResultLauncher.launch(Intent.createChooser(intent, null));
	}

	void registerSettingsActivityResultLauncher() {
		settingsActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Only an OK result rebuilds the options menu, so settings that affect it,
					// such as auto sync, take effect.
					if (result.getResultCode() == Activity.RESULT_OK) {
						invalidateOptionsMenu();
					}
				});
	}
	void startSettingsActivityForResult() {
		Intent intent = new Intent(this, SettingsActivity.class);
		settingsActivityResultLauncher.launch(intent);
	}
	void registerMemoListActivityHistoryResultLauncher() {
		memoListActivityHistoryResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							historyResultBundle = data.getExtras();
						}
					}
				});
	}
	/**
	 * Passes the current text as memo_text. The chosen entry comes back in the result extras,
	 * which updateViewWithInputResult reads later.
	 */
	void startMemoListActivityHistoryForResult(String memoText) {
		Intent intent = new Intent(this, MemoListActivity.class);
		intent.putExtra("db_table", "history");
		intent.putExtra("memo_text", memoText);
		memoListActivityHistoryResultLauncher.launch(intent);
	}
	void registerMemoListActivityFavoritesResultLauncher() {
		memoListActivityFavoritesResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							favoritesResultBundle = data.getExtras();
						}
					}
				});
	}
	void startMemoListActivityFavoritesResult(String memoText) {
		Intent intent = new Intent(this, MemoListActivity.class);
		intent.putExtra("db_table", "favorites");
		intent.putExtra("memo_text", memoText);
		memoListActivityFavoritesResultLauncher.launch(intent);
	}
	void registerShortcutSettingsActivityResultLauncher() {
		shortcutSettingActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						// Redraws all buttons from the stored settings after an OK result.
						shortcutButtons.drawButtons();
					}
				});
	}
	void startShortcutSettingsActivityForResult(int buttonNumber) {
		Intent intent = new Intent(this, ShortcutSettingActivity.class);
		intent.putExtra("button_number", buttonNumber);
		shortcutSettingActivityResultLauncher.launch(intent);
	}
	/**
	 * Takes random_text from the result. Missing extras leave inputResultSavedString as it was.
	 */
	void registerRandomGeneratorActivityResultLauncher() {
		randomGeneratorActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							Bundle b = data.getExtras();
							if (b != null) {
								inputResultSavedString = b.getString("random_text");
							}
						}
					}
				});
	}
	void startRandomGeneratorActivityForResult() {
		Intent intent = new Intent(this, RandomGeneratorActivity.class);
		intent.putExtra("specific_random", false);
		randomGeneratorActivityResultLauncher.launch(intent);
	}
	/**
	 * The specific variant also passes clickedButtonNumber, so the generator knows which button's
	 * stored settings to use.
	 */
	void startRandomGeneratorActivityForResultSpecific() {
		Intent intent = new Intent(this, RandomGeneratorActivity.class);
		intent.putExtra("specific_random", true);
		intent.putExtra("button_number", clickedButtonNumber);
		randomGeneratorActivityResultLauncher.launch(intent);
	}
	void registerVoiceInputActivityResultLauncher() {
		voiceInputActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							// Takes the first recognition candidate. An empty list gives an empty
							// string, which updateViewWithInputResult still applies.
							ArrayList<String> voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							inputResultSavedString = (voiceResults.size() > 0) ? voiceResults.get(0) : "";
						}
					}
				});
	}
	void startVoiceInputActivityForResult() {
		// launch throws ActivityNotFoundException when no app handles speech recognition, and that
		// case shows a notice.
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.please_speak));
			voiceInputActivityResultLauncher.launch(intent);
		} catch (ActivityNotFoundException e) {
			MyToast.show(this, R.string.voice_not_support, Toast.LENGTH_LONG);
		}
	}
	Bundle handWriteResultBundle = null;
	void registerHandWriteActivityResultLauncher() {
		handWriteActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (data != null) {
							handWriteResultBundle = data.getExtras();
						}
					}
				});
	}
	/**
	 * Passes the file only when its name ends in .jpg or .jpeg, ignoring case; otherwise both
	 * extras are empty. Example: "Note.JPEG" is passed on, "note.png" is not.
	 */
	void startHandWriteActivityForResult(String fileDirPath, String fileName) {
		Intent intent = new Intent(this, HandWriteActivity.class);
		String upperFileName = fileName.toUpperCase();
		if (upperFileName.endsWith(".JPG") || upperFileName.endsWith(".JPEG")) {
			intent.putExtra("path", fileDirPath);
			intent.putExtra("file_name", fileName);
		} else {
			intent.putExtra("path", "");
			intent.putExtra("file_name", "");
		}
		handWriteActivityResultLauncher.launch(intent);
	}
	void registerScriptsActivityResultLauncher() {
		scriptsActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Bundle b = result.getData().getExtras();
						if (b != null) {
							inputResultSavedString = b.getString("result_text");
						}
					}
				});
	}
	void startScriptsActivityForResult(String memoText) {
		Intent intent = new Intent(this, ScriptsActivity.class);
		intent.putExtra("memo_text", memoText);
		intent.putExtra("specific_script", false);
		scriptsActivityResultLauncher.launch(intent);
	}
	void startScriptsActivityForResultSpecific(String memoText) {
		Intent intent = new Intent(this, ScriptsActivity.class);
		intent.putExtra("memo_text", memoText);
		intent.putExtra("specific_script", true);
		intent.putExtra("button_number", clickedButtonNumber);
		scriptsActivityResultLauncher.launch(intent);
	}
	/**
	 * After an OK pick, a text type is read as a string into the editor. Any other type is stored
	 * through Media.saveUriToUserDir, and its returned string becomes the editor text.
	 */
	void registerOpenDocumentResultLauncher() {
		openDocumentResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						Uri uri = data.getData();
						if (uri != null) {
							if (getContentResolver().getType(uri).startsWith("text/")) {
								inputResultSavedString = FileExplorer.loadStrFromUri(this, uri);
							} else {
								inputResultSavedString = Media.saveUriToUserDir(this, uri);
							}
						}
					}
				});
	}
	/**
	 * Any MIME type may be picked; CATEGORY_OPENABLE limits the picker to documents that can be
	 * opened as streams.
	 */
	void startOpenDocumentForResult() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			openDocumentResultLauncher.launch(Intent.createChooser(intent, "Open a file"));
		} catch (android.content.ActivityNotFoundException ex) {
			MyToast.show(this, "Please install a File Browser/Manager.", Toast.LENGTH_LONG);
		}
	}
	/**
	 * Writes the editor text as it is when the result arrives, not as it was when the picker
	 * opened. Empty text deletes the newly created document. Media text copies the named file's
	 * bytes into the document, and any other text is saved as a string.
	 */
	void registerCreateDocumentResultLauncher() {
		createDocumentResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						Uri uri = data != null ? data.getData() : null;
						if (uri != null) {
							String str = textEditView.getText().toString();
							if (str.equals("")) {
								MyToast.show(this, R.string.empty_file_is_deleted, Toast.LENGTH_LONG);
								FileExplorer.deleteUri(this, uri);
							} else if (str.startsWith("Media:") && str.length() > "Media:".length()) {
								Media.UriAndFile uriAndFile = Media.getUriAndFileFromFileName(this, str.substring("Media:".length()));
								try {
									Media.copyUri(this, uriAndFile.uri, uri);
								} catch (Exception e) {
									MyToast.show(this, "File copy is failed.", Toast.LENGTH_LONG);
								}
							} else {
								FileExplorer.saveStrToUri(this, uri, str);
							}
						}
					}
				});
	}
	/**
	 * The picker proposes fileName as the title; the user may change it.
	 */
	void startCreateDocumentForResult(String fileName) {
		try {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			createDocumentResultLauncher.launch(Intent.createChooser(intent, "Create a file"));
		} catch (android.content.ActivityNotFoundException ex) {
			MyToast.show(this, "Please install a File Browser/Manager.", Toast.LENGTH_LONG);
		}
	}

	void registerQrCodeScannerResultLauncher() {
		qrCodeScannerLauncher = registerForActivityResult(new ScanContract(),
				result -> {
					String contents = result.getContents();
					// Null contents means no scan. Without an original intent the user cancelled;
					// a missing-permission extra gets its own notice. An empty scan is ignored.
					if (contents == null) {
						Intent originalIntent = result.getOriginalIntent();
						if (originalIntent == null) {
							MyToast.show(this, "Cancelled", Toast.LENGTH_LONG);
						} else if (originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
							MyToast.show(this, "Cancelled due to missing camera permission", Toast.LENGTH_LONG);
						}
					} else {
						if (! contents.equals("")) {
							inputResultSavedString = contents;
						}
					}
				});
	}
	void startQrCodeScannerForResult() {
		ScanOptions options = new ScanOptions();
		// Uses CaptureActivityAnyOrientation as the scanner screen.
		options.setCaptureActivity(CaptureActivityAnyOrientation.class);
		qrCodeScannerLauncher.launch(options);
	}

	/**
	 * Applies every pending result in a fixed order: shared intent, generic input string, history,
	 * favorites, camera capture, audio, hand writing, image edit. Each one merges through
	 * updateTextEditView and is cleared, so it is applied only once, and later ones merge on top
	 * of earlier ones. Afterwards it relinks the text, refreshes the counter, saves and updates
	 * the media preview.
	 */
	void updateViewWithInputResult() {
		String shareString = getStrFromShare();
		if (shareString != null) {
			updateTextEditView(shareString);
			// Removes the share data from the activity's intent, so the same content is not
			// inserted again on the next focus gain.
			getIntent().replaceExtras(new Bundle());
			getIntent().setAction("");
			getIntent().setData(null);
			getIntent().setFlags(0);
		}
		if (inputResultSavedString != null) {
			updateTextEditView(inputResultSavedString);
			inputResultSavedString = null;
		}
		if (historyResultBundle != null) {
			String resultStr = historyResultBundle.getString("memo_text");
			updateTextEditView(resultStr);
			historyResultBundle = null;
		}
		if (favoritesResultBundle != null) {
			String resultStr = favoritesResultBundle.getString("memo_text");
			updateTextEditView(resultStr);
			favoritesResultBundle = null;
		}
		if (captureCameraResult != null) {
			// The camera wrote into media.capturedUri, which was prepared before the launch, and
			// its file name becomes the media text.
			String strForUpdateTextEditView = "Media:" + Media.getFileNameFromUri(this, media.capturedUri);
			updateTextEditView(strForUpdateTextEditView);
			captureCameraResult = null;
		}
		if (captureAudioResultUri != null) {
			String fileName = Media.getFileNameFromUri(this, captureAudioResultUri);
			// The prefixed name goes into the editor even when preparing the copy target fails.
			if (media.createUriAndFile("media", fileName)) {
				Media.copyUri(this, captureAudioResultUri, media.capturedUri);
			}
			updateTextEditView("Media:" + fileName);
			captureAudioResultUri = null;
		}
		if (handWriteResultBundle != null) {
			Intent returningIntent = new Intent();
			returningIntent.putExtras(handWriteResultBundle);
			Uri handWrittenUri;
			// On API 33 and later the typed getParcelableExtra is used; older versions use the
			// deprecated untyped one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				handWrittenUri = returningIntent.getParcelableExtra("uri", Uri.class);
			} else {
				handWrittenUri = deprecatedCodeForGetParcelableExtra(returningIntent, "uri");
			}
			// A drawing reported as empty clears the editor. Otherwise the saved image's name is
			// used when a uri came back.
			boolean isEmpty = handWriteResultBundle.getBoolean("is_empty");
			if (isEmpty) {
				updateTextEditView("");
			} else if (handWrittenUri != null) {
				updateTextEditView("Media:" + Media.getFileNameFromUri(this, handWrittenUri));
			}
			handWriteResultBundle = null;
		}
		if (imageEditResultString != null) {
			updateTextEditView(imageEditResultString);
			imageEditResultString = null;
		}

		// Relinks the text after it changed. When no link types are enabled, the editor gets the
		// arrow-key movement method, the usual one for editable text.
		Linkify.addLinks(textEditView, conf.getAutoLink());
		if (conf.getAutoLink() == 0) {
			textEditView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}

		String updatedStr = textEditView.getText().toString();
		charsCounterView.setText(String.valueOf(updatedStr.length()));
		saveTextInView(updatedStr, false);
		loadMediaViewContent(updatedStr);
	}
	/**
	 * Pre-API-33 form of getParcelableExtra; the generic return type casts the result to Uri
	 * without a check.
	 */
	@SuppressWarnings("deprecation")
	private Uri deprecatedCodeForGetParcelableExtra(Intent returningIntent, String key) {
		return returningIntent.getParcelableExtra(key);
	}

	/**
	 * Stores the text in up to four places: the clipboard when auto sync is on, the view text
	 * preference, the database when isSaveToDb is true, and the editor's text and selection JSON.
	 * That last step reads the editor directly, not saveStr.
	 */
	public void saveTextInView(String saveStr, boolean isSaveToDb) {
		if (conf.isAutoSync()) {
			ClipboardControl.putClip(this, saveStr);
		}
		conf.putStrToPrefViewText(saveStr);
		if (isSaveToDb) {
			ClipboardControl.saveClipToDb(saveStr);
		}
		saveTextEditViewContentToPref();
	}
	/**
	 * Reads the clipboard under auto sync and the stored view text otherwise. Whatever it reads is
	 * passed to saveClipToDb on every call, including each focus gain.
	 */
	public String loadViewText() {
		String loadedStr;
		if (conf.isAutoSync()) {
			loadedStr = ClipboardControl.getClip(this);
		} else {
			loadedStr = conf.getStrFromPrefViewText();
		}
		ClipboardControl.saveClipToDb(loadedStr);
		return loadedStr;
	}

	/**
	 * Sends straight to the package and class stored for the clicked shortcut button. Media text
	 * is sent as a stream with its content type, and anything else as plain text. An empty package
	 * name, including the case where the JSON lacks the keys, shows the no-shortcut notice.
	 */
	void putStrToShareSpecific(String str) {
		JSONObject jsonObj = Conf.getJsonObjForButtonFromPref(this, clickedButtonNumber);
		String packageName = "";
		String className = "";
		try {
			packageName = jsonObj.getString("package_name");
			className = jsonObj.getString("class_name");
		} catch (Exception e) {
			MyToast.show(this, "Error in putStrToShareSpecific:"+e, Toast.LENGTH_LONG);
		}
		if (packageName.equals("")) {
			MyToast.show(this, getString(R.string.no_shortcut_is_set), Toast.LENGTH_LONG);
		} else {
			try {
				// A null result is treated as plain text and takes the text branch.
				Media.UriAndFile uriAndFile = Media.getUriAndFileForStr(this, str);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setClassName(packageName, className);
				if (uriAndFile == null) {
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, str);
				} else {
					intent.setType(getContentResolver().getType(uriAndFile.uri));
					intent.putExtra(Intent.EXTRA_STREAM, uriAndFile.uri);
				}
				startActivity(intent);
			} catch (Exception e) {
				String errMsg = getString(R.string.share_error) + e;
				MyToast.show(this, errMsg, Toast.LENGTH_LONG);
			}
		}

	}
	/**
	 * Makes the same text-or-media choice as putStrToShareSpecific, but opens the system chooser
	 * through ShareCompat with a subject that marks text or media.
	 */
	void putStrToShare(String str) {
		ShareCompat.IntentBuilder intentBuilder = new ShareCompat.IntentBuilder(this);
		intentBuilder.setChooserTitle("Share");

		Media.UriAndFile uriAndFile = Media.getUriAndFileForStr(this, str);
		if (uriAndFile == null) {
			intentBuilder.setSubject("CFT-text");
			intentBuilder.setText(str);
			intentBuilder.setType("text/plain");
		} else {
			intentBuilder.setSubject("CFT-media");
			intentBuilder.setStream(uriAndFile.uri);
			intentBuilder.setType(getContentResolver().getType(uriAndFile.uri));
		}

		intentBuilder.startChooser();
	}

	/**
	 * Extracts content from an ACTION_SEND intent that started the activity or was delivered to
	 * it, and returns null for any other intent. Text types use EXTRA_TEXT, or read the
	 * EXTRA_STREAM document when that extra is absent. Other types store the stream through
	 * Media.saveUriToUserDir.
	 */
	String getStrFromShare() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("text/")) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText == null) {
					Uri sharedUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
					} else {
						sharedUri = deprecatedCodeForGetParcelableExtra(intent, Intent.EXTRA_STREAM);
					}
					if (sharedUri != null) {
						try (InputStreamReader streamReader = new InputStreamReader(
								getContentResolver().openInputStream(sharedUri))) {
							StringBuilder stringBuilder = new StringBuilder();
							BufferedReader bufferedReader = new BufferedReader(streamReader);
							// readLine drops line endings, so a newline is appended to each line
							// and a non-empty result always ends with one. Example: "a\r\nb"
							// becomes "a\nb\n".
							while (true) {
								String tempStr = bufferedReader.readLine();
								if (tempStr == null) {
									break;
								}
								stringBuilder.append(tempStr);
								stringBuilder.append('\n');
							}
							// Returning inside the try-with-resources still closes the reader.
							return stringBuilder.toString();
						} catch (Exception e) {
							MyToast.show(this, "Cannot read uri: " + e, Toast.LENGTH_LONG);
						}
					}
				}
				// After a failed read, or when there is no stream, this returns the null
				// EXTRA_TEXT.
				return sharedText;
			} else {
				Uri sharedUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
				} else {
					sharedUri = deprecatedCodeForGetParcelableExtra(intent, Intent.EXTRA_STREAM);
				}
				return Media.saveUriToUserDir(this, sharedUri);
			}
		}
		return null;
	}

	void startWebViewActivity(String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("web_page", url);
		startActivity(intent);
	}
	void startWebSearchActivity(String word) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, word);
		startActivity(intent);
	}
	/**
	 * Puts the editor text after "mailto:" as the recipient; subject and body stay empty.
	 */
	private void startMailerWithDestination(String destination) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.setData(Uri.parse("mailto:"+destination));
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		try {
			startActivity(intent);
		} catch (Exception e) {
			MyToast.show(this, "Fail to send mail: " + e.toString(), Toast.LENGTH_LONG);
		}
	}

	private void startMailerWithBody(String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		try {
			startActivity(intent);
		} catch (Exception e) {
			MyToast.show(this, "Fail to send mail: " + e.toString(), Toast.LENGTH_LONG);
		}
	}

	private void startPhoneDialer(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		// Trims the text and percent-encodes it, so characters such as # survive in the tel: URI.
		// Example: " 123#" becomes "tel:123%23". ACTION_DIAL only fills in the dialer and does not
		// place the call.
		Uri uri = Uri.parse("tel:" + Uri.encode(phoneNumber.trim()));
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			MyToast.show(this, "Fail to send mail: " + e.toString(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Shows the location search notice with an OK button that only closes it.
	 */
	public static class LocationSearchDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.location_search_warning);
			builder.setMessage(R.string.location_search_is_removed);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			return builder.create();
		}
	}
	LocationSearchDialogFragment locationSearchDialogFragment = null;
	void startLocationInput() {
		locationSearchDialogFragment = new LocationSearchDialogFragment();
		locationSearchDialogFragment.show(getSupportFragmentManager(),"location_search_dialog");
	}

	/**
	 * The first call only creates the engine and queues the text, and onInit speaks it once the
	 * engine is ready. Later calls speak at once, queued behind any speech still playing; on that
	 * path null or empty text is skipped.
	 */
	private void speakStr(String str) {
		if (tts == null) {
			tts = new TextToSpeech(getApplicationContext(), this);
			strWaitingToSpeak = str;
		} else {
			if (str != null && !str.equals("")) {
				tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
			}
		}
	}

	/**
	 * Asks the input method to show the keyboard and also sets the window's soft input state, so
	 * the keyboard request also applies to the window's input state.
	 */
	void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(textEditView, InputMethodManager.SHOW_IMPLICIT);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		isKeyboardVisible = true;
	}
	/**
	 * HIDE_NOT_ALWAYS plus ALWAYS_HIDDEN keeps the keyboard down when the window next gains focus.
	 */
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(textEditView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isKeyboardVisible = false;
	}

	void showQRCodeDisplayDialog(String str) {
		ShowQRCodeDisplayDialogFragment newFragment = new ShowQRCodeDisplayDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("encode_str", str);
		newFragment.setArguments(bundle);
		newFragment.show(getSupportFragmentManager(),"show_qr_code");
	}

	void showShareInDescriptionDialog() {
		ShareInDescriptionDialogFragment shareInDescriptionDialogFragment = new ShareInDescriptionDialogFragment();
		shareInDescriptionDialogFragment.show(getSupportFragmentManager(), "create_share_in_desc_dialog");
	}

	/**
	 * Merges new text into the editor. With a clicked shortcut button, that button's input_mode
	 * chooses the mode: 1 overwrite, 2 insert, 3 head, 4 tail. A value of 0, an unknown value or a
	 * menu action uses the overlay setting instead. Null input is ignored.
	 */
	void updateTextEditView(String str) {
		if (str == null) return;
		InputMode inputMode;
		if (clickedButtonNumber >= 0) {
			int inputModeId = 0;
			try {
				JSONObject jsonObj = Conf.getJsonObjForButtonFromPref(this, clickedButtonNumber);
				if (jsonObj != null) {
					inputModeId = jsonObj.getInt("input_mode");
				}
			} catch (Exception e) {
				Log.d(logTag, "====updateText Err" +e.toString());
			}
			switch (inputModeId) {
				case 1:
					inputMode = InputMode.OVERWRITE;
					break;
				case 2:
					inputMode = InputMode.INSERT;
					break;
				case 3:
					inputMode = InputMode.ADD_TO_HEAD;
					break;
				case 4:
					inputMode = InputMode.ADD_TO_TAIL;
					break;
				default:
					if (conf.isOverlayMode()) {
						inputMode = InputMode.OVERWRITE;
					} else {
						inputMode = InputMode.INSERT;
					}
					break;
			}
		} else {
			if (conf.isOverlayMode()) {
				inputMode = InputMode.OVERWRITE;
			} else {
				inputMode = InputMode.INSERT;
			}
		}
		if (inputMode == InputMode.OVERWRITE) {
			textEditView.setText(str);
			// After overwriting, the cursor goes to the end of the new text.
			textEditView.setSelection(str.length());
		} else if (inputMode == InputMode.INSERT) {
			// The selection ends are reversed when the user dragged backwards, so they are ordered
			// before the replace. Example: editor "hello", selection 3 to 1, str "XY". replace(1,
			// 3) gives "hXYlo", and the cursor lands at 3.
			int start = textEditView.getSelectionStart();
			int end = textEditView.getSelectionEnd();
			if (start > end) {
				int temp = start;
				start = end;
				end = temp;
			}
			Editable newText = textEditView.getText();
			newText.replace(start, end, str);
			textEditView.setText(newText);
			textEditView.setSelection(start + str.length());
		} else if (inputMode == InputMode.ADD_TO_HEAD) {
			String newStr = str + textEditView.getText().toString();
			textEditView.setText(newStr);
		} else {
			String newStr = textEditView.getText().toString() + str;
			textEditView.setText(newStr);
		}
		// The preview is shown or hidden based on the new piece str alone, not on the merged text.
		if (loadMediaViewContent(str)) {
			textEditView.setText(str); // media text is never combined with other text
		}
	}

	/**
	 * Restores text and selection from the stored JSON. Keys are read in the order text, start,
	 * end, and the first missing key stops the rest. Example: text present but start missing
	 * restores the text with the cursor at 0; a missing entry gives an empty editor.
	 */
	void loadTextEditViewContent() {
		JSONObject jsonObj = Conf.getJsonObjForTextEditViewFromPref(this);

		textEditView.setText("");
		String text = ""; int start = 0; int end = 0;
		try {
			text = jsonObj.getString("text");
			start = jsonObj.getInt("start");
			end = jsonObj.getInt("end");
		} catch (Exception ignored) {
		}
		textEditView.setText(text);
		textEditView.setSelection(start, end);

		Linkify.addLinks(textEditView, conf.getAutoLink());
		if (conf.getAutoLink() == 0) {
			textEditView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	}
	/**
	 * Returns whether txtStr resolves to a bitmap through Media.getBitmap. The preview is shown
	 * only in that case; otherwise its bitmap is cleared and the view removed from the layout.
	 */
	boolean loadMediaViewContent(String txtStr) {
		Bitmap mediaBitmap = Media.getBitmap(this, txtStr, Media.ViewType.NORMAL);
		if (mediaBitmap != null) {
			mediaView.setImageBitmap(mediaBitmap);
			mediaView.setVisibility(View.VISIBLE);
			return true;
		} else {
			mediaView.setImageBitmap(null);
			mediaView.setVisibility(View.GONE);
			return false;
		}
	}
	/**
	 * Starts from the stored JSON, so any other keys it holds are kept, then overwrites text,
	 * start and end with the editor's current state.
	 */
	void saveTextEditViewContentToPref() {
		try {
			JSONObject jsonObj = Conf.getJsonObjForTextEditViewFromPref(this);
			jsonObj.put("text", textEditView.getText().toString());
			jsonObj.put("start", textEditView.getSelectionStart());
			jsonObj.put("end", textEditView.getSelectionEnd());
			Conf.setJsonObjForTextEditView(this, jsonObj);
		} catch (Exception e) {
			Log.w(logTag, "JSON Error: " + e.toString());
		}
	}

	/**
	 * Requests the camera permission every time. The system answers without a prompt when the
	 * permission is already granted, and onRequestPermissionsResult then starts the capture.
	 */
	void confirmOrStartImageCapture() {
		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{Manifest.permission.CAMERA}, Conf.REQUEST_PERMISSIONS_CAMERA);
	}
	void confirmOrStartVideoCapture() {
		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{Manifest.permission.CAMERA}, Conf.REQUEST_PERMISSIONS_VIDEO);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean allGranted = true;
		// A denial of any requested permission stops here without starting a capture.
		for (int i = 0; i < permissions.length; ++i) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
			}
		}
		if (!allGranted) return;

		switch (requestCode) {
			case Conf.REQUEST_PERMISSIONS_CAMERA:
				startImageCaptureActivityForResult();
				break;
			case Conf.REQUEST_PERMISSIONS_VIDEO:
				startVideoCaptureActivityForResult();
				break;
		}
	}

	/**
	 * Acts only when media.capturedUri was prepared. Success marks the capture for
	 * updateViewWithInputResult, and cancel or failure deletes the prepared entry.
	 */
	void registerImageCaptureActivityResultLauncher() {
		imageCaptureActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (media.capturedUri != null) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							captureCameraResult = "Image";
						} else {
							Media.deleteUri(this, media.capturedUri);
						}
					}
				});
	}
	/**
	 * Prepares a new .jpg destination and passes it as EXTRA_OUTPUT, so the camera app writes the
	 * full image there. Nothing happens when no camera app resolves or the destination cannot be
	 * created.
	 */
	void startImageCaptureActivityForResult() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				if (media.createMediaUriAndFileForExtension(".jpg")) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, media.capturedUri);
					imageCaptureActivityResultLauncher.launch(takePictureIntent);
				}
			}
		} catch (ActivityNotFoundException ex) {
			MyToast.show(this, "Fail to start camera app", Toast.LENGTH_LONG);
		}
	}

	void registerVideoCaptureActivityResultLauncher() {
		videoCaptureActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (media.capturedUri != null) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							captureCameraResult = "Video";
						} else {
							Media.deleteUri(this, media.capturedUri);
						}
					}
				});
	}
	/**
	 * Same flow as image capture, with an .mp4 destination and the video result launcher.
	 */
	void startVideoCaptureActivityForResult() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				if (media.createMediaUriAndFileForExtension(".mp4")) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, media.capturedUri);
					videoCaptureActivityResultLauncher.launch(takePictureIntent);
				}
			}
		} catch (ActivityNotFoundException ex) {
			MyToast.show(this, "Fail to start video app", Toast.LENGTH_LONG);
		}
	}


	/**
	 * Asks for a key, then encrypts or decrypts the text passed in its arguments and writes the
	 * result into the editor. A missing crypt_mode falls back to Encrypt, and missing content to
	 * an empty string.
	 */
	public static class InputCryptKeyDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Activity activity = getActivity();
			Tools.CryptMode cryptMode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				cryptMode = getArguments().getParcelable("crypt_mode", Tools.CryptMode.class);
			} else {
				cryptMode = deprecatedCodeForGetCryptMode(getArguments());
			}
			if (cryptMode == null) {
				cryptMode = Tools.CryptMode.Encrypt;
			}
			String content = getArguments().getString("content");
			if (content == null) {
				content = "";
			}

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_crypt_key,
					(ViewGroup) activity.findViewById(R.id.layout_root));
			final EditText cryptKeyEditText = view.findViewById(R.id.crypt_key);

			// A kept key is filled in. Otherwise the field starts empty.
			if (Conf.isAesKeyHeld(activity)) {
				cryptKeyEditText.setText(Conf.getAesKey(activity));
			} else {
				// Text with no variation replaces the layout's input type, so the key is shown as
				// plain text.
				cryptKeyEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				Conf.setAesKey(activity, null); // キーをクリアしておく。
				cryptKeyEditText.setText("");
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view);
			// Final copies for the click listener, which captures them.
			final Tools.CryptMode actualCryptMode = cryptMode;
			final String actualContent = content;
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity activity = (MainActivity) getActivity();
					if (activity != null) {
						String keyStr = cryptKeyEditText.getText().toString();
						// The typed key replaces the kept one only while keeping is enabled.
						if (Conf.isAesKeyHeld(activity)) {
							Conf.setAesKey(activity, keyStr);
						}
						switch (actualCryptMode) {
							case Encrypt:
								try {
									Tools tools = new Tools();
									String encryptedStr = tools.aesEncrypt1(actualContent, keyStr);
									activity.updateTextEditView(encryptedStr);
								} catch (Exception e) {
									MyToast.show(activity, "Encode Error: " + e.toString(), Toast.LENGTH_LONG);
								}
								break;
							case Decrypt:
								// Tries aesDecrypt1 first and falls back to aesDecrypt0 when it
								// throws; only the second failure is reported.
								try {
									Tools tools = new Tools();
									String decryptedStr = tools.aesDecrypt1(actualContent, keyStr);
									activity.updateTextEditView(decryptedStr);
								} catch (Exception e1) {
									try {
										String decryptedStr = Tools.aesDecrypt0(actualContent, keyStr);
										activity.updateTextEditView(decryptedStr);
									} catch (Exception e2) {
										MyToast.show(activity, "Decode Error: " + e2.toString(), Toast.LENGTH_LONG);
									}
								}
								break;
						}
						// Rereads the editor after the update and copies it to the clipboard
						// whatever the auto sync setting, then saves it like other actions.
						EditText textEditView = activity.findViewById(R.id.edit_text_view);
						String currentText = textEditView.getText().toString();
						ClipboardControl.putClip(activity, currentText);
						activity.saveTextInView(currentText, false);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			return builder.create();
		}
		/**
		 * Pre-API-33 untyped read of the mode; with no arguments it returns null, which the caller
		 * turns into Encrypt.
		 */
		@SuppressWarnings("deprecation")
		private static Tools.CryptMode deprecatedCodeForGetCryptMode(Bundle arguments) {
			return arguments != null ? (Tools.CryptMode) arguments.get("crypt_mode") : null;
		}
	}
	void showDialogInputCryptKey(Tools.CryptMode cryptMode, String content) {
		InputCryptKeyDialogFragment inputCryptKeyDialogFragment = new InputCryptKeyDialogFragment();
		Bundle bundle = new Bundle();
		// The mode travels as a Serializable and the text as a plain string.
		bundle.putSerializable("crypt_mode", cryptMode);
		bundle.putString("content", content);
		inputCryptKeyDialogFragment.setArguments(bundle);
		inputCryptKeyDialogFragment.show(getSupportFragmentManager(), "crypt_key");
	}

	/**
	 * Infers the keyboard from layout on every global layout pass. The gap between the root view's
	 * height and the bottom of the visible frame counts as keyboard when it exceeds 15% of that
	 * height. Example: root 2000 px and visible bottom 1200 gives 800, above 300, so visible; a
	 * 100 px gap reads as hidden.
	 */
	void setKeyboardVisibilityChangeListener() {

		final ViewTreeObserver vto = zoomFrameLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			zoomFrameLayout.getWindowVisibleDisplayFrame(r);
			int screenHeight = zoomFrameLayout.getRootView().getHeight();
			int keypadHeight = screenHeight - r.bottom;
			if (keypadHeight > screenHeight * 0.15) {
				isKeyboardVisible = true;
			} else {
				isKeyboardVisible = false;
			}
			shortcutButtons.updateVisibility();
		});
	}

	/**
	 * Shows the receive-from-share notice; its OK button only closes it.
	 */
	public static class ShareInDescriptionDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.receive_from_share);
			builder.setMessage(R.string.to_receive_from_share);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			return builder.create();
		}
	}

	/**
	 * Renders encode_str as a QR code whose side is the shorter screen dimension. The bitmap is
	 * drawn from a pre-draw listener and again from onViewCreated.
	 */
	public static class ShowQRCodeDisplayDialogFragment extends DialogFragment {
		String str;
		ImageView qrImageView = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle arguments = getArguments();
			str = arguments.getString("encode_str");

			MainActivity activity = (MainActivity) getActivity();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = null;
			if (inflater != null) {
				layout = inflater.inflate(R.layout.show_qrcode_dialog,
						(ViewGroup) activity.findViewById(R.id.layout_root));
				qrImageView = layout.findViewById(R.id.qr_code);
			} else {
				MyToast.show(activity, "Cannot inflate dialog", Toast.LENGTH_LONG);
			}

			final View finalLayout = layout;
			layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Removes itself first, so the bitmap is built on the first draw only.
					finalLayout.getViewTreeObserver().removeOnPreDrawListener(this);
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int screenWidth = metrics.widthPixels;
					int screenHeight = metrics.heightPixels;
					// Example: a 1080 by 2400 display gives a 1080-pixel square.
					int qrSize = (screenWidth > screenHeight) ? screenHeight : screenWidth; // 小さい方に
					try {
						Bitmap bitmap = encodeAsBitmap(str, qrSize);
						qrImageView.setImageBitmap(bitmap);
					} catch (WriterException e) {
						MyToast.show(activity, "Fail to set image: " + e.toString(), Toast.LENGTH_LONG);
					}
					return true;
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.qr_code_generation);
			builder.setView(layout);
			builder.setPositiveButton(R.string.zxing_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			});
			return builder.create();
		}
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int qrSize = (screenWidth > screenHeight) ? screenHeight : screenWidth; // 小さい方に
			try {
				Bitmap bitmap = encodeAsBitmap(str, qrSize);
				qrImageView.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Encodes str as a UTF-8 QR matrix of qrSize by qrSize and copies it into an ARGB bitmap,
		 * black for set modules and white otherwise. It returns null with a notice when the
		 * encoder rejects the input, such as an empty string.
		 */
		Bitmap encodeAsBitmap(String str, int qrSize) throws WriterException {
			BitMatrix result;
			try {
				Hashtable<EncodeHintType, String> hints = new Hashtable<>();
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				result = new MultiFormatWriter().encode(str,
						BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
			} catch (IllegalArgumentException iae) {
				MyToast.show(getActivity(), "Fail to encode.", Toast.LENGTH_LONG);
				return null;
			}
			int w = result.getWidth();
			int h = result.getHeight();
			// Row-major layout: the pixel at (x, y) sits at y * w + x, matching the stride w
			// passed to setPixels.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				int offset = y * w;
				for (int x = 0; x < w; x++) {
					pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		}
	}

	void showVersionDialog() {
		DialogFragment newFragment = new VersionDialog();
		Bundle bundle = new Bundle();
		bundle.putString("version_name", getVersionName());
		newFragment.setArguments(bundle);
		newFragment.show(getSupportFragmentManager(),"version_dialog");
	}
	/**
	 * Builds the about text from the version name argument, falling back to "?" when there are no
	 * arguments.
	 */
	public static class VersionDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Activity activity = getActivity();
			Bundle arguments = getArguments();
			final String versionName = arguments != null ? arguments.getString("version_name") : "?";
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.app_name));
			builder.setMessage(activity.getString(R.string.version) +" "+versionName+"\n"+
					activity.getString(R.string.refer_changelog)+"\n"+"\n"+
					activity.getString(R.string.copyright));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			return builder.create();
		}
	}
	/**
	 * Returns an empty string when the package info cannot be found.
	 */
	private String getVersionName() {
		PackageManager pm = this.getPackageManager();
		String name = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo( this.getPackageName(), 0);
			name = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(logTag, "Cannot get version name"+e.toString());
		}
		return name;
	}
}
