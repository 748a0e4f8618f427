package com.welronix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.system.ConcreteApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class runs an HTTP request.  It may be run on the current thread, or in
 * a new thread.
 * <p>
 * To use this class, first construct it with the appropriate parameters, then
 * call .run().  Alternatively, if the call is long and should be done in a new
 * thread, call asyncRun().  HttpRunnerListener objects can listen for responses
 * and errors.
 * <p>
 * An example of how to call an arbitrary servlet:<br>
 * <pre>
 *	HttpRunner runner = new HttpRunner(theURL,0,this);
 *  // optionally create postData and then:
 *  runner.setPostData( postData, "text" );
 *  runner.asyncRun();
 * </pre><br>
 * The this object has the methods httpFinished(), httpProgress() and
 * httpError() to react to the HTTP request.
 * 
 */
public class HttpRunner implements HttpRunnerListener.ErrorHandler {

    public static final String GET = "GET", POST = "POST",
            DELETE = "DELETE";

    public static final int STATUS_RADIO_OFF = -1; // Not in the HTTP spec

    // Initialization variables
    private String url;

    private HttpRunnerListener listener;

    private volatile InputStream dataStream;

    private int mode;

    // Optional parameters

    private byte postData[]; // If null, no request body is sent

    private String postMode; // Content mode for POST

    private volatile boolean canceled;

    private boolean asynchronous;

    private Hashtable<String, String> customHeaders; // optional HTTP headers

    private String requestMethod = "GET"; // Stores the

    // HTTP
    // request
    // method

    private int numberOfProgressSteps = 16;

    // Result variables
    private int response = 0;

    private volatile HttpURLConnection connection = null;

    // Seldom-used configuration parameters
    private boolean calledListener = false;

    /**
     * HttpRunner constructor. Use if you want to subclass HttpRunner and
     * override the default error handling methods.
     * 
     * @param url
     *            A URL to request. Must not be null.
     * @param mode
     *            An integer which will be used to identify the request.
     */
    public HttpRunner(String url, int mode) {
        this(url, mode, null);
        // Set here because this cannot be passed to the chained constructor; a subclass then
        // receives its own callbacks.
        this.listener = this;
    }

    /**
     * HttpRunner constructor.
     * 
     * @param url
     *            A URL to request. Must not be null.
     * @param mode
     *            An integer which will be used to identify the request.
     * @param listener
     *            The HttpRunnerListener which will receive results from this
     *            request.
     */
    public HttpRunner(String url, int mode, HttpRunnerListener listener) {
        this.url = url;
        this.mode = mode;
        this.postData = null;
        this.listener = listener;

    }

    /**
     * Returns true only when the request succeeded and the listener accepted it; a failure always
     * returns false.
     */
    private boolean callDone(int status, boolean success, Exception e) {
        System.out.println("Concrete Net: HTTP request finished with status "
                + status + "; Success: " + success);

        // Call httpFinished, if there was no error and we have a listener
        calledListener = true;
        // Starts as the success flag, so a failure stays false and skips httpFinished.
        boolean finished = success;
        if ((!canceled) && success) {
            finished = listener.httpFinished(this, mode, status);
        }

        // Kill the connection if the listener returned false or there was error
        if ((!finished) || asynchronous) {
            if (connection != null) {
                connection.disconnect();
            }

            // A canceled request reports nothing; a failed one reaches httpError only through an
            // ErrorHandler, which HttpRunner itself is.
            if ((!canceled) && (!success)
                    && (listener instanceof HttpRunnerListener.ErrorHandler)) {
                ((HttpRunnerListener.ErrorHandler) listener).httpError(this, mode, status, e);
            }
            connection = null;
        }

        return finished;
    }

    /**
     * The response stays 0 until getResponseCode returns, including after any failure.
     */
    private void checkResponded() {
        if (!responded()) {
            System.out
                    .println("Concrete Net: ERROR!  Attempted to access data before response was complete.");
            throw new RuntimeException("HTTP Connection not complete");
        }
    }

    /**
     * Run this HttpRunner in a new thread.
     */
    public void asyncRun() {
        asynchronous = true;

        // Start a new thread running this object

        new Thread() {
            @Override
            public void run() {
                HttpRunner.this.run();
            }
        }.start();
    }

    /**
     * Cancel this request. It is safe to call this on any HttpRunner. The
     * HttpRunner object will not call any listeners after this request has been
     * canceled.
     */
    public void cancel() {
        // Set before closing, so a read that fails because of the close returns null instead of
        // throwing.
        this.canceled = true;
        close();
    }

