/*
 * Picks the API base URL from the build's ENV value: prod gives the main URL, test the test URL,
 * stage and dev both the stage URL, and any other value the main URL.
 */
package me.clique.sdk;

public class UrlProvider {

    public interface Env {
        String PROD = "prod";
        String TEST = "test";
        String STAGE = "stage";
        String DEV = "dev";
    }

    private static final String stageBaseUrl = "https://api-stage.service.example/";
    private static final String testBaseUrl = "https://api-test.service.example/";
    private static final String baseUrl = "https://api.service.example/";

    private String env = Env.TEST;

    /**
     * The switch is on the build's BuildConfig.ENV, so the env field plays no part.
     */
    public static String getUrl() {
        // A switch on a String throws NullPointerException if ENV is null.
        switch (BuildConfig.ENV) {
            case UrlProvider.Env.PROD:
                return baseUrl;
            case UrlProvider.Env.TEST:
                return testBaseUrl;
            case UrlProvider.Env.STAGE:
                return stageBaseUrl;
            case UrlProvider.Env.DEV:
                return stageBaseUrl;
            default:
                return baseUrl;
        }
    }
}
