/*
 * Client side of all traffic with a REST server whose URLs createURL builds under "/api/v1/". The
 * public request methods assemble field lists or JSON bodies and pass them to handleGET,
 * handlePOST, handlePUT or handleDelete. Those wrap each body in a TokenRequest carrying the
 * stored token, device and cookie values, and add it to one Volley queue. File content goes
 * through Apache HttpClient on two thread pools instead. updateDatabase runs a full sync: blocking
 * uploads on helper threads, then asynchronous requests whose results are written through
 * DatabaseHandler on mThreadPool. Work tagged TAG is counted in mNumRequests and
 * mNumRequestsFinished, and updateLastRequestTime ends the sync when the two match.
 */
package cz.lanrito.octopus.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.FirstRunActivity;
import cz.lanrito.octopus.activity.LandingPageActivity;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.DownloadProgressListener;
import cz.lanrito.octopus.modules.ErrorLogger;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.CustomColumn;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.MyStoryFolder;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.StoryElement;
import cz.lanrito.octopus.objects.UploadedFile;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Handler that handles synchronization with server by communicating through network. This class
 * tries to be generic and is used for all requests.
 * 
 */

public class NetworkHandler {

    /**
     * Class tag.
     */
    public static final String TAG = "NetworkHandler";
    
    /**
     * Sets the amount of time an idle thread will wait for a task before terminating
     */
    private static final int KEEP_ALIVE_TIME = 1;

    /**
     * Sets the Time unit to seconds
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    /**
     * Number of available processor cores
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    
    // SharedPreferences for accessing saved stuff.
    private final SharedPreferences mPreferences;
    
    // Application context.
    private final Context mContext;
    
    // Loggs exceptions etc. during synchronization etc.
    private ErrorLogger mErrorLogger;
    
    // Used to pool http post requests
    private final ThreadPoolExecutor mThreadPool;
    
    //Used to pool extra post requests
    private final ThreadPoolExecutor mExtraThreadPool;
    
    // Represents queue that handles API HTTP requests
    private RequestQueue mRequestQueue;
    
    // Socket factory using the client certificate from assets
    private EasySSLSocketFactory mSSLSocketFactory;
    
    // Socket factory using the platform's default trust store
    private EasySSLSocketFactory defaultSSLFactory;
    
    // Flag that indicates client certificate connection
    private boolean mSSLMode;

    // Indicates that the default SSL connection is used.
    private boolean mUSeSSLConnection;

    // Counts number of requests started.
    private int mNumRequests = 0;

    // Counts number of finished threads.
    private int mNumRequestsFinished = 0;

    // Indicates that update is running
    private boolean mUpdateRunning;

    // Store references to special workers
    private final HashMap<String, Runnable> mSpecialWorkers = new HashMap<>();

    // Id for show exception notification
    private int mNotificationId = 0;

    // Listener that is notified when synchronization finish
    private SynchronizationFinishListener mSynchronizationFinishListener;

    // Indicates if ignore auth error
    private boolean mIgnoreAuthErrors;

    // Indicates if ignore adding to extra queue
    private boolean mIgnoreAddToExtraQueue;
    
    // Lock guarding the uploaded attachments counter.
    private static final Object mUploadCounterLock = new Object();

    // Number of registered attachments per uploading wire.
    private final IdentityHashMap<MyWire, Integer> mUploadedAttachments = new IdentityHashMap<>();
    
    /**
     * Base NetworkHandler constructor.
     * 
     * @param c
     *            application context.
     */
    public NetworkHandler(Context c) {
        // Server address, token, device values, cookie and sync switches are all read from these
        // preferences at the time each request is built, so a changed setting takes effect from
        // the next request onward.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        mContext = c;
        
        // This logger is only the default. updateDatabase replaces it with the caller's logger,
        // and from then on errors from every pending callback are reported there.
        mErrorLogger = new ErrorLogger(mContext);
        
        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<>();
        
        // Creates a thread pool manager
        mThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES, // Initial pool size
                NUMBER_OF_CORES * 4, // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mWorkQueue);
        
        
        // Creates a extra thread pool manager
        mExtraThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES, // Initial pool size
                NUMBER_OF_CORES * 4, // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>());
        
       // Picks the request queue. If the bundled asset loads as a PKCS12 key store, requests use
       // an SSL stack built on that client key and mSSLMode is set. If the asset cannot be opened
       // or the key material fails to load, a plain Volley queue is used, and createURL may later
       // replace it with a queue on a default TLS context.
       try {
           // Client certificate bundled in the assets.
           final InputStream pfxInputStream = c.getResources().getAssets()
                   .open("key.pfx");

           if (pfxInputStream != null) {
               try {
                   final String password = "";

                   // The key store and the key manager factory are given the same password
                   // characters, so the key entries can be unlocked with the store password.
                   final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                   keyStore.load(pfxInputStream, password.toCharArray());

                   final KeyManagerFactory keyManagerFactory = KeyManagerFactory
                           .getInstance("X509");
                   keyManagerFactory.init(keyStore, password.toCharArray());

                   final SSLContext sslContext = SSLContext.getInstance("TLS");
                   // Only key managers come from the asset. Passing null trust managers and a null
                   // random source makes the TLS context use the provider's default trust managers
                   // and randomness.
                   sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

                   mSSLSocketFactory = new EasySSLSocketFactory(sslContext);

                   // mSSLSocketFactory stays in a field because uploadFile and ImageRunnable build
                   // their own HttpClient from it when mSSLMode is set. Volley requests and raw
                   // file transfers therefore use the same key material.
                   final SslHttpClient client = new SslHttpClient(443, mSSLSocketFactory);
                   mRequestQueue = Volley.newRequestQueue(c, new SslHttpStack(client));
                   // mSSLMode is set only after the SSL queue exists. createURL checks it so that
                   // it does not replace this queue with a default TLS one.
                   mSSLMode = true;

               } catch (final IOException | GeneralSecurityException ex) {
                   Log.e(TAG, ex.toString());
                   // On a load or key error mSSLMode stays false, so a later HTTPS URL in
                   // createURL installs the default TLS queue in place of this plain one.
                   mRequestQueue = Volley.newRequestQueue(c);
               } finally {
                   // The stream is closed whether the key store loaded or not. Once KeyStore.load
                   // returns, its bytes have already been read.
                   closeQuietly(pfxInputStream);
               }
           }
       } catch (final IOException ex) {
           // Reached when the asset cannot be opened. mRequestQueue must not be left null, because
           // every request method adds to it without a check.
           mRequestQueue = Volley.newRequestQueue(c);
       }
    }

    /**
     * Gets all user wire folders from server.
     * @throws JSONException 
     */
    public void getWireFolders(JSONObjectResponse listener, String tag) throws JSONException {
        // handleGET appends this list after "?fields=", so the request becomes
        // ".../api/v1/WireFolder?fields=id,globalId,...". The response is parsed by
        // JSONHelper.createWireFoldersFromJSON in updateDatabase.
        String fields = "id,globalId,name,folders,modified,subscriptions";
        handleGET("WireFolder", listener, fields, tag);
    }

    /**
     * Gets wire folder with its wires modified since given time.
     * 
     * @throws JSONException
     */
    public void getWireFolder(WireFolder wireFolder, JSONObjectResponse listener,
            String tag, String modified) throws JSONException {
        // The suffix starts with "?fields=" because handlePOST adds its params after a "/". The
        // final URL is ".../WireFolder/<globalId>/?fields=name,...", unlike handleGET, which
        // builds the query itself.
        String urlSuffix = "?fields=name,id,globalId,modified,wires,"
                         + "Wire.title,Wire.category,Wire.priority,Wire.source,Wire.description,"
                         + "Wire.globalId,Wire.modified,Wire.id,Wire.received,Wire.text,"
                         + "Wire.favorites,WireFavorite.favorite,Wire.links,UploadedFile.id,"
                         + "UploadedFile.globalId,UploadedFile.type,UploadedFile.name,"
                         + "UploadedFile.size,UploadedFile.mimeType,UploadedFile.objectType";
        JSONObject json = new JSONObject();
        JSONObject jsonWires = new JSONObject();
        // Resulting body: {"wires.filter": {"limit": 100, "modified": {"from": modified}}}. It
        // restricts the embedded wires to at most 100 changed since the given time. updateDatabase
        // passes the folder's stored last-sync value.
        jsonWires.put("limit", 100);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("from", modified);
        jsonWires.put("modified", jsonObject);
        json.put("wires.filter", jsonWires);
        handlePOST("WireFolder/" + wireFolder.getGlobalId(), urlSuffix, listener, json, tag);
    }
    
    /**
     * Same request as getWireFolder, but it also asks for subfolders and subscriptions. Here
     * "modified" is sent as a top-level filter value rather than as a "from" bound inside the
     * wires filter. A null or empty folder id returns at once, and then no request is sent and the
     * listener is never called.
     */
    public void getFullWireFolder(String wireFolder, JSONObjectResponse listener,
            String tag, String modified) throws JSONException {
        if (wireFolder == null || wireFolder.isEmpty()) {
            return;
        }
        String fields = "?fields=name,id,globalId,modified,folders,subscriptions,wires,"
                         + "Wire.title,Wire.category,Wire.priority,Wire.source,Wire.description,"
                         + "Wire.globalId,Wire.modified,Wire.id,Wire.received,Wire.text,"
                         + "Wire.favorites,WireFavorite.favorite,Wire.links,UploadedFile.id,"
                         + "UploadedFile.globalId,UploadedFile.type,"
                         + "UploadedFile.name,"
                         + "UploadedFile.size,UploadedFile.mimeType,UploadedFile.objectType";
        JSONObject json = new JSONObject();
        JSONObject jsonWires = new JSONObject();
        jsonWires.put("limit", 100);
        json.put("wires.filter", jsonWires);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("modified", modified);
        json.put("filter", jsonObject);
        handlePOST("WireFolder/" + wireFolder, fields, listener, json, tag);
    }

    /**
     * Gets wire, listens for result.
     * 
     * @param wireid
     *            id of wire.
     * @throws JSONException
     */
    public void getWire(String wireid, JSONObjectResponse listener, String tag)
            throws JSONException {
        // A null or empty id returns before anything is queued. No counter moves and neither
        // listener method runs, so a caller waiting for a callback gets none.
        if (wireid == null || wireid.isEmpty()) {
            return;
        }

        String globalId = wireid;
        // No "?fields=" prefix here, because handleGET adds it. The UploadedFile.* names request
        // the attachment details that Wire.parseJson reads in syncMyWires.
        String fields = "priority,id,globalId,modified,received,description,text,flash,title,favorites,WireFavorite.favorite,source,links";
        fields += ",UploadedFile.id,UploadedFile.globalId,UploadedFile.type,UploadedFile.name,UploadedFile.size,UploadedFile.mimeType,UploadedFile.objectType";
        handleGET("Wire/" + globalId, listener, fields, tag);
    }
    
    /**
     * Gets wire title, listens for result.
     * 
     * @param wireid
     *            id of wire.
     * @throws JSONException .
     */
    public void getWireTitle(String wireid, JSONObjectResponse listener, String tag) throws JSONException {
        // As in getWire, an empty id sends nothing and produces no callback.
        if (wireid == null || wireid.isEmpty()) {
            return;
        }
        
        String globalId = wireid;
        // Requests only the global id and title, which keeps the response small when only the
        // heading is needed.
        String fields = "globalId,title";
        handleGET("Wire/" + globalId, listener, fields, tag);

    }

    /**
     * Make request to update user's location.
     * 
     * @param latitude
     *            current user location latitude.
     * @param longitude
     *            current user location longitude.
     * @throws JSONException
     */
    public void updateLocation(double latitude, double longitude, JSONObjectResponse listener,
            String tag) throws JSONException {
        // Resulting body: {"location": {"latitude": ..., "longitude": ...}}. With empty params
        // handlePUT builds the URL ".../api/v1/User/self/".
        JSONObject json = new JSONObject();
        JSONObject loc = new JSONObject();
        loc.put("latitude", latitude);
        loc.put("longitude", longitude);
        json.put("location", loc);
        handlePUT("User/self", "", listener, json, tag);
    }

    /**
     * Make request to update user's push notifications token.
     * 
     * @param token
     *            push notifications token.
     * @throws JSONException
     */
    public void updateToken(String token, JSONObjectResponse listener, String tag)
            throws JSONException {
        // The token is sent as a POST body to ".../api/v1/Token/". Login uses a GET to the same
        // path in handleLogin.
        JSONObject json = new JSONObject();
        json.put("pushNotificationToken", token);
        handlePOST("Token", "", listener, json, tag);
    }

    /**
     * Get rundown object from server. Listens for result.
     * 
     * @param rindownID
     *            rundown id.
     * @throws JSONException
     */
    public void getRundown(String rindownID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // An empty id sends nothing. syncRundowns has already counted one unit for the id before
        // calling this.
        if (rindownID == null || rindownID.isEmpty()) {
            return;
        }
        String id = rindownID;
        // The list is sent as it stands in the query string. The response goes to
        // JSONHelper.createRundownFromJSON in both syncRundowns and updateSubscribedRundowns, so
        // changing these names changes what those two paths save.
        String fields = "archived,id,globalId,modified,name,channel,Channel.name,rundownType,RundownType.name,start,"
                + "scheduledStart,story,modifiedBy,createdBy"
                + ",plannedDuration,Duration.id,Duration.globalId,Duration.modified,Duration.millis"
                + ",slugs,Slug.id,Slug.globalId,Slug.modified,Slug.skip,Slug.pageNo,Slug.trash,Slug.slugPresenter,User.longName,User.objectType,User.globalId"
                + ",Slug.status,MosDeviceStatus.name,MosDeviceStatus.backgroundColor,MosDeviceStatus.foregroundColor"
                + ",MosDeviceStatus.onAir,Slug.duration,Duration.id,Duration.globalId,Duration.modified,Duration.millis"
                + ",Slug.story,Story.id,Story.globalId,Story.modified,Story.scriptModified,Story.created,Story.name"
                + ",Story.type,Story.format,Story.backgroundColor,Story.duration"
                + ",Story.script,Story.mosObjects,MosObject.id,MosObject.globalId,MosObject.mosId,MosObject.objId"
                + ",MosObject.name,MosObject.duration,Duration.millis,MosObject.in"
                + ",Duration.millis,MosObject.out,Duration.millis,MosObject.lowres"
                + ",Story.modifiedBy,User.longName,Story.createdBy,User.longName"
                + ",Story.status,Story.plannedDuration,Story.clipInOuts,Story.clipIds"
                + ",StoryStatus.text,StoryStatus.backgroundColor,StoryStatus.foregroundColor"
                + ",StoryStatus.globalId,StoryStatus.modified,StoryStatus.id,Story.presenters,User.shortName,Slug.customColumns,Story.customColumns,CustomColumn.label,CustomColumn.value,CustomColumn.type,CustomColumn.name,Slug.hitTime,Slug.backTime,Slug.retime"
                + ",Story.plannedDuration,Story.clipInOuts,Story.clipIds";
        handleGET("Rundown/" + id, listener, fields, tag);
    }

