/*
 * Drives the sign-in and registration screen: both forms live in one activity, and the show
 * buttons switch between them. Each submit hides the keyboard, copies the form text into plain
 * string fields, then starts a background task that posts form-encoded data to the account
 * service. Both tasks write the shared token, credentials and error fields from the background
 * thread. Their onPostExecute reads mmError on the UI thread and either saves the entered
 * credentials to the default shared preferences and opens Logg, or shows the error in a toast. A
 * touch outside the focused text field also dismisses the soft keyboard.
 */
package au.com.obvoria.logger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonRectangle;
import com.microsoft.applicationinsights.library.TelemetryClient;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SignUpInActivity extends FragmentActivity {

    public static final String PREFS_NAME="MMPrefsFile";
    private LinearLayout loginLayout;
    private LinearLayout registerLayout;
    private ButtonRectangle login;
    private ButtonRectangle signup;
    private ButtonRectangle showLogin;
    private ButtonRectangle showSignup;
    private EditText username;
    private  EditText password;
    private  EditText confirmPassword;
    private EditText firstname;
    private  EditText lastname;
    private  EditText email;
    private  EditText rpassword;
    private TextView resetPasssword;

    /**
     * Holds the access token from the last successful login or registration. It starts empty and
     * is overwritten on every success.
     */
    private String bearerToken="";

    /**
     * Rebuilt on every successful task from bearerToken. It is registered under sessionScope, so
     * the token is only offered for the Bearer scheme.
     */
    private Credentials credentials;
    private CredentialsProvider credentialsProvider;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The focused view is read before the event is dispatched, so the check below concerns the
        // field that had focus when the finger lifted or moved.
        View v = getCurrentFocus();
        // Only UP and MOVE events on a focused EditText are checked. EditText subclasses whose
        // class name starts with android.webkit. are skipped.
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.") ) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinate space of the field's parent so it
            // can be compared with getLeft/getRight. For example, with the field at screen x 100
            // and left 20, a raw x of 50 gives 50 + 20 - 100 = -30. That is below 20, so the
            // keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom() )
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        (this.getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        // Always called, even after hiding the keyboard, so the touch still reaches whatever view
        // is under it.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Snapshot of the registration form, taken in registerMM before MMRegister starts, so the
     * background thread reads plain strings rather than the views.
     */
    String Rmm_username="";
    String Rmm_password="";
    String RcPassword="";
    String RlastName="";
    String RfirstName="";

    /**
     * Matches any host, port and realm but only the Bearer scheme name.
     */
    private AuthScope sessionScope=new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM, "Bearer");

    /**
     * Snapshot of the login form, filled by loginMM just before MMLogin runs.
     */
    String mmUsername="";
    String mmPassword="";
    /**
     * Shared by both tasks. It is cleared at the start of doInBackground, set on every failure
     * path and read in onPostExecute. mmErrorMessage is never cleared, so a failure that sets no
     * message shows whatever an earlier attempt left, or an empty string on the first attempt.
     */
    private boolean mmError = false;
    private String mmErrorMessage = "";
    private TelemetryClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        client = TelemetryClient.getInstance();
        client.trackEvent("Signup-in");
        Intercom.client().logEvent("Android signup-in");

        setContentView(R.layout.signup_in);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loginLayout=(LinearLayout) findViewById(R.id.layoutLogin);
        registerLayout=(LinearLayout) findViewById(R.id.layoutRegister);

        login=(ButtonRectangle) findViewById(R.id.btnLogin);
        signup=(ButtonRectangle) findViewById(R.id.btnRegister);
        showLogin=(ButtonRectangle) findViewById(R.id.showLogin);
        showSignup=(ButtonRectangle) findViewById(R.id.showSignup);

        username=(EditText) findViewById(R.id.txtUsername);
        password=(EditText) findViewById(R.id.txtPassword);
        confirmPassword=(EditText)findViewById(R.id.txtRCPassword);
        lastname=(EditText)findViewById(R.id.txtRLastName);
        firstname=(EditText)findViewById(R.id.txtRFirstName);
        email=(EditText)findViewById(R.id.txtREmail);
        rpassword=(EditText)findViewById(R.id.txtRPassword);

        resetPasssword=(TextView)findViewById(R.id.textViewResetPW);
        resetPasssword.setMovementMethod(LinkMovementMethod.getInstance());

        //Set the pw field to nolongar be blocks.
        rpassword.setTypeface(Typeface.DEFAULT);
        // The typeface is set first and the transformation afterwards, so the field keeps the
        // default font while still masking the typed characters.
        rpassword.setTransformationMethod(new PasswordTransformationMethod());
        confirmPassword.setTypeface(Typeface.DEFAULT);
        confirmPassword.setTransformationMethod(new PasswordTransformationMethod());
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());


        // Neither form is shown until one of the show buttons is tapped. After that, exactly one
        // of the two layouts is visible at a time.
        loginLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);

        showLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin();
            }
        });

        showSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignup();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });




    }

    private void showLogin(){
        registerLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
    }

    private void showSignup(){
        registerLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         // The keyboard is only dismissed while an input method is accepting text. The window
         // token comes from the currently focused view.
         if(imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    private void login() {
        hideSoftKeyBoard();
        loginMM();
    }

    private void signup() {
        hideSoftKeyBoard();
        registerMM();
    }
    /**
     * The checks form one else-if chain, so only the first failing field gets an error marker and
     * the task starts only when every check passes. The method always returns false. Its result is
     * only a status, and the outcome arrives later through MMRegister.
     */
    public boolean registerMM(){
        Boolean foundError=false;
        if(email.getText().toString().length()==0){
            email.setError( "email name is required!" );
            foundError=true;
        }else if(!rpassword.getText().toString().matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s).{8,16}$")) {
            rpassword.setError("Invalid password, it needs 1 upper case, 1 lowercase letter, 1 number and at least 8 characters long");
            foundError=true;
        }else if(!confirmPassword.getText().toString().matches("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s).{8,16}$")){
            confirmPassword.setError( "Confirm password is required!" );
            foundError=true;
        }else if(!confirmPassword.getText().toString().equals(rpassword.getText().toString())){
            confirmPassword.setError( "Confirm password must match password!" );
        }else if(lastname.getText().toString().length()==0){
            lastname.setError( "Last name is required!" );
            foundError=true;
        }else if(firstname.getText().toString().length()==0) {
            firstname.setError("First name is required!");
            foundError=true;
        }else if(!foundError) {
            client.trackEvent( "Android begin register" );
            Intercom.client().logEvent("Android" + "begin" +"register");
            Rmm_username = email.getText().toString();
            Rmm_password = rpassword.getText().toString();
            RcPassword =confirmPassword.getText().toString();
            RlastName=lastname.getText().toString();
            RfirstName=firstname.getText().toString();

            // An AsyncTask instance can execute only once, so each submit builds a new task.
            MMRegister task=new MMRegister();
            task.execute();

        }

        return false;
    }
    public boolean loginMM(){
        // No validation happens here. Empty fields are detected inside MMLogin, which then sets
        // mmError without a message.
        mmUsername = username.getText().toString();
        mmPassword = password.getText().toString();
        client.trackEvent( "Android begin login" );
        Intercom.client().logEvent( "Android" + "begin" + "login" );
        MMLogin task=new MMLogin();
        task.execute();

        return false;

    }
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline. A network that is still connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void close() {
        // Opens Logg and finishes this activity, so Back from Logg does not return to the sign-in
        // screen.
        Intent main = new Intent(this, Logg.class);
        startActivity(main);
        finish();
    }



/**
 * Runs the password-grant token request off the UI thread. Its outcome is reported to the UI only
 * through the outer activity's mmError, mmErrorMessage and token fields.
 */
class MMLogin extends AsyncTask<String, Integer, String>
{
    //ProgressDialog
    ProgressDialog pd;
    long totalSize;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... urls) {
        // Reset at the start so a failure from an earlier login or registration does not leak into
        // this result.
        mmError = false;

        if (isOnline())
        {
            Intercom.client().logEvent( "Android" + "sign" +"in" );
            HttpContext httpContext = new BasicHttpContext();

            // Register the Bearer authentication Schema
            AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
            // Maps the scheme name "Bearer" to BearerAuthSchemeFactory inside this request's
            // HttpContext.
            authSchemeRegistry.register("Bearer", new BearerAuthSchemeFactory());
            // Save the scheme-registry in HttpContext
            httpContext.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, authSchemeRegistry);

            HttpClient httpclient = new DefaultHttpClient();
            // Prepare a request object
            //get the token...
            String url;
            // Both the username and the password must be non-empty. Otherwise the request is
            // skipped and mmError is set with no new message.
            if (mmUsername != null && ! mmUsername.equals("") && mmPassword != null && ! mmPassword.equals("")) {
                //get the credentials.
                url="https://api.rowlog.example/Token";
                Log.d( "logg", "logging user in:" + mmUsername );

                HttpPost httppost = new HttpPost( url );
                try {

                    // Each value is URL-encoded before it goes into the form body. For example, "a
                    // b&c" becomes "a+b%26c", so an ampersand in a password cannot split the form
                    // into extra fields.
                    String data="grant_type=password&username="+ URLEncoder.encode(mmUsername, "UTF-8")+"&password="+URLEncoder.encode(mmPassword, "UTF-8");


                    StringEntity entity =  new StringEntity(data);
                    entity.setContentEncoding( "UTF-8" );
                    // Disabling chunking makes the client send a Content-Length for this short
                    // fixed body.
                    entity.setChunked( false );
                    entity.setContentType( "application/x-www-form-urlencoded" );

                    httppost.setEntity( entity );

                    HttpResponse response = httpclient.execute( httppost );
                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, goes down the error branch.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String responseStr=EntityUtils.toString( response.getEntity() );
                        // Splitting on double quotes puts the first property's value at index 3.
                        // For example, {"access_token":"abc",...} splits into "{", "access_token",
                        // ":", "abc", so index 3 is abc. A body with fewer pieces throws, and the
                        // catch-all below turns that into mmError.
                        String[] split=responseStr.split("\"");
                        bearerToken=split[3];
                        Log.d( "logg", "login to obvoria website success" );
                        credentials = new TokenCredentials( bearerToken );
                        credentialsProvider = new BasicCredentialsProvider();
                        credentialsProvider.setCredentials( sessionScope, credentials );
                        client.trackEvent( "Android login" );
                        Intercom.client().logEvent("Android "+"login");

                    } else {
                        mmError = true;
                        String responseStr=EntityUtils.toString( response.getEntity() );
                        // The raw body is stored first, so it is still the message if parsing
                        // below throws. If parsing succeeds but error_description is absent, the
                        // message becomes null.
                        mmErrorMessage=responseStr;
                        JSONParser parser = new JSONParser();

                        JSONObject jObject  = (JSONObject) parser.parse(responseStr);
                        mmErrorMessage = (String) jObject.get("error_description");



                        Log.d("logg", "login to obvoria website failed");
                        Intercom.client().logEvent("Android"+"sign"+"in"+"failed");
                        client.trackEvent( "Android failed login" );
                    }

                    Log.d( "logg", response.toString() );

                } catch (ClientProtocolException e) {
                    mmError = true;
                    TelemetryClient.getInstance().trackHandledException(e);
                } catch (IOException e) {
                    mmError = true;
                    TelemetryClient.getInstance().trackHandledException(e);
                } catch (Exception e){
                    mmError = true;
                    TelemetryClient.getInstance().trackHandledException(e);
                }

            } else {
                mmError = true;
            }
        } else {
            mmError = true;
            // This is the only failure path that supplies its own message text.
            mmErrorMessage = "no internet access found!";
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.d("logg", "login to mm complete");

        // On success, the values stored are read from the login fields now, at completion time,
        // and not from the mmUsername and mmPassword snapshot.
        if(!mmError) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("obvoria_username",username.getText().toString());
            editor.putString("obvoria_password",password.getText().toString());
            // commit writes synchronously on the UI thread, so the values are on disk before
            // close() starts Logg.
            editor.commit();

            Toast.makeText(getApplicationContext(),"Login to ObvoRia complete, lets get rowing!",Toast.LENGTH_LONG).show();
            close();
        } else {
            Toast.makeText(getApplicationContext(),"Failed to login, "+mmErrorMessage,Toast.LENGTH_LONG).show();

        }

    }
}
    /**
     * Posts the registration form off the UI thread. It uses the R-prefixed snapshot fields and
     * shares mmError and the token fields with MMLogin.
     */
    class MMRegister extends AsyncTask<String, Integer, String>
    {
        //ProgressDialog
        ProgressDialog pd;
        long totalSize;

        @Override
        protected void onPreExecute() {
            Intercom.client().logEvent("Android" + "register");

        }

        @Override
        protected String doInBackground(String... urls) {
            mmError = false;

            if (isOnline())
            {

                HttpContext httpContext = new BasicHttpContext();


                HttpClient httpclient = new DefaultHttpClient();
                // Prepare a request object
                if (Rmm_username != null && ! Rmm_username.equals("") && Rmm_password != null && ! Rmm_password.equals("")) {
                    Log.d( "logg", "logging user in:" + Rmm_username );

                    HttpPost httppost = new HttpPost("https://api.rowlog.example/api/Account/Register");
                    try {

                        // Field names and order follow the form body the server receives: Email,
                        // Password, FirstName, LastName and ConfirmPassword, each URL-encoded.
                        String data="Email="+ URLEncoder.encode(Rmm_username, "UTF-8")+"&Password="+URLEncoder.encode(Rmm_password, "UTF-8")+"&FirstName="+URLEncoder.encode(RfirstName, "UTF-8")+"&LastName="+URLEncoder.encode(RlastName, "UTF-8")+"&ConfirmPassword="+URLEncoder.encode(RcPassword, "UTF-8");

                        StringEntity entity =  new StringEntity(data);
                        entity.setContentEncoding( "UTF-8" );
                        entity.setChunked( false );
                        entity.setContentType( "application/x-www-form-urlencoded" );

                        httppost.setEntity( entity );

                        HttpResponse response = httpclient.execute( httppost );
                        if (response.getStatusLine().getStatusCode() == 200) {
                            String responseStr=EntityUtils.toString( response.getEntity() );
                            String[] split=responseStr.split("\"");
                            // Takes the token with the same quote-split rule as login, so a
                            // successful registration leaves the user holding a token, just as a
                            // login does.
                            bearerToken=split[3];
                            Log.d( "logg", "registering to obvoria website success" );
                            credentials = new TokenCredentials( bearerToken );
                            credentialsProvider = new BasicCredentialsProvider();
                            credentialsProvider.setCredentials( sessionScope, credentials );
                            client.trackEvent( "Android registered" );
                            Intercom.client().logEvent("Android"+" registered");

                        } else {
                            mmError = true;
                            String responseStr=EntityUtils.toString( response.getEntity() );
                            mmErrorMessage=responseStr;
                            JSONParser parser = new JSONParser();

                            JSONObject jObject  = (JSONObject) parser.parse(responseStr);
                            // Use the first message of each ModelState entry; the last one wins
                            JSONObject jErrorObject = (JSONObject) jObject.get("ModelState");
                            // Values that are not JSONArray are skipped. If ModelState is missing,
                            // the null dereference is caught by the catch-all below, and the raw
                            // body stays as the message.
                            Iterator <JSONObject> iterator = jErrorObject.values().iterator();
                            while (iterator.hasNext()) {
                                Object messages= iterator.next();
                                if(messages instanceof JSONArray) {
                                    // Only the first message of each array is used. For example,
                                    // for {"ModelState":{"a":["x","y"],"b":["z"]}} the message
                                    // ends as x or z, depending on the map's iteration order.
                                    mmErrorMessage=  ((JSONArray) messages).iterator().next().toString();
                                    Log.d( "logg", ((JSONArray) messages).iterator().next().toString() );
                                }
                            }
                            client.trackEvent( "Android register failed" );
                            Intercom.client().logEvent( "Android"+"register"+"failed" );
                            Log.d("logg", "register to obvoria website failed");
                        }

                        Log.d( "logg", response.toString() );

                    } catch (ClientProtocolException e) {
                        mmError = true;
                        TelemetryClient.getInstance().trackHandledException(e);
                    } catch (IOException e) {
                        mmError = true;
                        TelemetryClient.getInstance().trackHandledException(e);
                    } catch (Exception e){
                        mmError = true;

                        TelemetryClient.getInstance().trackHandledException(e);
                    }

                } else {
                    mmError = true;
                }
            } else {
                mmError = true;
                mmErrorMessage = "no internet access found!";
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.d("logg", "register to mm complete");


            // On success, the email and password are read from the registration fields at
            // completion time and saved under the same keys the login task uses.
            if(!mmError) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("obvoria_username",email.getText().toString());
                editor.putString("obvoria_password",rpassword.getText().toString());
                editor.commit();

                Toast.makeText(getApplicationContext(), "ObvoRia account creation complete, lets get rowing!", Toast.LENGTH_LONG).show();
                close();
            } else {
                Toast.makeText(getApplicationContext(),"Failed to create an account, "+mmErrorMessage,Toast.LENGTH_LONG).show();

            }

        }
    }
}
