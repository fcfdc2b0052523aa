/*
 * Extracts a zip archive packaged in the app's assets into a directory, optionally keeping files
 * that already exist.
 */
package www.glinkwin.com.glink.zip;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {
	
	  /**
	   * Creates tPath if needed, then walks the entries in order: directory entries become folders
	   * and file entries are copied out, each to tPath joined with the entry name. With bReplace
	   * false, any entry whose target already exists is skipped and its data is not read.
	   */
	  public static void unZip(Context ctx, String sPath, String tPath, boolean bReplace) throws IOException {  
	        File desDir = new File(tPath);  
	        if (!desDir.exists()) {  
	            desDir.mkdirs();  
	        }  
	        InputStream is = ctx.getAssets().open(sPath);  
	        ZipInputStream zin = new ZipInputStream(is);  
	        ZipEntry ze = zin.getNextEntry();  
	        // One 1,048,576-byte buffer is reused for every file.
	        byte[] buffer = new byte[1024*1024];
	        int size = 0;  
	        while (ze != null) {
	            if (ze.isDirectory()) {  
	                File df = new File(tPath+File.separator+ze.getName());  
	                if (!bReplace && df.exists()) {  
	                	ze = zin.getNextEntry();  
	                	continue;  
	                }  
	                df.mkdir();  
	            } else {  
	                File f = new File(tPath+File.separator+ze.getName());  
	                if (!bReplace && f.exists()) {  
	                	ze = zin.getNextEntry();  
	                	continue;  
	                }  
	                // Parent folders are created because a file entry need not follow an entry for
	                // its folder.
	                f.getParentFile().mkdirs();
	                f.createNewFile();  
	                FileOutputStream fout = new FileOutputStream(f);
	                try {
	                	while((size = zin.read(buffer)) > 0){  
	                		fout.write(buffer,0,size);  
	                	}  
	                } finally {
	                	fout.close();  
	                }
	            }  
	            ze = zin.getNextEntry();  
	        }
	        zin.close();
	    }
}
