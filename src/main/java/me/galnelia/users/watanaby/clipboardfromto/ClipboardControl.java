/*
 * Moves text between the app and the system clipboard and records copied text in a history table.
 * All state is static and only the constructor fills it, so it must run before any static method
 * is used. putClip places text, or a URI that Media supplies for it, on the clipboard, and getClip
 * reads the first clip item back.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ClipboardControl {
	private static final String logTag = "ClipboardControl";
	private static MainActivity mainAct;
	private static ClipboardManager clipboardManager;
	private static MemoDbModel memoDbModel;
	/**
	 * The last text saved to history and its time in milliseconds, used to drop quick repeats.
	 */
	private static String oldClipStr = "";
	private static String prevClipStr = "";
	private static long oldClipTime = 0;

	ClipboardControl(MainActivity mainActParam){
		mainAct = mainActParam;
		memoDbModel = new MemoDbModel(mainAct);
		clipboardManager = (ClipboardManager)mainAct.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	static public void saveClipToDb(String clipStr){
		if (clipStr == null) return;
		long nowTime = System.currentTimeMillis();
		// Example: the same text at 1000 ms and again at 1050 ms is skipped; at 1100 ms or later,
		// or with different text, it is saved.
		if (clipStr.equals(oldClipStr) && nowTime - oldClipTime < 100) return;	// Skip if fast continuous update
		try {
			memoDbModel.insertOrUpdateToTable("history", clipStr, "");
		} catch(Exception e) {
			Log.d(logTag, "SQLite Error: " + e.toString());
		}
		oldClipStr = clipStr;
		oldClipTime = nowTime;
	}

	static public void putClip(Context context, String str) {
		if (prevClipStr.equals(str)) {
			// Skipped while the clipboard holds this text or cannot be read; after another app's
			// copy or a failed set, the same text is put again.
			ClipData held = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
			if (held == null || TextUtils.equals(str, held.getItemAt(0).getText())) return;
		}
		prevClipStr = str;
		ClipData clipData = null;
		// When Media returns null, plain text is put; otherwise the clip carries the returned URI
		// instead of the text.
		Media.UriAndFile uriAndFile = Media.getUriAndFileForStr(context, str);
		if (uriAndFile == null) {
			clipData = ClipData.newPlainText("Clipboard From/To", str);
		} else {
			clipData = ClipData.newUri(context.getContentResolver(), "Clipboard From/To", uriAndFile.uri);
		}

		if (clipboardManager != null && clipData != null) {
			try {
				clipboardManager.setPrimaryClip(clipData);
			} catch (Exception e) {
				Log.d(logTag, "====Fail to put clip:" + e.toString());
			}
		}
	}

	static String getClip(Context context){
		// The editor's text is returned when the clipboard is empty, cannot be read, or its first
		// item has neither text nor a URI.
		String str = mainAct.textEditView.getText().toString();
		try {
			if ( clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription().hasMimeType("*/*") ) {
				ClipData cd = clipboardManager.getPrimaryClip();
				if (cd != null && cd.getItemCount() != 0) {
					ClipData.Item ci = cd.getItemAt(0);
					if (ci != null) {
						CharSequence clip = ci.getText();
						Uri uri = ci.getUri();
						// Text is preferred over a URI; a URI-only item yields whatever
						// Media.saveUriToUserDir returns.
						if (clip != null) {
							str = clip.toString();
						} else if (uri != null) {
							str = Media.saveUriToUserDir(context, uri);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d(logTag, "====Fail to get clip:" + e.toString());
		}
		return str;
	}
}
