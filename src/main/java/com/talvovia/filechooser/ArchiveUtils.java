package com.talvovia.filechooser;

import android.os.Environment;

import com.talvovia.util.AppContextHolder;

import java.io.File;
import java.util.ArrayList;

public class ArchiveUtils {
	/**
	 * Returns the names of files in the TalvoVia folder that end with the extension, with the
	 * extension stripped. Gives an empty array when the folder does not exist, and null when
	 * external storage is not mounted.
	 */
	public static String[] listSavedNames(String extension) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File sd = Environment.getExternalStorageDirectory();

            File dir = new File(sd, "TalvoVia");

            if (!dir.exists()) return new String[0];

            String[] list = dir.list();

            int l = extension.length();

            ArrayList<String> names = new ArrayList<String>();

            for(int i = 0; i < list.length; i++) {
            	// The length check skips a file named exactly the extension. For example, with
            	// ".txt", "a.txt" yields "a", but ".txt" alone would yield an empty name.
            	if (list[i].endsWith(extension) && (list[i].length() > l)) {
            		names.add(list[i].substring(0, list[i].length() - l));
            	}
            }

            Object[] objs = names.toArray();
            int len = objs.length;
            String[] ret = new String[len];

            for(int i = 0; i < len; i++) {
            	ret[i] = (String)objs[i];
            }

            return ret;
        }

        return null;
	}
	

	/**
	 * Needs writable storage; a read-only mount returns null, even for restoreFile. Creates the
	 * TalvoVia folder on first use and returns null if that fails.
	 */
	private static File getStorageFile(String name) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sd = Environment.getExternalStorageDirectory();

            File dir = new File(sd, "TalvoVia");

            if (dir.exists()) {
            	return new File(dir, name);
            }

            if (dir.mkdirs()) {
            	return new File(dir, name);
            }
        }

        return null;
	}
	
	public static String copyToFolder(File file, String name) {
		String ret = null;
		
		File outFile = getStorageFile(name);
		
		if (outFile != null) {
			boolean copied = FileOps.copyFile(file, outFile);
			// Constructing the notifier starts the media scan of the written file.
			new MediaScanNotifier(AppContextHolder.context, outFile.getAbsolutePath(),  null);
			if (copied) {
				// The result is relative to the external storage root.
				ret = "TalvoVia/" + name;
			}
		}
		
		return ret;
	}

    public static boolean restoreFile(File file, String name) {
        File inFile = getStorageFile(name);
        if (file == null || inFile == null) return false;

        return FileOps.copyFile(inFile, file);
    }
	
	public static String zipToFolder(File[] files , String name) {
		String ret = null;
		
		File outFile = getStorageFile(name);
		
		if (outFile != null) {
			FileOps.zipFiles(files, outFile);
			new MediaScanNotifier(AppContextHolder.context, outFile.getAbsolutePath(), null);
			// zipFiles reports no outcome, so this path is returned whenever the target file could
			// be resolved.
			ret = "TalvoVia/" + name;
		}
		
		return ret;
	}
	
    public static boolean restoreZip(File file, String name) {
        File inFile = getStorageFile(name);
        if (inFile == null) return false;

        // Here file is the directory the archive is extracted into.
        return FileOps.unzipFiles(file, inFile);
    }
  
    public static void scanMediaFile(String path) {
        File enclosingDir = Environment.getExternalStorageDirectory();

        // Only scan files on external storage
        if (!path.startsWith(enclosingDir.getAbsolutePath())) return;

        new MediaScanNotifier(AppContextHolder.context, path, null);
    }
}
