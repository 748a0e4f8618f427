/*
 * Reports app sessions to a marketing server and keeps the ad configuration that the server
 * returns. initialize runs once. It counts the launch, builds query parameters from standard app
 * and device values merged with the caller's values, and registers lifecycle hooks. It then uses
 * the shared pool to copy bundled defaults to the cache if needed and to post a session-start
 * request. The reply is a flag byte followed by chunks framed by length and ID; it becomes the
 * live config plus one plist per ad set, and both are cached in the app's cache directory. A
 * main-thread Handler then schedules repeated midpoint reports that post ad set IDs and fill
 * counts and may refresh ad sets, and shutdown sends an end report with a bounded wait. Session
 * time builds up across pauses in preferences, and a nested counter persists ad impression counts
 * and logs them to Flurry in batches.
 */
package com.welronix.marketingsauron;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.welronix.marketingsauron.ads.AdNetworkChooser;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Every member is static. Most paths read parameters, appID and the chosen store that initialize
 * sets, and a second initialize call throws.
 */
public class MarketingService {

    /**
     * Each endpoint getter falls back to this base when the MarketingServerURL preference is
     * absent. The getters append "versions/" right after it, so the base must end with a slash.
     */
    public static final String URL_BASE = "https://ads.vendor.example/";
    /** The setting that names the marketing server's address in place of URL_BASE. */
    public static final String SERVER_URL_KEY = "MarketingServerURL";
    /**
     * Used whenever no server version is stored. updateServerVersionNumber replaces the stored
     * value when the server answers with a version error.
     */
    private static final String DEFAULT_SERVER_VERSION = "1.2.1";
    private static final String SERVER_VERSION_KEY = "serverVersionKey";
    /**
     * Preference key for the ID of the last accepted config. Midpoint and end reports send it as
     * appConfigID.
     */
    private static final String APP_CONFIG_ID_KEY = "appConfigurationIDKey";
    
    /**
     * logV compares ordinals, so VERBOSE must stay declared after SILENT for verbose logging to be
     * the higher level.
     */
    static enum LogLevel {
    	SILENT,
    	VERBOSE
    }

    /**
     * Each constant carries the store name sent as the "store" parameter and an identifier for
     * this app that the no-argument openStore uses. Two constants call getPackageName while the
     * enum initializes, so the application object must exist when the enum is first touched.
     */
    public static enum StoreType {
        GOOGLE ("google",getPackageName()) {
            @Override
            public void openStore(String identifier)
            {
                // Uses the platform's market URI scheme with the identifier as its id query value.
                ConcreteApplication.getConcreteApplication().gotoURL("market://details?id=" + identifier);
            }
        },
        /**
         * Built with a null identifier, so the no-argument openStore passes null until
         * setMyIdentifier supplies one.
         */
        BARNES_AND_NOBLE ("bn",null) {
            @Override
            public void openStore(String identifier)
            {
            	// The identifier is passed through a static field on the helper activity rather
            	// than as an intent extra, so it is set before the activity starts.
            	BNStoreHelperActivity.EAN = identifier;
            	ConcreteApplication app = ConcreteApplication.getConcreteApplication();
                Intent it =  new Intent(app,BNStoreHelperActivity.class);
                app.startActivity(it);
            }
        },
        AMAZON ("amazon", getPackageName()) {
            @Override
            public void openStore(String identifier)
            {
                // Opens a web URL with the identifier as its p query value.
                ConcreteApplication.getConcreteApplication().gotoURL("http://www.amazon.com/gp/mas/dl/android?p=" + identifier);
            }
        };
        StoreType(String name, String myIdentifier) {
            this.name = name;
            this.myIdentifier = myIdentifier;
        }

        private String name;
        private String myIdentifier;
        public abstract void openStore(String identifier);
        public void openStore()
        {
            openStore(myIdentifier);
        }
        public String getStoreName() { return name; }
        public String getMyIdentifier() { return myIdentifier; }
        /**
         * Changes state on a shared enum constant, so the new identifier applies process-wide to
         * every later openStore call.
         */
        public void setMyIdentifier(String identifier) { this.myIdentifier = identifier; }
    };
    
    /**
     * Names each standard parameter. getValueForStandardKey supplies the value and STANDARD_KEYS
     * the query key. The key strings do not follow the constant names: AppKey sends "appID" with
     * the caller's app ID, while AppIDKey sends "buildID" with the package name.
     */
    static enum StandardKeyID {
        // Do not change the order; getKeyString indexes STANDARD_KEYS by ordinal.
        AppKey,
        VersionKey,
        AppIDKey,
        PlatformKey,
        DeviceTypeKey,
        ScreenSizeKey,
        ScreenWidthKey,
        ScreenHeightKey,
        UserIdKey,
        AppLaunchesKey,
        LanguageKey,
        StoreKey,
        TotalSessionTimeKey,
        RatedKey;
        
        /**
         * For example, StoreKey has ordinal 11, which gives STANDARD_KEYS[11], "store".
         */
        public String getKeyString() { return STANDARD_KEYS[ordinal()]; }
    };
    
