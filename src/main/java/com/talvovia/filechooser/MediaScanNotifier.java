/*
 * Asks the system media scanner to index one path: the constructor connects,
 * onMediaScannerConnected starts the scan, and onScanCompleted disconnects.
 */
package com.talvovia.filechooser;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
  private MediaScannerConnection scanner;
  private String path;
  private String mimeType;
 
  public MediaScanNotifier(Context context, String path, String mimeType) {
    this.path = path;
    // A null MIME type leaves the scanner to work it out from the file extension.
    this.mimeType = mimeType;
    scanner = new MediaScannerConnection(context, this);
    scanner.connect();
  }
 
  @Override
  public void onMediaScannerConnected() {
    scanner.scanFile(path, mimeType);
  }
 
  @Override
  public void onScanCompleted(String path, Uri uri) {
    scanner.disconnect();
  }
}
