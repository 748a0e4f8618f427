/*
 * Keeps a disk-backed cache of web resources, keyed by protocol, host and path, with one shared
 * instance built when the class loads. The constructor loads a manifest holding two maps,
 * cacheEntries and requiredURLs, and prunes orphaned files and stale entries; a pre-pause hook
 * expires old items and saves the manifest. addURLToCache registers a download in
 * inProgressDownloads and runs doDownload on MarketingService.pool, which writes a randomly named
 * file, or records a redirect entry and follows it. Readers block in getFileURLForCachedDataForURL
 * until notifyAll signals that the download has finished. Every shared map is guarded by this
 * instance's monitor, and redirect chains are cut off at MAX_REDIRECTS.
 */
package com.welronix.marketingsauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Random;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URLCache
{
    /**
     * Name of the manifest inside the cache folder; deleteUnknownFiles adds it to its keep-list so
     * the manifest is never pruned.
     */
    private static final String CACHE_FILE_NAME = "cache.plist";
    /**
     * With redirectCount starting at 0, doDownload fails once the count reaches 16, and the
     * cache-side lookups stop after 15 hops.
     */
    private static final int MAX_REDIRECTS = 15;
    /**
     * Created eagerly, so the first use of the class reads the disk and registers a pause hook
     * with ConcreteApplication; that application object must already exist by then.
     */
    private static final URLCache sharedCache = new URLCache();

    private static String getCachedURLStringFromURL(URL url)
    {
    	return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }
    /**
     * Used only to generate cache file names.
     */
    private Random random;
    /**
     * Root map that is written to disk; it holds cacheEntries and requiredURLs by reference, so
     * changes to those maps are included in the next save.
     */
    private Map manifest;
    /**
     * Maps each key to an entry. A file entry has "file", "url", "date" and "headers"; a redirect
     * entry has "redir", "date" and "headers". "date" is refreshed on every lookup and drives
     * expiry.
     */
    private Map cacheEntries;
    /**
     * Used as a set, with each key mapped to itself; these keys and their redirect chains are
     * exempt from expiry.
     */
    private Map requiredURLs;
    
    /**
     * Set by every mutation; only the pause hook reads it, to decide whether to write the
     * manifest.
     */
    private boolean cacheDirty;
    
    /**
     * Maps a key to the download state shared by the worker and callers: "onComplete", "headers",
     * "url", "fileName", "file" and "canceled". While the key is present, readers keep waiting.
     */
    private Map<String,Map> inProgressDownloads;
    /**
     * Expiry age in seconds, measured from an entry's last "date".
     */
    private int expireInterval;
    
    private URLCache()
    {
    	random = new Random();
    	
    	// If nothing can be loaded, an empty manifest is used and both sub-maps are created below.
    	manifest = FileUtils.createDictionaryWithContentsOfFile(getCacheManifestFile());
    	if(manifest == null) 
    	{
    		manifest = new Hashtable();
    	}
    	else
    	{
    		// If either section has the wrong type, the cast throws and that field stays null; it
    		// is then replaced below with an empty map.
    		try
    		{
	    		cacheEntries = (Map)manifest.get("cacheEntries");
	    		requiredURLs = (Map)manifest.get("requiredURLs");
    		}
    		catch (ClassCastException e)
            {
                
            }
    	}
    		
    	if(this.cacheEntries == null)
        {
    		cacheEntries = new Hashtable();
    		// The new map is also put into the manifest so that saves include it.
    		manifest.put("cacheEntries", cacheEntries);
        }
        
    	if(this.requiredURLs == null)
        {
        	requiredURLs = new Hashtable();
        	manifest.put("requiredURLs", requiredURLs);
        }
    	
        // Not persisted. Partial files left by a download from an earlier run have no entry naming
        // them, so deleteUnknownFiles removes them.
        inProgressDownloads = new HashMap();
    	
    	// The order matters: unreferenced files are removed first, then entries whose files are
    	// gone. No lock is taken because no other thread can hold the instance yet.
    	deleteUnknownFiles();
        deleteMissingCacheEntries();
        
        // Default to 1 month, in seconds
        expireInterval = 60 * 60 * 24 * 31;
        
        // On each pause, expired entries and their files are removed first, so the save that
        // follows reflects the pruning.
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
        	public void run() {
	        	deleteExpiredItems();
	        	if (cacheDirty)
	        	{
	        		saveCacheManifest();
	        	}
        	}
        });
    }

    /**
     * Generates names like "i" plus a hex long until createNewFile atomically creates one that did
     * not exist, so a collision simply retries. The chosen name is returned through
     * outFileName[0]; the method returns null on an IOException.
     */
    private File createCacheFile(String[] outFileName)
    {
        File cacheFolder = getCacheFolder();
        File file;
        do
        {
            String fileName = "i" + Long.toHexString(random.nextLong());
            file = new File(cacheFolder, fileName);
            
            try
            {
                if(file.createNewFile())
                {
                    outFileName[0] = fileName;
                    break;
                }
            }
            catch(IOException e)
            {
                System.err.println("Error creating cache file: " + e);
                e.printStackTrace();
                return null;
            }
        }while(true);
        return file;
    }

    /**
     * Collects the file names referenced by file entries (redirect entries contribute none) and
     * deletes every other file in the cache folder.
     */
    private void deleteUnknownFiles()
    {
        File cacheFolder = getCacheFolder();
        
        File[] files = cacheFolder.listFiles();
        
        Set<String> knownFiles = new HashSet<String>(cacheEntries.size() + 1);
        
        Set<String> urlStrings = cacheEntries.keySet();
        Iterator<String> i = urlStrings.iterator();
        while(i.hasNext())
        {
            String urlString = i.next();
            Map cacheEntry = (Map)cacheEntries.get(urlString);
            String fileName = (String)cacheEntry.get("file");
            
            if(fileName != null) knownFiles.add(fileName);
        }
        knownFiles.add(CACHE_FILE_NAME);
        
        for(int a=0;a<files.length;a++)
        {
            File file = files[a];
            if(!knownFiles.contains(file.getName()))
            {
                file.delete();
            }
        }
    }

    // Downloads url into a new cache file, following redirects; the download state
    // is updated as the download progresses.
    private void doDownload(Map downloadState, URL url, int redirectCount)
    {
        // Connects with automatic redirects off. A Location header makes this key a redirect entry
        // and, unless the target is already cached or in progress, moves the same state to the
        // target key and recurses. Otherwise the body is streamed into a new cache file and
        // recorded as a file entry. Cancellation via "canceled" is checked before the file is
        // claimed, after each chunk, and before the entry is published.
        byte[] buffer = null;
        int bytesRead;
        OutputStream out = null;
        InputStream in = null;

    	// Computed from the URL of this hop; a recursive call computes the key of the target.
    	String cachedURLString = getCachedURLStringFromURL(url);

        try
        {
            Map<String,String> headers;
        	File file;
        	
            // Reached on the recursive call where redirectCount is 16; the catch below releases
            // the key and wakes waiters.
            if(redirectCount > MAX_REDIRECTS)
                throw new IOException("Max redirects exceeded");

            // This is a static HttpURLConnection setting, so it applies to every HTTP connection
            // the process opens afterwards.
            HttpURLConnection.setFollowRedirects(false);
            URLConnection connection = url.openConnection();
            
            connection.connect();
            
            // Keys are lowercased, so a "Location" header is found as "location".
            headers = getAllHeaderFields(connection);

            String hloc = headers.get("location");
            
            URL newURL = hloc != null? new URL(url, hloc): null;
            // Check for a redirect first, since we won't be downloading any data in this case
            if(newURL != null)
            {
                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection)connection).disconnect();
            	String redirString = newURL.toExternalForm();
                Map entry = new Hashtable();
                entry.put("redir", redirString);
                entry.put("date", new Date());
                entry.put("headers", headers);
                

            	String newURLString = getCachedURLStringFromURL(newURL);
                // Under the lock, the redirect entry is published and the source key is released.
                // If the target is already cached or downloading, waiters are woken and will
                // follow the "redir". Otherwise the same state map is registered under the target
                // key, so cancel requests and waiters see it.
                synchronized (this)
                {
                	cacheEntries.put(cachedURLString, entry);
                	cacheDirty = true;
                	inProgressDownloads.remove(cachedURLString);
                	if (cacheEntries.get(newURLString) != null || inProgressDownloads.get(newURLString) != null)
                	{
                		this.notifyAll();
                		
                		return;
                	}
                	inProgressDownloads.put(newURLString, downloadState);
                }
                // The same downloadState, including its onComplete list, is carried through, so
                // callbacks run once, after the last hop.
                doDownload(downloadState, newURL, redirectCount + 1);
                return;
            }
            synchronized (this)
            {
            	downloadState.put("headers", headers);
            	downloadState.put("url", url.toString());
            }

            String[] fileName = new String[1];
            // On a null file, removeURLFromCache removes the in-progress key, flags it canceled
            // and notifies waiters.
            file = createCacheFile(fileName);
            if(file == null)
            {
                System.out.println("Error creating cache file; canceling download of " + cachedURLString);
                
                removeURLFromCache(url);
                
                return;
            }
            synchronized (this) {
				// A cancel before this point leaves no fileName in the state, so this side deletes
				// the new file. Once fileName is stored, removeURLFromCache can find the partial
				// file and delete it itself.
				if(PropertyListFetcher.convertToBoolean(downloadState.get("canceled")))
				{
					file.delete();
					return;
				}
	            downloadState.put("fileName", fileName[0]);
	            downloadState.put("file", file);
			}            

            in = connection.getInputStream();

            if(in == null)
                throw new IOException("Unable to open stream for reading.  Did the operation time out?");

            out = new FileOutputStream(file);

            // Copies in 16 KB chunks. A cancel breaks the loop, and the block below then deletes
            // the partial file instead of recording it.
            buffer = new byte[16384];
            while((bytesRead = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
                synchronized (this)
                {
                	if(PropertyListFetcher.convertToBoolean(downloadState.get("canceled")))
                	{
                		break;
                	}
                }
            }
            // out is nulled after closing so the catch block does not close it again.
            out.close();
            in.close();
            out = null;
            
            // The cache entry is recorded while holding the lock.
            {
                // The entry is built outside the lock; only the removal of the key, the cancel
                // check and the publication happen under it.
                Map entry = new Hashtable();
                entry.put("file", fileName[0]);
                entry.put("url", url.toString());
                entry.put("date", new Date());
                entry.put("headers", headers);
            	synchronized (this)
            	{
            		inProgressDownloads.remove(cachedURLString);
	            	if (PropertyListFetcher.convertToBoolean(downloadState.get("canceled")))
	            	{
	            		file.delete();
	            	}
	            	else
	            	{
		            	cacheEntries.put(cachedURLString, entry);
		                cacheDirty =true;
	            	}
            		// Wakes the threads waiting in getFileURLForCachedDataForURL; they recheck
            		// their own key, because this wakes all waiters.
            		this.notifyAll();
            	}
            }

        }
        catch(IOException e)
        {
            // On failure no entry is written, so a later addURLToCache starts a fresh download.
            System.err.println("Caching failed for URL \"" + url + "\": " + e);
            e.printStackTrace();
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch(IOException f) {}
            }
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException f) {}
            }
            synchronized (this)
            {
	            inProgressDownloads.remove(cachedURLString);
            	this.notifyAll();
            }
            
            
            // If a file was already claimed, it is deleted so that no unreferenced partial file
            // remains.
            String fileName = (String)downloadState.get("fileName");
            if(fileName != null)
            {
                File cacheFolder = getCacheFolder();
                File file = new File(cacheFolder, fileName);
                file.delete();
            }
        }
    }

    /**
     * Follows "redir" entries from the key for up to 16 steps. It returns false at a missing
     * entry, a file entry or a malformed URL, and true if every step still redirects. A cycle
     * A→B→A therefore returns true after 16 hops.
     */
    private boolean redirectChainLoops(String cachedURLString)
    {
        synchronized (this)
        {
            String key = cachedURLString;
            for (int n = 0; n <= MAX_REDIRECTS; n++)
            {
                Map entry = (Map)cacheEntries.get(key);
                String redir = entry != null ? (String)entry.get("redir") : null;
                if (redir == null)
                    return false;
                try
                {
                    key = getCachedURLStringFromURL(new URL(redir));
                }
                catch (MalformedURLException e)
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reads indexed header fields until both the key and the value are null. Index 0 of an HTTP
     * response is the status line, which has a null key, so it is skipped without stopping the
     * loop. Keys are lowercased, and for repeated names the last value wins.
     */
    private Map<String,String> getAllHeaderFields(URLConnection connection)
    {
        boolean done = false;
        int i = 0;
        String key, value;
        Map<String,String> headers = new Hashtable<String,String>();
        while(!done)
        {
            key = connection.getHeaderFieldKey(i);
            value = connection.getHeaderField(i);
            if(key != null && value != null)
            {
                headers.put(key.toLowerCase(), value);
            }
            else if(key == null && value == null)
            {
                done = true;
            }
            i++;
        }
        return headers;
    }

    private File getCacheFolder()
    {
        // getCacheDir is the Android application cache directory; mkdirs runs on every call and
        // has no effect once the folder exists.
        File cacheFolder = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
        
        File taggedFolder = new File(cacheFolder, "CSCache");
        taggedFolder.mkdirs();

        return taggedFolder;
    }

    private File getCacheManifestFile()
    {
        return new File(getCacheFolder(), CACHE_FILE_NAME);
    }

    /**
     * retURLArray[0] is both input and output: each redirect rewrites it to the next target. redo
     * allows one retry after a stale entry is dropped. The result is a file: URL, or null.
     */
    private URL getFileURLForCachedDataForURL(URL[] retURLArray,
            boolean redo, boolean doDownload, int redirectCount, Map[] retHeaders)
    {
        URL fileURL = null;
        if (retURLArray == null || retURLArray.length==0)
        {
            throw new IllegalArgumentException("cachedDataForURL: url must be non-null and have length of at least 1");
        }
        
        // Counts redirect entries followed in the cache; at MAX_REDIRECTS the lookup gives up and
        // returns null.
        if (redirectCount >= MAX_REDIRECTS) {
            // Reached after 15 redirect entries have been followed in this lookup chain.
            System.out.println("cachedDataForURL: maximum redirects (" + redirectCount + ") exceeded (at " + retURLArray[0] + ")");
            return fileURL;
        }
        
        String cachedURLString = getCachedURLStringFromURL(retURLArray[0]);
        
        // If the URL is not cached, this registers and starts a download, so the wait loop below
        // has something to wait for.
        if (doDownload) {
            addURLToCache(retURLArray[0]);
        }
        
        // Wait for any download in progress, then look up the cache entry.
        Map cacheEntry = null;
        // Waits until the key leaves inProgressDownloads. The loop rechecks after each wake-up
        // because notifyAll fires for any key, and an interrupt also just re-enters the loop.
        synchronized (this) {
            if (doDownload)
            {
                Map downloadState = inProgressDownloads.get(cachedURLString);
                while (downloadState != null)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException e)
                    {            
                    }
                    downloadState = inProgressDownloads.get(cachedURLString);
                }
            }
            
            cacheEntry = (Map)cacheEntries.get(cachedURLString);
            if (cacheEntry != null) {
                // The stored entry map is changed in place; refreshing "date" on use resets its
                // expiry clock.
                cacheEntry.put("date", new Date());
                cacheDirty = true;
            }
        }

        String redirString = cacheEntry != null? (String)cacheEntry.get("redir"): null;
        if (redirString != null)
        {
            try
            {
            	retURLArray[0] = new URL(redirString);
                // A redirect is followed recursively with the count increased, and retURLArray[0]
                // then holds the redirect target.
                fileURL = getFileURLForCachedDataForURL(retURLArray, redo, doDownload, redirectCount + 1, retHeaders);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            
            // If the file was removed, and we don't have a file to download, then remove the redirect
            // so that the next time through, we'll try to download the original URL again
            if (fileURL == null)
            {
            	synchronized (this)
            	{
            		// The identity check removes the redirect only if it is still the entry this
            		// lookup read, so an entry replaced by a concurrent download survives.
            		if (cacheEntries.get(cachedURLString) == cacheEntry)
            		{
            			cacheEntries.remove(cachedURLString);
            			cacheDirty = true;
            		}
            	}
            }
        }
        else
        {
        	
        	// fileURL is set only if the file still exists, but the stored headers are returned
        	// even when it does not.
        	String fileName = cacheEntry != null ? (String)cacheEntry.get("file") : null;
            if(fileName != null)
            {
                File cacheFolder = getCacheFolder();
                File cacheFile = new File(cacheFolder, fileName);
                if (cacheFile.exists())
                {
                	try
					{
                		fileURL = cacheFile.toURI().toURL();
					}
					catch (MalformedURLException e)
					{
					}
                }
                Map headers = (Map) cacheEntry.get("headers");
                if (retHeaders != null && retHeaders.length > 0 && headers != null) {
					retHeaders[0] = headers;
				}
            }
            // Handles an entry whose file is missing, or a download that produced none. The stale
            // entry is dropped and the lookup retried once with redo false. For example, if a
            // cached file was deleted from disk, the retry with doDownload true starts a new
            // download and waits for it.
            if ((cacheEntry != null || doDownload) && fileURL == null && redo)
            {
            	synchronized (this)
            	{
            		if (cacheEntries.get(cachedURLString) == cacheEntry)
            		{
            			cacheEntries.remove(cachedURLString);
            			cacheDirty = true;
            		}
            	}
            	fileURL = getFileURLForCachedDataForURL(retURLArray, false, doDownload, redirectCount, retHeaders);
            }            
        }
        
        return fileURL;
    }

    public static URLCache getSharedCache()
    {
        return sharedCache;
    }

    /**
     * Writes the whole manifest, including both sub-maps, under the lock so that no other thread
     * changes them mid-write.
     */
    private void saveCacheManifest()
    {
    	synchronized (this) {
    		FileUtils.write((Hashtable)manifest, getCacheManifestFile(), true);
		}
    }

    /**
     * Adds a URL to the cache, and also marks the URL as not expirable.
     * Expirable URLs have a default expiry of one month since the last time the resource
     * was retrieved or used.
     */
    public void addRequiredURLToCache(URL urlToAdd)
    {
    	// The URL is queued for download first; its normalized key is then marked required, so
    	// every query variant shares that mark.
    	this.addURLToCache(urlToAdd);
    	String cachedURLKey = getCachedURLStringFromURL(urlToAdd);
    	
    	synchronized (this)
    	{
	    	this.requiredURLs.put(cachedURLKey, cachedURLKey);
	    	this.cacheDirty = true;
    	}
    }
    
    /*
     * Adds a URL to the cache.  It will be downloaded on a worker thread.
     */
    public void addURLToCache(URL urlToAdd)
    {
    	this.addURLToCache(urlToAdd, null);
    }
        
    /*
     * Adds a URL to the cache.  The completion may be called on a worker thread so care must be taken
     * around synchronization if this method is used.
     */
    public void addURLToCache(final URL urlToAdd, Runnable onFinishedRunnable)
    {
    	// A null URL is ignored, and its callback is never run.
    	if (urlToAdd == null)
    		return;
    	
    	final String cachedURLString = getCachedURLStringFromURL(urlToAdd);
    	boolean startDownload = false;
    	boolean cached = false;
    	boolean downloadInProgress = false;
    	Map cacheEntry;

    	// A single locked decision: already cached, already downloading (the callback is appended
    	// to that download's list), or new. A new download's state is registered before the lock
    	// is released, so two callers never start the same download.
    	synchronized (this)
    	{
			cacheEntry = (Map)cacheEntries.get(cachedURLString);
	  		cached = (cacheEntry != null);
    		Map downloadState = cached? null: inProgressDownloads.get(cachedURLString);
    		downloadInProgress = !cached && (downloadState != null);
    		
    		// Don't do a download if it's cached or there is one currently in progress
    		if (!cached && !downloadInProgress)
    		{
            	downloadState = new HashMap();
            	if (onFinishedRunnable != null)
            	{
                	List onCompleteList = new ArrayList();
                	onCompleteList.add(onFinishedRunnable);
                	downloadState.put("onComplete", onCompleteList);
            	}
            	inProgressDownloads.put(cachedURLString, downloadState);
        			
        		startDownload = true;
    		}
    		else if (downloadInProgress)
    		{
        		if (onFinishedRunnable != null) 
        		{
        			List onCompleteList = (List)downloadState.get("onComplete");
        			if (onCompleteList != null)
        			{
        				onCompleteList.add(onFinishedRunnable);
        			}
        			else
        			{
                   		onCompleteList = new ArrayList();
                   		onCompleteList.add(onFinishedRunnable);
                   		downloadState.put("onComplete", onCompleteList);
        			}
    			}
    		}
    	}

    	if (startDownload)
    	{
    		// The worker re-reads the state; null means removeURLFromCache cancelled the download
    		// before it began. Callbacks then run on this worker thread after doDownload returns,
    		// whether it succeeded, failed or was cancelled.
    		MarketingService.pool.execute(new Runnable() {
				public void run()
				{
					Map downloadState;

					synchronized (URLCache.this)
					{
						downloadState = inProgressDownloads.get(cachedURLString);
					}
					
					if (downloadState != null) {
						doDownload(downloadState, urlToAdd, 0);
						List onComplete = (List)downloadState.get("onComplete");
						if (onComplete != null) {
							Iterator i = onComplete.iterator();
							while (i.hasNext()) {
								Runnable r = (Runnable)i.next();
								r.run();
							}
						}
					}
				}
			});
    	}
        else if (cached)
        {
            // A cached redirect is followed by adding its target, which may start that download,
            // unless the chain loops. A malformed target drops the entry and re-adds the original
            // URL, which is now uncached and gets downloaded again.
            String redirURLString = (String)cacheEntry.get("redir");
            if(redirURLString != null && !redirectChainLoops(cachedURLString))
            {
                try
                {
                    URL redirURL = new URL(redirURLString);
                    this.addURLToCache(redirURL, onFinishedRunnable);
                }
                catch(MalformedURLException e)
                {
                    synchronized (this) {
						cacheEntries.remove(cachedURLString);
						cacheDirty = true;
					}
                    
                    this.addURLToCache(urlToAdd, onFinishedRunnable);
                }
            } 
            else
            {
                // File entries and looping chains complete at once, with the callback running on
                // the calling thread.
                if (onFinishedRunnable != null)
                	onFinishedRunnable.run();
            }
        }
    }

    /**
     * Returns true if any cached data exists for the specified URL. If the URL is currently redirected,
     * it follows the redirects to its final destination before checking for data for that URL.
     * On return, urlToCheck contains the URL stored with the final cache entry, or null if there is no entry.
     */
    public boolean cachedDataExistsForURL(URL[] urlToCheck)
    {
        // The walk stops at the first entry that has a file, so data counts as present only at the
        // end of a redirect chain.
        boolean dataExists = false;
        URL newURL = null;
        
        if (urlToCheck == null || urlToCheck.length==0)
            return dataExists;
        String cachedURLString = getCachedURLStringFromURL(urlToCheck[0]);

        Map cacheEntry = null;
        String fileName = null;

    	synchronized (this) {
            // Follows redir entries until it reaches one with a file or finds no entry, giving up
            // after MAX_REDIRECTS hops.
            int hops = 0;
            while (true)
            {
                // hops is incremented before each lookup, so at most 15 entries are examined; on
                // the 16th attempt the result becomes "no entry".
                if (++hops > MAX_REDIRECTS)
                {
                    cacheEntry = null;
                    break;
                }
                cacheEntry = (Map)cacheEntries.get(cachedURLString);
                if (cacheEntry == null)
                    break;
    	        fileName = (String)cacheEntry.get("file");
				if(fileName != null)
    	            break;
	            String newURLString = (String)cacheEntry.get("redir");
	            if (newURLString != null) {
	                try {
	                   	cachedURLString = getCachedURLStringFromURL(new URL(newURLString));
	                } catch (MalformedURLException e) {
	                    cachedURLString = null;
	                }
	            } else {
	                cachedURLString = null;
	            }
            }
            
            
	    	try {
	    		// Writes back the "url" stored in the final entry, or null when no entry was
	    		// found. A malformed stored URL returns false and leaves the array unchanged.
	    		urlToCheck[0] = cacheEntry != null ? new URL((String)cacheEntry.get("url")) : newURL;
	    	} catch (MalformedURLException e) {
	    		e.printStackTrace();
	    		return dataExists;
	    	}
    	}
        if(fileName != null)
            dataExists = true;
        
        return dataExists;
    }

    /**
     * Removes all required URLs stored.
     */
    public void clearRequiredURLs()
    {
    	synchronized (this)
    	{
    		// After this, every entry is subject to expiry the next time deleteExpiredItems runs.
    		this.requiredURLs.clear();
    	}
    }
    
    /**
     * Delete any cache items that have expired.  This method needs to pull in every
     * item's date.  It is unwise to call this frequently because it could introduce a lot
     * of overhead.
     */
    public void deleteExpiredItems()
    {
        // Works in two phases: under the lock it computes the live set and removes expired
        // entries, then it deletes their files outside the lock.
        List<String> deleteList = null;
        List<String> fileList = null;
        
    	synchronized (this) {
    		Set<String> liveURLS = new HashSet<String>();
    		
    		// Gather all the URLs that are live, i.e, are in the cache, files OR redirects
    		// that are tied to required URLs.
    		{
        		Set<String> aRequiredURLs = this.requiredURLs.keySet();
        		for (String rURL : aRequiredURLs) {
        			String url = rURL;
        			// The walk stops once it reaches a key it has already seen. This ends cycles,
        			// and also the walk at a file entry, a missing entry or a malformed redirect,
        			// where url stays unchanged. A required key with no entry is still marked
        			// live.
        			while (!liveURLS.contains(url)) {
        				liveURLS.add(url);
        				Map cacheEntry = (Map)cacheEntries.get(url);
        				String redirURL = cacheEntry != null? (String)cacheEntry.get("redir"): null;
        				try {
        					url = redirURL != null? getCachedURLStringFromURL(new URL(redirURL)): url;
        				} catch (MalformedURLException e) {
        					
        				}
        			}
        		}
    		}
    		
    		Set<String> cacheURLStrings = this.cacheEntries.keySet();
    		Iterator<String> i = cacheURLStrings.iterator();
    		String cacheURLString = null;
    		while(i.hasNext()) {
    			cacheURLString = i.next();
    			if (!liveURLS.contains(cacheURLString)) {
					Map cacheEntry = (Map) cacheEntries.get(cacheURLString);
					Date d = (Date) cacheEntry.get("date");
					// expireInterval is in seconds
					if ((System.currentTimeMillis() - d.getTime()) > expireInterval * 1000L) {
						if (deleteList == null) {
							deleteList = new ArrayList<String>();
						}
						deleteList.add(cacheURLString);
						String fileName = (String)cacheEntry.get("file");
	                    if(fileName != null)
	                    {
	                    	if (fileList == null) {
	                    		fileList = new ArrayList<String>();
	                    	}
	                   		fileList.add(fileName);
	                    }
	                }
			}
    		}
    		
    		// Removal happens after the key iteration finishes, since removing through the map
    		// while iterating its keySet is not allowed.
    		if (deleteList != null) {
    			i = deleteList.iterator();
    			while(i.hasNext()) {
    				this.cacheEntries.remove(i.next());
    			}
    			cacheDirty = true;
    		}
    	}
    	File cacheFolder = getCacheFolder();
		if (fileList != null) {
			Iterator<String> i = fileList.iterator();
			while (i.hasNext()) {
				String fileName = i.next();
				File file = new File(cacheFolder, fileName);
				if(!file.delete())
				{
					System.out.println("Error deleting expired cache item: " + file.getAbsolutePath());
				}
			}
		}
    }

    /**
     * Runs without the lock and is called only from the constructor here. Entries whose files are
     * gone are removed; redirect entries stay, and lookups clean those up later.
     */
    void deleteMissingCacheEntries()
    {
    	File cacheFolder = getCacheFolder();
    	
        List<String> names = null;
        Set<String> urlStrings = cacheEntries.keySet();
        Iterator<String> i = urlStrings.iterator();
        while(i.hasNext())
        {
            String urlString = i.next();
            Map cacheEntry = (Map)cacheEntries.get(urlString);
            String fileName = (String)cacheEntry.get("file");
            
            if(fileName != null)
            {
                File cacheFile = new File(cacheFolder, fileName);
                if(!cacheFile.exists())
                {
                	if (names == null) names = new ArrayList<String>();
                    names.add(urlString);
                }
            }
        }
        if (names != null) {
            i = names.iterator();
            while(i.hasNext()) {
            	this.cacheEntries.remove(i.next());
            }
            cacheDirty = true;
        }
    }
    
    public byte[] getCachedDataForURL(URL[] retURLArray)
    {
        // Downloads if needed, and does not return headers.
        return getCachedDataForURL(retURLArray, true, null);
    }

    /**
     * Returns the cached data for a specified URL. If doDownload is true, the URL is added to
     * the cache and any download in progress is waited for before the cache is read.
     * retURLArray must be non-null and have length of at least 1 since the original URL and potentially modified
     * (redirected) URL need to be returned.
     */
    public byte[] getCachedDataForURL(URL[] retURLArray, boolean doDownload, Map[] retHeaders)
    {
        // Lookups may redirect, wait for a download and retry once; FileUtils.read then loads the
        // whole file into memory.
        URL fileURL = getFileURLForCachedDataForURL(retURLArray, doDownload, retHeaders);
        if(fileURL != null)
        {
            return FileUtils.read(fileURL, null);
        }
        return null;
    }

    public Map getCachedHeadersForURL(URL url)
    {
        String cachedURLString = getCachedURLStringFromURL(url);

        Map cacheEntry;
        synchronized (this) {
            cacheEntry = (Map)cacheEntries.get(cachedURLString);
		}
        
        // Returns the map stored in the entry itself, so changes made by the caller show up in the
        // manifest.
        return (Map)cacheEntry.get("headers");
    }
    
    /**
     * Returns the URL that a cached URL has been redirected to in the cache table, or null
     * if the specified URL has not been redirected.  The file at the redirect may or may not
     * have been downloaded.
     */
    public URL getCachedRedirectForURL(URL url)
    {
        // Follows only one hop, so the result may itself be a redirect. A malformed stored target
        // yields null.
        URL newURL = null;
        String cachedURLString = getCachedURLStringFromURL(url);
        
        String newURLString = null;
        Map cacheEntry = null;
        synchronized (this) {
            cacheEntry = (Map)cacheEntries.get(cachedURLString);
		}
        // A URL with no cache entry has no redirect.
        newURLString = cacheEntry != null ? (String)cacheEntry.get("redir") : null;
        if(newURLString != null)
        {
          try
          {
              newURL = new URL(newURLString);
          }
          catch(MalformedURLException e)
          {
          }
        }
        return newURL;
    }

    public URL getFileURLForCachedDataForURL(URL[] retURLArray,
            boolean doDownload, Map[] headers)
    {
        // Starts with one retry allowed and a redirect count of 0.
        return getFileURLForCachedDataForURL(retURLArray, true, doDownload, 0, headers);
    }

    /**
     * Removes the URL from the required URLs so that it can expire again.
     */
    public void removeRequiredURLFromCache(URL urlToRemove)
    {
        // The entry and its file remain; the key simply becomes subject to expiry again.
        String cachedURLKey = getCachedURLStringFromURL(urlToRemove);
        synchronized (this) {
	    	this.requiredURLs.remove(cachedURLKey);
	        cacheDirty = true;
        }
    }
    
    public void removeURLFromCache(URL url)
    {
        // A cached key loses its entry and its file. Only the given key is removed, so any
        // redirect target is left untouched.
        String cachedURLString = getCachedURLStringFromURL(url);
        String fileName = null;
        Map cacheEntry = null;
        
        synchronized (this) {
            cacheEntry = (Map)cacheEntries.get(cachedURLString);
            if (cacheEntry == null) {
            	// A key that is still downloading is cancelled instead: its state is released and
            	// flagged, and its partial file, if one was claimed, is deleted here; doDownload
            	// notices the flag at its next check.
            	Map downloadState = inProgressDownloads.get(cachedURLString);
            	if (downloadState != null) {
        			inProgressDownloads.remove(cachedURLString);
            		downloadState.put("canceled", true);
            		fileName = (String) downloadState.get("fileName");
            		// Wakes waiters so that they stop waiting on the released key; they then find
            		// no entry for it.
            		this.notifyAll();
            	}
            }
            else {
            	cacheEntries.remove(cachedURLString);
            	cacheDirty = true;
            }
        }
        
        if (fileName == null) {
        	fileName = (String)((cacheEntry != null)? cacheEntry.get("file"): null);
       	}
        
       	if(fileName != null)
        {
            File cacheFolder = getCacheFolder();
            File cacheFile = new File(cacheFolder, fileName);
            cacheFile.delete();
        }
    }
    
    public void setExpireInterval(int seconds) {
    	// Takes effect at the next deleteExpiredItems run, including entries that are already
    	// cached.
    	expireInterval = seconds;
    }
}