    /**
     * These strings match entries of STANDARD_KEYS. Using one as a key in initialize's
     * additionalParameters therefore replaces the standard value for that key instead of adding a
     * second one.
     */
    public static final String PLATFORM_KEY = "platform";
    public static final String DEVICE_TYPE_KEY = "deviceType";
    public static final String SCREEN_WIDTH_KEY = "screenWidth";
    public static final String SCREEN_HEIGHT_KEY = "screenHeight";
    public static final String USER_ID_KEY = "userID";
    public static final String APP_LAUNCHES_KEY = "appLaunches";
    public static final String LANGUAGE_KEY = "lang";
    public static final String SCREEN_SIZE_KEY = "screenSize";
    public static final String APP_ID_KEY = "appID";
    public static final String BUILD_ID_KEY = "buildID";
    public static final String STORE_KEY = "store";
    public static final String VERSION_KEY = "version";
    public static final String TOTAL_SESSION_TIME_KEY = "totalSessionTime";
    public static final String RATED_KEY = "rated";
    /**
     * Posted on the UI thread once a session-start reply has been parsed into a config.
     */
    public static final String CONFIGURATION_LOADED_NOTIFICATION = "CSMarketingConfigurationLoadedNotification";
    /**
     * Stays non-null after initialize, and that is what makes a second initialize call throw.
     */
    private static String appID;
    /**
     * When null, configs and report bodies are plain. Otherwise the MD5 digest of its UTF-8 bytes
     * is the AES key for both directions.
     */
    private static String encryptionKey;
    /**
     * Unmodifiable once initialize finishes; forms the query string of the session-start and
     * refresh-config requests.
     */
    private static Map<String,String> parameters;
    /**
     * Root of the last config parsed from a session-start reply. getCachedConfig returns it ahead
     * of any disk copy.
     */
    private static Map marketingServiceConfig;
    private static int appLaunchCount;
    private static Map<Integer, Integer> adsFilledCounts;
    /**
     * Lets logAdImpressionCountsToFlurry register its lifecycle hooks only once per process.
     */
    private static boolean counterRegisteredForFlurry;
    /**
     * Maps an ad set ID to its plist. Session start and a cache load replace it as a whole, while
     * midpoint replies replace single entries. Readers and writers use the class lock.
     */
    private static Map<Integer, PropertyList> publishedAdSetPlists;
    /**
     * Created lazily on the main thread so the Handler binds to the main looper.
     */
    private static Handler timerScheduler;
    private static final int DEFAULT_MIDPOINT_SECONDS = 300; // log midpoint every 5 minutes  
    private static final long SESSION_END_WAIT_MILLIS = 3000; // the most that ending a session waits for its report
    /**
     * Milliseconds summed over earlier runs and persisted at each pause. getTotalSessionTime adds
     * the time since currentSessionStart.
     */
    private static long totalSessionTime = 0;
    /**
     * Value of SystemClock.uptimeMillis at the latest resume or at initialize.
     */
    private static long currentSessionStart = 0;
    private static final String PREFERENCES_STORE = "CSMarketing:";
    public static final String RATED_CHANGED_NOTIFICATION = "CSMarketingRatedChangedNotification";
    /**
     * Holds the version name current when the user rated. checkRated compares it with the running
     * version.
     */
    private static final String LAST_RATED_VERSION_KEY = PREFERENCES_STORE + "lastRatedVersion";
    private static boolean rated;
    /**
     * Default SILENT makes logV print nothing. Only code in this package can name LogLevel to pass
     * to setLogLevel.
     */
    private static LogLevel logLevel = LogLevel.SILENT;
    
    /**
     * success tells whether the data carried chunks, and appConfigID is the ID of the first chunk.
     * A failed server reply gives false and 0.
     */
    private static class URLParseResponse {
        boolean success;
        int appConfigID;
        public URLParseResponse(boolean success, int appConfigID)
        {
            this.success = success;
            this.appConfigID = appConfigID;
        }
    }

    /**
     * Runs the session-start load in initialize. It is public, so other code can submit work to
     * the same pool.
     */
    public final static ExecutorService pool = Executors.newCachedThreadPool();
	private static StringFetcher stringFetcher;
	private static Runnable rateAppRunnable;
	private static Runnable feedbackRunnable;
	private static boolean overrideFeedback;
	/**
	 * Either the store passed to initialize or the one autoselectStoreType picks from the device
	 * name.
	 */
	private static StoreType myStore;
	
	/**
	 * Indexed by StandardKeyID ordinal, so the 14 entries must stay in the same order as the 14
	 * enum constants.
	 */
	private static String[] STANDARD_KEYS = new String[] {
			"appID",
			"version",
			"buildID",
			"platform",
			"deviceType",
			"screenSize",
			"screenWidth",
			"screenHeight",
			"userID",
			"appLaunches",
			"lang",
			"store",
			"totalSessionTime",
			"rated"
	};
	
	/**
	 * A single shared instance, so that setupMidpointReporting can cancel a pending post with
	 * removeCallbacks before posting again.
	 */
	private static Runnable doMidpointReporting = new Runnable()
	{
		public void run()
		{
			doMidpointReporting();
		}
	};
	
	/**
	 * Returns only the live config, which is null until a session start succeeds. getCachedConfig
	 * falls back to the disk copy instead.
	 */
	public static Map getConfig() {
		return marketingServiceConfig;
	}
    
    // Server responses start with a byte flagging success; bundled files have no such byte.
    // Each chunk after that is a four byte length, a four byte ID and the plist data.
    // The first chunk's ID is the app config ID. A failed server response is stored under ID 0.
    private static URLParseResponse callURLOrLoadFileAndParse(URL url, InputStream fileStream, Map<Integer, byte[]> dataMap) throws IOException {
    	
        // Reads from the network when a URL is given and from the bundled stream otherwise.
        InputStream in = null;
        if( url != null )
        	in = url.openStream(); 
        else
        	in = fileStream;
        
        // The filled length comes back through the one-element array, and parsing is bounded by
        // that length rather than by data.length.
        int[] outLength = new int[1];
        byte[] data = FileUtils.readAllFromStream(in, outLength, 0);
        int length = outLength[0];
        if( data != null ) {
	        // Bundled data has no flag byte. Server data counts as a success only when its first
	        // byte is 1.
	        if( url == null || data[0] == 1 ) {
	        	int start = url == null ? 0 : 1;
	        	URLParseResponse response = null;
		        // Chunks are walked header by header. For example, a chunk at offset 1 with size
		        // 100 spans bytes 1 to 108, so the next one starts at 109.
		        for( int i = start; i < length; ) {
		            // Throws IOException on a short header or a size running past the end, so
		            // malformed data aborts before arraycopy over-reads.
		            int size = readChunkSize(data, i, length);
		            int setID = getInt(data, i+4);
		            byte[] subData = new byte[size];
		            System.arraycopy(data, i+8, subData, 0, size);
		            dataMap.put(new Integer(setID), subData);
		            // Only the first chunk can start at offset 0 or 1, because every later chunk
		            // starts at least 8 bytes further on. Its ID becomes appConfigID. With no
		            // chunk at all, response stays null and null is returned.
		            if( i == 1 || i == 0 )
		            	response = new URLParseResponse(true, setID);
		            i += size + 8;
		        }
		        return response;
	        }
	        // Everything after the flag byte is kept under ID 0. handleSessionStartResponse later
	        // parses it as a plist holding an "error" string.
	        byte[] message = new byte[length-1];
	        System.arraycopy(data, 1, message, 0, length-1);
	        dataMap.put(new Integer(0), message);
        }
        return new URLParseResponse(false, 0);
    }

