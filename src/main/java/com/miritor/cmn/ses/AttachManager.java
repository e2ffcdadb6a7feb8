/*
 * Maps a server path of an attachment to a file under FdrManager.cacheRootDir, downloading it over
 * HTTP with a DefaultHttpClient when no file exists yet. getLocalPath keeps the server path under
 * the cache root and memoizes hits in cacheMap, while cacheMsgFile flattens the path to its last
 * segment under a msg folder. Both go through a downloadAttach overload, which streams the body
 * with copyAll and deletes the file when the copy does not finish, so a file found on disk is
 * taken as complete. The single instance shares cacheMap across its callers.
 */
package com.miritor.cmn.ses;

import android.net.http.AndroidHttpClient;

import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AttachManager {
	
    private static AttachManager instance=new AttachManager();
    public static AttachManager getInstance(){
        return instance;
    }
    private AttachManager(){}
    
    /**
     * Holds only successful lookups, so a path whose download failed is tried again on the next
     * call.
     */
    private Map<String, String> cacheMap=Collections.synchronizedMap(new HashMap<String, String>());
    
    /**
     * Returns the memoized path, else the file already on disk, else a fresh download. It returns
     * null when the path has a '..' segment or the download fails. For example "/img/a.png" with
     * root "/data/c" becomes "/data/c/img/a.png", because the path is appended to the root as is.
     */
    public String getLocalPath(String serverPath) {
    	String ret=cacheMap.get(serverPath);
    	if(ret==null){
    		// A '..' segment could climb out of cacheRootDir once the path is appended to it.
    		if(hasParentSegment(serverPath)) return null;
    		final String cacheRootDir=FdrManager.cacheRootDir;
    		String localPath=cacheRootDir+serverPath;
    		File file=new File(localPath);
    		if(file.exists()){
    			ret=localPath;
    		}
    		else{
    			ret=downloadAttach(serverPath);
    		}
    		
    		if(ret!=null) cacheMap.put(serverPath, ret);
    	}
        return ret;
    }
    
    /**
     * Returns "" rather than null for an empty input or a failed download.
     */
    public String cacheMsgFile(String serverPath) {
    	if(FdrUtil.isNullOrEmpty(serverPath)) return "";
		String localPath="";
    	final String cacheRootDir=FdrManager.cacheRootDir;
    	String cachePath=cacheRootDir+"/msg/"+serverPath.replaceAll("^.*/", "");
		File cacheFile=new File(cachePath);
		if(cacheFile.exists()){
			localPath=cachePath;
		}
		else{
			boolean r=downloadAttach(serverPath, cachePath);
			if(r){
				localPath=cachePath;
			}
		}
		// Checks the file on disk again before memoizing it.
		if(!FdrUtil.isNullOrEmpty(localPath) && cacheFile.exists()){
		    cacheMap.put(serverPath, localPath);
		}
        return localPath;
    }
    
    /**
     * Splits on both / and \ and matches only a whole '..' segment, so "a..b/c" passes while
     * "a/../c" does not.
     */
    private static boolean hasParentSegment(String path){
    	if(path==null) return false;
    	for(String segment : path.split("[/\\\\]")){
    		if("..".equals(segment)) return true;
    	}
    	return false;
    }
    
    /**
     * Uses serverPath both as the request URL and as the suffix of the local file path. Returns
     * that local path, or null on a rejected path, a non-200 status, a missing entity or any
     * exception.
     */
    private String downloadAttach(String serverPath){
    	if(hasParentSegment(serverPath)){
    		FdrUtil.log("downloadAttach: invalid path "+serverPath);
    		return null;
    	}
    	String url=serverPath;
        final HttpClient client=new DefaultHttpClient();
        final HttpGet getRequest=new HttpGet(url);
        
        try {
            HttpResponse response=client.execute(getRequest);
            final int statusCode=response.getStatusLine().getStatusCode();
            if(statusCode!=HttpStatus.SC_OK) {
                FdrUtil.log("downloadAttach: Error "+statusCode+" while retrieving bitmap from "+url);
                return null;
            }
            final HttpEntity entity=response.getEntity();
            if(entity==null) {
            	return null;
            }
            
        	FlushedInputStream fis=null;
        	FileOutputStream fos=null;
        	// Set only after the file is closed, so the inner finally can tell a complete copy
        	// from a partial one.
        	boolean done=false;
        	try {
        		
				final String cacheRootDir=FdrManager.cacheRootDir;
        		String localPath=cacheRootDir+serverPath;
        		FdrUtil.log("localPath="+localPath);
        		File file=new File(localPath);
        		File dir=file.getParentFile();
        		// Creates the folders along the server path under the cache root.
        		dir.mkdirs();

				fis=new FlushedInputStream(entity.getContent());
				fos=new FileOutputStream(file);
		        copyAll(fis, fos, entity.getContentLength());
		        FdrUtil.closeIO(fos);
		        done=true;
		        
        		// The inner finally still runs before this return, closing the streams and
        		// consuming the entity.
        		return localPath;
			} 
        	finally {
        		FdrUtil.closeIO(fis);
        		FdrUtil.closeIO(fos);
        		// A copy that failed partway leaves no file that getLocalPath would take as cached.
        		if(!done) new File(FdrManager.cacheRootDir+serverPath).delete();
				// Reads out what is left of the body so the underlying connection is released.
				entity.consumeContent();
			}
        } catch(IOException e){
	    	// Each failure aborts the request and falls through to the final return null.
	    	getRequest.abort();
	        FdrUtil.log("I/O error while retrieving bitmap from "+url, e);
	    } catch(IllegalStateException e){
	    	getRequest.abort();
	        FdrUtil.log("Incorrect URL: "+url);
	    } catch(Exception e){
	    	getRequest.abort();
	        FdrUtil.log("Error while retrieving bitmap from "+url, e);
	    } finally{
	        if(client instanceof AndroidHttpClient){
	        	((AndroidHttpClient)client).close();
	        }
	    }
    	return null;
    }
   

	/**
	 * Follows the same flow as the one-argument overload, but writes to the given localPath and
	 * reports success as a boolean.
	 */
	private boolean downloadAttach(String serverPath, String localPath){
		boolean r=false;
    	String url=serverPath;
    	FdrUtil.log(".downloadAttach : serverPath="+url);
        final HttpClient client=new DefaultHttpClient();
        final HttpGet getRequest=new HttpGet(url);
        
        try {
            HttpResponse response=client.execute(getRequest);
            final int statusCode=response.getStatusLine().getStatusCode();
            FdrUtil.log(".downloadAttach : statusCode="+statusCode);
            if(statusCode!=HttpStatus.SC_OK) {
                FdrUtil.log("downloadAttach: Error "+statusCode+" while retrieving bitmap from "+url);
                return false;
            }
            final HttpEntity entity=response.getEntity();
            if(entity==null) {
            	return false;
            }
            
        	FlushedInputStream fis=null;
        	FileOutputStream fos=null;
        	try {
				FdrUtil.log(".downloadAttach : localPath="+localPath);
        		File file=new File(localPath);
        		File dir=file.getParentFile();
        		dir.mkdirs();

				fis=new FlushedInputStream(entity.getContent());
				fos=new FileOutputStream(file);
		        copyAll(fis, fos, entity.getContentLength());
		        FdrUtil.closeIO(fos);
		        r=true;
			} 
        	finally {
        		FdrUtil.closeIO(fis);
        		FdrUtil.closeIO(fos);
        		// A copy that failed partway leaves no file that cacheMsgFile would take as cached.
        		if(!r) new File(localPath).delete();
				entity.consumeContent();
			}
        } catch(IOException e){
	    	getRequest.abort();
	        FdrUtil.log(".downloadAttach : I/O error while retrieving bitmap from "+url, e);
	    } catch(IllegalStateException e){
	    	getRequest.abort();
	        FdrUtil.log(".downloadAttach : Incorrect URL: "+url);
	    } catch(Exception e){
	    	getRequest.abort();
	        FdrUtil.log(".downloadAttach : Error while retrieving bitmap from "+url, e);
	    } finally{
	        if(client instanceof AndroidHttpClient){
	        	((AndroidHttpClient)client).close();
	        }
	    }
    	return r;
    }
    
	/** Copies the stream to its end; one that ends before the declared length was cut off. */
	static void copyAll(InputStream in, FileOutputStream out, long length) throws IOException {
		// Reads 1024-byte chunks until read returns -1. A negative length, which HttpEntity
		// reports when the size is unknown, disables the check. With a declared 5000 bytes, a
		// stream that ends at 3072 throws.
		byte buf[]=new byte[1024];
		int readLen=0;
		long total=0;
		while((readLen=in.read(buf))!=-1){
			out.write(buf, 0, readLen);
			total+=readLen;
		}
		// A connection closed before the declared length ends the stream early as well.
		if(total<length) throw new IOException("download cut off at "+total+" bytes");
	}

    /**
     * Wraps the response stream only to change how skip behaves.
     */
    static class FlushedInputStream extends FilterInputStream{

	    public FlushedInputStream(InputStream inputStream){
	        super(inputStream);
	    }
	

	    @Override
	    public long skip(long n) throws IOException {
	        // An underlying skip of 0 may mean a stalled stream rather than the end, so one byte
	        // is read to tell them apart. A result of -1 ends the loop early; otherwise that byte
	        // counts as skipped. Asking to skip 10 where the source skips 4 and then 0 reads one
	        // byte and goes on with the remaining 5.
	        long totalBytesSkipped=0L;
	        while(totalBytesSkipped<n){
	            long bytesSkipped=in.skip(n-totalBytesSkipped);
	            if(bytesSkipped==0L) {
	                  int b=read();
	                  if(b<0){
	                      break; 
	                  } else {
	                      bytesSkipped=1; 
	                  }
	            }
	            totalBytesSkipped+=bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}

	/**
	 * Rewrites only when a plain space is present, and then every whitespace character becomes
	 * %20. So "a b" gives "a%20b", and a tab is replaced only if the string also holds a space.
	 */
	public static String encodeIfNeed(String serverPath) {
		if(!FdrUtil.isNullOrEmpty(serverPath) && serverPath.indexOf(" ")!=-1){
			return serverPath.replaceAll("\\p{Space}", "%20");
		}
		return serverPath;
	}
	
}
