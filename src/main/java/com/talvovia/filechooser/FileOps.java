/*
 * Static file helpers: a byte copy of one file, recursive delete, recursive directory copy, and
 * zipping or unzipping a flat list of files. Failures come back as false instead of exceptions,
 * except zipFiles, which reports nothing. copyDirectory builds on copyFile and deleteRecursively
 * and carries the destination's canonical path down the recursion so a copy never descends into
 * itself.
 */
package com.talvovia.filechooser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileOps {
	/**
	 * Copies in 256-byte chunks; the destination is created or truncated. Returns false, after
	 * printing a line to stdout, when a file cannot be opened or a read or write fails.
	 */
	public static boolean copyFile(File from, File to) {
		try {
			FileInputStream fis = new FileInputStream(from);
			DataInputStream dis = new DataInputStream(fis);
			
			FileOutputStream fos = new FileOutputStream(to);
			DataOutputStream dos = new DataOutputStream(fos);
	 
			byte[] buf = new byte[256];
	
			int actual = fis.read(buf);
			while (actual > 0) {
				dos.write(buf, 0, actual);
	            actual = fis.read(buf);
	        }
	
			dos.flush();
	
			// Closing each wrapper stream also closes the file stream it wraps.
			dos.close();
			dis.close();
			
			return true;
		} catch (FileNotFoundException e) {
			System.out.println("copyFile FileNotFoundException");
	    } catch (IOException e) {
			System.out.println("copyFile IOException");
	    }
		
		return false;
	}

	/**
	 * Children go first because a non-empty directory cannot be deleted. The first failure stops
	 * with false, and anything already deleted stays deleted; a null listing counts as a failure.
	 */
	public static boolean deleteRecursively(File path) {
		if (path.isDirectory()) {
			File[] files = path.listFiles();
			if (files == null) return false;
			for (File f : files) {
				if (!deleteRecursively(f)) return false;
			}
		}
		
		return path.delete();
	}
	
	public static boolean copyDirectory(File src, File dest) {
		return copyDirectoryInternal(src, dest, null);
	}
	
	/**
	 * destCanonical is null only on the top call and is filled in once the top destination exists.
	 */
	private static boolean copyDirectoryInternal(File src, File dest, String destCanonical) {
		boolean ret = false;
	    if (!src.exists()) return ret;

	    if (src.isFile()) {
	        ret = copyFile(src, dest);
	    } else {
	    	if (destCanonical != null) {
	    		try {
		            // When dest lies inside src, the new dest folder shows up in src's own
		            // listing. Example: copying /a to /a/b lists b, whose canonical path equals
		            // the destination, so it is skipped as done instead of being copied into
		            // itself without end.
		            if (src.getCanonicalPath().equals(destCanonical)) return true;
	    		} catch (IOException e) {
	    			return ret;
	    		}
	        }
	    	
	        // An existing destination is replaced as a whole, not merged. One that is the source or
	        // holds it is not, since deleting it would delete the source.
	        if (dest.exists()) {
	    		try {
	    			// The trailing separators keep /a/bc from matching /a/b. Example: src /a/b/c
	    			// with dest /a/b gives "/a/b/c/" starting with "/a/b/", so this returns false.
	    			if ((src.getCanonicalPath() + File.separator).startsWith(dest.getCanonicalPath() + File.separator)) return ret;
	    		} catch (IOException e) {
	    			return ret;
	    		}
	        	if (!deleteRecursively(dest)) return ret;
	        }
	        // Creates only the last level, so dest's parent must already exist.
	        dest.mkdir();
	        
	        if (destCanonical == null) {
	    		try {
	    			destCanonical = dest.getCanonicalPath();
	    		} catch (IOException e) {
	    			return ret;
	    		}
	        }
	        
	        File[] files = src.listFiles();
	        if (files == null) return ret;
	        for (File f : files) {
	        	// The first failing child ends the copy with false; children copied before it
	        	// stay.
	        	if (!copyDirectoryInternal(f, new File(dest, f.getName()), destCanonical)) return ret;
	        }

	        return true;
	    }
	    
	    return ret;
	}

    /**
     * Each entry is named by the file's base name only, so two inputs with the same name in
     * different folders clash: putNextEntry throws on the duplicate, and that file is left out.
     */
    static public void zipFiles(File[] files, File path) {
    	ZipOutputStream zos;
    	try {
    		zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    	} catch (FileNotFoundException e1) {
    		return;
    	}
    	
    	try {
            byte[] data = new byte[256];
            for (int i = 0; i < files.length; i++) {
                // An IOException for one file is swallowed, and the loop goes on with the next
                // file.
                try {
                    FileInputStream fi = new FileInputStream(files[i]);
                    BufferedInputStream origin = new BufferedInputStream(fi, 256);
                    try  {
                        ZipEntry entry = new ZipEntry(files[i].getName());
                        zos.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, 256)) != -1) {
                            zos.write(data, 0, count);
                        }
                    } finally {
                        origin.close();
                    }
                } catch (IOException e) {
                }
            }
        } finally {
            try {
				// Closing writes the end of the archive; doing it in finally means it also runs
				// when the loop is left early.
				zos.close();
			} catch (IOException e) {
			}
        }
    }

    /**
     * The destination directory comes first and the archive second. Entries extracted before a
     * failure stay on disk.
     */
    public static boolean unzipFiles(File dest, File zipFile) {
        byte[] bytes = new byte[256];
        try {
	        ZipInputStream zis;
	        try {
	            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(zipFile), 256);
	            zis = new ZipInputStream(bis);
	        } catch (Exception e) {
	        	return false;
	        }
	        try {
	            String destCanonical = dest.getCanonicalPath();
	            // The separator keeps a sibling such as /data/out2 from passing as inside
	            // /data/out; a root path already ends in one.
	            String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
	            ZipEntry entry;
	            while ((entry = zis.getNextEntry()) != null) {
	                File f = new File(dest, entry.getName());
	                String fCanonical = f.getCanonicalPath();
	                // Stops everything with false for any entry whose path, after .. or absolute
	                // parts are resolved, lands outside dest.
	                if (!fCanonical.equals(destCanonical) && !fCanonical.startsWith(destPrefix)) return false;
	                if (entry.isDirectory()) {
	                    if (!f.isDirectory()) f.mkdirs();
	                } else {
	                    File parent = f.getParentFile();
	                    // Archives may list a file without an entry for its folder, so missing
	                    // parents are made here.
	                    if (parent != null && !parent.isDirectory()) parent.mkdirs();
	                    FileOutputStream fos = new FileOutputStream(f, false); // Don't append
	                    BufferedOutputStream bos = new BufferedOutputStream(fos, 256);
	                    try {
	                        int c;
	                        while ((c = zis.read(bytes, 0, 256)) != (-1)) bos.write(bytes, 0, c);
	                        zis.closeEntry();
	                    } finally {
	                        // Runs in finally so the output file is closed even when reading the
	                        // entry fails.
	                        bos.flush();
	                        bos.close();
	                    }
	                }
	            }
	        } finally {
	            zis.close();
	        }
        } catch (Exception e) {
        	return false;
	    }
        
        return true;
    }

}