    /**
     * With the default base and server version 1.2.1, this gives the base plus
     * "versions/1.2.1/sessionStart.php?". The trailing '?' keeps getURLByAppendingParameters from
     * adding another one, and lets midpoint and end reports append "appConfigID=" directly.
     */
    private final static String getSessionStartURL() {
        return Preferences.getSharedPreferences().getString(SERVER_URL_KEY, URL_BASE) + "versions/" + getServerVersionString() + "/sessionStart.php?";
    }
    
    private final static String getSessionMidpointURL() {
        return Preferences.getSharedPreferences().getString(SERVER_URL_KEY, URL_BASE) + "versions/" + getServerVersionString() + "/sessionMidpoint.php?";
    }
    
    private final static String getSessionEndURL() {
        return Preferences.getSharedPreferences().getString(SERVER_URL_KEY, URL_BASE) + "versions/" + getServerVersionString() + "/sessionEnd.php?";
    }

    private final static String getRefreshConfigURL() {
        return Preferences.getSharedPreferences().getString(SERVER_URL_KEY, URL_BASE) + "versions/" + getServerVersionString() + "/refreshConfig.php?";
    }
    
    /**
     * Stored server version, or the default when none has been stored yet.
     */
    private final static String getServerVersionString() {
        String version = Preferences.getSharedPreferences().getString(SERVER_VERSION_KEY);
        if( version == null )
            version = DEFAULT_SERVER_VERSION;
        return version;
    }