    /**
     * Get story object from server. Listens for result.
     * 
     * @param storyID
     *            story id.
     * @throws JSONException
     */
    public void getStory(String storyID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // An empty id sends nothing and produces no callback.
        if (storyID == null || storyID.isEmpty()) {
            return;
        }
        String id = storyID;
        // Basic story fields plus editor and status details. getStoryWithFiles asks for the same
        // kind of data and adds the UploadedFile.* attachment fields.
        String fields = "id,globalId,links,LinkableObject.objectType,LinkableObject.globalId"
                + ",modified,created,name,folders,slugs,type,format,backgroundColor,duration"
                + ",script,scriptVersion,modifiedBy,User.id,User.globalId,User.longName,User.objectType,createdBy,User.longName"
                + ",status,StoryStatus.text,StoryStatus.backgroundColor,StoryStatus.foregroundColor"
                + ",StoryStatus.globalId,StoryStatus.modified,StoryStatus.id,Story.presenters,User.shortName";
        handleGET("Story/" + id, listener, fields, tag);
    }
    
    /**
     * Get story object with its files from server. Listens for result.
     * 
     * @param storyID
     *            story id.
     * @throws JSONException
     */
    public void getStoryWithFiles(String storyID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // An empty id sends nothing and produces no callback.
        if (storyID == null || storyID.isEmpty()) {
            return;
        }
        String id = storyID;
        // Unlike getStory, this asks for UploadedFile.* subfields, so the response carries the
        // story's attachment details.
        String fields = "id,globalId,links"
                + ",modified,created,name,folders,slugs,type,format,backgroundColor,duration"
                + ",script,scriptVersion,modifiedBy,User.id,User.globalId,User.longName,createdBy,User.longName,User.objectType"
                + ",status,StoryStatus.text,StoryStatus.backgroundColor,StoryStatus.foregroundColor"
                + ",StoryStatus.globalId,StoryStatus.modified,StoryStatus.id,Story.presenters,User.shortName"
                +",UploadedFile.id,UploadedFile.size,UploadedFile.mimeType,UploadedFile.globalId,UploadedFile.name,UploadedFile.type";
        handleGET("Story/" + id, listener, fields, tag);
    }

    /**
     * Delete story object from server. Listens for result.
     * 
     * @param storyID
     *            story id.
     * @throws JSONException
     */
    public void deleteStory(String storyID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // An empty id sends nothing. Otherwise an empty JSON body goes with the DELETE to
        // ".../api/v1/Story/<id>/".
        if (storyID == null || storyID.isEmpty()) {
            return;
        }
        String id = storyID;
        JSONObject json = new JSONObject();
        handleDelete("Story/" + id, "", listener, json, tag);
    }

    /**
     * Get story folder objects from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getStoryFolders(final JSONObjectResponse listener, final String tag)
            throws JSONException {
        // The path already ends in "/", so the URL is
        // ".../api/v1/StoryFolder/?fields=globalId,parent,name".
        String fields = "globalId,parent,name";
        handleGET("StoryFolder/", listener, fields, tag);
    }

    /**
     * Get story folder object from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getStoryFolder(final String folderID, final JSONObjectResponse listener,
            final String tag) throws JSONException {
        // Along with folder data, this asks for the stories in the folder with their names, ids
        // and timestamps.
        String fields = "globalId,modified,parent,name,stories"
                + ",Story.modified,Story.created,Story.name,Story.globalId";
        handleGET("StoryFolder/" + folderID, listener, fields, tag);
    }

    /**
     * Get reading speed from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getReadingSpeed(final JSONObjectResponse listener, String tag)
            throws JSONException {
        // The query string is part of the path, and fields is null so handleGET adds nothing. The
        // URL is ".../api/v1/Config?variables=defaultReadingSpeed".
        handleGET("Config?variables=defaultReadingSpeed", listener, null, tag);
    }

    /**
     * Gets user's rundowns within the filter window from the server. Only basic info, not all
     * rundown content!
     * 
     * @throws JSONException
     */
    public void getRundowns(JSONObjectResponse listener, String tag) throws JSONException {
        // POST is used because the filter travels in the body: {"filter": {"back": ..., "ahead":
        // ..., "named": false}}. The window bounds come from Constants. syncRundowns turns the
        // reply into a list of rundown global ids.
        JSONObject json = new JSONObject();
        JSONObject filter = new JSONObject();
        filter.put("back", Constants.RUNDOWN_FILTER_WINDOW_BACK);
        filter.put("ahead", Constants.RUNDOWN_FILTER_WINDOW_FORWARD);
        filter.put("named", false);
        json.put("filter", filter);
        handlePOST("Rundown", "", listener, json, tag);
    }

    /**
     * Gets all user's rundowns from the server. Listens for results.
     * 
     * @throws JSONException
     */
    public void getAllRundowns(JSONObjectResponse listener, String tag) throws JSONException {
        // Only summary fields are requested. The full rundown content comes from getRundown.
        String fields = "id,globalId,modified,name,channel,Channel.name,rundownType,RundownType.name,start,"
                + "scheduledStart";
        handleGET("Rundown", listener, fields, tag);
    }


    /**
     * Makes request to get the latest notification messages.
     * 
     * @throws JSONException
     */
    public void getAllNotifications(JSONObjectResponse listener, String tag) throws JSONException {
        // Asks for the 30 most recent messages: ascending false on orderField "modified" means
        // newest first.
        JSONObject json = new JSONObject();
        JSONObject filter = new JSONObject();
        filter.put("ascending", false);
        filter.put("limit", 30);
        filter.put("orderField", "modified");
        json.put("filter", filter);
        handlePOST("NotificationMessage", "", listener, json, tag);
    }

    /**
     * Get notification object from server. Listens for result.
     * 
     * @param notID
     *            notification id.
     * @throws JSONException
     */
    public void getNotification(String notID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // The id is put into the path as given.
        String id = notID;
        String fields = "id,globalId,modified,links,text,type,urgent,sender,User.userName";
        handleGET("NotificationMessage/" + id, listener, fields, tag);
    }

    /**
     * Makes request to get all assignments. Listens for results.
     * 
     * @throws JSONException
     */
    public void getAssigments(JSONObjectResponse listener, String tag) throws JSONException {
        // Same field set as getAssignment except for "note". The response is parsed by
        // JSONHelper.createAssignmentsFromJSON during updateDatabase.
        String fields = "id,globalId,modified,name,scheduleFrom,scheduleTo,links,UploadedFile.id"
                + ",UploadedFile.globalId,UploadedFile.modified,UploadedFile.objectType,UploadedFile.name"
                + ",UploadedFile.type,UploadedFile.size,UploadedFile.mimeType"
                + ",User.id,User.globalId,User.modified,User.longName,User.userName"
                + ",Assignment.objectType,Story.objectType,Story.globalId,Story.name,User.objectType"
                + ",customColumns,CustomColumn.name,CustomColumn.value,CustomColumn.type,CustomColumn.label"
                + ",folder,AssignmentFolder.backgroundColor,AssignmentFolder.foregroundColor,AssignmentFolder.name";
        handleGET("Assignment", listener, fields, tag);
    }

    /**
     * Get assignment object from server. Listens for result.
     * 
     * @param assignmentGID
     *            assignment id.
     * @throws JSONException
     */
    public void getAssignment(String assignmentGID, JSONObjectResponse listener, String tag)
            throws JSONException {
        // Single-assignment variant of getAssigments, which also asks for the note.
        String id = assignmentGID;
        String fields = "id,globalId,modified,name,note,scheduleFrom,scheduleTo,links,UploadedFile.id"
                + ",UploadedFile.globalId,UploadedFile.modified,UploadedFile.objectType,UploadedFile.name"
                + ",UploadedFile.type,UploadedFile.size,UploadedFile.mimeType"
                + ",User.id,User.globalId,User.modified,User.longName"
                + ",Assignment.objectType,User.userName,Story.objectType,Story.globalId,Story.name,User.objectType"
                + ",customColumns,CustomColumn.name,CustomColumn.value,CustomColumn.type,CustomColumn.label"
                + ",folder,AssignmentFolder.backgroundColor,AssignmentFolder.foregroundColor,AssignmentFolder.name";
        handleGET("Assignment/" + id, listener, fields, tag);
    }

    /**
     * Makes request to get all favourite wires. Listens for results.
     * 
     * @throws JSONException
     */
    public void getFavouriteWires(JSONObjectResponse listener, String tag) throws JSONException {
        // Favourites come from the fixed path "Wire/Favorite". In updateDatabase they are saved
        // without their attachments.
        String fields = "title,category,priority,source,description,globalId,modified,id,received,text,"
                + "favorites,WireFavorite.favorite,links"
                + ",UploadedFile.id,UploadedFile.globalId,UploadedFile.modified,UploadedFile.objectType,UploadedFile.name"
                + ",UploadedFile.type,UploadedFile.size,UploadedFile.mimeType";
        handleGET("Wire/Favorite", listener, fields, tag);
    }

    /**
     * Downloads image file from server using the extra queue.
     * 
     * @param imgUrl
     *            url for the image.
     * @param fileName
     *            path of the file to store the image in.
     * @param listener
     *            listener of the event.
     * @param tag 
     *            tag of the request.
     */
    public void getImage(String imgUrl, String fileName, DownloadFileCompletedListener listener,
            String tag) {
        // customFile true makes fileName a full path rather than a name inside Downloads. Passing
        // true for the extra queue sends the worker to mExtraThreadPool, whose waiting tasks
        // cancelTask can drop. No progress listener is passed.
        handleFileGET(imgUrl, fileName, listener, true, tag, null, true);
    }

