/*
 * Subclasses the barcode scanner's CaptureActivity without adding any members.
 */
package com.garnera.dranenix;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {

}
