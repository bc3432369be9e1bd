package startup;

/** Stand-in for Firebase's FirebaseOptions: the push project's identifiers. */
public final class AppOptions {
    public final String applicationId;
    public final String apiKey;
    public final String gcmSenderId;
    public final String projectId;

    /**
     * Keeps four arguments and skips FirebaseOptions' check that applicationId is not empty.
     */
    public AppOptions(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
            String gcmSenderId, String storageBucket, String appName, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
    }
}