    /**
     * Get list of users from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getUsers(JSONObjectResponse listener, String tag) throws JSONException {
        // All users, with fields enough to turn ids into names. updateDatabase stores each one
        // with saveUser.
        String fields = "User.id,User.globalId,User.modified,User.longName,User.userName,User.objectType";
        handleGET("User", listener, fields, tag);
    }

    /**
     * Get my stuff from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getMyStuff(JSONObjectResponse listener, String tag) throws JSONException {
        // Returns the user's own stories with script and attachment details from "User/Stuff".
        String fields = "Story.name,Story.id,Story.script,Story.globalId,Story.created,Story.modified,Story.type"
                + ",Story.scriptVersion,Story.links,UploadedFile.id,UploadedFile.globalId,UploadedFile.modified,"
                + "UploadedFile.objectType,UploadedFile.name,UploadedFile.type,UploadedFile.size,UploadedFile.mimeType";
        handleGET("User/Stuff", listener, fields, tag);
    }
    
    /**
     * Token request with authentication.
     * 
     * @param username
     *            username that should be used for authentication.
     * @param password
     *            password that should be used for authentication.
     * @param resp
     *            response listener.
     * @param tag
     *            tag of the request.
     * @throws JSONException
     *             if error occurs while creating JSON request parameters.
     */
    public void handleLogin(final String username, final String password,
            final JSONObjectResponse resp, String tag) throws JSONException {
        // createURL runs before the request is queued because it may replace mRequestQueue with a
        // TLS queue. The add further down then goes to the new queue.
        String url = createURL("Token");
        JSONObject json = new JSONObject();
        // Login is counted whatever its tag, unlike handleGET, which counts only TAG requests.
        // Both callbacks add one finished unit, so the pair balances on success and on failure.
        incNumThreads();
        
        // Each callback bumps the finished counter before calling updateLastRequestTime, which may
        // fire the synchronization listener when this was the last open unit.
        final Response.Listener<JSONObject> listener = response -> {
            incNumFinishedThreads();
            updateLastRequestTime();
            resp.onResponse(0, response);
            Log.d(TAG, "Login response received");
        };

        final Response.ErrorListener errorListener = error -> {
            incNumFinishedThreads();
            updateLastRequestTime();
            resp.onError(0, error);
        };
        
        // Login uses AuthRequest with user name and password plus device name, IMEI and stored
        // cookie, rather than the stored token that every other request sends.
        AuthRequest request = new AuthRequest(Request.Method.GET, url, json, listener,
                errorListener, username, password,
                Utility.getDeviceName(),
                Utility.getDeviceIMEI(mContext),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_adsf_key), ""));

        // make sure we don't do retries of requests - fail immediately.
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

        // The tag lets cancelTask drop the login while it is still queued.
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    /**
     * Set wire favorite flag.
     * 
     * @param wire
     *            with new favorite flag.
     * @return JSONObject with server answer.
     * @throws JSONException
     */
    public JSONObject setWireFavoriteSynchro(Wire wire, String tag)
            throws JSONException, ExecutionException {
        // Resulting body: {"favorites": [{"favorite": true|false, "modified": ...}]}, sent to
        // ".../api/v1/Wire/<globalId>". The call blocks until the reply or the timeout, so
        // updateDatabase runs it on wireThread.
        JSONObject json = new JSONObject();
        JSONArray favourites = new JSONArray();
        JSONObject favourite = new JSONObject();
        favourite.put("favorite", wire.isFavourite());
        favourite.put("modified", wire.getModified());
        favourites.put(favourite);
        json.put("favorites", favourites);
        return handleSynchroPUT("Wire", "" + wire.getGlobalId(), json, tag);
    }

    /**
     * Get list of story elements from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getStoryElements(JSONObjectResponse listener, String tag) throws JSONException {
        String fields = "name,type,defaultForMedia,defaultForText";
        handleGET("StoryElement", listener, fields, tag);
    }
    
    /**
     * Get list of story element sets from server. Listens for result.
     * 
     * @throws JSONException
     */
    public void getStoryElementSets(JSONObjectResponse listener, String tag) throws JSONException {
        String fields = "default,elements,StoryElement.type,StoryElement.name";
        handleGET("StoryElementSet", listener, fields, tag);
    }

    
    /**
     * Sends {"subscriptions": [{"subscribed": ..., "modified": ...}]} to the folder, with the Unix
     * millisecond timestamp turned into the server's text form by Utility.
     */
    public void subscribeFolder(WireFolder wf, boolean subscribed, long timestamp, JSONObjectResponse listener, String tag)
            throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject sub = new JSONObject();
        JSONArray subscriptions = new JSONArray();
        sub.put("subscribed", subscribed);
        sub.put("modified", Utility.convertUnixTimestampToStringTimestamp(timestamp));
        subscriptions.put(sub);
        json.put("subscriptions", subscriptions);
        handlePUT("WireFolder/" + wf.getGlobalId(), "", listener, json, tag);
    }

    /**
     * Without a global id the PUT goes to ".../api/v1/Assignment/", and with one to
     * ".../api/v1/Assignment/<globalId>/". ignoreAttachments true leaves out both custom columns
     * and links.
     */
    public void updateAssignment(final Assignment assignment, boolean ignoreAttachments, String bearerString, JSONObjectResponse listener, String tag)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", assignment.getName());
        if (assignment.getNote() != null) {
            json.put("note", assignment.getNote());
        }
        String urlSuffix = "";
        
        // The null test runs before Utility.isEmptyString, so a null id never reaches it.
        if (assignment.getGlobalId() != null && !Utility.isEmptyString(assignment.getGlobalId())) {
            urlSuffix = "/" + assignment.getGlobalId();
        }
        
        if (!ignoreAttachments) {
            // If the assignment has any custom columns, a "customColumns" array is always written,
            // even when no column passes the filter below and the array is empty.
            ArrayList<CustomColumn> customColumns = assignment.getCustomColumns();
            if (customColumns.size() > 0) {
                JSONArray jsonAttachments = new JSONArray();
                for (CustomColumn customColumn : customColumns) {
                    // A column is sent only when it has no global id, is named "assignment.col10",
                    // and the assignment has no note. It is then sent as type RICHTEXT with its
                    // label, name and value, and every other column is skipped.
                    if (Utility.isEmptyString(customColumn.getGlobalId()) && customColumn.getName().equals("assignment.col10") && assignment.getNote() == null) {
                        JSONObject jsonAttach = new JSONObject();
                        jsonAttach.put("label", customColumn.getLabel());
                        jsonAttach.put("name", customColumn.getName());
                        jsonAttach.put("value", customColumn.getValue());
                        jsonAttach.put("type", "RICHTEXT");
                        jsonAttachments.put(jsonAttach);
                    }
                }
                json.put("customColumns", jsonAttachments);
            }
            // Only links with a global id are sent, each as an UploadedFile reference. Files whose
            // record has not yet been created on the server are left out.
            if (assignment.getFileLinks().size() > 0) {
                ArrayList<FileLink> links = assignment.getFileLinks();
                if (links.size() > 0) {
                    JSONArray jsonAttachments = new JSONArray();
                    for (FileLink attachment : links) {
                        if (!Utility.isEmptyString(attachment.getGlobalId())) {
                            JSONObject jsonAttach = new JSONObject();
                            jsonAttach.put("objectType", "UploadedFile");
                            jsonAttach.put("globalId", attachment.getGlobalId());
                            jsonAttachments.put(jsonAttach);
                        }
                    }
                    json.put("links", jsonAttachments);
                }
            }
        }
        handlePUT("Assignment" + urlSuffix, "", listener, json, tag);
    }

    /**
     * Upload local Wire (myWire).
     *
     * @param myWire
     *            wire that should be uploaded.
     * @param username
     *            username for source column.
     * @throws JSONException
     */
    public void uploadMyWire(final MyWire myWire, String username, boolean ignoreAttachments, JSONObjectResponse listener, String tag)
            throws JSONException {
        // The source field is the user name passed in, and the category is a fixed value. The
        // wire's modified value goes along with the title and text.
        JSONObject json = new JSONObject();
        json.put("source", username);
        json.put("title", myWire.getTitle());
        json.put("text", myWire.getText());
        json.put("category", "OctopusMobile");
        json.put("modified", myWire.getModified());

        String urlSuffix = "";
        // A wire with no global id is PUT to ".../api/v1/Wire/", and a known one to
        // ".../api/v1/Wire/<globalId>/".
        if (myWire.getGlobalId() != null && !Utility.isEmptyString(myWire.getGlobalId())) {
            urlSuffix = "/" + myWire.getGlobalId();
        }

        // With ignoreAttachments false, only attachments that already have a global id are listed.
        // processMyWireUpload calls this through handleMyWireUpload only after checkUpload has
        // counted every new file record.
        if (!ignoreAttachments) {
            ArrayList<Attachment> links = myWire.getAttachments();
            if (links.size() > 0) {
                JSONArray jsonAttachments = new JSONArray();
                for (Attachment attachment : links) {
                    if (!Utility.isEmptyString(attachment.getGlobalId())) {
                        JSONObject jsonAttach = new JSONObject();
                        jsonAttach.put("objectType", "UploadedFile");
                        jsonAttach.put("globalId", attachment.getGlobalId());
                        jsonAttachments.put(jsonAttach);
                    }
                }
                json.put("links", jsonAttachments);
            }
        }
        handlePUT("Wire" + urlSuffix, "", listener, json, tag);
    }

    /**
     * Update attachment links of a local Wire (myWire).
     *
     * @param myWire
     *            wire that should be updated.
     * @param listener
     *            JSONObjectResponse.
     * @param tag
     *            tag string
     * @throws JSONException
     */
    public void updateWireAttachments(final MyWire myWire, JSONObjectResponse listener, String tag)
            throws JSONException {
        // Returns without a request or callback when there is nothing to link, or when the wire
        // has no server id to address.
        if (myWire.getAttachments() == null || myWire.getAttachments().size() == 0) {
            return;
        }
        if (myWire.getGlobalId() == null || myWire.getGlobalId().isEmpty()) {
            return;
        }
        JSONObject json = new JSONObject();

        // Attachments still without a global id are skipped, so an all-pending list sends an empty
        // "links" array.
        ArrayList<Attachment> links = myWire.getAttachments();
        JSONArray jsonAttachments = new JSONArray();
        for (Attachment attachment : links) {
            if (!Utility.isEmptyString(attachment.getGlobalId())) {
                JSONObject jsonAttach = new JSONObject();
                jsonAttach.put("objectType", "UploadedFile");
                jsonAttach.put("globalId", attachment.getGlobalId());
                jsonAttachments.put(jsonAttach);
            }
        }
        json.put("links", jsonAttachments);

        handlePUT("Wire" + "/" + myWire.getGlobalId(), "", listener, json, tag);
    }

    /**
     * Upload story script synchronously.
     *
     * @param story
     *            story that should be uploaded.
     * @throws JSONException
     */
    public JSONObject uploadStory(Story story, String tag)
            throws JSONException, ExecutionException {
        // The stored script must be valid JSON, otherwise the JSONException reaches the caller. In
        // updateDatabase that path unlocks the story script.
        JSONObject json = new JSONObject();
        json.put("script", new JSONObject(story.getScriptJSON()));
        json.put("scriptModified", story.getStoryScriptModified());
        
        String urlSuffix = "";
        // With no global id the URL is ".../api/v1/Story/" followed by the "/" that
        // handleSynchroPUT appends.
        if (!Utility.isEmptyString(story.getGlobalId())) {
            urlSuffix = "/" + story.getGlobalId();
        }

        return handleSynchroPUT("Story" + urlSuffix, "", json, tag);
    }

    /**
     * Upload local Story (myStory).
     *
     * @param story
     *            story that should be uploaded.
     * @throws JSONException
     */
    public void uploadMyStory(final MyStory story, MyStoryFolder folder, boolean ignoreAttachments, JSONObjectResponse response, String tag)
            throws JSONException, NullPointerException {
        JSONObject json;
        // A null story is reported as a NullPointerException with a message before any JSON is
        // built.
        if (story == null) {
            throw new NullPointerException("Null story");
        }

        json = new JSONObject();
        // removeHtmlTags returns null when the script lacks the expected body/content layout. The
        // raw script is then sent unchanged.
        String tmpScript = removeHtmlTags(story.getScriptJSON());
        if (tmpScript == null) {
            tmpScript = story.getScriptJSON();
        }

        //script in MyStory not exists, create empty
        if (tmpScript == null || tmpScript.isEmpty()) {
            // An absent or empty script is replaced by a generated empty one, so that new
            // JSONObject below does not throw.
            tmpScript = Script.generateEmptyScriptJson();
        }
        json.put("name", story.getName());
        json.put("script", new JSONObject(tmpScript));
        json.put("modified", story.getModified());

        // The folder is sent as a single "modifiedFolders" entry only when a folder with a
        // non-empty id is given.
        if (folder != null && folder.getFolderID() != null && !folder.getFolderID().isEmpty()) {
            JSONArray jsonFolders = new JSONArray();
            JSONObject jsonFolderObject = new JSONObject();
            jsonFolderObject.put("globalId", folder.getFolderID());
            jsonFolders.put(jsonFolderObject);
            json.put("modifiedFolders", jsonFolders);
        }

        String urlSuffix = "";
        if (!ignoreAttachments) {
            ArrayList<Attachment> links = story.getAttachments();
            if (links.size() > 0) {
                JSONArray jsonAttachments = new JSONArray();
                for (Attachment attachment : links) {
                    if (!Utility.isEmptyString(attachment.getGlobalId())) {
                        JSONObject jsonAttach = new JSONObject();
                        jsonAttach.put("objectType", "UploadedFile");
                        jsonAttach.put("globalId", attachment.getGlobalId());
                        jsonAttachments.put(jsonAttach);
                    }
                }
                json.put("links", jsonAttachments);
            }
        }
        // The global id decides the target: ".../Story/<gid>/" for a known story, ".../Story/" for
        // one that has none yet.
        if (story.getGlobalId() != null && !story.getGlobalId().isEmpty()) {
            urlSuffix = "/" + story.getGlobalId();
        }
        handlePUT("Story" + urlSuffix, "", response, json, tag);
    }

    /**
     * Expects {"body": [{"content": [{"text": ...}, ...]}, ...]}. Every content item loses
     * "html_text" and has trailing newlines cut from "text". Any missing key or type mismatch
     * throws, and the whole method then returns null, so uploadMyStory sends the unmodified
     * script.
     */
    private String removeHtmlTags(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray body = root.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                JSONArray content = body.getJSONObject(i).getJSONArray("content");
                for (int j = 0; j < content.length(); j++) {
                    JSONObject contentJson = content.getJSONObject(j);
                    if (contentJson.has("html_text")) {
                        contentJson.remove("html_text");
                    }
                    // getString throws when a content item has no "text", which sends the method
                    // to the null return.
                    contentJson.put("text", removeEndLines(contentJson.getString("text")));
                }
            }
            return root.toString();
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Cuts every trailing "\n" and nothing else. For "a\n\n", the first pass leaves "a\n", the
     * recursive call leaves "a", and "a" is returned. A null text is returned as null, and "\r" is
     * kept.
     */
    private String removeEndLines(String text) {
        if (text != null && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
            if (text.endsWith("\n"))
                return removeEndLines(text);
        }
        return text;
    }

    /**
     * Upload story asynchronously.
     *
     * @param story
     *            story that should be uploaded.
     * @throws JSONException
     */
    public void uploadAsyncStory(Story story, JSONObjectResponse response, String tag)
            throws JSONException {
        JSONObject json = new JSONObject();
        // The script passes through Utils.checkForNotesSections before it is sent. The name and
        // scriptModified go in the same body.
        json.put("script", Utils.checkForNotesSections(new JSONObject(story.getScriptJSON())));
        json.put("name", story.getName());
        json.put("scriptModified", story.getStoryScriptModified());
        
        // Links are taken from getLinks, and only those with a global id are referenced.
        if (story.getLinks().size() > 0) {
            JSONArray jsonAttachments = new JSONArray();
            for (FileLink attachment : story.getLinks()) {
                if (!Utility.isEmptyString(attachment.getGlobalId())) {
                    JSONObject jsonAttach = new JSONObject();
                    jsonAttach.put("objectType", "UploadedFile");
                    jsonAttach.put("globalId", attachment.getGlobalId());
                    jsonAttachments.put(jsonAttach);
                }
            }
            json.put("links", jsonAttachments);
        }
        
        String urlSuffix = "";
        if (story.getGlobalId() != null && !story.getGlobalId().isEmpty()) {
            urlSuffix = "/" + story.getGlobalId();
        }
        // A new story goes to ".../Story/", and an existing one to ".../Story/<gid>/".
        handlePUT("Story" + urlSuffix, "", response, json, tag);
    }
    
    // /////////////////////////////// //
    // Internal handler methods below. //

    private JSONObject handleSynchroPUT(String url_suffix, String params,
            final JSONObject request, String tag) throws JSONException, ExecutionException {
        // Example: suffix "Wire", params "abc" gives ".../api/v1/Wire/abc". Suffix "Story/x",
        // params "" gives ".../api/v1/Story/x/".
        String url = createURL(url_suffix) + "/" + params;
        
        // The future acts as both success and error listener, and get() below blocks on it. The
        // calling thread must therefore not be the one Volley delivers callbacks on.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // Headers come from the same preferences as the asynchronous helpers. Synchronous requests
        // are not counted in mNumRequests.
        JsonObjectRequest tokenRequest = new TokenRequest(
                Request.Method.PUT, url, request, future, future,
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_token), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_name), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_id), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_adsf_key), ""));

        // make sure we don't do retries of requests - fail immediately.
        tokenRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

        tokenRequest.setTag(tag);
        mRequestQueue.add(tokenRequest);

        try {
            // Waits up to CONNECTION_TIMEOUT milliseconds, the same timeout given to the retry
            // policy with no retries. Interrupts and timeouts are wrapped in ExecutionException,
            // so callers handle a single checked type.
            return future.get(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS); // this will block
        } catch (InterruptedException | TimeoutException  ex) {
            mErrorLogger.addException(ex);
            throw new ExecutionException(ex);
        } catch (final ExecutionException e) {
            mErrorLogger.addException(e);
            // An auth failure is not rethrown. handleInvalidToken may clear the token, and the
            // method then falls through to the empty result below. Every other cause is rethrown.
            if (e.getCause() instanceof AuthFailureError) {
                handleInvalidToken((AuthFailureError) e.getCause());
            } else {
                throw e;
            }
        }
        // Reached only after an auth failure. The empty object has no "result" key, so
        // updateDatabase unlocks the story instead of recording it as uploaded.
        return new JSONObject();
    }

    /**
     * Creates PUT request with token.
     * 
     * @param url_suffix
     *            url ending.
     * @param params
     *            appended after the url ending.
     * @param resp
     *            listener for this request.
     * @param request
     *            json for request.
     * @throws JSONException
     */
    private void handlePUT(String url_suffix, String params,
                final JSONObjectResponse resp, final JSONObject request, final String tag) throws JSONException {
            // The URL always has "/" plus params appended, so empty params still leave a trailing
            // slash.
            String url = createURL(url_suffix) + "/" + params;
            // Only TAG requests are counted. Requests under other tags do not delay the end of a
            // synchronization.
            if (tag.equals(TAG)) {
                incNumThreads();
            }

            JsonObjectRequest tokenRequest = new TokenRequest(
                    Request.Method.PUT, url, request, response -> {
                        // The caller's listener runs before the finished count goes up. Work it
                        // queues with incNumThreads is therefore counted first, and
                        // updateLastRequestTime does not see equal counts while that work is
                        // pending.
                        resp.onResponse(0, response);
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        // The full response is logged only when debug logging is enabled for this
                        // tag, which saves building the string otherwise.
                        if (Log.isLoggable(TAG + ":handlePUT", android.util.Log.DEBUG)) {
                            Log.d(TAG + ":handlePUT", "Response to PUT: " + response.toString());
                        }
                    }, e -> {
                        // On error the counters move first, then a 401 is handled, then the caller
                        // is told.
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        
                        // A 401 clears the stored token and opens the login screen once. Later
                        // errors pass through untouched until resetIgnoreAuthError.
                        handleInvalidToken(e);
                        
                        resp.onError(0, e);
                    },
                    mPreferences.getString(mContext.getResources()
                            .getString(R.string.pref_key_token), ""),
                    mPreferences.getString(mContext.getResources()
                            .getString(R.string.pref_key_device_name), ""),
                    mPreferences.getString(mContext.getResources()
                            .getString(R.string.pref_key_device_id), ""),
                    mPreferences.getString(mContext.getResources()
                            .getString(R.string.pref_key_adsf_key), ""));

            // make sure we don't do retries of requests - fail immediately.
            tokenRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

            // The request body is logged before queueing, whatever the log level.
            Log.d(TAG + ":handlePUT", "Request(" + url + "): " + request.toString());
            // The tag lets cancelTask cancel this request while it is queued.
            tokenRequest.setTag(tag);
            mRequestQueue.add(tokenRequest);
  }

    /**
     * Creates DELETE request with token.
     * 
     * @param url_suffix
     *            url ending.
     * @param params
     *            appended after the url ending.
     * @param resp
     *            listener for this request.
     * @param request
     *            json for request.
     * @throws JSONException
     */
    private void handleDelete(String url_suffix, String params, final JSONObjectResponse resp,
            final JSONObject request, final String tag) throws JSONException {
        // Same counting and header pattern as handlePUT, but with DELETE. The body is still sent
        // as JSON.
        String url = createURL(url_suffix) + "/" + params;
        if (tag.equals(TAG)) {
            incNumThreads();
        }
        JsonObjectRequest tokenRequest = new TokenRequest(
                Request.Method.DELETE, url, request,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // As in handlePUT, the listener runs before the finished count so that
                        // work it queues is counted first.
                        resp.onResponse(0, response);
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        if (Log.isLoggable(TAG + ":handleDELETE", android.util.Log.DEBUG)) {
                            Log.d(TAG + ":handleDELETE", "Response to DELETE: " + response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        
                        // A 401 on DELETE gets the same one-time token clearing as the other
                        // verbs.
                        handleInvalidToken(e);
                        
                        resp.onError(0, e);
                    }
                }, mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_token), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_name), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_id), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_adsf_key), ""));

        // make sure we don't do retries of requests - fail immediately.
        tokenRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

        Log.d(TAG + ":handlePUT", "Request(" + url + "): " + request.toString());
        // Queued under the given tag so it can be cancelled.
        tokenRequest.setTag(tag);
        mRequestQueue.add(tokenRequest);
}

    /**
     * Creates POST request with token.
     * 
     * @param url_suffix
     *            url ending.
     * @param params
     *            appended after the url ending.
     * @param resp
     *            listener for this request.
     * @param request
     *            json for request.
     * @throws JSONException
     */
    private void handlePOST(String url_suffix, String params,
            final JSONObjectResponse resp, final JSONObject request, final String tag) throws JSONException {
        // POST builds its URL like PUT, with "/" plus params, and counts only TAG requests.
        String url = createURL(url_suffix) + "/" + params;
        if (tag.equals(TAG)) {
            incNumThreads();
        }
        JsonObjectRequest tokenRequest = new TokenRequest(
                Request.Method.POST, url, request,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Calling the listener first keeps counts taken inside it ahead of this
                        // request's finished count.
                        resp.onResponse(0, response);
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        
                        // A 401 is handled before the caller's error listener runs.
                        handleInvalidToken(e);
                        
                        resp.onError(0, e);
                    }
                }, mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_token), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_name), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_id), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_adsf_key), ""));

        // make sure we don't do retries of requests - fail immediately.
        tokenRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

        // Queued under the caller's tag.
        tokenRequest.setTag(tag);
        mRequestQueue.add(tokenRequest);
    }

    /**
     * Creates GET request with token.
     * 
     * @param url_suffix
     *            url ending.
     * @param resp
     *            listener for this request.
     * @param fields
     *            requested fields, or null.
     * @throws JSONException
     */
    private void handleGET(String url_suffix, final JSONObjectResponse resp,
            String fields, final String tag) throws JSONException {
        // No trailing "/" is added here. Example: "Wire/abc" with fields "globalId,title" gives
        // ".../api/v1/Wire/abc?fields=globalId,title".
        String url = createURL(url_suffix);

        if (fields != null) {
            url = url + "?fields=" + fields;
        }
        // GET carries an empty JSON body, because TokenRequest is built on JsonObjectRequest.
        JSONObject json = new JSONObject();

        if (tag.equals(TAG)) {
            incNumThreads();
        }

        JsonObjectRequest tokenRequest = new TokenRequest(
                Request.Method.GET, url, json, response -> {
                    // Listener first, then counters, the same ordering used by the other verbs.
                    resp.onResponse(0, response);
                    if (tag.equals(TAG)) {
                        incNumFinishedThreads();
                        updateLastRequestTime();
                    }
                    if (Log.isLoggable(TAG + ":handleGET", android.util.Log.DEBUG)) {
                        Log.d(TAG + ":handleGET", "Response: " + response.toString());
                    }
                },
                e -> {
                    if (tag.equals(TAG)) {
                        incNumFinishedThreads();
                        updateLastRequestTime();
                    }
                    
                    // 401 handling comes before the caller's onError.
                    handleInvalidToken(e);
                    resp.onError(0, e);
                },
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_token), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_name), ""),
                mPreferences.getString(mContext.getResources()
                        .getString(R.string.pref_key_device_id), ""),
                mPreferences.getString(mContext.getResources()
                                .getString(R.string.pref_key_adsf_key),
                        ""));

        // make sure we don't do retries of requests - fail immediately.
        tokenRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTION_TIMEOUT, 0, 1.0f));

        tokenRequest.setTag(tag);
        mRequestQueue.add(tokenRequest);
    }

    /**
     * Create url form path.
     * 
     * @param path
     *            path to resource on server that we want to access.
     * @return url for the http request.
     */
    public String createURL(String path) {

        // The server value is read on every call, so a changed preference applies to the next
        // request.
        String url = "";
        final String server = mPreferences.getString(mContext.getResources()
                .getString(R.string.pref_key_server), "");
        if (server.matches("^https.*") || server.matches("^http.*")) {
            url = server + "/api/v1/" + path;
        } else {
            url = "https://" + server + "/api/v1/" + path;
        }

        if (url.contains("https")) {
            // When there is no client key, the first HTTPS URL builds a queue on a default TLS
            // context. mUSeSSLConnection then stays true, so the queue is built only once, and
            // file transfers pick defaultSSLFactory.
            if (!mSSLMode && !mUSeSSLConnection) {
                mUSeSSLConnection = true;
                SSLContext ctx = null;
                try {
                    ctx = SSLContext.getInstance("TLS");
                    // Null arguments make the context use the provider's default key managers,
                    // trust managers and random source.
                    ctx.init(null, null, null);
                } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                    Log.e(TAG + ":createURL", ex.toString());
                }

                defaultSSLFactory = new EasySSLSocketFactory(ctx);
                final SslHttpClient client = new SslHttpClient(443, defaultSSLFactory);
                // The HttpClient gets no automatic retries and uses CONNECTION_TIMEOUT for both
                // connect and socket reads, in line with the zero-retry Volley policy.
                client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                HttpConnectionParams.setConnectionTimeout(client.getParams(), Constants.CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(client.getParams(), Constants.CONNECTION_TIMEOUT);
                // Every add call after this goes to the new queue. Callers rely on createURL
                // running before their add.
                mRequestQueue = Volley.newRequestQueue(mContext, new SslHttpStack(client));

            }
        }

        return url;
    }

    /**
     * Checks if the octopus can download/upload anything. Because we are using conditions from the
     * settings.
     * 
     * @param showDialog
     *            set to true if we want to show notification.
     * @return true if the settings allows us to upload/download.
     */
    private boolean canUpdateOnConnection(boolean showDialog) {
        // Checks run in a fixed order: no network, Wi-Fi disabled (default allowed), mobile
        // disabled (default not allowed), roaming disabled (default not allowed). The first check
        // that fails shows its message if requested and returns false.
        final ConnectivityManager conMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // With no active network nothing else is read and the result is false.
        if (activeNetwork == null) {
            if (showDialog) {
                showExceptionText(mContext.getString(R.string.mobile_no_connection_disabled));
            }
            return false;
        }
        // Example: mobile data while roaming, with mobile sync on and the roaming key never set.
        // The mobile check passes, the roaming check reads the default false and blocks.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Check if we have wifi connection and if the synchronize on wifi is set.
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                && prefs.getBoolean(
                        mContext.getResources().getString(R.string.pref_key_sync_on_wifi), true) == false) {
            if (showDialog) {
                showExceptionText(mContext.getString(R.string.mobile_wifi_connection_disabled));
            }
            return false;
        }

        // Check if we have mobile connection and if the synchronize on mobile is enabled.
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                && prefs.getBoolean(
                        mContext.getResources().getString(R.string.pref_key_sync_on_mobile), false) == false) {
            if (showDialog) {
                showExceptionText(mContext.getString(R.string.mobile_connection_disabled));
            }
            return false;
        }

        // Check if we are roaming and if the synchronize on roaming is enabled.
        if (activeNetwork.isRoaming()
                && prefs.getBoolean(
                        mContext.getResources().getString(R.string.pref_key_sync_on_roaming), false) == false) {
            if (showDialog) {
                showExceptionText(mContext.getString(R.string.mobile_roaming_connection_disabled));
            }
            return false;
        }

        return true;
    }

    /**
     * On HTTP 401 clears the stored token and opens the login screen when the app is running.
     * 
     * @param error
     *            error of the failed request.
     */
    private void handleInvalidToken(VolleyError error) {
        // mIgnoreAuthErrors makes this a one-shot. After the first 401 every further error returns
        // here until resetIgnoreAuthError is called.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mIgnoreAuthErrors) {
            return;
        }
        // Only a real 401 reply acts. Errors without a network response, such as timeouts, are
        // ignored.
        if (error.networkResponse != null
                && error.networkResponse.statusCode == 401) {            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(mContext.getString(R.string.pref_key_token), "");
            editor.putBoolean(mContext.getString(R.string.pref_first_run), true);
            // commit writes synchronously, so the cleared token and the first-run flag are stored
            // before the login screen starts and reads them.
            editor.commit();
            // Set before the activity starts, so the 401s of other requests failing in parallel do
            // not open further login screens.
            mIgnoreAuthErrors = true;
            
            // When the app is not running, only the preferences change. The login screen then
            // appears through the first-run flag on the next start.
            if (((OctopusApplication) mContext.getApplicationContext()).isAppRunning()) {
                Intent intent = new Intent(mContext, FirstRunActivity.class);
                // NEW_TASK is needed because the context here is not an activity. CLEAR_TASK drops
                // the existing back stack so that only the login screen remains.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("only_login", true);
                mContext.startActivity(intent);
            }
        }
        
    }
    
    /**
     * Creates notification for progress dialog or show exception.
     * 
     * @param text
     *            text to show in notification.
     * @param showException
     *            set to true if we want to create notification with exceptions.
     */
    private void createNotification(final String text, boolean showException) {
        // Without a context nothing is posted.
        if (mContext != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                    Constants.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_action_actionbar_logo)
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setAutoCancel(true);

            if (showException) {
                // Exception texts use id 1 and progress uses id 0. Each new message replaces the
                // earlier one of its kind, and the two kinds can be shown side by side.
                mNotificationId = 1;
                builder.setContentText(text);
                builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text));
            } else {
                mNotificationId = 0;
                // Progress of (0, 0, true) shows an indeterminate bar.
                builder.setContentText(text).setProgress(0, 0, true);
            }
            Intent resultIntent = new Intent(mContext, LandingPageActivity.class);
            // The task stack adds the parents of LandingPageActivity, so Back from the opened
            // screen follows its declared parent chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addParentStack(LandingPageActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // The pending intent is immutable and updates any existing one with request code 0.
            PendingIntent resultPendingIntent = stackBuilder
                    .getPendingIntent(0,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O on, so older versions skip the
            // channel creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ntfc = new NotificationChannel(
                        "octopus_channel_id",
                        "Octopus channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                
                notificationManager.createNotificationChannel(ntfc);
            }
            notificationManager.notify(mNotificationId, builder.build());
        }
    }

    /**
     * Syncs local changes to the server and downloads data from server. <br>
     * 
     * Steps:<br>
     * 1. upload locally modified stories.<br>
     * 2. upload favourite flags of wires modified since last update.<br>
     * 3. get favourited wires.<br>
     * 4. get wire folders.<br>
     * 5. sync my wires.<br>
     * 6. get story elements and prompter elements.<br>
     * 7. get assignments.<br>
     * 8. get rundowns.<br>
     * 9. get users.
     * 
     * @param myWires
     *            current wires.
     * @param show_error
     *            set to true when we want to report error.
     * @return true if the settings allows us to upload/download.
     */
    public boolean updateDatabase(final ArrayList<MyWire> myWires,
            final String username, boolean show_error, ErrorLogger errorLogger) {

        // A sync already in progress makes this return false at once, without touching counters or
        // the logger.
        if (isUpdateRunning()) {
            return false;
        }
        // The caller's logger replaces the current one for all later reports, including callbacks
        // of earlier requests that are still pending.
        mErrorLogger = errorLogger;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // if we cannot update, finish the thread.
        if (canUpdateOnConnection(show_error) == false) {
            // When the connection settings forbid syncing, the listener is still called, so a
            // caller waiting for the end of the sync is released.
            mNotificationId = 0;

            if (mSynchronizationFinishListener != null) {
                mSynchronizationFinishListener.onFinished();
            }
            return false;
        }

        // Counters are reset before anything is queued. The "update_running" preference then marks
        // this run, so updateLastRequestTime stores the last-update time only for a sync that
        // actually started.
        mNumRequestsFinished = 0;
        mNumRequests = 0;
        prefs.edit()
                .putBoolean("update_running", true)
                .apply();
        
        try {
            // Story uploads run one after another, each as a blocking PUT on this helper thread.
            // join() makes the caller wait until all of them have finished.
            Thread storyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //story uploading and check for conflicts
                    JSONObject jsonObject;
                    // A null list means no modified stories, and the thread ends at once.
                    ArrayList<Story> tmpStories = ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().getModifiedStories();
                    if(tmpStories!=null){
                        for (Story tmpStory : tmpStories) {
                            // Each story script is locked before upload and unlocked on failure or
                            // when the reply has no "result". On success the lock is not undone
                            // here, and updateStoryModified records the server copy instead.
                            try {
                                ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().lockStoryScript(tmpStory.getGlobalId());
                                jsonObject = uploadStory(tmpStory, TAG);

                                // A story that handleSynchroPUT returned as an empty object after
                                // an auth failure ends up in the unlock branch.
                                if (jsonObject != null && jsonObject.has("result")) {
                                    Story story = new Story();
                                    story.parseJson(jsonObject.getJSONObject("result"));
                                    ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().updateStoryModified(story, story.getGlobalId(), Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                } else {
                                    ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().unlockStoryScript(tmpStory.getGlobalId());
                                }
                            } catch (JSONException | ExecutionException ex) {
                                // A parse or transport failure for one story is logged, and the
                                // loop goes on to the next story.
                                mErrorLogger.addException(ex);
                                ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().unlockStoryScript(tmpStory.getGlobalId());
                            }
                        }
                    }
                }
            });
            storyThread.start();
            // join keeps the steps in order: every story upload ends before favourite flags are
            // sent.
            storyThread.join();

            // upload favourite flags of wires modified since last update.
            long lastUpdate = 0;

            // If a wire-update timestamp above zero is stored it is used. Otherwise the general
            // last-update timestamp is used, which is 0 when no sync has finished yet.
            if (prefs.getLong(mContext.getResources().getString(R.string.pref_key_last_wire_update_timestamp), 0) <= 0) {
                lastUpdate = prefs.getLong(mContext.getResources().getString(R.string.pref_key_last_update_timestamp), 0);
            } else if( prefs.getLong(mContext.getResources().getString(R.string.pref_key_last_wire_update_timestamp), 0) > 0 ) {
                lastUpdate = prefs.getLong(mContext.getResources().getString(R.string.pref_key_last_wire_update_timestamp), 0);
            } else {
                lastUpdate = System.currentTimeMillis();
            }
            // The database is queried on the calling thread, and the resulting list is then handed
            // to the wire thread.
            final ArrayList<Wire> wires = ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().getWiresModifiedSince(Utility.convertUnixTimestampToStringTimestamp(lastUpdate));
            // Each wire is sent with a blocking PUT. After every success the current time is
            // stored as the wire-update timestamp, so the next sync only resends wires modified
            // after that point.
            Thread wireThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (wires != null) {
                        for (Wire tmpWire : wires) {
                            try {
                                setWireFavoriteSynchro(tmpWire, TAG);
                                long timestamp = System.currentTimeMillis();
                                prefs.edit()
                                        .putLong(mContext.getString(R.string.pref_key_last_wire_update_timestamp), timestamp)
                                        .apply();
                            } catch (JSONException ex) {
                                mErrorLogger.addException(ex);                                
                            } catch (ExecutionException ex) {
                                // For a ServerError, a 500 is logged with a message and a 404
                                // deletes the local wire before logging. Other status codes have
                                // no case and are dropped without a log. Errors with any other
                                // cause are logged.
                                if(ex.getCause() instanceof ServerError) {
                                    int err_code = ((ServerError)ex.getCause()).networkResponse.statusCode;
                                    switch (err_code) {
                                        case 500:
                                            mErrorLogger.addException(ex, "Error 500 wire cannot be updated");
                                            break;
                                        case 404:
                                            ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().deleteWire(tmpWire.getId());
                                            mErrorLogger.addException(ex, "Error 404 wire removed");
                                    }

                                } else {
                                    mErrorLogger.addException(ex);
                                }
                            }
                        }
                    }
                }
            });
            wireThread.start();
            // join keeps favourite uploads ahead of the asynchronous downloads queued below.
            wireThread.join();

            // get favourited wires.
            getFavouriteWires(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    try {
                        // Parsing happens on the delivery thread. incNumThreads is called before
                        // the pooled save starts, still inside the GET callback, so the count
                        // rises before the GET itself is counted finished.
                        final ArrayList<Wire> favourite_wires = JSONHelper.createWireArrayFromJSON(response);
                        incNumThreads();
                        // The pool takes the database writes off the callback thread. The
                        // runnable's own finished count closes the unit opened just before.
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Threads are named after their step, which makes each step easy
                                // to tell apart in debugging.
                                Thread.currentThread().setName("getWireFolder:saveWirefavoritewire");

                                // save favourite wires without attachments.
                                for (Wire wire : favourite_wires) {
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveWire(wire, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                }
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }
                        });

                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex, response.toString());
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    // The GET's own error path has already counted the request finished, so only
                    // logging is left here.
                    mErrorLogger.addException(error);
                }

            }, TAG);

            // get wire folders.
            getWireFolders(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    try {
                        // Parsing happens before anything is invalidated. A bad response therefore
                        // leaves the stored folders as they were.
                        final ArrayList<WireFolder> wireFolders = JSONHelper.createWireFoldersFromJSON(response);
                        // invalidate all wire folders before saving the fresh ones
                        ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().invalidateWireFolders();

                        // Only subscribed folders are saved and fetched. Unsubscribed ones are not
                        // refreshed by this loop, which falls between the invalidate and delete
                        // calls.
                        for (final WireFolder folder : wireFolders) {
                            if (folder.isSubscribed()) {
                                // The last-sync value is read before saveWireFolder runs with the
                                // current time, so the nested request asks for wires changed since
                                // the previous sync.
                                String wireLastSync = ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().getWireFolderLastSync(folder.getGlobalId());
                                ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveWireFolder(folder, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                // One POST per subscribed folder, each counted through handlePOST
                                // under TAG.
                                getWireFolder(folder, new JSONObjectResponse() {
                                    @Override
                                    public void onResponse(long id, final JSONObject response) {
                                        try {
                                            // The parsed folder gets the current time as its last
                                            // sync before it is saved.
                                            WireFolder parsedFolder = JSONHelper.createWireFolderFromJSON(response);
                                            parsedFolder.setLastSync(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                            // Counted before the pooled save starts, so the counts
                                            // stay unequal until the save ends.
                                            incNumThreads();
                                            mThreadPool.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Order matters: the folder's attachments are
                                                    // invalidated, the fresh folder is saved, and only
                                                    // then are the attachments still marked invalid
                                                    // deleted.
                                                    Thread.currentThread().setName("getWireFolder:saveWireFolder");

                                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().invalidateWireFolderAttachments(parsedFolder.getId());

                                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveWireFolder(parsedFolder, false, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));

                                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().deleteInvalidatedWireAttachments();

                                                    incNumFinishedThreads();
                                                    updateLastRequestTime();
                                                }
                                            });

                                        } catch (JSONException ex) {
                                            mErrorLogger.addException(ex, response.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(long id, VolleyError error) {
                                        mErrorLogger.addException(error);
                                    }

                                }, TAG, wireLastSync);
                            } else {
                                Log.d(TAG, "FOLDER ID: " + folder.getGlobalId() + " is not subscribed, skip sync ");
                            }
                        }
                        // delete the wire folders that were not refreshed
                        ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().deleteWireFolders();

                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex, response.toString());
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    mErrorLogger.addException(error);
                }

            }, TAG);

            //sync my wires with all relevant updates from server
            syncMyWires(TAG);
            // upload my wires modified on the device
            for (MyWire w : myWires) {
                // Each local wire either waits for its pending attachments to upload or is sent at
                // once. processMyWireUpload decides which.
                processMyWireUpload(w, username);
            }


            // Story elements replace the stored table. The element flagged as default for text
            // also becomes the app-wide default name.
            getStoryElements(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    try {
                        final ArrayList<StoryElement> storyelements = JSONHelper.createStoryElementsFromJSON(response);
                        if (storyelements != null) {
                            for (StoryElement element : storyelements) {
                                // If several elements are flagged as default for text, the last
                                // one in the list wins.
                                if (element.isDefaultForText()) {
                                    Common.get().defaultStoryElement = element.getName();
                                }
                            }
                        }

                        // Counted before the pooled rewrite, which clears the table and then saves
                        // every element.
                        incNumThreads();
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread().setName("getStoryElements:saveStoryElements");
                                ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().clearStoryElementsTable();
                                for (StoryElement element : storyelements) {
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveStoryElements(element);
                                }
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }
                        });
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex, response.toString());
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    mErrorLogger.addException(error);
                }

            }, TAG);

            // Story prompter elements.
            getStoryElementSets(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    try {
                        // Prompter elements come from the element sets and replace their own table
                        // the same way.
                        final ArrayList<StoryElement> prompterElements = JSONHelper.createPrompterElementsFromJSON(response);

                        incNumThreads();
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread().setName("getStoryElements:savePrompterElements");
                                ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().clearPrompterElementsTable();
                                for (StoryElement element : prompterElements) {
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().savePrompterElements(element);
                                }
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }
                        });
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex, response.toString());
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    // HTTP 400 is not reported.
                    if (error.networkResponse == null
                            || error.networkResponse.statusCode != 400) {
                        // An error without a network response, such as a timeout, has no status
                        // code and is still logged.
                        mErrorLogger.addException(error);
                    }
                }

            }, TAG);

            // Assignments.
            getAssigments(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    // The custom column table is cleared on the delivery thread before parsing
                    // starts, so it stays empty even if parsing then fails.
                    if (response != null) {
                        ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().clearCustomColumnsTable();
                        try {
                            final ArrayList<Assignment> assignments = JSONHelper.createAssignmentsFromJSON(response);

                            // Counted before the pooled save, whose last step closes the unit.
                            incNumThreads();
                            mThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Assignments are invalidated and saved. Each one then gets
                                    // its attachments rebuilt and its users saved and linked.
                                    // Finally the leftover invalid attachments and assignments are
                                    // deleted.
                                    Thread.currentThread().setName("getAssigments:saveAssignments");
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().invalidateAssignments();
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveAssignments(assignments);

                                    for (Assignment a : assignments) {
                                        ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().invalidateAssignmentAttachments(a.getGlobalId());
                                        for (FileLink link : a.getFileLinks()) {
                                            ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveAssignmentAttachment(a.getGlobalId(), link);
                                        }
                                        for (User u : a.getUsers()) {
                                            ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().saveUser(u);
                                            ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().addUserToAssignment(a.getGlobalId(), u.getGlobalId());
                                        }
                                    }
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().deleteAssignmentAttachments();
                                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().deleteAssignments();

                                    incNumFinishedThreads();
                                    updateLastRequestTime();
                                }
                            });
                        } catch (JSONException ex) {
                            mErrorLogger.addException(ex);
                        }
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    mErrorLogger.addException(error);
                }

            }, TAG);

            // false keeps the counters, which already hold the requests queued above. Resetting
            // them here would end the sync early.
            syncRundowns(false, TAG);

            // Get users and cache them for future use when converting their ids to full names.
            getUsers(new JSONObjectResponse() {
                @Override
                public void onResponse(long id, final JSONObject response) {
                    // The early returns need no counting, because handleGET counts this request
                    // itself.
                    if (response == null) {
                        return;
                    }

                    if (response.has("result") == false) {
                        return;
                    }

                    try {
                        // This unit opens inside the try and is closed in finally, so it balances
                        // even when parsing fails part-way. Users are saved on the delivery
                        // thread, not in the pool.
                        incNumThreads();
                        JSONArray result = response.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            User user = new User();
                            user.parseJson(result.getJSONObject(i));

                            ((OctopusApplication) mContext.getApplicationContext())
                                    .getDatabaseHandler().saveUser(user);
                        }
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex, response.toString());
                    } finally {
                        incNumFinishedThreads();
                        updateLastRequestTime();
                    }
                }

                @Override
                public void onError(long id, VolleyError error) {
                    mErrorLogger.addException(error);
                }

            }, TAG);
        } catch (JSONException | InterruptedException ex) {
            // An interrupted join or a request-building error is logged, and the method still
            // reports the sync as started.
            mErrorLogger.addException(ex);
        }
        
        // true only means that the sync was started. Its end is reported through the
        // synchronization listener.
        return true;
    }
    
    /**
     * For every locally stored wire, fetches the server copy and merges its attachment list into
     * the local one.
     */
    private void syncMyWires(String tag) {
        final DatabaseHandler handler =
                ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler();
        ArrayList<MyWire> myWires = handler.getMyWires();

        for (final MyWire myWire : myWires) {
            // This unit opens and closes around queueing the request, not around its reply. The
            // getWire request itself is counted by handleGET under the given tag.
            incNumThreads();
            try {
                // Wires without a global id make getWire return silently, so no merge happens for
                // them.
                getWire(myWire.getGlobalId(), new JSONObjectResponse() {
                    @Override
                    public void onResponse(long id, final JSONObject response) {
                        try {
                            Wire newWire = new Wire();
                            // The reply's "result" object is parsed into a Wire, and only its
                            // attachments are used in the merge.
                            newWire.parseJson(response.getJSONObject("result"));
                            processChangesFromServer(myWire, newWire.getAttachments(), handler);
                        } catch (JSONException ex) {
                            mErrorLogger.addException(ex);
                        }
                    }

                    @Override
                    public void onError(long id, VolleyError error) {
                        mErrorLogger.addException(error);
                    }

                }, tag);
            } catch (JSONException ex) {
                mErrorLogger.addException(ex);
            } finally {
                incNumFinishedThreads();
                updateLastRequestTime();
            }
        }
    }

    /**
     * Additions come first, so server attachments are present locally. The deletion pass then
     * drops local attachments whose global id the server no longer lists.
     */
    private void processChangesFromServer(MyWire myWire,
            List<FileLink> attachmentsListFromServer,
            DatabaseHandler handler) {
        processAddedAttachmentsOnServer(myWire, attachmentsListFromServer, handler);
        processDeletedAttachmentsOnServer(myWire, attachmentsListFromServer, handler);
    }

    private void processDeletedAttachmentsOnServer(MyWire myWire,
            List<FileLink> attachmentsListFromServer,
            DatabaseHandler handler) {
        List<Attachment> tbdAttachments = new ArrayList<>();

        // Attachments with an empty global id have not been uploaded yet and are always kept.
        for (Attachment localAttachment : myWire.getAttachments()) {
            // Example: local ids "", "a" and "b" against server ids "a": "" is kept as pending,
            // "a" is found, and only "b" is removed.
            boolean attachmentWasDeleted = !localAttachment.getGlobalId().isEmpty();

            for (FileLink serverAttachment : attachmentsListFromServer) {
                if (localAttachment.getGlobalId().equals(serverAttachment.getGlobalId())) {
                    attachmentWasDeleted = false;
                    break;
                }
            }
            if (attachmentWasDeleted) {
                tbdAttachments.add(localAttachment);
            }
        }

        // Removal waits for the scan to finish, because removing from the list while iterating it
        // would throw ConcurrentModificationException.
        for (Attachment attachmentToBeDeleted : tbdAttachments) {
            myWire.getAttachments().remove(attachmentToBeDeleted);
            handler.removeAttachment(attachmentToBeDeleted.getId(), myWire.getId());
        }
    }

    private void processAddedAttachmentsOnServer(MyWire myWire,
            List<FileLink> attachmentsListFromServer,
            DatabaseHandler handler) {
        // Server links are appended to the wire's link list. The loop below then walks every link
        // the wire holds, old ones included.
        myWire.getLinks().addAll(attachmentsListFromServer);

        for (FileLink link : myWire.getLinks()) {
            Attachment attachment = new Attachment();
            attachment.setLastSync(link.getLastSync());
            attachment.setName(link.getName());
            attachment.setMimeType((link.getMimeType() != null) ?
                    link.getMimeType() : "");
            // The local path is the link's path if set, otherwise its name, otherwise "".
            attachment.setRealPath((link.getPath() != null && !link.getPath().isEmpty()) ?
                    link.getPath() : ((link.getName() != null) ? link.getName() : ""));
            attachment.setSize(link.getSize());
            attachment.setGlobalId(link.getGlobalId());
            boolean newAttachment = true;
            for (Attachment a : myWire.getAttachments()) {
                // Links are matched to existing attachments by global id. A link whose id matches
                // an existing attachment is not added again.
                if (a.getGlobalId().equals(attachment.getGlobalId())) {
                    newAttachment = false;
                    break;
                }
            }
            if (newAttachment) {
                myWire.getAttachments().add(attachment);
            }
        }

        // Every attachment is saved again with the current time, not just the new ones, and its
        // local id is replaced by the value saveAttachment returns.
        for (Attachment a : myWire.getAttachments()) {
            a.setId(handler.saveAttachment(a, myWire.getId(), new Date().getTime(),
                    a.getMimeType()));
        }

    }

    /**
     * Callers outside updateDatabase pass true, so that a stand-alone rundown sync starts from
     * zero counts.
     */
    public void syncRundowns(boolean resetThreadCounters, String tag) throws JSONException {
        if (resetThreadCounters) {
            mNumRequestsFinished = 0;
            mNumRequests = 0;
        }
        getRundowns(new JSONObjectResponse() {
            @Override
            public void onResponse(long id, final JSONObject response) {
                if (response == null) {
                    return;
                }

                try {
                    // global ids of rundowns within the filter window
                    ArrayList<String> loadedRundownGIDs =
                            JSONHelper.createRundownsFromJSON(response);

                    //invalidate rundowns marker at all rundowns not only at all subscribed rundowns
                    ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().invalidateRundowns();

                    // Each rundown opens one extra unit here, besides the one handleGET adds. It
                    // is closed in the pooled save or in one of the failure branches, so the count
                    // falls only after the rundown has been stored.
                    for (final String rundownId : loadedRundownGIDs) {
                        try {
                            incNumThreads();
                            getRundown(rundownId, new JSONObjectResponse() {
                            @Override
                            public void onResponse(long id, final JSONObject response) {
                                try {
                                    Rundown rundown = JSONHelper.createRundownFromJSON(response);
                                    // The save runs in the pool and is flagged 1 for rundowns in
                                    // the filter window. updateSubscribedRundowns keeps the stored
                                    // flag instead.
                                    mThreadPool.execute(() -> {
                                        Thread.currentThread().setName("getRundown:saveRundown");
                                        rundown.setIsAheadBack(1);
                                        ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().saveRundown(rundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));

                                        incNumFinishedThreads();
                                        updateLastRequestTime();
                                    });
                                } catch (JSONException ex) {
                                    // A parse failure closes the extra unit at once, because no
                                    // pooled save will run.
                                    incNumFinishedThreads();
                                    updateLastRequestTime();
                                    mErrorLogger.addException(ex, response.toString());
                                }
                            }

                            @Override
                            public void onError(long id, VolleyError error) {
                                incNumFinishedThreads();
                                updateLastRequestTime();
                                mErrorLogger.addException(error);
                            }
                        }, tag);
                        } catch (JSONException ex) {
                            // A failure to build the request closes the extra unit right away.
                            incNumFinishedThreads();
                            updateLastRequestTime();
                            mErrorLogger.addException(ex, response.toString());
                        }
                    }


                    // Subscribed rundowns are requested right after the window requests are
                    // queued, without waiting for their replies.
                    updateSubscribedRundowns();
                } catch (JSONException ex) {
                    mErrorLogger.addException(ex, response.toString());
                }
            }

            @Override
            public void onError(long id, VolleyError error) {
                mErrorLogger.addException(error);
            }
        }, tag);

    }

    /**
     * Reads the wire's pending attachments from the database. Each attachment without a global id
     * first gets a server file record and then its content. One with an id but no completed sync
     * only gets its content sent again. The wire itself is sent once all new records exist.
     */
    private void processMyWireUpload(final MyWire tmpWire, final String username) throws JSONException {
        // attachments of the wire waiting for upload
        ArrayList<Attachment> attachments = ((OctopusApplication) mContext
                .getApplicationContext()).getDatabaseHandler()
                .getAttachmentsForUpload(tmpWire.getId());
        // decide the next step by the upload state
        if (attachments.size() > 0) {
            // Example: three pending attachments, two without a global id. attachmentsCount
            // becomes 2, and the wire is sent from the second record-creation callback, through
            // checkUpload.
            int newAttachmentsCount = 0;
            for (Attachment attachment : attachments) {
                if (Utility.isEmptyString(attachment.getGlobalId())) {
                    newAttachmentsCount++;
                }
            }
            final int attachmentsCount = newAttachmentsCount;
            for (final Attachment currentAttachment : attachments) {
                // The file is opened by its stored real path, for both record creation and content
                // upload.
                final File uploadingFile = new File(currentAttachment.getRealPath());
                if (Utility.isEmptyString(currentAttachment.getGlobalId())) {
                    try {
                        // This unit is closed by whichever upload callback runs. handleFilePut's
                        // PUT is counted separately, because it is tagged TAG.
                        incNumThreads();
                        uploadFile(uploadingFile, new UploadCompletedListener() {
                            @Override
                            public void onUploadFailed(Exception error) {
                                mErrorLogger.addException(error);
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }

                            @Override
                            public void onUploadCompleted(UploadedFile file) {
                                // store the assigned global id with the attachment
                                currentAttachment.setGlobalId(file.getGlobalId());
                                
                                // The database update of the new global id runs in the pool as its
                                // own unit.
                                incNumThreads();
                                mThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread.currentThread().setName("uploadFile:updateAttachment");
                                        ((OctopusApplication) mContext.getApplicationContext())
                                            .getDatabaseHandler().updateAttachment(
                                                    currentAttachment, currentAttachment
                                                            .getWireId(), 0);

                                        incNumFinishedThreads();
                                        updateLastRequestTime();
                                    }
                                });
                                
                                // Content goes to ".../UploadedFile/<gid>/Content" as multipart.
                                // uploadFile counts its own transfer.
                                String url = createURL("UploadedFile/" + file.getGlobalId() + "/Content");
                                uploadFile(url, uploadingFile, new UploadFileCompletedListener() {
                                    @Override
                                    public void onUploadCompleted(
                                            String output) {
                                        // Opened for the result handling and closed in the pooled
                                        // last-sync update or in the failure branch below.
                                        incNumThreads();

                                        //process result
                                        if (verifyResponse(output)) {
                                            mThreadPool.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Thread.currentThread()
                                                            .setName("uploadFile:updateAttachmentLastSync");
                                                    // update last sync
                                                    ((OctopusApplication) mContext
                                                            .getApplicationContext())
                                                            .getDatabaseHandler()
                                                            .updateAttachmentLastSync(
                                                                    currentAttachment,
                                                                    System.currentTimeMillis());

                                                    incNumFinishedThreads();
                                                    updateLastRequestTime();
                                                }
                                            });
                                        } else {
                                            mErrorLogger.addException(new Exception(output));
                                            incNumFinishedThreads();
                                            updateLastRequestTime();
                                        }
                                    }

                                    @Override
                                    public void onUploadFailed(Exception error) {
                                        // A failed content upload is only logged, because
                                        // uploadFile has already counted its unit finished.
                                        mErrorLogger.addException(error,
                                                "Upload " + currentAttachment.getRealPath() + " failed!");
                                    }
                                });

                                // The attachment is added to the wire before checkUpload, so the
                                // wire body sent once the count is reached lists this file's
                                // global id.
                                tmpWire.getAttachments().add(currentAttachment);
                                // The wire can be sent while content uploads started above are
                                // still running, because checkUpload counts record creations, not
                                // content transfers.
                                try {
                                    // upload the wire once all attachments are uploaded
                                    checkUpload(tmpWire, username, attachmentsCount,
                                            uploadingFile, TAG);
                                } catch (JSONException ex) {
                                    mErrorLogger.addException(ex);
                                }

                                // Closes the unit opened before uploadFile for this attachment.
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }
                        }, TAG);
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex);
                    }
                    // continue skips the add at the end of the loop, because a new attachment is
                    // added to the wire only inside its completion callback.
                    continue;
                } else if (!Utility.isEmptyString(currentAttachment.getGlobalId())
                        && currentAttachment.getLastSync() == 0) {
                    // file record exists on server, but its content was not uploaded yet
                    String url = createURL("UploadedFile/" + currentAttachment.getGlobalId() + "/Content");
                    // The record already exists on the server, so only the content is sent again.
                    // On success the last sync is stored in the database and set on the object as
                    // well.
                    uploadFile(url, uploadingFile, new UploadFileCompletedListener() {
                        @Override
                        public void onUploadCompleted(String output) {
                            incNumThreads();
                            
                            //process result
                            if (verifyResponse(output)) {
                                mThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread.currentThread()
                                                .setName("uploadFile:updateAttachmentLastSync");
                                        final long timestamp = System
                                                .currentTimeMillis();
                                        // update last sync
                                        ((OctopusApplication) mContext
                                                .getApplicationContext())
                                                .getDatabaseHandler()
                                                .updateAttachmentLastSync(
                                                        currentAttachment,
                                                        timestamp);
                                        // Setting it in memory too keeps the object in step with
                                        // the database row.
                                        currentAttachment.setLastSync(timestamp);
                                        incNumFinishedThreads();
                                        updateLastRequestTime();
                                    }
                                });
                            } else {
                                mErrorLogger.addException(new Exception(output));
                                incNumFinishedThreads();
                                updateLastRequestTime();
                            }
                        }

                        @Override
                        public void onUploadFailed(Exception error) {
                            mErrorLogger.addException(error,
                                    "Upload " + currentAttachment.getRealPath() + " failed!");
                        }
                    });
                }

                // Attachments that already have a global id join the wire at once, whether their
                // content is being sent again or is already synced.
                tmpWire.getAttachments().add(currentAttachment);
            }
            // With no new records to wait for, the wire is sent now. Otherwise the last
            // checkUpload call sends it.
            if (attachmentsCount == 0) {
                handleMyWireUpload(tmpWire, username, TAG);
            }
        } else {
            // A wire with no pending attachments is sent directly.
            handleMyWireUpload(tmpWire, username, TAG);
        }
    }
    
    /**
     * Refreshes subscribed rundowns from server and removes the ones deleted on server.
     */
    private void updateSubscribedRundowns() {
        // rundown subscription
        ArrayList<String> rundownsGIDs = ((OctopusApplication)mContext
                .getApplicationContext()).getDatabaseHandler()
                .getSubscribedRundowns();

        // Every subscribed rundown is fetched again, including those already fetched through the
        // filter window.
        for (final String rg : rundownsGIDs) {
            try {
                getRundown(rg, new JSONObjectResponse() {
                    @Override
                    public void onResponse(long id, final JSONObject response) {
                        try {
                            final Rundown rundown = JSONHelper.createRundownFromJSON(response);
                            incNumThreads();
                            mThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setName("getRundown:saveRundown");
                                    // The stored flag for the rundown is read and kept, so that
                                    // subscriptions do not overwrite the value set for rundowns in
                                    // the window.
                                    rundown.setIsAheadBack((
                                            (OctopusApplication)mContext
                                                    .getApplicationContext())
                                            .getDatabaseHandler()
                                            .getRundownAheadBack(
                                                    rundown.getGlobalId()));

                                    ((OctopusApplication) mContext.getApplicationContext())
                                            .getDatabaseHandler().saveRundown(rundown, Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
                                    incNumFinishedThreads();
                                    updateLastRequestTime();
                                }
                            });
                        } catch (JSONException ex) {
                            mErrorLogger.addException(ex, response.toString());
                        }
                    }

                    @Override
                    public void onError(long id, VolleyError error) {
                        mErrorLogger.addException(error);
                        // A 404 removes the subscription and deletes the local rundown only when
                        // the database does not report it as subscribed. Other errors are only
                        // logged.
                        if (error != null
                                && error.networkResponse != null
                                && error.networkResponse.statusCode == 404) {
                            // rundown was previously deleted so we
                            // remove it from the subscribed rundowns
                            if (!((OctopusApplication) mContext.getApplicationContext())
                                    .getDatabaseHandler().isRundownSubscribedInDB(rg)) {
                                ((OctopusApplication)mContext.getApplicationContext())
                                        .getDatabaseHandler()
                                        .removeFromSubscribedRundowns(rg);
                                Rundown rundown = ((OctopusApplication)mContext
                                        .getApplicationContext())
                                        .getDatabaseHandler().getRundown(rg);
                                ((OctopusApplication)mContext
                                        .getApplicationContext())
                                        .getDatabaseHandler()
                                        .deleteRundown(rundown);
                            }
                        }
                    }
                }, TAG);
            } catch (JSONException ex) {
                mErrorLogger.addException(ex);
            }
        }
    }
    
    // /////////////////////////// //
    //     Internal methods below  //

    /**
     * Counts number of uploaded attachment files. We need this to be sure that all images are
     * uploaded, before we upload wire itself.
     * 
     * @param w
     *            wire that is being uploaded.
     * @param username
     *            name of current user.
     * @param a_count
     *            number of attachments.
     * @param file
     *            file that we upload.
     * @throws JSONException
     *             .
     */
    private void checkUpload(final MyWire w, String username, int a_count,
            File file, String tag) throws JSONException {

        // The lock is static, so every NetworkHandler instance shares it. The map is keyed by
        // object identity, so every attachment of a wire must report with the same MyWire
        // instance, as processMyWireUpload's captured tmpWire does.
        synchronized (mUploadCounterLock) {
            Integer previous = mUploadedAttachments.get(w);
            // Example with a_count 2: the first call stores 1, the second reaches 2, removes the
            // entry and sends the wire.
            int uploaded = (previous == null ? 0 : previous) + 1;
            if (uploaded == a_count) {
                mUploadedAttachments.remove(w);
                // Sending only queues a request, so holding the lock here does not wait on the
                // network.
                handleMyWireUpload(w, username, tag);
            } else {
                mUploadedAttachments.put(w, uploaded);
            }
        }
    }

    /**
     * Send MyWire up.
     * 
     * @param w
     *            wire that should be uploaded.
     * @param username
     *            name of current user.
     * @param tag
     *            tag of the request.
     * @throws JSONException
     */
    private void handleMyWireUpload(final MyWire w, final String username,
            final String tag) throws JSONException {
        // Attachments are included, so every attachment that now has a global id is linked to the
        // wire.
        uploadMyWire(w, username, false, new JSONObjectResponse() {

            @Override
            public void onResponse(long id, final JSONObject response) {
                try {
                    // The server reply has no local row id, so the local id is copied over before
                    // updateMyWireStatus uses it.
                    final MyWire tmpMyWire = JSONHelper.createBaseWireFromJSON(response);
                    tmpMyWire.setId(w.getId());

                    // Counted before the pooled status update, which closes the unit.
                    incNumThreads();
                    mThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("uploadMyWire:updateMyWireStatus");
                            ((OctopusApplication) mContext.getApplicationContext())
                                    .getDatabaseHandler()
                                    .updateMyWireStatus(
                                            tmpMyWire,
                                            Utility.convertUnixTimestampToStringTimestamp(
                                                    System.currentTimeMillis()));

                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                    });
                } catch (JSONException ex) {
                    mErrorLogger.addException(ex, response.toString());
                }
            }

            @Override
            public void onError(long id, VolleyError error) {
                mErrorLogger.addException(error);
                // A 404 means the server no longer has this wire. The local copy is invalidated,
                // reloaded by id, and run through processMyWireUpload again.
                if (error.networkResponse != null
                        && error.networkResponse.statusCode == 404) {
                    ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().invalidateMyWire(w);

                    MyWire tmpMyWire =  ((OctopusApplication)mContext.getApplicationContext()).getDatabaseHandler().getMyWireById(w.getId());
                    // A wire no longer in the database is not retried.
                    if (tmpMyWire == null) {
                        return;
                    }
                    if (tmpMyWire.getAttachments() != null) {
                        // Clearing the loaded list keeps processMyWireUpload from adding each
                        // pending attachment a second time to a list that already holds it.
                        tmpMyWire.getAttachments().clear();
                    }

                    try {
                        processMyWireUpload(tmpMyWire, username);
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex);
                    }
                }
            }
        }, tag);
    }

    /**
     * Uploads octopus log file to server.
     * @param filename
     *            filename that will be used.
     * @throws JSONException
     */
    public void uploadCrashLogFile(String filename, final UploadCompletedListener listener, String tag)
            throws JSONException {
        // Only the file record is created here, with a name and a purpose. The content has to be
        // sent afterwards with uploadFile(String, File, listener).
        JSONObject json = new JSONObject();
        json.put("name", filename);
        json.put("purpose", Constants.CRASHLOG_PURPOSE);
        handleFilePut(json, listener, tag);
    }
    
    /**
     * Creates PUT request that creates an UploadedFile record for the file.
     * 
     * @param file
     *            that will be saved.
     * @throws JSONException
     */
    public void uploadFile(final File file, final UploadCompletedListener listener, String tag)
            throws JSONException {
        // Sends only the file name to create the UploadedFile record. The listener gets the
        // record, whose global id forms the content URL.
        JSONObject json = new JSONObject();
        json.put("name", file.getName());
        handleFilePut(json, listener, tag);
    }

    /**
     * Delete file from server.
     *
     * @param id
     *            id of a file that will be deleted.
     * @throws JSONException
     */
    public void deleteFile(long id, final UploadCompletedListener listener, String tag)
            throws JSONException {
        // The id goes into the URL through handleFileDelete and into the JSON body under "Id".
        JSONObject json = new JSONObject();
        json.put("Id", id);
        handleFileDelete(json, id, listener, tag);
    }

    /**
     * When all requests are finished, cleans up the database, stores the last update timestamp
     * and notifies the synchronization listener.
     */
    private synchronized void updateLastRequestTime() {
        // Runs after every finished unit. Because callbacks open new units before closing their
        // own, the counts can only be equal when no counted work is pending. Cleanup then runs on
        // a fresh thread so that the lock is released at once.
        if (mNumRequests == mNumRequestsFinished) {
            new Thread(() -> {
                ((OctopusApplication) mContext.getApplicationContext()).getDatabaseHandler().cleanupDatabase();
               final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Cleared after the database cleanup, so isUpdateRunning reports true until
                // cleanup is done.
                mUpdateRunning = false;

                // The timestamp bookkeeping is posted to the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mErrorLogger.checkExceptions()) {
                        mNotificationId = 0;
                    } else {
                        mNotificationId = 0;
                        // The last-update time is written and the flag cleared only when
                        // checkExceptions returns false and the run set "update_running". When it
                        // returns true, both are left as they were.
                        if (prefs.getBoolean(
                                "update_running", false)) {
                            final long timestamp = System.currentTimeMillis();
                            prefs.edit()
                                    .putLong(
                                            mContext.getResources()
                                                    .getString(
                                                            R.string.pref_key_last_update_timestamp),
                                            timestamp).apply();
                            prefs.edit()
                                    .putBoolean(
                                            "update_running",
                                            false).apply();
                        }
                    }
                });

                // The listener is called from this background thread, and may run before the
                // main-thread block above has executed.
                if (mSynchronizationFinishListener != null) {
                    mSynchronizationFinishListener.onFinished();
                }
            }).start();
        }
    }

    /**
     * Uploads file content with put request.
     * 
     * @param file_url to be used.
     * @param file
     *            to upload.
     */
    public void uploadFile(final String file_url, final File file, final UploadFileCompletedListener listener) {

        // Credentials are read on the calling thread and captured, so a token change after
        // queueing does not affect this upload.
        final String token = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_token), "");
        final String imei = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_device_id), "");
        final String device_name = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_device_name), "");
        final String cookie = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_adsf_key), "");
        // Counted whatever the tag. Each path below closes the unit exactly once: non-200 reply,
        // normal end, or IOException.
        incNumThreads();
        mThreadPool.execute(() -> {
            Thread.currentThread().setName("uploadFile");
            final HttpClient client;
            // The client follows the queue's mode: the client key factory, else the default TLS
            // factory, else a plain client. All three have retries turned off.
            if (mSSLMode) {
                client = new SslHttpClient(443, mSSLSocketFactory);
                ((SslHttpClient) client)
                        .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            } else if (mUSeSSLConnection) {
                client = new SslHttpClient(443, defaultSSLFactory);
                ((SslHttpClient) client)
                        .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            } else {
                client = new DefaultHttpClient();
                ((DefaultHttpClient) client)
                        .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            }

            // Uploads use FILE_UPLOAD_TIMEOUT for both connect and read, not the shorter request
            // timeout.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), Constants.FILE_UPLOAD_TIMEOUT);
            HttpConnectionParams.setSoTimeout(client.getParams(), Constants.FILE_UPLOAD_TIMEOUT);
            HttpPut put = new HttpPut(file_url);
            // The same token and device headers as the Volley requests are sent. Cookie is added
            // only when a stored value exists.
            put.addHeader("Octopus-Token", token);
            put.addHeader("Octopus-Device-Id", imei);
            put.addHeader("Octopus-Device-Name", device_name);
            if (!Utility.isEmptyString(cookie)) {
                put.addHeader("Cookie", cookie);
            }
            // A single multipart part named "file", in browser-compatible mode.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            final FileBody fileBody = new FileBody(file);
            builder.addPart("file", fileBody);
            put.setEntity(builder.build());
            HttpResponse response;
            try {
                response = client.execute(put);
                String output;
                HttpEntity entity = response.getEntity();
                try {
                    // The body is read before the status check, so a failure passes the server's
                    // own message to the listener.
                    output = Utility.getResponseBody(entity);
    
                    // A non-200 reply with a listener takes the failure path and returns. With no
                    // listener it falls through and ends like a success.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                            && listener != null) {
                        entity.consumeContent();
                        client.getConnectionManager().shutdown();
                        listener.onUploadFailed(new Exception(output));
                        incNumFinishedThreads();
                        updateLastRequestTime();
                        return;
                    }
                    if (listener != null) {
                        listener.onUploadCompleted(output);
                    }
                } catch (ParseException e) {
                    mErrorLogger.addException(e);
                    if (listener != null) {
                        listener.onUploadFailed(e);
                    }
                }
    
                // The entity is consumed and the connection manager shut down, because every
                // upload builds its own client.
                entity.consumeContent();
                client.getConnectionManager().shutdown();
                incNumFinishedThreads();
                updateLastRequestTime();
            } catch (IOException e) {
                // Network errors close the unit before the listener is told, so a listener that
                // starts new work opens a new unit afterwards.
                mErrorLogger.addException(e);
                client.getConnectionManager().shutdown();
                incNumFinishedThreads();
                updateLastRequestTime();
                if (listener != null) {
                    listener.onUploadFailed(e);
                }
            }
        });

    }
    
    public void downloadFileLink(FileLink fileLink, final DownloadFileCompletedListener listener, final DownloadProgressListener progressListener) {
        // Missing link, type, name or global id returns silently without any callback.
        if (fileLink == null || fileLink.getType() == null || Utility.isEmptyString(fileLink.getName()) || Utility.isEmptyString(fileLink.getGlobalId())) {
            return;
        }
        
        // ImageRunnable calls its listener without a null check when the file already exists, so
        // this wrapper always gives it a non-null listener and passes calls on only when one was
        // supplied.
        DownloadFileCompletedListener l = new DownloadFileCompletedListener() {
            
            @Override
            public void onComplete(File file) {
                if (listener != null) {
                    listener.onComplete(file);
                }
            }
            
            @Override
            public void onError() {
                if (listener != null) {
                    listener.onError();
                }
                
            }
        };
        
        
        // Saved as "<id>_<name>" in the public Downloads folder. The tag is the global id, so
        // cancelDownloadFromPool can find the worker. Not counted, since the tag is not TAG.
        handleFileGET(createURL("UploadedFile/" + fileLink.getGlobalId() + "/Content"), fileLink.getId() + "_" + fileLink.getName(), l, false, fileLink.getGlobalId(), progressListener, false);
    }

    /**
     * Creates put request for UploadedFile.
     * 
     * @param request
     *            json describing the file.
     * @throws JSONException
     */
    public void handleFilePut(JSONObject request, final UploadCompletedListener uploadListener, String tag)
            throws JSONException {
        // The record is created with PUT to ".../UploadedFile/". A null response leaves the
        // listener uncalled.
        handlePUT("UploadedFile", "", new JSONObjectResponse() {
            @Override
            public void onResponse(long id, final JSONObject response) {
                if (response != null) {
                    UploadedFile up = new UploadedFile();
                    try {
                        // A reply without a "result" object counts as a failure, and the listener
                        // gets the JSONException.
                        up.parseJson(response.getJSONObject("result"));
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex);
                        if (uploadListener != null) {
                            uploadListener.onUploadFailed(ex);
                        }
                        return;
                    }
                    if (uploadListener != null) {
                        uploadListener.onUploadCompleted(up);
                    }
                }
            }

            @Override
            public void onError(long id, VolleyError error) {
                mErrorLogger.addException(error);
                if (uploadListener != null) {
                    uploadListener.onUploadFailed(error);
                }
            }
        }, request, tag);
    }

    /**
     * Creates delete request for UploadedFile.
     *
     * @param request
     *            json with Id.
     * @param id
     *            id of the file.
     * @throws JSONException
     */
    public void handleFileDelete(JSONObject request, long id, final UploadCompletedListener uploadListener, String tag)
            throws JSONException {
        // Same reply handling as handleFilePut, but it deletes ".../UploadedFile/<id>/".
        handleDelete("UploadedFile/" + id, "", new JSONObjectResponse() {
            @Override
            public void onResponse(long id, final JSONObject response) {
                if (response != null) {
                    UploadedFile up = new UploadedFile();
                    try {
                        up.parseJson(response.getJSONObject("result"));
                    } catch (JSONException ex) {
                        mErrorLogger.addException(ex);
                        if (uploadListener != null) {
                            uploadListener.onUploadFailed(ex);
                        }
                        return;
                    }
                    if (uploadListener != null) {
                        uploadListener.onUploadCompleted(up);
                    }
                }
            }

            @Override
            public void onError(long id, VolleyError error) {
                mErrorLogger.addException(error);
                if (uploadListener != null) {
                    uploadListener.onUploadFailed(error);
                }
            }
        }, request, tag);
    }

    /**
     * Creates http get request. Used for downloading file.
     * 
     * @param file_url
     *            file url to get.
     * @param name
     *            name of the file after download.
     * @param listener
     *            listener for the callback.
     * @param customFile
     *            flag that indicates if we are storing our file in standard storage or custom.
     * @param tag
     *            tag of the request.
     * @param progressListener
     *            listener to report progress info.
     * @param useExtraQueue
     *            flag that indicates if we use the extra pool.
     */
    public void handleFileGET(final String file_url, final String name,
            final DownloadFileCompletedListener listener, final boolean customFile,
            final String tag, final DownloadProgressListener progressListener, boolean useExtraQueue) {

        // Header values are captured now and handed to the worker, which may run much later.
        final String token = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_token), "");
        final String imei = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_device_id), "");
        final String device_name = mPreferences.getString(mContext.getResources().getString(
                R.string.pref_key_device_name), "");
        final String cookie = mPreferences.getString(mContext.getResources()
                .getString(R.string.pref_key_adsf_key), "");
        
        // Only TAG downloads count toward a sync. ImageRunnable closes the unit on each of its
        // exit paths.
        if (tag.equals(TAG)) {
            incNumThreads();
        }
        
        final ImageRunnable worker = new ImageRunnable(listener, customFile, name, tag, file_url,
                token, imei, device_name, cookie, progressListener);

        // While cancelTask's flag is set, extra-pool work is dropped without running, so its
        // listener is never called. resetExtraQueue lifts the flag.
        if (useExtraQueue) {
            if (!mIgnoreAddToExtraQueue) {
                mExtraThreadPool.execute(worker);
            }
        } else {
            mThreadPool.execute(worker);
            // The worker is registered by tag. A later download with the same tag replaces the
            // entry, so only the newest one can be cancelled.
            mSpecialWorkers.put(tag, worker);
        }                     
    }

    /**
     * To easier create progress info we use this method to convert to percentage.
     *
     * @param maximum
     *            max value of the progress.
     * @param progress
     *            current progress.
     * @return percentage value.
     */
    private int computeProgress(long maximum, long progress) {
        // Example: maximum 8192 and progress 4096 give 409600 / 8192 = 50. The multiply is done in
        // long so it cannot overflow, and a maximum of 0 or less, such as an unknown length of -1,
        // always gives 0.
        int out = 0;
        if (maximum > 0) {
            long tmp = progress * 100;
            out = (int) (tmp / maximum);
        }
        return out;
    }

    /**
     * Closes the given stream, ignoring errors.
     */
    private void closeQuietly(Closeable closeable) {
        // Null is allowed, and close errors are swallowed, so it can run in finally blocks on
        // streams that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

    /**
     * Increment number of requests executed.
     */
    private synchronized void incNumThreads() {
        // Also marks the update as running, which updateDatabase and isUpdateRunning read.
        mNumRequests++;
        mUpdateRunning = true;
    }

    /**
     * Increment number of requests finished.
     */
    private synchronized void incNumFinishedThreads() {
        // Only counts. updateLastRequestTime is called separately, and callers make sure any
        // follow-up work has been counted before this runs.
        mNumRequestsFinished++;
    }

    /**
     * Sets listener which is notified when synchronization result is known.
     */
    public void setSynchronizationFinishListener(SynchronizationFinishListener listener) {
        // The listener is called from background threads and from the early return in
        // updateDatabase.
        mSynchronizationFinishListener = listener;
    }

    /**
     * Checks if the update is running.
     * 
     * @return true if the update is running.
     */
    public synchronized boolean isUpdateRunning() {
        // Synchronized with the counter methods, so a caller sees the flag as last set by
        // incNumThreads.
        return mUpdateRunning;
    }

    /**
     * Tries to notify user about any exception.
     *
     * @param message
     *            to show.
     */
    private void showExceptionText(String message) {
        // A null or empty message is replaced by the generic sync-failure text, so the
        // notification is never blank.
        if (message == null || Utility.isEmptyString(message)) {
            message = mContext.getString(R.string.synchronization_faied);
        }
        createNotification(message, true);
    }

    /**
     * Test if the result contains "result" JSON label.
     * 
     * @param result
     *            to be tested
     * @return true if the server output is valid, false otherwise.
     */
    public static boolean verifyResponse(final String result) {
        // Parses the reply and checks for a "result" key. Example: a reply of {"result": {}} gives
        // true, while a reply that is not a JSON object gives false.
        boolean out = false;
        try {
            JSONObject tmpResult = new JSONObject(result);
            if (tmpResult.has("result")) {
                // returned data
                out = true;
            }
        } catch (JSONException ex) {
            out = false;
        }

        return out;
    }

    /**
     * Single shot file downloader.
     *
     */
    class ImageRunnable implements Runnable {
        /**
         * Package-private, so cancelDownloadFromPool can call onError for a worker removed before
         * it ran.
         */
        DownloadFileCompletedListener listener;

        private boolean customFile;

        private String name;

        private String tag;

        private String url;

        /**
         * Created in run and read by cancelTask, which may be called from another thread to abort
         * the transfer.
         */
        private HttpGet fileGet;

        private String mToken;

        private String mImei;

        private String mDeviceName;

        private String mCookie;

        private DownloadProgressListener progressListener;

        /**
         * Default constructor.
         * 
         * @param listener
         *            listener to get notified the file was loaded
         * @param customFile
         *            flag that indicates if we are storing our file in standard environment or not
         *            this differs because of we need to create different folders.
         * @param name
         *            name of the file for downloading.
         * @param tag
         *            tag for this request.
         * @param url
         *            of the file to download.
         * @param progressListener
         *            listener to report progress info.
         */
        public ImageRunnable(DownloadFileCompletedListener listener,
                boolean customFile, String name, String tag, String url,
                String token, String imei, String device_name, String cookie, DownloadProgressListener progressListener) {
            // The header values are copies taken when the worker was created.
            this.listener = listener;
            this.customFile = customFile;
            this.name = name;
            this.tag = tag;
            this.url = url;
            mToken = token;
            mImei = imei;
            mDeviceName = device_name;
            mCookie = cookie;
            this.progressListener = progressListener;
        }

        /**
         * Before run has created the request there is nothing to abort. A worker that has not
         * started is stopped by removing it from the pool.
         */
        public void cancelTask() {
            if (fileGet != null) {
                fileGet.abort();
            }
        }

        @Override
        public void run() {
            // The thread carries the request tag as its name.
            Thread.currentThread().setName(tag);

            File file;
            // A custom file name is a full path. Otherwise the name is placed in the public
            // Downloads folder.
            if (customFile) {
                file = new File(name);
            } else {

                file = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        name);
            }

            // An existing file is handed back without any network access, and a TAG unit is still
            // closed.
            if (file.exists()) {
                listener.onComplete(file);
                if (tag.equals(TAG)) {
                    incNumFinishedThreads();
                    updateLastRequestTime();
                }
            } else {
                final HttpClient client;
                // The client is chosen the same way as in uploadFile, so downloads use the same
                // TLS material as the request queue.
                if (mSSLMode) {
                    client = new SslHttpClient(443, mSSLSocketFactory);
                    ((SslHttpClient) client)
                            .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                } else if (mUSeSSLConnection) {
                    client = new SslHttpClient(443, defaultSSLFactory);
                    ((SslHttpClient) client)
                            .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                } else {
                    client = new DefaultHttpClient();
                    ((DefaultHttpClient) client)
                            .setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
                }

                // Downloads use the request timeout for connect and read.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), Constants.CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(client.getParams(), Constants.CONNECTION_TIMEOUT);
                
                InputStream in = null;
                BufferedOutputStream out = null;
                boolean written = false;
                try {
                    // fileGet is set before execute, so cancelTask can abort a transfer that is in
                    // progress.
                    fileGet = new HttpGet(url);
                    fileGet.addHeader("Octopus-Token", mToken);
                    fileGet.addHeader("Octopus-Device-Id", mImei);
                    fileGet.addHeader("Octopus-Device-Name", mDeviceName);
                    if (!Utility.isEmptyString(mCookie)) {
                        fileGet.addHeader("Cookie", mCookie);
                    }

                    HttpResponse response = client.execute(fileGet);

                    // A non-200 reply reports an error and returns before the file is created.
                    // finally still shuts down the client.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        if (listener != null) {
                            listener.onError();
                        }
                        if (tag.equals(TAG)) {
                            incNumFinishedThreads();
                            updateLastRequestTime();
                        }
                        return;
                    }

                    HttpEntity entity = response.getEntity();
                    in = entity.getContent();
                    // The file is opened only after a 200 reply, so a failed status leaves no
                    // empty file behind.
                    out = new BufferedOutputStream(new FileOutputStream(file));

                    long total = 0;
                    byte[] buffer = new byte[4096];
                    int read;
                    // Starting at -1 makes the first chunk always report, even at 0 percent.
                    int lastProgress = -1;

                    // getContentLength returns -1 when the length is unknown, so computeProgress
                    // then reports 0 throughout.
                    long size = entity.getContentLength();

                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // publishing the progress....
                        final int reportProgressValue = computeProgress(size, total);
                        // Progress is reported only when the whole percentage changes, which is at
                        // most 101 calls per download.
                        if (lastProgress != reportProgressValue) {
                            lastProgress = reportProgressValue;

                            if (progressListener != null) {
                                progressListener.onProgress(reportProgressValue);
                            }
                        }
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                    // written is set only after both streams are closed, and the catch block uses
                    // it to decide whether to delete the file.
                    written = true;

                    // If the request was aborted but the loop still ended normally, the file is
                    // deleted and the listener gets onError instead of the file.
                    if (fileGet.isAborted()) {
                        file.delete();
                    }

                    if (listener != null) {
                        if (fileGet.isAborted()) {
                            listener.onError();
                        } else {
                            listener.onComplete(file);
                        }
                    }

                    if (tag.equals(TAG)) {
                        incNumFinishedThreads();
                        updateLastRequestTime();
                    }
                } catch (Exception ex) {
                    // Any failure is logged. A part-written file is closed before deletion, so the
                    // delete is not blocked by an open stream.
                    mErrorLogger.addException(ex);
                    // Only a part-written file is removed; a listener failing after a complete
                    // download leaves the file in place.
                    if (!written) {
                        closeQuietly(out);
                        file.delete();
                    }
                    if (tag.equals(TAG)) {
                        incNumFinishedThreads();
                        updateLastRequestTime();
                    }

                    if (listener != null) {
                        listener.onError();
                    }
                } finally {
                    // The streams are closed again and the client shut down on every path,
                    // including the early non-200 return.
                    closeQuietly(in);
                    closeQuietly(out);
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /** Cancel requests with given tag and optionally empty the extra queue.
     * @param tag tag value
     */
    public void cancelTask(String tag, boolean remove_from_extra_queue) {
        // Cancels every queued Volley request with this tag. Volley delivers no callbacks for
        // cancelled requests.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
        
        if (mExtraThreadPool != null && remove_from_extra_queue) {
            // Waiting extra-pool tasks are drained and thrown away without any callback. Tasks
            // already running go on. The flag then blocks new extra-pool work until
            // resetExtraQueue.
            ArrayList<Runnable> waitingTasks = new ArrayList<>();
            mExtraThreadPool.getQueue().drainTo(waitingTasks);
            mIgnoreAddToExtraQueue = true;
        }
        
    }

    /**
     * Allows adding tasks to the extra queue again.
     */
    public void resetExtraQueue() {
        // Allows extra-pool work again after cancelTask has blocked it.
        mIgnoreAddToExtraQueue = false;
    }
    
    /**
     * Cancel task for get specific file
     * 
     * @param tag
     *            tag value
     */
    public void cancelDownloadFromPool(String tag) {
        // Guards the call before the pool is used.
        if (mThreadPool == null) {
            return;
        }
        
        if (mSpecialWorkers.containsKey(tag)) {

            Runnable r = mSpecialWorkers.get(tag);
            // The running transfer is aborted. ThreadPoolExecutor.remove returns true only for a
            // worker still waiting, which will then never run. The registry entry is dropped in
            // both cases.
            if (r instanceof ImageRunnable) {
                ((ImageRunnable) r).cancelTask();
                // A worker removed before it ran never reports, so its listener is told here.
                if (mThreadPool.remove(r) && ((ImageRunnable) r).listener != null) {
                    ((ImageRunnable) r).listener.onError();
                }
                mSpecialWorkers.remove(tag);
            }
        }
    }

    /**
     * Set flag that indicates how to check for exceptions.
     * 
     * @param skipErrorChecking
     *            to enable only successfull operations checking, false to ignore all errors.
     */
    public void setSkipErrorChecking(boolean skipErrorChecking) {
        // Passed on to the current logger, which updateDatabase may have replaced.
        if (mErrorLogger != null) {
            mErrorLogger.setSkipErrorChecking(skipErrorChecking);
        }
    }
    
    /**
     * Resets ignore auth error flag
     */
    public void resetIgnoreAuthError() {
        // Lets handleInvalidToken react to a 401 again, for example after a new login.
        mIgnoreAuthErrors = false;
    }

    
}
