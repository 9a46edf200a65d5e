// Stand-in for the UVC camera library's capture file naming (the device maker's own fork, which
// no registry serves): only the member this plugin calls.
package com.serenegiant.encoder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaMuxerWrapper {
    /** A new date-stamped file of the given type and extension in the DCIM folder. */
    public static File getCaptureFile(String type, String ext) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        return new File(dir, type + "_" + stamp + ext);
    }
}
