package me.clique.sdk;

import android.content.Context;

import junit.framework.Assert;

import me.clique.sdk.Log.LoggerSender;

/**
 * The SDK core access class.
 *
 * The entry point to Clique API. All necessary API requests can be initiated through this class.
 *
 * Use its method init(applicationContext, tokenKey) to be able to use SDK functionality in your
 * application.
 * As a token you should use your API key.
 *
 * The result of any API request can be accepted through listener. The code for listener is
 * usually looks similar to the following:
 *     new WebServiceListener<ClassOfT>() {
 *            @Override
 *            public void onResponse(ClassOfT obj) {
 *                ...
 *            }
 *
 *            @Override
 *            public void onError(Exception exception) {
 *                ...
 *            }
 *        });
 */
public class Clique {
	/**
     * Log tag used by the SDK.
     */
    public static final String TAG = "Clique.SDK";

    /**
     * All state is static. A later init replaces the context, token, uuid mode and ApiClient for
     * all callers.
     */
    private static Context appContext;
    private static ApiClient web;
    private static String authToken;
    /**
     * Stays true until init is called with a non-null uuid.
     */
    private static boolean isOnlyApiKey = true;
    private static LoggerSender loggerSender;

    /**
     * Use this method to be able to use SDK functionality in your application.
     * Provide here information about your application and your API key.
     * @param applicationContext The Application environment context.
     * @param apiKey The API key.
     */
    public static void init(Context applicationContext, String apiKey) {
        init(applicationContext, apiKey, null);
    }

    /**
     * Default initialisation uses only the API key;
     * to use an Auth Token from your backend, pass it together with the user's uuid.
     * @param applicationContext The Application environment context.
     * @param authenticationToken The Auth Token from your backend.
     * @param uuid User's {@link ConferenceMember} identification
     */
    public static void init(Context applicationContext, String authenticationToken, String uuid) {
        // A null uuid means API-key-only mode. Passing any uuid, even an empty one, switches to
        // auth-token mode.
        isOnlyApiKey = uuid == null;
        Clique.authToken = authenticationToken;
        Clique.appContext = applicationContext;
        // A new ApiClient, with its own request queue, is created on every init call.
        Clique.web = new ApiClient(applicationContext, authenticationToken, uuid);
        if (loggerSender == null) {
            loggerSender = new LoggerSender();
        }
    }

    public static Context getContext() {
        // Assert throws AssertionFailedError when init has not been called, instead of returning
        // null.
        Assert.assertNotNull("Application context is not provided for Clique SDK. Please, use Clique.init()", appContext);
        return appContext;
    }

    protected static boolean getOnlyApiKey() {
        return isOnlyApiKey;
    }

    public static String getAuthToken() {
        return Clique.authToken;
    }

    /**
     * ApiClient specifies a class used for communication with Clique API.
     * @return ApiClient reference.
     */
    public static ApiClient apiClient() {
        // This fails the same way before init.
        Assert.assertNotNull("Auth key is not provided for Clique SDK. Please, use Clique.init()", web);
        return web;
    }

    /**
     * Returns the same value as getAuthToken.
     */
    public static String getAuthorizationToken() {
        return authToken;
    }
}
