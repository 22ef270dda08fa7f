/*
 * Copies resources bundled under the "local" assets folder into an external directory, but only
 * when the bundled ver.txt is newer than the copy already there or names a different branch.
 * unzipResFile copies the whole tree in one pass. getResFileCount followed by repeated
 * unzipResFileOneByOne calls extracts one file per call, so a caller can show progress; these two
 * methods share the cached mFileList. Files ending in .lzma are decompressed by the native lzma
 * library into .unity3d files under prefab/; other files are copied byte for byte. Callers get
 * Result.SUCCESS, the asset path just handled, or the name of the exception that was caught.
 */
package com.brimemex.orion.abtest;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {
	protected static final String TAG = "com.brimemex.orion.abtest";
	
	private static final String DIC = "local";

	private Context mContext;
	private UIHandler mUIHandler;
	/**
	 * Asset paths still to extract, each starting with "/". Null means the list is not built yet
	 * or was used up; initFileList builds it and unzipResFileOneByOne takes entries from the
	 * front.
	 */
	private ArrayList<String> mFileList;
	
	static {
		// Loads the library behind the two native methods once, when the class is initialized.
		System.loadLibrary("lzma");
	}
	
	public ResManager(Context context, UIHandler uiHandler) {
		mContext = context;
		mUIHandler = uiHandler;
		mFileList = null;
	}
	
	/**
	 * mkdir creates only the last folder level. The full copy runs only if checkVerFile asks for
	 * it; otherwise SUCCESS comes back without copying anything.
	 */
	public String unzipResFile(String location) {
		File folder = new File(location);
		if ((!folder.exists()) || (!folder.isDirectory()))
			folder.mkdir();
		
		if (checkVerFile(location)) {
			// An empty source means the root of the "local" asset folder.
			return copyAssetResouce("", location);
		}
		else {
			return Result.SUCCESS;
		}
	}
	
	/**
	 * For example "/lzmaprefab/ui/main.lzma" gives group 1 "/" and group 2 "ui/main", which
	 * becomes "/prefab/ui/main.unity3d". A path that does not match comes back unchanged.
	 */
	public String pathOfUnity3dFile(String lzmaFile) {
		Pattern p = Pattern.compile("(.*)lzmaprefab/([\\w/\\-\\.]+)\\.lzma");
		Matcher m = p.matcher(lzmaFile);
		if (m.find())
			return m.group(1) + "prefab/" + m.group(2) + ".unity3d";
		else
			return lzmaFile;
	}
	
	/**
	 * Returns false if extraction fails; the caller turns that into an IOException.
	 */
	native public boolean doExtractLZMAFileFromAssets(Object assetManager, String assetsPath, String outputPath); 
	
	native public void doClear();
	
	private boolean isLZMA(String file) {
		return file != null && file.toLowerCase().endsWith(".lzma");
	}
	
	/**
	 * A directory's children are deleted first because File.delete cannot remove a directory that
	 * still has entries. The final delete then removes the now-empty directory.
	 */
	private void deleteFile(String path) {  
      File file = new File(path);  
      if (!file.isDirectory()) {   
        file.delete();  
      } else if (file.isDirectory()) {  
        String[] filelist = file.list();  
        for (int i = 0; i < filelist.length; i++) {  
          deleteFile(path + '/' + filelist[i]);  
        }  
      }  
      file.delete();  
    }
	
	/**
	 * Deletes only the top-level entries whose names match top-level entries in assets "local".
	 * Anything else under location is left alone.
	 */
	private void clearExternalFolders(String location) throws IOException {
		String [] srcfiles = mContext.getResources().getAssets().list(DIC);
		for (int i = 0; i < srcfiles.length; i++) {            
            File pathDst = new File(location + '/' + srcfiles[i]);
            if (pathDst.exists()) {
            	deleteFile(location + '/' + srcfiles[i]);
                Log.d(TAG, "Delete " + location + '/' + srcfiles[i]);
            }
            
        }
	}
	
	/**
	 * Runs only while mFileList is null. If no copy is needed, the list stays null, so the count
	 * is 0 and the next step call returns SUCCESS.
	 */
	private void initFileList(String location) throws IOException {
		if (mFileList == null) {
			File folder = new File(location);
			if ((!folder.exists()) || (!folder.isDirectory()))
				folder.mkdir();
			
			if (checkVerFile(location)) {
				mFileList = listFiles("");
				// ver.txt is left out by listFiles and added here, so it is extracted last. A run
				// that stops early leaves no external ver.txt, because clearExternalFolders has
				// deleted it, so the next start copies everything again.
				mFileList.add("/ver.txt");
				// Old copies are removed after the list is built and before any file is written.
				clearExternalFolders(location);
			}
		}
	}
	
	/**
	 * Returns the number of files still waiting. It is 0 when no copy is needed or an I/O error
	 * occurred.
	 */
	public int getResFileCount(String location) {
		int rc = 0;
		try {
			initFileList(location);
			if (mFileList != null)
				rc = mFileList.size();
		}
		catch (FileNotFoundException fe) {
			Log.d(TAG, fe.toString());
		}
		catch (IOException e) {
			Log.d(TAG, e.toString());
		}
		
		return rc;
	}
	
	/**
	 * Each call extracts the first waiting file and returns its asset path. When the list is
	 * empty, the call resets the list to null and returns SUCCESS. Errors come back as
	 * "FileNotFoundException" or "IOException" and leave the rest of the list in place.
	 */
	public String unzipResFileOneByOne(String location) {
		String rc = Result.SUCCESS;
		try {
			initFileList(location);
			if (mFileList != null && !mFileList.isEmpty()) {
				String path = mFileList.remove(0);
				if (isLZMA(path))
					rc = extractLZMAFileNativeFromAssets(location, path);
				else
					rc = extractNormalFile(location, path);
			}
			else {
				// doClear runs only after a list was fully used up, not when no list was built.
				if (mFileList != null && mFileList.isEmpty()) {
					//解完资源后释放native层的内存
					doClear();
				}
				mFileList = null;
				rc = Result.SUCCESS;
			}
		}
		catch (FileNotFoundException fe) {
			Log.d(TAG, fe.toString());
			rc = "FileNotFoundException";
		}
		catch (IOException e) {
			Log.d(TAG, e.toString());
			rc = "IOException";
		}
		
		return rc;		
	}

	/**
	 * path starts with "/", so DIC + path opens "local/..." in the assets. Data is copied 1 KB at
	 * a time, and both streams are closed in finally.
	 */
	private String extractNormalFile(String location, String path)
			throws FileNotFoundException, IOException {
		AssetManager am = mContext.getAssets();
		File outFile = new File(location + "/" + path);
		File parentDir = outFile.getParentFile();
        if (parentDir != null) {
        	parentDir.mkdirs();
        } 
        InputStream in = am.open(DIC + path);
        OutputStream out = null;
        try {
        	out = new FileOutputStream(outFile);
        	byte[] buf = new byte[1024];
        	int len;
        	while ((len = in.read(buf)) > 0) {
        		out.write(buf, 0, len);
        	}
        } finally {
        	in.close();
        	if (out != null)
        		out.close();
        }
        return path;
	}
	
	/**
	 * Writes the .unity3d path but returns the original .lzma path, so the caller sees the asset
	 * name.
	 */
	private String extractLZMAFileNativeFromAssets(String location, String path)
			throws FileNotFoundException, IOException {
		// xxx.lzma is extracted to xxx.unity3d
		String targetPath = pathOfUnity3dFile(path);
		
		AssetManager am = mContext.getAssets();
		File outFile = new File(location + "/" + targetPath);
		
		File parentDir = outFile.getParentFile();
        if (parentDir != null) {  
        	parentDir.mkdirs();  
        } 
        
        if (!doExtractLZMAFileFromAssets(am, DIC + path, location + "/" + targetPath)) {
        	throw new IOException("Error in data stream");
        }
        
        return path;
	}
	
	/**
	 * HIDE_TOAST is posted in finally, so the per-file toast is cleared even after an error.
	 */
	public String copyAssetResouce(String oldLocation, String newLocation) {
		String rc = Result.SUCCESS;
        
		try {
			copyFolderOrFile(oldLocation, newLocation);
		}
		catch (FileNotFoundException fe) {
			Log.d(TAG, fe.toString());
			rc = "FileNotFoundException";
		}
		catch (IOException e) {
			Log.d(TAG, e.toString());
			rc = "IOException";
		}
		finally {
			mUIHandler.sendMessage(UIHandler.HIDE_TOAST, null);
		}
        
		return rc;
	}

	/**
	 * Each ver.txt holds a number and then a branch, separated by whitespace. A copy is made when
	 * the bundled number is nonzero and any of these holds: the external file is missing, the
	 * branches differ, the old number is not positive, or new > old. "12 main" against "11 main"
	 * copies. "12 main" against "12 main" does not. "12 beta" against "15 main" copies because the
	 * branches differ. If the bundled file cannot be read, the result is "Error" and nothing is
	 * copied.
	 */
	private boolean checkVerFile(String resPath) {
		boolean copyfiles = false;
		String newVer = getTextContent("/ver.txt");
		if ((!newVer.equals("Error")) && (!newVer.equals(""))) {
			String [] tokens = newVer.split("\\s");
			int newNumber = (tokens.length >= 1) ? Integer.parseInt(tokens[0]) : 0;
			String newBranch = (tokens.length >= 2) ? tokens[1] : "";
			
			if (newNumber != 0) {
				File pathDst = new File(resPath + "/ver.txt");
				if ((!pathDst.exists()) || (pathDst.isDirectory()))
					copyfiles = true;
				else {
					String oldVer = getExternalTextContent(pathDst);
					tokens = oldVer.split("\\s");
					// An old first token that is not all digits, including "Error" from a failed
					// read, counts as 0 and forces a copy.
					int oldNumber = (tokens.length >= 1 && tokens[0].matches("\\d+")) ? Integer.parseInt(tokens[0]) : 0;
					String oldBranch = (tokens.length >= 2) ? tokens[1] : "";
					
					if ((!oldBranch.equals(newBranch)) || (oldNumber <= 0) || (newNumber > oldNumber))
						copyfiles = true;
				}
			}
		}
		
		return copyfiles;
	}
	
	/**
	 * Any path containing "." is treated as a file and anything else as a directory. The result
	 * holds paths such as "/ui/a.png".
	 */
	private ArrayList<String> listFiles(String oldLocation) throws IOException {
		ArrayList<String> list = new ArrayList<String>();
		if (oldLocation.contains(".")) {
			if (!oldLocation.endsWith("ver.txt"))
				list.add(oldLocation);
		}
		else {
			String [] srcfiles = mContext.getResources().getAssets().list(DIC + oldLocation);
			for (int i = 0; i < srcfiles.length; i++) {            	
            	list.addAll(listFiles(oldLocation + "/" + srcfiles[i]));
            }
		}
        
        return list;
	}
	
	/**
	 * Uses the same dot rule. Directories are created top-down with mkdir, so each parent already
	 * exists. Unlike listFiles, this method copies ver.txt in traversal order.
	 */
	private void copyFolderOrFile(String oldLocation, String newLocation) throws IOException, FileNotFoundException {  
        if (oldLocation.contains(".")) {  
            mUIHandler.sendMessage(UIHandler.SHOW_TOAST, "Copy file: " + oldLocation);
            extractNormalFile(newLocation, oldLocation);
        }
        else {   
            String [] srcfiles = mContext.getResources().getAssets().list(DIC + oldLocation);             
            
            File pathDst = new File(newLocation + oldLocation); 
            if (!pathDst.exists())
            	pathDst.mkdir();

            for (int i = 0; i < srcfiles.length; i++) {            	
            	copyFolderOrFile(oldLocation + "/" + srcfiles[i], newLocation);
            }  

        }  
    }  
	
	/**
	 * Returns "Error" if the asset cannot be opened. The text is trimmed, unlike
	 * getExternalTextContent.
	 */
	private String getTextContent(String filename) {
		String rc = "";
		try {
			rc = getTextContent(mContext.getAssets().open(DIC + filename)).trim();
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			rc = "Error";
		}
		
		return rc;
	}
	
	public String getExternalTextContent(File filename) {
		String rc = "";
		try {
			rc = getTextContent(new FileInputStream(filename));
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			rc = "Error";
		}
		
		return rc;
	}
	
	/**
	 * Each 512-byte chunk is decoded on its own with the default charset. The stream is closed
	 * after a full read.
	 */
	private String getTextContent(InputStream is) {
		String rc = "";
		try {
			StringBuilder sb = new StringBuilder();  
		    byte[] bytes = new byte[512];  
		    int count;  
		    while ((count = is.read(bytes, 0, bytes.length)) > 0) { 
		    	sb.append(new String(bytes, 0, count));   
		    }
		    is.close();  
		    rc = sb.toString(); 
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			rc = "Error";
		}
		
		return rc;
	}
	
}