    /**
     * Close this HttpRunner, and close any connection and input stream objects
     * it may have.
     */
    public void close() {
        // Close errors are ignored, so this can be called repeatedly.
        try {
            InputStream stream = dataStream;
            if (stream != null) {
                stream.close();
            }
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Return the HTTP request method that will be used for this request. The
     * default is "GET".
     * 
     * @return the HTTP request method
     */
    public String getRequestMethod() {
        return this.requestMethod;
    }

    /**
     * Get the HTTP header with the specified key.
     * 
     * @param key
     *            The name of the HTTP header to retrieve
     * @return The value of the named HTTP header, or null if no header with
     *         that key exists.
     */
    public String getRequestProperty(String key) {
        if (customHeaders != null && customHeaders.containsKey(key))
            return customHeaders.get(key);
        else
            return null;
    }

    /**
     * Get the response as a byte array.
     * 
     * @return Response data as a byte array
     * @throws IOException
     *             if there is a problem reading the response
     */
    public byte[] getResponseAsByteArray() throws IOException {
        checkResponded(); // Throws RuntimeException if data not loaded

        // Check the length
        byte retVal[] = null;
        // This is -1 when the server sends no length; it is clamped to 0 below, leaving the buffer
        // at 256 and the progress total at 0.
        long totalLength = connection.getContentLength();
        System.out
                .println("Concrete Net: Getting HTTP Response as byte array. Length: "
                        + totalLength);

        totalLength = Math.max(0, totalLength);
        int buffSize = 256;
        // Doubles from 256 up to 65536 until about numberOfProgressSteps reads cover the body;
        // 100000 bytes at 16 steps gives 8192.
        while (buffSize < 65536 && totalLength / buffSize > numberOfProgressSteps)
            buffSize = (buffSize << 1);
        byte readBuffer[] = new byte[buffSize];

        // Create an output stream which we'll later dump to a byte array.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int bytesRead;

        try {
            // Get the input stream
            getResponseAsInputStream();

            // Read the data
            do {
                // -1 at end of stream; the buffer is never empty, so 0 is not expected.
                bytesRead = dataStream.read(readBuffer);

                if (bytesRead <= 0) {
                    // Return the data we've collected
                    listener.httpProgress(output.size(), (int) totalLength);
                    break;
                }

                // A canceled read returns null, never a partial array.
                if (canceled) {
                    return retVal;
                }

                // Reported before writing, so progress excludes the chunk just read.
                listener.httpProgress(output.size(), (int) totalLength);

                output.write(readBuffer, 0, bytesRead);
            } while (true);
        } catch (IOException e) {
            // An IOException after cancel is expected from close and is not an error.
            if (canceled) { // If there was a problem and we were canceled, we
                                    // can just return
                return retVal;
            } else if (output.size() > 0) {
                System.out
                        .println("Concrete Net: ERROR!  HTTP Connection closed during read");
                throw new IOException("HTTP Connection closed during read");
            } else {
                System.out
                        .println("Concrete Net: ERROR!  Could not read data");
                throw new IOException("Could not read data");
            }
        } finally {
            // Runs on every exit, including cancel and error, closing both stream and connection.
            close();
        }

        retVal = output.toByteArray();

        return retVal;
    }

    /**
     * Get the response as an InputStream.
     * 
     * @return Response data as an InputStream.
     * @throws IOException
     */
    public InputStream getResponseAsInputStream() throws IOException {
        // Cached; only the first call checks that a response arrived.
        if (dataStream == null) {
            System.out
                    .println("Concrete Net: Getting HTTP Response as input stream.");

            checkResponded();
            dataStream = connection.getInputStream();
        }
        return dataStream;
    }

    /**
     * Get the response data as text, with the platform default encoding.
     * 
     * @return Response data as a String
     * @throws IOException
     *             if there is a problem reading the response
     */
    public String getResponseAsText() throws IOException {
        // Decodes with the platform default charset, not the response's declared one.
        return new String(getResponseAsByteArray());
    }

    /**
     * Get the length of the response.
     * 
     * @return a number representing the length
     */
    public long getResponseLength() {
        checkResponded(); // Throws RuntimeException if data not loaded
        // -1 when the server sent no length.
        return connection.getContentLength();
    }

    /**
     * Get the status code that the server has given in its response.
     * 
     * @return an integer representing the server response code
     */
    public int getStatusCode() {
        return response;
    }

    // Called if there is an error. Subclass should override to change behavior
    public void httpError(HttpRunner runner, int mode, int statusCode,
            Exception e) {
    }

    // Called when the request finishes; accepts 2xx status codes. Subclass
    // should override to change behavior
    public boolean httpFinished(HttpRunner runner, int mode, int statusCode) {
        // Only 2xx codes are accepted; 3xx, 4xx and 5xx return false and drop the connection.
        if (statusCode / 100 == 2) {
            return true;
        }
        return false;
    }

    // Called when something happens. Subclass should override to change
    // behavior.
    public void httpProgress(int progress, int total) {
    }

    /**
     * Return whether a response has been received yet
     * 
     * @return true if the server has responded, false if it has not.
     */
    public boolean responded() {
        return (response != 0);
    }

    /**
     * Run this HttpRunner object in the current thread, blocking until it is
     * finished.
     * 
     * @return true if the request finished and was accepted, false otherwise.
     */
    public boolean run() {
        boolean result = false;
        // Reset per run so the general catch below can tell whether the listener was already
        // called.
        calledListener = false;

        try {
            // Check for radio signal
            ConnectivityManager connectivityManager = (ConnectivityManager)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            System.out.println("Concrete Net: Checking Radio Signal");

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Only a present but unavailable network is rejected; with no active network at all,
            // the connection is still attempted.
            if ((activeNetwork != null) && (!activeNetwork.isAvailable())) { // TODO:
                // Make
                // this
                // listener
                // driven
                // (for
                // Android)

                // Return a null signal
                result = callDone(STATUS_RADIO_OFF, false, new Exception("No network service"));
            } else { // Proceed with connection

                // Open connection
                System.out.println("Concrete Net: Opening HTTP Connection");
                // Whether a body is sent depends only on postData, not on requestMethod.
                boolean isPost = postData != null;
                try {
                    URL requestUrl = new URL(url);
                    connection = (HttpURLConnection) requestUrl.openConnection();
                }
                catch (MalformedURLException e) {
                    // Passing canceled as success makes a canceled request return true with no
                    // listener call.
                    return callDone(HttpURLConnection.HTTP_BAD_REQUEST, canceled, e);
                }

                // An unrecognized method throws ProtocolException, an IOException, reported as
                // HTTP_INTERNAL_ERROR.
                connection.setRequestMethod(requestMethod);
                if (isPost) {
                    // Custom headers are set afterwards and replace these if they use the same
                    // keys.
                    connection.setRequestProperty("Content-Type", postMode);
                    connection.setRequestProperty("Content-Length", Integer
                            .toString(postData.length));
                }

                // Set additional HTTP headers
                if (customHeaders != null) {
                    // Hashtable enumeration order is unspecified, so headers are sent in no fixed
                    // order.
                    Enumeration<String> keyList = customHeaders.keys();
                    while (keyList.hasMoreElements()) {
                        String key = keyList.nextElement();
                        connection.setRequestProperty(key, customHeaders
                                .get(key));
                    }
                }

                connection.setDoInput(true);
                if (isPost) {
                    connection.setDoOutput(true);
                }

                // The body can be written only after connecting and before the response code is
                // read.
                connection.connect();

                // Send request body
                if (isPost) {
                    OutputStream out = connection.getOutputStream();
                    out.write(postData);
                    out.close();
                }

                // Get response code
                response = connection.getResponseCode();
                System.out
                        .println("Concrete Net: HTTP Response: " + response);

                // Execute call to listener
                result = callDone(response, true, null);
            }
        } catch (InterruptedIOException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                    canceled, e);
        } catch (IllegalArgumentException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(HttpURLConnection.HTTP_BAD_REQUEST, canceled, e);
        } catch (IOException e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            result = callDone(HttpURLConnection.HTTP_INTERNAL_ERROR, canceled,
                    e);
        }

        // There was a problem performing the HTTP connection
        catch (Exception e) {
            System.out.println("Concrete Net: ERROR! " + e.toString());
            // Shut down connection
            if (connection != null && asynchronous) {
                connection.disconnect();
            }
            // calledListener is set before the listener runs, so a listener that throws is not
            // called a second time.
            if (!canceled && !calledListener) {
                result = callDone(HttpURLConnection.HTTP_INTERNAL_ERROR,
                        canceled, e);
            }
        }

        return result;
    }

    /**
     * Set the POST data to be sent with the request.
     * 
     * @param pd
     *            The POST data, in a PostData object.
     * @notthreadsafe Must be set before running the request.
     */
    public void setPostData(PostData pd) {
        // Unlike the byte array overload, this leaves requestMethod unchanged.
        this.postData = pd.getBytes();
        this.postMode = pd.getContentType();
    }

    /**
     * Set the POST data to be sent with the request.
     * 
     * @param postData
     *            The POST data, encoded and understandable by the server.
     * @param mode
     *            The content type of the data ("binary" or "text"), which must
     *            be appropriate for the server this HttpRunner will connect to.
     * @notthreadsafe Must be set before running the request.
     */
    public void setPostData(byte[] postData, String mode) {
        this.postData = postData;
        this.postMode = mode;
        this.requestMethod = POST;
    }

    /**
     * Set how many progress steps the response read is roughly split into.
     */
    public void setProgressStepCount(int count) {
        // Used only to size the read buffer; 0 or less makes any nonempty known length grow it
        // toward 65536.
        this.numberOfProgressSteps = count;
    }

    /**
     * Set the HTTP request method that will be used for this request when it is
     * run.
     * 
     * @param requestMethod
     *            the HTTP request method
     * @notthreadsafe Must be set before running the request.
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Add a custom HTTP header to the outgoing request.
     * 
     * @param key
     *            The name of the property to add
     * @param value
     *            The value of the property to add
     * @notthreadsafe Must be set before running the request.
     */
    public void setRequestProperty(String key, String value) {
        // Created lazily, so a runner without custom headers sends none.
        if (customHeaders == null) {
            customHeaders = new Hashtable<String, String>();
        }
        customHeaders.put(key, value);
    }

}
