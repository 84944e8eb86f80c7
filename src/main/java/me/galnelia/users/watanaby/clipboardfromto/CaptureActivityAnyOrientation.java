/*
 * Subclass of the barcode scanner's capture screen that adds nothing of its own.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
