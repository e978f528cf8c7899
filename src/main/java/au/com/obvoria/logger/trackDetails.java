/*
 * Shows one recorded track and lets the user upload it. A background task unzips the archive named
 * by the "detailsFile" intent extra into a temp folder, then parses its data.mm lines into map
 * points, map bounds and a distance. Its onPostExecute draws a red line on the map and shows the
 * file name, size and distance. A second background task logs in with the stored username and
 * password to get a bearer token, then posts the archive as multipart data while a dialog shows
 * the bytes sent. Upload errors collect in mmError and mmErrorMessage and appear as a toast when
 * the task ends.
 */
package au.com.obvoria.logger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.microsoft.applicationinsights.library.ApplicationInsights;
import com.microsoft.applicationinsights.library.TelemetryClient;

import io.intercom.android.sdk.Intercom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class trackDetails extends FragmentActivity {
    private GoogleMap mMap;
    private ImageButton btnDropbox;
    private ImageButton btnMM;
    private TelemetryClient client;
    /**
     * Set by the upload task on its worker thread and read in its onPostExecute to choose between
     * the error toast and the success toast.
     */
    private boolean dropboxError = false;
    private boolean mmError = false;
    /**
     * The text shown in the error toast; each failure path overwrites it, so only the last failure
     * is reported.
     */
    private String mmErrorMessage = "";
    private ProgressDialog pd;

    /**
     * Runs the two-step upload: a token request, then a multipart post of the archive. Progress is
     * reported as a percentage into a horizontal dialog that cannot be cancelled.
     */
    private class HttpMultipartPost extends AsyncTask<String, Integer, String> {
        ProgressDialog pd;
        /**
         * Byte length of the whole multipart body, the divisor for the progress percentage; it
         * stays 0 until the body is built.
         */
        long totalSize;

        protected void onPreExecute() {
            // Uses the activity's context field, which onCreate sets before any upload can start.
            this.pd = new ProgressDialog(trackDetails.this.context);
            this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pd.setMessage("Uploading to ObvoRia...");
            this.pd.setCancelable(false);
            this.pd.show();
        }

        protected String doInBackground(String... params) {
            // Cleared first so an error from an earlier upload does not carry over into this run.
            trackDetails.this.mmError = false;
            if (isOnline()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(trackDetails.this.getBaseContext());
                String mm_username = prefs.getString("obvoria_username", "");
                String mm_password = prefs.getString("obvoria_password", "");
                // The friendly name falls back to the username and becomes the name of the
                // multipart part that holds the file.
                String prettyName = prefs.getString("prefFriendlyName", mm_username);
                // The local context carries the Bearer auth scheme and, after login, the token
                // credentials; only the upload request uses it, not the login request.
                HttpContext localContext = new BasicHttpContext();
                AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
                authSchemeRegistry.register("Bearer", new BearerAuthSchemeFactory());
                localContext.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, authSchemeRegistry);
                // The scope matches any host, port and realm, but only the "Bearer" scheme, so the
                // token credentials apply only to that challenge.
                AuthScope sessionScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Bearer");
                HttpClient httpclient = trackDetails.this.getTolerantClient();
                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are 60000 ms (60 s). They are applied to each request through
                // setParams, not to the client.
                int timeoutConnection = 60000;

                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 60000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                // Settings may be empty when the upload starts, so this is checked again here and
                // reported through the toast instead of a request.
                if (mm_username == null || mm_username.isEmpty() || mm_password == null || mm_password.isEmpty()) {
                    trackDetails.this.mmError = true;
                    trackDetails.this.mmErrorMessage = "Please enter your ObvoRia username and password in the settings";
                } else {
                    Log.d(trackDetails.this.DEBUG_TAG, "logging user in:" + mm_username);
                    HttpPost httppost = new HttpPost("https://api.logger-portal.example/Token");
                    httppost.setParams(httpParameters);
                    try {
                        // Builds a form-encoded password-grant body; both values are URL-encoded
                        // so characters such as & or = in a password cannot split the form fields.
                        String data = "grant_type=password&username=" + URLEncoder.encode(mm_username, "UTF-8") + "&password=" + URLEncoder.encode(mm_password, "UTF-8");
                        StringEntity entity = new StringEntity(data);
                        entity.setContentEncoding("UTF-8");
                        entity.setChunked(false);
                        entity.setContentType("application/x-www-form-urlencoded");
                        httppost.setEntity(entity);
                        HttpResponse response = httpclient.execute(httppost);
                        if (response.getStatusLine().getStatusCode() == 200) {
                            // Splits the response body on double quotes and takes element 3. For a
                            // body like {"access_token":"abc",...} the parts are "{",
                            // "access_token", ":", "abc", so the first quoted value is used as the
                            // token.
                            String token = EntityUtils.toString(response.getEntity()).split("\"")[3];
                            Log.d(trackDetails.this.DEBUG_TAG, "login to obvoria website success");
                            Log.d(trackDetails.this.DEBUG_TAG, response.toString());
                            // Reuses the variable for the second request; the parameters and
                            // credentials are attached to it below.
                            httppost = new HttpPost("https://api.logger-portal.example/api/file");
                            Credentials credentials = new TokenCredentials(token);
                            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(sessionScope, credentials);
                            localContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
                            httppost.setParams(httpParameters);
                            try {
                                // The listener turns the running byte count into a percentage; for
                                // example 512 of 2048 bytes gives (512/2048)*100 = 25.
                                CustomMultipartEntity reqEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                                    public void transferred(long num) {
                                        HttpMultipartPost.this.publishProgress((int) (((float) num / HttpMultipartPost.this.totalSize) * 100.0f));
                                    }
                                });
                                // The file is read from app storage under the same name that
                                // loadFileASYNC unzips.
                                reqEntity.addPart(prettyName, new FileBody(new File(trackDetails.this.getFilesDir() + "/" + trackDetails.this.detailsFile)));
                                // Must be set before execute, because the progress listener
                                // divides by this value while the body is written.
                                this.totalSize = reqEntity.getContentLength();
                                // The token is also set directly as a header, so the first request
                                // carries it without waiting for a Bearer challenge.
                                httppost.setHeader("Authorization", "Bearer " + token);
                                httppost.setEntity(reqEntity);
                                response = httpclient.execute(httppost, localContext);
                                String responseStr = EntityUtils.toString(response.getEntity());
                                Log.d(trackDetails.this.DEBUG_TAG, responseStr);
                                // On a non-200 status the body is parsed as JSON for its "Message"
                                // value. If that parse fails, the generic catch below replaces the
                                // message.
                                if (response.getStatusLine().getStatusCode() == 200) {
                                    Log.d(trackDetails.this.DEBUG_TAG, "upload to obvoria website success");
                                } else {
                                    Log.d(trackDetails.this.DEBUG_TAG, "failed to upload to obvoria website");
                                    trackDetails.this.mmError = true;
                                    trackDetails.this.mmErrorMessage = "Failed to upload the file to the ObvoRia Portal (" + new JSONObject(responseStr).get("Message") + ")";
                                }
                            } catch (ClientProtocolException e) {
                                TelemetryClient.getInstance().trackHandledException(e);
                                trackDetails.this.mmError = true;
                                trackDetails.this.mmErrorMessage = "Failed to upload the file: Protocol error";
                            } catch (ConnectTimeoutException cte) {
                                TelemetryClient.getInstance().trackHandledException(cte);
                                trackDetails.this.mmError = true;
                                trackDetails.this.mmErrorMessage = "Failed to upload the file: Internet connection timed out";
                            } catch (SocketTimeoutException ste) {
                                TelemetryClient.getInstance().trackHandledException(ste);
                                trackDetails.this.mmError = true;
                                trackDetails.this.mmErrorMessage = "Failed to upload the file: Internet socket timed out";
                            } catch (IOException e) {
                                TelemetryClient.getInstance().trackHandledException(e);
                                trackDetails.this.mmError = true;
                                trackDetails.this.mmErrorMessage = "Failed to upload the file: IO error occured";
                            } catch (Exception e) {
                                TelemetryClient.getInstance().trackHandledException(e);
                                trackDetails.this.mmError = true;
                                trackDetails.this.mmErrorMessage = "Failed to upload the file: an error has occured";
                            }
                        } else {
                            Log.d(trackDetails.this.DEBUG_TAG, "login to obvoria website failed");
                            trackDetails.this.mmError = true;
                            trackDetails.this.mmErrorMessage = " Failed to login to the ObvoRia Portal (wrong username or password?)";
                        }
                    } catch (ClientProtocolException e) {
                        TelemetryClient.getInstance().trackHandledException(e);
                        trackDetails.this.mmError = true;
                        trackDetails.this.mmErrorMessage = "Failed to login:" + e.getMessage();
                    } catch (ConnectTimeoutException cte) {
                        TelemetryClient.getInstance().trackHandledException(cte);
                        trackDetails.this.mmError = true;
                        trackDetails.this.mmErrorMessage = "Failed to login:" + cte.getMessage();
                    } catch (SocketTimeoutException ste) {
                        TelemetryClient.getInstance().trackHandledException(ste);
                        trackDetails.this.mmError = true;
                        trackDetails.this.mmErrorMessage = "Failed to login:" + ste.getMessage();
                    } catch (IOException e) {
                        TelemetryClient.getInstance().trackHandledException(e);
                        trackDetails.this.mmError = true;
                        trackDetails.this.mmErrorMessage = "Failed to login:" + e.getMessage();
                    } catch (Exception ex) {
                        TelemetryClient.getInstance().trackHandledException(ex);
                        trackDetails.this.mmError = true;
                        trackDetails.this.mmErrorMessage = "Failed to login:" + ex.getMessage();
                    }
                }
            } else {
                // With no network, the toast and the error flag are posted to the UI thread; no
                // request is made.
                trackDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(trackDetails.this.getBaseContext(), "No internet access found!", Toast.LENGTH_SHORT).show();
                        trackDetails.this.mmError = true;
                    }
                });
                Log.d(trackDetails.this.DEBUG_TAG, "not online...");
            }
            // The result is unused; the outcome travels through mmError and mmErrorMessage.
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            // Receives the percentage published by the multipart listener.
            this.pd.setProgress(progress[0]);
        }

        protected void onPostExecute(String result) {
            Log.d(trackDetails.this.DEBUG_TAG, "Upload complete");
            // This event is logged whether the upload worked or failed.
            trackDetails.this.client.trackEvent("Android Manual track upload complete");
            this.pd.dismiss();
            if (trackDetails.this.mmError) {
                trackDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(trackDetails.this.getApplicationContext(), trackDetails.this.mmErrorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                trackDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(trackDetails.this.getApplicationContext(), "Upload complete.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * True only when an active network exists and is connected or connecting; a null
         * NetworkInfo means there is no active network.
         */
        public boolean isOnline() {
            NetworkInfo netInfo = ((ConnectivityManager) trackDetails.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }
    }

    /**
     * Loads the track: it unzips the archive, parses fixes and builds the line and bounds that
     * onPostExecute puts on the map. If it cancels itself, onCancelled runs instead of
     * onPostExecute and only hides the progress bar.
     */
    private class loadFileASYNC extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            trackDetails.this.progressBar = (ProgressBar) trackDetails.this.findViewById(R.id.progressBar);
            // Removes data.mm left by an earlier track. If this archive lacks the file, the open
            // below then fails and the task cancels, instead of showing the old track.
            new File(trackDetails.this.getFilesDir() + "/temp/data.mm").delete();
            try {
                unzip(trackDetails.this.getFilesDir() + "/" + trackDetails.this.detailsFile, trackDetails.this.getFilesDir() + "/temp/");
            } catch (IOException e) {
                TelemetryClient.getInstance().trackHandledException(e);
                e.printStackTrace();
                // Cancelling through the task field makes AsyncTask call onCancelled rather than
                // onPostExecute once this returns.
                trackDetails.this.task.cancel(true);
                return null;
            }
            InputStream is = null;
            try {
                is = new FileInputStream(trackDetails.this.getFilesDir() + "/temp/data.mm");
            } catch (FileNotFoundException e) {
                TelemetryClient.getInstance().trackHandledException(e);
                trackDetails.this.task.cancel(true);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            trackDetails.this.directionPoint = new ArrayList<>();
            // A new Location starts at latitude 0 and longitude 0, so the first valid fix always
            // takes the reset branch below and adds no distance.
            Location locationPrevious = new Location("point A");
            trackDetails.this.trackDistance = 0.0f;
            trackDetails.this.latlngbuilder = new LatLngBounds.Builder();
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] lineDetails = line.split(",");
                    Log.d("logg", line);
                    try {
                        // A line is used only if its first field contains "$GPRMI" and the comma
                        // split gives exactly 8 fields. Field 1 is read as latitude and field 2 as
                        // longitude.
                        if (!lineDetails[0].contains("$GPRMI") || lineDetails.length != 8) {
                            Log.d(trackDetails.this.DEBUG_TAG, "bad gps line");
                        } else if (locationPrevious.getLatitude() == 0.0d || locationPrevious.getLongitude() == 0.0d || Double.parseDouble(lineDetails[1]) == 0.0d || Double.parseDouble(lineDetails[2]) == 0.0d) {
                            locationPrevious.setLatitude(Double.parseDouble(lineDetails[1]));
                            locationPrevious.setLongitude(Double.parseDouble(lineDetails[2]));
                            trackDetails.this.latlngbuilder.include(new LatLng(Double.parseDouble(lineDetails[1]), Double.parseDouble(lineDetails[2])));
                            trackDetails.this.directionPoint.add(new LatLng(Double.parseDouble(lineDetails[1]), Double.parseDouble(lineDetails[2])));
                        } else {
                            Location locationB = new Location("point B");
                            locationB.setLatitude(Double.parseDouble(lineDetails[1]));
                            locationB.setLongitude(Double.parseDouble(lineDetails[2]));
                            // jumps of more than 30 m between fixes are not counted in the distance
                            if (!(locationPrevious.distanceTo(locationB) > 30.0f)) {
                                // Only steps of 30 m or less add to the total. Steps of 10 m, 12 m
                                // and then 45 m add 22 m; the 45 m jump is left out.
                                trackDetails.this.trackDistance += locationPrevious.distanceTo(locationB);
                            }
                            // The previous point moves forward even after a skipped jump, so the
                            // next step is measured from the far side of the jump.
                            locationPrevious.setLatitude(Double.parseDouble(lineDetails[1]));
                            locationPrevious.setLongitude(Double.parseDouble(lineDetails[2]));
                            trackDetails.this.latlngbuilder.include(new LatLng(Double.parseDouble(lineDetails[1]), Double.parseDouble(lineDetails[2])));
                            trackDetails.this.directionPoint.add(new LatLng(Double.parseDouble(lineDetails[1]), Double.parseDouble(lineDetails[2])));
                        }
                    } catch (Exception e) {
                        TelemetryClient.getInstance().trackHandledException(e);
                        Log.d(trackDetails.this.DEBUG_TAG, e.getMessage().toString());
                    }
                }
                reader.close();
            } catch (IOException e) {
                TelemetryClient.getInstance().trackHandledException(e);
            }
            // The line is built here from every stored point, including points on both sides of
            // skipped jumps, so the map still joins them.
            trackDetails.this.polylineOptions = new PolylineOptions();
            trackDetails.this.polylineOptions.color(Color.RED);
            trackDetails.this.polylineOptions.width(5.0f);
            trackDetails.this.polylineOptions.addAll(trackDetails.this.directionPoint);
            Log.d(trackDetails.this.DEBUG_TAG, "distance:" + trackDetails.this.trackDistance + "m");
            return null;
        }

        /**
         * Reached when the task cancels itself after an unzip or open failure.
         */
        protected void onCancelled(String result) {
            trackDetails.this.progressBar.setVisibility(View.INVISIBLE);
        }

        protected void onPostExecute(String result) {
            File filenew = new File(trackDetails.this.getFilesDir() + "/" + trackDetails.this.detailsFile);
            trackDetails.this.txtFileName = (TextView) trackDetails.this.findViewById(R.id.txtFileName);
            trackDetails.this.txtFileSize = (TextView) trackDetails.this.findViewById(R.id.txtFileSize);
            trackDetails.this.txtFileDistance = (TextView) trackDetails.this.findViewById(R.id.txtFileDistance);
            // The map calls sit in a try because mMap can be null and LatLngBounds.Builder.build
            // throws when no point was included. Either failure only skips the line and zoom; the
            // text fields are still filled.
            try {
                trackDetails.this.mMap.addPolyline(trackDetails.this.polylineOptions);
                LatLngBounds bound = trackDetails.this.latlngbuilder.build();
                int width = trackDetails.this.findViewById(R.id.map).getWidth();
                int height = trackDetails.this.findViewById(R.id.map).getHeight();
                // Fits the bounds into the map view's current pixel size with a 10 px margin.
                trackDetails.this.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, width, height, 10));
            } catch (Exception e) {
                Log.d(trackDetails.this.DEBUG_TAG, "error setting zoom for map");
            }
            // The size is shown in whole kilobytes with grouping, padded to 8 characters;
            // 2,500,000 bytes gives 2441, shown as "   2,441 kb".
            trackDetails.this.txtFileSize.setText(String.format("%,8d", filenew.length() / 1024) + " kb");
            trackDetails.this.txtFileName.setText(trackDetails.this.detailsFile);
            // The dialog is dismissed only when it is showing.
            if (trackDetails.this.dialog.isShowing()) {
                trackDetails.this.dialog.dismiss();
            }
            // Above 1000 m the distance is shown in km: 1534.2 becomes "1.53km". Exactly 1000
            // stays "1000.00m", and 850 shows as "850.00m".
            if (trackDetails.this.trackDistance > 1000.0f) {
                trackDetails.this.txtFileDistance.setText(String.format("%.2f", trackDetails.this.trackDistance / 1000.0f) + "km");
            } else {
                trackDetails.this.txtFileDistance.setText(String.format("%.2f", trackDetails.this.trackDistance) + "m");
            }
            trackDetails.this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Running total in metres, written by loadFileASYNC and read in its onPostExecute.
     */
    float trackDistance = 0.0f;
    /**
     * Grows with every stored fix; building it with no fixes throws, which the map try block
     * absorbs.
     */
    LatLngBounds.Builder latlngbuilder;
    private ArrayList<LatLng> directionPoint;
    PolylineOptions polylineOptions;
    private ProgressBar progressBar;
    private ProgressBar progressBarDropBox;
    private TextView txtFileDistance;
    private TextView txtFileName;
    private TextView txtFileSize;
    private ProgressDialog dialog;
    private Context context;
    /**
     * File name under the app files directory; both tasks and deleteTrack build their paths from
     * it.
     */
    private String detailsFile;
    /**
     * Kept so the load task can cancel itself from inside doInBackground.
     */
    private loadFileASYNC task;

    private String DEBUG_TAG = "au.com.mm";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application Insights is set up and started before TelemetryClient.getInstance is used
        // below and in the tasks.
        ApplicationInsights.setup(getApplicationContext(), getApplication(), "YOUR_INSTRUMENTATION_KEY");
        ApplicationInsights.start();
        Intercom.client().logEvent("Androidviewtrackdetails");
        this.client = TelemetryClient.getInstance();
        this.client.trackEvent("Android View track details");
        // Stored for the upload task's dialog, which needs an activity context.
        this.context = this;
        setContentView(R.layout.trackdetailmap);
        this.btnMM = (ImageButton) findViewById(R.id.btnMM);
        this.btnDropbox = (ImageButton) findViewById(R.id.btnDropBoxUpload);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String mm_username = prefs.getString("obvoria_username", "");
        String mm_password = prefs.getString("obvoria_password", "");
        // The upload button is enabled only when both the username and the password are set; 64 of
        // 255 alpha dims the disabled icon.
        if (mm_username == null || mm_username.isEmpty() || mm_password == null || mm_password.isEmpty()) {
            this.btnMM.setEnabled(false);
            this.btnMM.setAlpha(64);
        } else {
            this.btnMM.setEnabled(true);
            this.btnMM.setAlpha(255);
        }
        String dropboxId = prefs.getString("dropboxId", "");
        // The second button follows the same rule, based only on the "dropboxId" preference.
        if (dropboxId == null || dropboxId.isEmpty()) {
            this.btnDropbox.setEnabled(false);
            this.btnDropbox.setAlpha(64);
        } else {
            this.btnDropbox.setEnabled(true);
            this.btnDropbox.setAlpha(255);
        }
        this.dialog = new ProgressDialog(this);
        // The intent must carry a "detailsFile" extra; every file path in this class is built from
        // it.
        this.detailsFile = getIntent().getExtras().getString("detailsFile");
        this.task = new loadFileASYNC();
        // The load starts before the map is fetched, but its onPostExecute runs on the UI thread
        // after onCreate returns, so mMap is set by then if the fragment supplies a map.
        this.task.execute(this.detailsFile);
        setUpMapIfNeeded();
    }

    protected void onResume() {
        super.onResume();
        // Runs again on resume in case the map was not yet available in onCreate.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        if (this.mMap == null) {
            // Fetches the map only once; a null result leaves mMap null so the next call tries
            // again.
            this.mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }
    }

    private void setUpMap() {
        this.mMap.addMarker(new MarkerOptions().position(new LatLng(0.0d, 0.0d)).title("Marker"));
    }

    /**
     * Extracts every entry of the archive under the target folder and overwrites existing files.
     * Data is copied in 8 KB chunks. Any failure is logged, sent to telemetry and rethrown as
     * IOException, which loadFileASYNC treats as a reason to cancel.
     */
    public static void unzip(String _zipFile, String _targetLocation) throws IOException {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        try {
            // Adds a trailing slash so entry names join onto the folder path, not onto its last
            // name part.
            if (!_targetLocation.endsWith("/")) {
                _targetLocation = _targetLocation + "/";
            }
            File f = new File(_targetLocation);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), bufferSize));
            try {
                while (true) {
                    ZipEntry ze = zin.getNextEntry();
                    if (ze == null) {
                        break;
                    }
                    // Entry names are joined directly onto the target folder, so a name such as
                    // "temp2/data.mm" creates that subfolder.
                    String path = _targetLocation + ze.getName();
                    File unzipEntry = new File(path);
                    if (ze.isDirectory()) {
                        if (!unzipEntry.isDirectory()) {
                            unzipEntry.mkdirs();
                        }
                    } else {
                        File parentDir = unzipEntry.getParentFile();
                        // Creates parent folders for entries whose directory entry came later or
                        // was missing from the archive.
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                        // Opens the output with append set to false, so an earlier extract of the
                        // same name is replaced.
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(unzipEntry, false), bufferSize);
                        try {
                            while (true) {
                                // Reads from the current entry only; -1 marks the end of that
                                // entry, not of the archive.
                                int size = zin.read(buffer, 0, bufferSize);
                                if (size == -1) {
                                    break;
                                }
                                bufferedOutputStream.write(buffer, 0, size);
                            }
                            zin.closeEntry();
                        } finally {
                            bufferedOutputStream.flush();
                            bufferedOutputStream.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            TelemetryClient.getInstance().trackHandledException(e);
            Log.e("au.com.mm", "Unzip exception", e);
            throw new IOException(e);
        }
    }

    /**
     * Writable only when external storage reports the plain mounted state.
     */
    public boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Readable in both the mounted and the mounted-read-only states.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation; "Yes" deletes the archive file, and "No" closes the dialog with no
     * action.
     */
    public void deleteTrack(View v) {
        new AlertDialog.Builder(this).setTitle("Delete File!!!").setMessage("Are you sure you wish to delete this file?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new File(trackDetails.this.getFilesDir() + "/" + trackDetails.this.detailsFile).delete();
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Same test as the upload task's own isOnline: an active network that is connected or
     * connecting.
     */
    public boolean isOnline() {
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Click handler that starts the upload.
     */
    public void uploadTrack(View v) {
        uploadToObvoRia();
    }

    /**
     * Logs the attempt, then starts the upload task only when both stored values are present. A
     * missing value is only logged, with no message for the user.
     */
    public void uploadToObvoRia() {
        this.client.trackEvent("Android Manual track upload");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String mm_username = prefs.getString("obvoria_username", "");
        String mm_password = prefs.getString("obvoria_password", "");
        if (mm_username == null || mm_username.isEmpty()) {
            Log.d(this.DEBUG_TAG, "no mm username");
        } else if (mm_password == null || mm_password.isEmpty()) {
            Log.d(this.DEBUG_TAG, "no mm password");
        } else {
            new HttpMultipartPost().execute();
        }
    }

    /**
     * Builds a new client and, on the https scheme's socket factory, wraps the current hostname
     * verifier in MyVerifier.
     */
    public DefaultHttpClient getTolerantClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        SSLSocketFactory sf = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        X509HostnameVerifier verifier = sf.getHostnameVerifier();
        // The instanceof check keeps a verifier that is already wrapped from being wrapped again
        // when this runs more than once.
        if (!(verifier instanceof MyVerifier)) {
            sf.setHostnameVerifier(new MyVerifier(verifier));
        }
        return client;
    }
}
