/*
 * Subclass of the barcode scanner library's CaptureActivity that adds no behaviour of its own.
 */
package jp.co.lorretix.umkapp;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity
{
}