    // Inserts the provided parameters into the base URL.
    public static URL getURLByAppendingParameters(Map<String,String> params, String URLBase)
    {
        URL retURL = null;
        StringBuffer newURL = new StringBuffer(URLBase);
        // Adds the '?' separator unless the base already ends with it.
        if( URLBase.length() > 0 ) {
            char lastChar = URLBase.charAt(URLBase.length()-1);
            if( lastChar != '?' )
                newURL.append('?');
        }
        
        // Map iteration order decides the order of pairs. With a HashMap, that order is not fixed.
        for( String key : params.keySet() ) {
            String value = params.get(key);
            appendParameterKey(key, value, newURL);
        }
        // Trims the separator left by the last pair. For example, base "x.php?" with {a:"1", b:""}
        // gives "x.php?a=1&", then "x.php?a=1", because the empty b is skipped. With no pairs the
        // lone '?' is removed.
        if( newURL.length() > 0 ) {
            char lastChar = newURL.charAt(newURL.length()-1);
            if( lastChar == '&' || lastChar == '?' )
                newURL.deleteCharAt(newURL.length()-1);
        }
            
        // A malformed result is printed and null is returned.
        try {
            retURL = new URL(newURL.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        return retURL;
    }

    /**
     * Pairs with an empty key or an empty value are left out. Both parts are percent-encoded with
     * Uri.encode.
     */
    private static void appendParameterKey(String key, String value, StringBuffer newURL) {
        if( key.length() > 0 && value.length() > 0 ) {
            newURL.append(Uri.encode(key));
            newURL.append("=");
            newURL.append(Uri.encode(value));
            newURL.append("&");
        }

    }
    /**
     * Builds a form body such as "adSet[]=3&adSet[]=7&adConfigFillCount[12]=2". With no ad sets,
     * the body starts at "&adConfigFillCount". It holds the class lock, which is also what the
     * static synchronized fill-count methods lock, so the maps do not change mid-build.
     */
    private static byte[] getPostDataFromReporting() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        
        synchronized( MarketingService.class ) {
        for( Integer adSetID : publishedAdSetPlists.keySet() ) {
            if( first ) {
                builder.append("adSet[]=" + adSetID);
                first = false;
            }
            else
                builder.append("&adSet[]=" + adSetID);
        }
        
        for( Integer adConfigID : adsFilledCounts.keySet() ) {
            Integer count = adsFilledCounts.get(adConfigID);
            builder.append("&adConfigFillCount[" + adConfigID + "]=" + String.valueOf(count));
        }
        }
        
        try {
            // Uses the platform default charset.
            byte[] retVal = builder.toString().getBytes();
            // Derives a 16-byte key from the MD5 digest of the UTF-8 key, then encrypts with
            // AES/ECB/PKCS5Padding. The server must decrypt with the same derivation.
            if( encryptionKey != null ) {
                MessageDigest md;
                md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(encryptionKey.getBytes("UTF-8"));
                SecretKeySpec skc = new SecretKeySpec(digest, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skc);
                retVal = cipher.doFinal(retVal);
                return retVal;
            }
            else
                return retVal;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Reached only when one of the caught exceptions occurs; the caller then gets null.
        return null;
    }
    
    /**
     * Reverses the server's encoding: the same MD5-derived AES key with no padding, then gunzip.
     * The length must be a multiple of 16, and the GZIPInputStream constructor reads the gzip
     * header. Any failure in these steps returns null.
     */
    private static GZIPInputStream decryptData(byte[] data, int length, String key) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skc = new SecretKeySpec(digest, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skc);
            byte[] bytes = cipher.doFinal(data, 0, length);
            return new GZIPInputStream(new ByteArrayInputStream(bytes));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on a new thread. It posts the report with the stored config ID. A reply flagged 1
     * carries ad set chunks that replace map entries and cache files. Any other flag carries an
     * error plist: a version error updates the server version, and in every case the config is
     * refreshed through the session-start handler.
     */
    private static void doMidpointReporting() {
        Thread t = new Thread() {
            public void run() {
                // Set false only on the refresh branch, because handleSessionStartResponse
                // schedules the next report itself there.
                boolean hadResponse = true;
                String url = getSessionMidpointURL();
                url += "appConfigID=" + getConfigID();
                
                try {
                    InputStream in = doReporting(url, true);
                    int[] outLength = new int[1];
                    byte[] data = FileUtils.readAllFromStream(in, outLength, 0);
                    int length = outLength[0];
                    if( data != null ) {
                            // Same framing as callURLOrLoadFileAndParse, but each chunk is turned
                            // into a plist straight away.
                            if( data[0] == 1 ) {
                                for( int i = 1; i < length; ) {
                                    int size = readChunkSize(data, i, length);
                                    i+=4;
                                    int setID = getInt(data, i);
                                    i+=4;
                                    byte[] pData = new byte[size];
                                    System.arraycopy(data, i, pData, 0, size);
                                    PropertyList setPlist = new PropertyList(pData, size, false);
                                    synchronized( MarketingService.class ) {
                                        publishedAdSetPlists.put(new Integer(setID), setPlist);
                                    }
                                    i+=size;
                                    // Written to the CSSet file name that getCachedConfig reads
                                    // back for an ad point with the same ID on a later launch.
                                    FileUtils.write(getCachePlistFile(setID), pData, 0, size);
                                }
                            } else {
                                byte[] message = new byte[outLength[0]-1];
                                System.arraycopy(data, 1, message, 0, length-1);
                                PropertyList plist = new PropertyList(message, message.length, false);
                                Map dict = (Map)plist.getRootObject();
                                String errString = (String)dict.get("error");
                                // Builds "1.2." plus the last character of the error. For example,
                                // an error ending in 3 stores "1.2.3".
                                if( errString != null && errString.startsWith("version: ") ) {
                                    updateServerVersionNumber("1.2."+errString.substring(errString.length()-1));
                                }
                                URL fullURL = getURLByAppendingParameters(parameters, getRefreshConfigURL());
                                Map<Integer, byte[]> dataMap = new HashMap<Integer, byte[]>();
                                handleSessionStartResponse(dataMap, callURLOrLoadFileAndParse(fullURL, null, dataMap), fullURL);
                                // the refreshed config schedules the next report itself
                                hadResponse = false;
                            }
                    }
                    // Counts were just reported, so every known config ID goes back to zero.
                    clearAdsFilled(getCachedConfig());
                    in.close();
                } catch (Exception e) {
                	logV("Error during midpoint session reporting. " + e);
                    e.printStackTrace();
                }
                if( hadResponse )
                    configureMidpointReporting();
            }
        };
        t.start();
    }

    /**
     * Posts onto the UI thread so the Handler is created on the main looper. removeCallbacks keeps
     * at most one report pending. For example, 300 seconds gives a delay of 300000 ms. The
     * multiplication is int arithmetic, so values above 2147483 seconds wrap.
     */
    private static void setupMidpointReporting(final int seconds) {
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( timerScheduler == null ) {
                	timerScheduler = new Handler();
                	timerScheduler.postDelayed( doMidpointReporting, seconds*1000);
                }
                else {
                	timerScheduler.removeCallbacks(doMidpointReporting);
                	timerScheduler.postDelayed( doMidpointReporting, seconds*1000);
                }
            }
        });
    }

    /**
     * Runs from the shutdown hook. It posts the end report and ignores the reply. The caller
     * blocks until the post finishes or the wait bound passes, and an interrupt ends the wait
     * early.
     */
    private static void endingSessionReporting() {
        Thread t = new Thread() {
            public void run() {
                String url = getSessionEndURL();
                url += "appConfigID=" + getConfigID();
                try {
                    doReporting(url, false);
                } catch (Exception e) {
                    logV("Error during ending session reporting. " + e);
                }
            }
        };
        t.start();
        // The process ends with the shutdown: the report gets a bounded wait to reach the server.
        try {
            t.join(SESSION_END_WAIT_MILLIS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Uses a new client for each call. The reply body is read fully into memory before the
     * connection manager shuts down in finally, so the returned stream stays readable afterwards.
     * When getInput is false the body is discarded.
     */
    private static InputStream doReporting(String url, boolean getInput) throws ClientProtocolException,
            IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        byte[] data = getPostDataFromReporting();
        ByteArrayEntity bae = new ByteArrayEntity(data);
        httpPost.setEntity(bae);
        try {
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
            if( getInput )
                return new ByteArrayInputStream(body);
            else
                return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Folds the running session into the total and persists it. For example, a total of 60000 ms,
     * a resume at uptime 10000 and a pause at 70000 save 120000.
     */
    private static void pauseSession() {
        totalSessionTime = getTotalSessionTime();
        Preferences.getSharedPreferences().set(PREFERENCES_STORE + StandardKeyID.TotalSessionTimeKey.getKeyString(), totalSessionTime);
        Preferences.getSharedPreferences().savePreferences();
    }

    /**
     * Uses uptimeMillis, which does not advance in deep sleep, so sleep time is not counted.
     */
    private static void resumeSession() {
        currentSessionStart = SystemClock.uptimeMillis();
    }
    
    /**
     * Persists right away, so midpoint and end reports use this ID even after a restart.
     */
    private static void setConfigID(int id) {
        Preferences.getSharedPreferences().set(APP_CONFIG_ID_KEY, id);
        Preferences.getSharedPreferences().savePreferences();
    }

    private static int getConfigID() {
        return Preferences.getSharedPreferences().getInt(APP_CONFIG_ID_KEY);
    }

    public static void setLoadSampleAds(boolean loadSamplesAds) {
    }
    
    public static boolean shouldLoadSampleAds() {
        return false;
    }
    
    /**
     * Static synchronized, so it holds the class lock. Expects adPoints to map each ad point to a
     * map whose "configs" map has numeric string keys. For example, keys "12" and "15" give {12:0,
     * 15:0}. A missing entry or a non-numeric key throws partway through.
     */
    private static synchronized void clearAdsFilled(Map config) {
        adsFilledCounts = new HashMap<Integer, Integer>();
        for( Object key : ((Map)config.get("adPoints")).keySet() ) {
            for( String idKey : (Set<String>)((Map)((Map)((Map)config.get("adPoints")).get(key)).get("configs")).keySet() ) {
                int countedID = Integer.parseInt(idKey);
                adsFilledCounts.put(countedID, 0);
            }
        }
    }

	/**
	 * Registers only once. logRunnable runs right away and again before each start, and a stop
	 * hook marks the time. Counts are logged only when shouldLog allows it, that is, at least 10
	 * seconds after the last start or stop mark.
	 */
	public static void logAdImpressionCountsToFlurry()
	{
		if (!counterRegisteredForFlurry) {
			counterRegisteredForFlurry = true;
			Runnable logRunnable = new Runnable()
			{
				public void run()
				{
					try{
						if (adImpressionCounter.shouldLog()) {
							Hashtable counts = adImpressionCounter.counts;
							for (AdPoint.AdDisplayType type : adImpressionCounter.adOrders.keySet()) {
								List<String> keys = new ArrayList<String>(adImpressionCounter.adOrders.get(type));
                                int suffix = 1;
								while (!keys.isEmpty()) {
									Hashtable<String, String> paramsHash = new Hashtable<String, String>();
									// Sends at most ten keys per event, numbering the events per
									// display type. For example, 23 keys give events 1 and 2 with
									// ten keys each and event 3 with three.
									for (int i = 0, keyCount = Math.min(10, keys.size()); i < keyCount; i += 1) {
										String key = keys.remove(0);
										paramsHash.put(key, String.valueOf(counts.get(key)));
									}
									FlurryInterface.logFlurryEvent(type.name() + " Ad Impression Count " + suffix++, paramsHash);
								}
							}
							// Zeroes and saves the counts after logging, so the same impressions
							// are not logged twice.
							adImpressionCounter.reset();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Outside the try, so the time mark moves on even when logging failed.
					adImpressionCounter.resetCounter();
				}
			};
			ConcreteApplication.getConcreteApplication().runBeforeStart(logRunnable);
            logRunnable.run();
			ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
				public void run()
				{
					adImpressionCounter.resetCounter();
				}
			});
		}
	}

    /**
     * The order of steps matters. checkRated, store selection, appID and the launch count must all
     * be set before standardParametersExcluding reads them for the rated, store, appID and
     * appLaunches values.
     */
    @SuppressWarnings("unchecked")
	public static void initialize(String appID,
            String encryptionKey,
            Map<String, String> additionalParameters,
            StoreType myStore,
            final String defaultAppConfigFile)
    {
    	
        if (appID == null) {
            throw new NullPointerException("appID must not be NULL");
        }
        // appID is only assigned further down, so a call that throws before that point can be
        // retried.
        if( MarketingService.appID != null ) {
            throw new IllegalStateException("Marketing service cannot be reinitialized.");
        }
        checkRated();
        
        MarketingService.encryptionKey = encryptionKey;

        // Turns off persistent connections for the URL connections that callURLOrLoadFileAndParse
        // opens.
        System.setProperty("http.keepAlive", "false");
        
        if( myStore == null ) 
        	autoselectStoreType();
        else
        	MarketingService.myStore = myStore;
        
        VersionChecker.doInitialize();
        MarketingService.appID = appID;
        
        String prefLaunchesKey = PREFERENCES_STORE + StandardKeyID.AppLaunchesKey.getKeyString();
        Preferences prefs = Preferences.getSharedPreferences();
        // For example, a stored count of 4 makes this launch 5, which is sent as appLaunches.
        int oldAppLaunches = prefs.getInt(prefLaunchesKey);
        appLaunchCount = oldAppLaunches+1;
        prefs.set(prefLaunchesKey, appLaunchCount);
        
        
        // Standard values come first, skipping keys the caller supplies, then the caller's values
        // are added. The map is wrapped as unmodifiable because getParameters hands it out.
        parameters = standardParametersExcluding(additionalParameters);
        if (additionalParameters != null) {
        	parameters.putAll(additionalParameters);
		}
        parameters = Collections.unmodifiableMap(parameters);

        ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
            public void run() {
            	endingSessionReporting();
            }
        }, true);
        
        // Bundled defaults are copied to the cache before the first request, so a failed request
        // can still fall back to them. Any exception, including the RuntimeException from
        // copyDefaultsToFile, still schedules midpoint reporting from the cached config or the
        // default interval.
        MarketingService.pool.execute(new Runnable() {
            public void run() {
                try{
	            	if( defaultAppConfigFile != null )
		                setDefaultFiles(defaultAppConfigFile);
            		
                    URL fullURL = getURLByAppendingParameters(parameters, getSessionStartURL());
                    Map<Integer, byte[]> dataMap = new HashMap<Integer, byte[]>();
                    handleSessionStartResponse(dataMap, callURLOrLoadFileAndParse(fullURL, null, dataMap), fullURL);
                }
                catch( Exception e ) {
                    System.err.println("Exception caught while loading marketing service configuration: " + e);
                    e.printStackTrace();
                    configureMidpointReporting();
                }
            }
       });
         
        // The pause and resume hooks bracket the foreground time that getTotalSessionTime adds up.
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

        	public void run() {
              pauseSession();
            }
        });
        ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
            public void run() {
                resumeSession();
            }
       });
        // Restores the persisted total and starts timing this run.
        totalSessionTime = Preferences.getSharedPreferences().getLong(PREFERENCES_STORE + StandardKeyID.TotalSessionTimeKey.getKeyString());
        resumeSession();
        
        UserInfoHelper.startListeningForLocationChanges();
        ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
			public void run()
			{
				UserInfoHelper.stopListeningForLocationChanges();
			}
		});
    }

    /**
     * Prefers the live config. Otherwise it loads the disk copy once and keeps it in cachedConfig.
     * After a load it zeroes the fill counts and rebuilds publishedAdSetPlists from the CSSet file
     * of each ad point's "id".
     */
    public static Map getCachedConfig() {
        synchronized (MarketingService.class) {
            if( marketingServiceConfig != null )
                return marketingServiceConfig;

            if( cachedConfig == null ) {
                if( encryptionKey != null ) {
                    int[] outLength = new int[1];
                    byte[] data = null;
                    // With a key set, a missing cache file returns null at once, without trying
                    // the plain read below.
                    try {
                        data = FileUtils.readAllFromStream(new FileInputStream(getCacheConfigFile()), outLength, 0);
                    } catch (FileNotFoundException e) {
                        logV("No cached marketing config");
                        return null;
                    }
                    // When decryption fails, is is null, and the plain plist read below is tried
                    // instead.
                    GZIPInputStream is = decryptData(data, outLength[0], encryptionKey);
                    if( is != null ) {
                        try {
                            cachedConfig = (Map)new PropertyList(is,false).getRootObject();
                        } catch (IOException e) {
                        	logV("Bad/unreadable cached marketing config");
                        }
                    }
                }
                if( cachedConfig == null ) {
                    cachedConfig = FileUtils.createDictionaryWithContentsOfFile(getCacheConfigFile());
                }
                if( cachedConfig != null ) {
                    publishedAdSetPlists = new HashMap<Integer, PropertyList>();
                    
                    try{
                        clearAdsFilled(cachedConfig);
                        for( Object obj : ((Map)cachedConfig.get("adPoints")).keySet() ) {
                                // The id must be an Integer. Any cast or parse failure in this
                                // loop is swallowed and ends the rebuild with whatever sets were
                                // loaded.
                                Object adPointObj = ((Map)((Map)cachedConfig.get("adPoints")).get(obj)).get("id");
                                if( adPointObj != null ) {
                                    PropertyList plist = FileUtils.createPlistWithContentsOfFile(getCachePlistFile(((Integer)adPointObj).intValue()));
                                    if( plist != null )
                                        publishedAdSetPlists.put(((Integer)adPointObj), plist);
                                }
                        }
                    } catch (Exception e)
                    {}
                }
            }

            return cachedConfig;
        }
    }

    /**
     * Writes the config chunk to CSMarketingConfig and saves its ID; every other chunk goes to its
     * own CSSet file. The bytes are written as they are, so with a key set the bundled config must
     * be encrypted the same way that getCachedConfig decrypts.
     */
    private static void copyDefaultsToFile(Map<Integer, byte[]> dataMap, URLParseResponse response) throws IOException {
        if( response.success ) {
            for( Integer key : dataMap.keySet() ) {
                byte[] subData = dataMap.get(key);
                if( key.intValue() == response.appConfigID ) {
                    FileUtils.write(getCacheConfigFile(), subData, 0, subData.length);
                    setConfigID(key.intValue());
                }
                else
                    FileUtils.write(getCachePlistFile(key.intValue()), subData, 0, subData.length);
            }
        } else
            throw new RuntimeException("Couldn't parse default config and ad sets.");
    }

    /**
     * Copies defaults only when nothing is cached or no server version has been stored yet. It
     * holds the class lock, and the nested getCachedConfig call locks the same monitor again.
     */
    private static void setDefaultFiles(String defaultAppConfigName) {
        synchronized ( MarketingService.class ) {
            Map<Integer, byte[]> dataMap = new HashMap<Integer, byte[]>();
            if (getCachedConfig() == null || Preferences.getSharedPreferences().getString(SERVER_VERSION_KEY) == null ) {
                try {
                 	String fileName = Layout.getUniversalFileMap().getString(defaultAppConfigName);
                    InputStream fileStream = ResourceLoader.getInstance().loadResource(fileName);
                    URLParseResponse response = MarketingService.callURLOrLoadFileAndParse(null, fileStream, dataMap);
                    copyDefaultsToFile(dataMap, response);
                } catch (IOException e) {
                    logV("Unable to copy default files!");
                }
            }
        }
    }

    /**
     * For example, set 7 is stored as CSSet7 in the app's cache directory.
     */
    private static File getCachePlistFile(int setID) {
    	Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
    	File file = context.getCacheDir();
    	
		return new File(file, "CSSet" + setID);
	}

	private static File getCacheConfigFile() {
		Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
    	File file = context.getCacheDir();    	
		return new File(file,"CSMarketingConfig");
	}

	/**
	 * ByteBuffer reads big-endian by default. For example, bytes 00 00 01 00 read as 256.
	 */
	private static int getInt(byte[] data, int i) {
        ByteBuffer wrapped = ByteBuffer.wrap(data, i, 4);
        return wrapped.getInt();
    }

	/**
	 * For example, with length 20 and i at 1, 19 bytes remain, so after the 8-byte header a size
	 * of at most 11 is accepted.
	 */
	private static int readChunkSize(byte[] data, int i, int length) throws IOException {
        if( length - i < 8 )
            throw new IOException("Truncated marketing data chunk header.");
        int size = getInt(data, i);
        if( size < 0 || size > length - i - 8 )
            throw new IOException("Invalid marketing data chunk size: " + size);
        return size;
    }

	/**
	 * On success it replaces publishedAdSetPlists under the lock and parses the config chunk,
	 * decrypting first when a key is set. Every other chunk is parsed and cached as an ad set. On
	 * failure it reads the error plist; a version error stores the new version and retries session
	 * start recursively, and any other error schedules midpoint reporting from the cache.
	 */
	private static void handleSessionStartResponse(Map<Integer, byte[]> dataMap, URLParseResponse response, URL fullURL) throws IOException {
        if( response.success ) {
            synchronized ( MarketingService.class ) {
                publishedAdSetPlists = new HashMap<Integer, PropertyList>();
                for( Iterator<Integer> iterator = dataMap.keySet().iterator(); iterator.hasNext(); ) {
                    Integer key = iterator.next();
                    byte[] subData = dataMap.get(key);
                    // key is unboxed, so this compares values, not Integer identity.
                    if( key == response.appConfigID ) {
                        if( encryptionKey != null ) {
                            GZIPInputStream is = decryptData(subData, subData.length, encryptionKey);
                            marketingServiceConfig = (Map)new PropertyList(is, false).getRootObject();
                        }
                        else
                            marketingServiceConfig = (Map)new PropertyList(subData, subData.length, false).getRootObject();

                        if( marketingServiceConfig == null ) {
                            System.err.println("Unable to load marketing service config from url: " + fullURL);
                        }
                        else {
                            // Posted to the UI thread so that notification observers run on the
                            // main thread.
                            ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    NotificationCenter.getDefaultCenter().postNotification(CONFIGURATION_LOADED_NOTIFICATION, null);
                                }
                            });
                                
                            // The raw bytes are cached, still encrypted when a key is set, which
                            // is the form getCachedConfig decrypts.
                            FileUtils.write(getCacheConfigFile(), subData, 0, subData.length);
                            setConfigID(key.intValue());
                            Hashtable<String, String> table = new Hashtable<String, String>();
                            table.put("ID", key.toString());
                            FlurryInterface.logFlurryEvent("App Config ID", table);
                            synchronized( MarketingService.class ) {
                                // The disk copy is dropped because marketingServiceConfig now
                                // takes precedence in getCachedConfig.
                                cachedConfig = null;
                            }

                            // getCachedConfig now returns the fresh config, so its midpointSeconds
                            // value applies.
                            configureMidpointReporting();
                            clearAdsFilled(MarketingService.marketingServiceConfig);
                        }
                    }
                    else {
                        publishedAdSetPlists.put(new Integer(key.intValue()), new PropertyList(subData, subData.length, false));
                        FileUtils.write(getCachePlistFile(key.intValue()), subData, 0, subData.length);
                    }
                }
            }
        }
        else {
            for( Iterator<Integer> iterator = dataMap.keySet().iterator(); iterator.hasNext(); ) {
                byte[] message = dataMap.get(iterator.next());
                PropertyList plist = new PropertyList(message, message.length, false);
                Map dict = (Map)plist.getRootObject();
                String errString = (String)dict.get("error");
                // Each retry sends another session-start request with the updated server version.
                if( errString != null && errString.startsWith("version: ") ) {
                    updateServerVersionNumber("1.2."+errString.substring(errString.length()-1));
                    URL url = getURLByAppendingParameters(parameters, getSessionStartURL());

                    Map<Integer, byte[]> dataMap0 = new HashMap<Integer, byte[]>();
                    handleSessionStartResponse(dataMap0, callURLOrLoadFileAndParse(url, null, dataMap0), url);
                }
                else
                    configureMidpointReporting();
            }
        }
    }

    /**
     * Reads app.midpointSeconds only when "app" is a Hashtable. For example, a value "120"
     * schedules the report in 120 seconds, and an absent value uses 300.
     */
    private static void configureMidpointReporting() {
        Object midpointSeconds = null;
        Map config = getCachedConfig();
        if( config != null )
            midpointSeconds = config.get("app") != null && config.get("app") instanceof Hashtable ?
                ((Hashtable)config.get("app")).get("midpointSeconds") : null;
        
        if( midpointSeconds == null )
            setupMidpointReporting(DEFAULT_MIDPOINT_SECONDS);
        else {
            try {
                setupMidpointReporting(Integer.parseInt(midpointSeconds.toString()));
            } catch ( Exception e ) {
                // an unparsable value leaves reporting unscheduled
            }
        }
    }

    /**
     * A registered rate action wins over the URL. The method returns false only when neither
     * exists.
     */
    public static boolean gotoRateApp(String reviewURL) {
    	if( rateAppRunnable != null ) {
    		rateAppRunnable.run();
    		return true;
    	}
    	else if( reviewURL != null ) {
    		ConcreteApplication.getConcreteApplication().gotoURL(reviewURL);
    		return true;
        }
    	return false;
    }
    
    /**
     * A call with shouldOverride false runs any registered action. A call with true runs it only
     * when setFeedbackAction passed overrideFeedback true.
     */
    public static boolean openUserFeedback(boolean shouldOverride) {
    	if( (shouldOverride == false || overrideFeedback == true) && feedbackRunnable != null) {
    		feedbackRunnable.run();
    		return true;
    	}
    	return false;
    }

    public static StringFetcher getStringFetcher() {
        return stringFetcher;
    }
    
    /**
     * Resolves the package through a ComponentName built from the application class.
     */
    public static String getPackageName() {
    	ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        ComponentName comp = new ComponentName(app.getApplicationContext(), app.getClass());
        return comp.getPackageName();
    }

    public static Map<String, String> getParameters() {
        return parameters;
    }

    public static void setStringFetcher(StringFetcher stringFetcher)
    {
        MarketingService.stringFetcher = stringFetcher;
    }

    public static void setRateAppAction(Runnable rateAppRunnable)
    {
    	MarketingService.rateAppRunnable = rateAppRunnable;
    }
    
    public static void setFeedbackAction(Runnable feedbackRunnable, boolean overrideFeedback) {
    	MarketingService.feedbackRunnable = feedbackRunnable;
    	MarketingService.overrideFeedback = overrideFeedback;
    }
    
    

    /**
     * Picks a store by exact Build.DEVICE string. Any other device gets the first enum constant.
     */
    private static void autoselectStoreType()
    {
        boolean barnesNoble = Build.DEVICE.equals("zoom2") || Build.DEVICE.equals("blaze");
        boolean amazon = Build.DEVICE.equals("D01E");
        if (barnesNoble) {
            myStore = StoreType.BARNES_AND_NOBLE;
        } else if (amazon) {
            myStore = StoreType.AMAZON;
        } else {
            myStore = StoreType.GOOGLE;
        } 
    }

    public static StoreType getStore()
    {
        return myStore;
    }
    
    /**
     * Persists impression counts per ad key under "MarketingServiceAdCounts". adOrders records
     * keys per display type in registration order but is not saved, so after a restart only types
     * registered again are logged.
     */
    public static class AdImpressionCounter implements PLSavable
    {
        private Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
        private Map<AdPoint.AdDisplayType,List<String>> adOrders = new HashMap<AdPoint.AdDisplayType, List<String>>();
        private long lastSaveTime;
        private boolean hasData;

        /**
         * Absent, empty or undecodable data yields a fresh counter whose hasData is false.
         */
        private static AdImpressionCounter load()
        {
            byte[] data = Store.readData("MarketingServiceAdCounts");
            if (data != null && data.length > 0) {
                try {
                    return (AdImpressionCounter) PLStateLoader.decodeObjectWithData(data);
                } catch (Exception e) {}// guess it didn't work
            }
            return new AdImpressionCounter();
        }

        /**
         * Every saved key becomes a count, and hasData is set so restored counts can be logged.
         */
        @Override
        public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
        {
            for (Object obj : loader.getAllKeys()) {
                String adKey = obj.toString();
                counts.put(adKey, loader.getInt(adKey));
            }
            hasData = true;
        }

        @Override
        public void saveState(PLStateSaver saver)
        {
            for (String adKey : counts.keySet()) {
                saver.set(adKey, counts.get(adKey).intValue());
            }
        }


        public void resetCounter()
        {
            lastSaveTime = SystemClock.elapsedRealtime();
        }

        /**
         * For example, with lastSaveTime at 50000, this returns true only once elapsedRealtime
         * passes 60000. That clock includes time spent asleep.
         */
        private boolean shouldLog()
        {
            return hasData && SystemClock.elapsedRealtime() > lastSaveTime + 10000;
        }
        
        /**
         * While hasData is false, save writes null, which clears the stored data after zeroing.
         * hasData is then set back to true.
         */
        private void reset()
        {
            for (String key : counts.keySet()) {
                counts.put(key, 0);
            }
            hasData = false;
            save();
            hasData = true;
        }

        /**
         * Duplicate keys are ignored, so each key appears once in the Flurry batches. A new key
         * starts at zero.
         */
        private void registerAdType(AdPoint.AdDisplayType type, String adKey)
        {
            List<String> adOrder = adOrders.get(type);
            if (adOrder == null) {
                adOrder = new ArrayList<String>();
                adOrders.put(type, adOrder);
            }
            if (!adOrder.contains(adKey)) {
                adOrder.add(adKey);
            }
            if (!counts.containsKey(adKey)) {
                counts.put(adKey, 0);
            }
            hasData = true;
        }
        /**
         * Impressions for an adKey that was never registered with a type are counted but not logged to Flurry.
         */
        private void countAdImpression(String adKey)
        {
            // An unknown key starts from 0, so its first impression stores 1.
            int count = 0;
            if (counts.containsKey(adKey)) {
                count = counts.get(adKey);
            }
            count += 1;
            counts.put(adKey, count);
            hasData = true;
            // Each impression encodes and writes all counts again.
            save();
        }

        private void save()
        {
            // Writes null when there is no data.
            Store.writeData("MarketingServiceAdCounts", hasData ? PLStateSaver.encodedDataWithRootObject(this) : null);
        }
    }

	
	/**
	 * A read-only view backed by the live Hashtable, so it shows later counts too.
	 */
	public static Map<String, Integer> getAdImpressionCounts()
	{
		return Collections.unmodifiableMap(adImpressionCounter.counts);
	}
    
    public static boolean willLogAdImpressionCountsToFlurryOnNextStart()
    {
    	return adImpressionCounter.shouldLog();
    }
    
    /**
     * Returns null when the package cannot be found, and standardParametersExcluding then leaves
     * the version parameter out.
     */
    private static String getVersionNumber()
    {
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        ComponentName comp = new ComponentName(app.getApplicationContext(), app.getClass());
        String version = null;

        try {
            PackageInfo pinfo = app.getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            version = null;
        }

        return version;
    }
    
    private static String getDeviceId()
    {
    	return ConcreteApplication.getConcreteApplication().getDeviceID();
    }
    
    private static String getDeviceType()
    {
        return Build.DEVICE;
    }

    /**
     * Reads Director.screenSize when initialize builds parameters, so the screen size must be
     * known by then. For example, a width of 800 and a height of 480 give "800x480". Session time
     * is sent in whole minutes, so 179999 ms gives "2".
     */
    private static String getValueForStandardKey(StandardKeyID key)
    {
        switch (key) {
            case AppKey: return appID;
            case VersionKey: return getVersionNumber();
            case AppIDKey: return getPackageName();
            case PlatformKey: return "android";
            case DeviceTypeKey: return getDeviceType();
            case ScreenSizeKey: return Director.screenSize.width + "x" + Director.screenSize.height;
            case ScreenWidthKey: return String.valueOf(Director.screenSize.width);
            case ScreenHeightKey: return String.valueOf(Director.screenSize.height);
            case UserIdKey: return getDeviceId();
            case AppLaunchesKey: return String.valueOf(appLaunchCount);
            case LanguageKey: return StringFetcher.getLanguage();
            case StoreKey: return myStore.getStoreName();
            case TotalSessionTimeKey: return String.valueOf(MarketingService.totalSessionTime / (60*1000));
            case RatedKey: return rated ? "1" : "0";

        }
        return null;
    }

    /**
     * EnumSet iterates in ordinal order. Keys the caller supplies are not computed at all, and
     * null values are left out.
     */
    private static Map<String, String> standardParametersExcluding(Map<String, String> additionalParameters)
    {
    	EnumSet<StandardKeyID> standardKeys = EnumSet.allOf(StandardKeyID.class);
    	Map<String, String> params = new HashMap<String, String>(standardKeys.size());
    	
    	for (StandardKeyID key : standardKeys) {
    		String keyString = key.getKeyString();
			if (additionalParameters == null || !additionalParameters.containsKey(keyString)) {
				String value = getValueForStandardKey(key);
				if (value != null) {
					params.put(keyString, value);
				}
			}
		}
    	
    	return params;
    }
    
    /**
     * Acts only on a change. It stores the current version name or removes it, saves, and notifies
     * observers on the calling thread.
     */
    public static void setRatedThisVersion(boolean hasIt)
    {
    	if (rated != hasIt) {
			rated = hasIt;
			if (rated) {
				String vnum = ConcreteApplication.getConcreteApplication().getVersionName();
				Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, vnum);
			} else {
				Preferences.getSharedPreferences().remove(LAST_RATED_VERSION_KEY);
			}
			Preferences.getSharedPreferences().savePreferences();
			NotificationCenter.getDefaultCenter().postNotification(RATED_CHANGED_NOTIFICATION, null);
		}
    }

	/**
	 * Adds the time since the last resume to the persisted total, in milliseconds.
	 */
	public static long getTotalSessionTime()
	{
		return MarketingService.totalSessionTime + (SystemClock.uptimeMillis() - MarketingService.currentSessionStart);
	}

	public static boolean hasRatedThisVersion()
	{
		return rated;
	}

	/**
	 * Persisted, so the endpoint URLs built from now on use the new version.
	 */
	private static final void updateServerVersionNumber(String number) {
        Preferences.getSharedPreferences().set(SERVER_VERSION_KEY, number);
        Preferences.getSharedPreferences().savePreferences();
    }
	
	/**
	 * rated is true only when the stored version name equals the running one, so a new app version
	 * starts as unrated.
	 */
	private static void checkRated()
	{
		String vnum = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
		if (vnum == null) {
			rated = false;
		} else {
			rated = vnum.equals(ConcreteApplication.getConcreteApplication().getVersionName());
		}
	}
	
	public static void logV(String logMessage)
	{
		if (logLevel.ordinal() >= LogLevel.VERBOSE.ordinal())
		{
			Log.v("Sauron", logMessage);
		}
	}
	
	public static void setLogLevel(LogLevel newLogLevel)
	{
		MarketingService.logLevel = newLogLevel;
	}
	
	public static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Copies the plist reference under the lock and calls the chooser outside it. The plist is
	 * null when no set is stored for that ID.
	 */
	public static String nextAdConfigIDForAdPointID(int adPoint) {
		PropertyList plist;
		synchronized( MarketingService.class ) {
			plist = publishedAdSetPlists.get(adPoint);
		}
		return AdNetworkChooser.nextAd(adPoint, plist);
	}


	/**
	 * The fill is added to the counts sent in the next midpoint report. A null configID throws
	 * when it is unboxed for adFilledForConfig.
	 */
	public static void loadedAd(int adPointID, Integer configID)
	{
	    adFilledForConfig(configID);
        AdNetworkChooser.adFilled(adPointID, configID);
		
	}
	
	/**
	 * Only IDs placed by clearAdsFilled are counted. For example, {12:0} becomes {12:1}, while ID
	 * 99 is ignored.
	 */
	private static synchronized void adFilledForConfig(int configID)
	{
	    if( adsFilledCounts.get(configID) != null )
	        adsFilledCounts.put(configID, adsFilledCounts.get(configID) + 1);
	}

	public static void registerAdType(AdPoint.AdDisplayType type, String adKey)
	{
		adImpressionCounter.registerAdType(type, adKey);
	}
	public static void countAdImpression(String adKey)
	{
		adImpressionCounter.countAdImpression(adKey);
	}
	

	
	/**
	 * Disk copy loaded lazily by getCachedConfig. It is cleared when a fresh config arrives.
	 */
	private static Map cachedConfig;	
	/**
	 * Loaded during class initialization, so the first use of MarketingService reads the stored
	 * counts.
	 */
	private static AdImpressionCounter adImpressionCounter = AdImpressionCounter.load();
}
