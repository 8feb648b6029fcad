/*
 * Holds the SDK's one shared state and carries out its server calls. Entry points hand HTTP work
 * to a one-thread executor, so calls run one at a time in the order they were submitted. Most
 * answers and failures are posted back through the main-looper handler before they touch state or
 * the delegate. setApiKey has to come first: it stores the key and server URL that call uses, then
 * starts connect. The connect answer fills the user, experiments, stats, rewards, assets and toast
 * queue, and the delegate is then told what arrived.
 */
package com.lorrovan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything behind Lorrovan's static calls: the state the server sent, the delegate, the
 * lifecycle, and the JSON calls to the server. Server calls run on one background thread; their
 * results and every delegate callback run on the main thread.
 */
final class SdkCore {

    /**
     * Created lazily by getInstance; the other classes reach the core only through that one
     * object.
     */
    static SdkCore instance;

    /**
     * synchronized, so two threads asking at once for the first time cannot build two cores.
     */
    static synchronized SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * Bound to the main looper; posting here is how worker results and bridge calls get back onto
     * the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the queued calls in order, so a call submitted later never overtakes an
     * earlier one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Only disconnect changes it, and no method in this class sets it back to true.
     */
    boolean internetIsAvailable = true;
    /**
     * True while a catalog activity has reported itself through catalogShown.
     */
    boolean visible;
    boolean foreground;
    boolean modalOpen;
    /**
     * announceNotifications reads and clears this flag, and when it is set fetches a display
     * update before announcing.
     */
    boolean hasDisplayUpdate;

    ToastPresenter toastPresenter = new ToastPresenter();
    ToastQueue toastQueue = new ToastQueue();
    ToastConfig toastConfig = new ToastConfig();
    AssetCatalog assetCatalog = new AssetCatalog();
    Map<String, Object> presentationParams = new HashMap<String, Object>();
    DeviceInfo deviceInfo = new DeviceInfo();

    private Context appContext;
    private Activity activity;
    /**
     * The open catalog activity, or null. show will not start a second one while this is set.
     */
    Activity catalog;
    /**
     * Registered on the application context in setApiKey, once for each distinct application
     * context.
     */
    private ConnectivityReceiver receiver;
    private String apiKey;
    private String serverUrl;
    private String sessionToken;
    private String deviceToken;
    private Lorrovan.ProductionMode productionMode = Lorrovan.ProductionMode.PRODUCTION_MODE_PRODUCTION;
    private LorrovanCallbacks delegate = new LorrovanCallbacks();
    /**
     * Only setAvailability changes it, and that method tells the delegate about each real change.
     */
    private Lorrovan.ServiceAvailability availability = Lorrovan.ServiceAvailability.SERVICE_UNKNOWN;

    private Map<String, Object> user = new HashMap<String, Object>();
    private Map<String, Object> experiments = new HashMap<String, Object>();
    private ArrayList<String> nonConsumables = new ArrayList<String>();
    private ArrayList<HashMap<String, Object>> stats = new ArrayList<HashMap<String, Object>>();
    /** Counts the stats set here; each stat keeps the count of its latest set. */
    private int statSets;
    /**
     * Maps a stat name to the statSets count of its latest local set. takeStats compares that
     * count with the one a request carried.
     */
    private final HashMap<String, Integer> statSetAt = new HashMap<String, Integer>();
    private int serverRewardCount;

    // Configuration

    boolean setApiKey(Context context, String key, Map<String, Object> options) {
        // A null options map counts as a missing server_url.
        Object url = options == null ? null : options.get("server_url");
        // Any missing input fails at once: the delegate is told on the calling thread and nothing
        // is stored.
        if (context == null || key == null || key.isEmpty() || url == null) {
            Logger.logError("Lorrovan", "setApiKey needs a context, an API key and a server_url option");
            delegate.lorrovanInitializationDidFail("Missing context, API key or server URL");
            return false;
        }
        apiKey = key;
        // Ensures exactly one trailing slash so endpoint names can be appended; for example, x/api
        // becomes x/api/ and x/api/ is kept.
        serverUrl = url.toString().endsWith("/") ? url.toString() : url + "/";
        // Compared by identity with the application context, so calling again from any context of
        // the same app registers no second receiver.
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            receiver = new ConnectivityReceiver();
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Each successful call connects again with reason Initialize, even when already connected.
        connect("Initialize");
        return true;
    }

    void setDelegate(LorrovanCallbacks callbacks) {
        delegate = callbacks;
    }

    void setLogLevel(Lorrovan.LogLevel level) {
        Logger.setLogLevel(level);
    }

    void setProductionMode(Lorrovan.ProductionMode mode) {
        productionMode = mode;
    }

    void setSessionToken(String token) {
        sessionToken = token;
    }

    void setDeviceToken(String token) {
        deviceToken = token;
    }

    void refreshDevice() {
        // Sends a device record built now, so it includes any token or production mode set since
        // connect.
        send("device", device());
    }

    private Map<String, Object> device() {
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("production_mode", productionMode.name());
        // Stays null until setDeviceToken; the encoder writes that as JSON null.
        record.put("device_token", deviceToken);
        record.put("sdk_version", deviceInfo.sdkVersion());
        return record;
    }

    // Connection

    void connect(String reason) {
        // Reported before the request leaves, so the delegate hears connecting first.
        setAvailability(Lorrovan.ServiceAvailability.SERVICE_CONNECTING);
        final Map<String, Object> request = device();
        // Snapshot of the stat-set count. A stat set while this request is in flight gets a higher
        // count and survives the answer in takeStats.
        final int sent = statSets;
        request.put("reason", reason);
        worker.execute(new Runnable() {
            public void run() {
                try {
                    final HashMap<String, Object> answer = call("connect", request);
                    // The answer is applied only on the main thread, where state and the delegate
                    // are touched.
                    handler.post(new Runnable() {
                        public void run() {
                            connected(answer, sent);
                        }
                    });
                } catch (final SdkException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            setAvailability(Lorrovan.ServiceAvailability.SERVICE_UNAVAILABLE);
                            delegate.lorrovanInitializationDidFail(e.errorMessage);
                        }
                    });
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void connected(HashMap<String, Object> answer, int sent) {
        // Each part is replaced only if the answer carries it; a missing key keeps the previous
        // value.
        if (answer.containsKey("user")) {
            user = (Map<String, Object>) answer.get("user");
        }
        if (answer.containsKey("experiments")) {
            experiments = (Map<String, Object>) answer.get("experiments");
        }
        if (answer.containsKey("non_consumables")) {
            // A fresh list, so callers holding the old one from getNonConsumables keep the old
            // contents.
            nonConsumables = new ArrayList<String>();
            for (Object product : (ArrayList<Object>) answer.get("non_consumables")) {
                nonConsumables.add((String) product);
            }
        }
        if (answer.containsKey("stats")) {
            takeStats((ArrayList<HashMap<String, Object>>) answer.get("stats"), sent);
        }
        if (answer.containsKey("server_reward_count")) {
            // The cast needs an Integer; JsonEncoder narrows whole numbers that fit in an int.
            serverRewardCount = (Integer) answer.get("server_reward_count");
        }
        // Presentation data is taken before the availability check, so even an unavailable answer
        // updates assets and toast config.
        display(answer);

        // The server's availability string has to match an enum constant exactly, such as
        // SERVICE_AVAILABLE.
        Lorrovan.ServiceAvailability status = Lorrovan.ServiceAvailability.valueOf((String) answer.get("availability"));
        setAvailability(status);
        // Any other status stops here: user, experiments and stats are stored but not announced,
        // and toasts are not queued.
        if (status != Lorrovan.ServiceAvailability.SERVICE_AVAILABLE) {
            delegate.lorrovanInitializationDidFail("Service " + status);
            return;
        }
        delegate.lorrovanInitialized();
        delegate.lorrovanUserInformationUpdated(getUserInformation());
        delegate.lorrovanExperimentsUpdated(experiments);
        if (!nonConsumables.isEmpty()) {
            delegate.lorrovanNonConsumablesPending();
        }
        if (serverRewardCount > 0) {
            delegate.lorrovanServerRewardAvailable(serverRewardCount);
        }
        if (answer.containsKey("toasts")) {
            // Both queues are paused before the toasts go in; showToastNotifications and
            // showModalNotifications are what unpause them.
            toastQueue.setModalPaused(true);
            toastQueue.setToastPaused(true);
            toastPresenter.enqueueAll((ArrayList<Object>) answer.get("toasts"));
            announceNotifications();
        }
    }

    /**
     * Takes the presentation data of an answer: assets, presentation parameters, toast config.
     */
    @SuppressWarnings("unchecked")
    private void display(HashMap<String, Object> answer) {
        if (answer.containsKey("assets")) {
            // Assets are merged into the catalog by name rather than replacing it.
            assetCatalog.update((Map<String, Object>) answer.get("assets"));
        }
        if (answer.containsKey("presentation_params")) {
            presentationParams = (Map<String, Object>) answer.get("presentation_params");
        }
        if (answer.containsKey("toast_config")) {
            // The presenter gets the same new config object, so the two never disagree.
            toastConfig = new ToastConfig((Map<String, Object>) answer.get("toast_config"));
            toastPresenter.config = toastConfig;
        }
    }

    /**
     * Tells the delegate what is queued. A display update that enqueueAll flagged is fetched
     * first; the queues stay paused until then.
     */
    private void announceNotifications() {
        if (hasDisplayUpdate) {
            // Cleared before the fetch, so a second call made meanwhile announces at once instead
            // of fetching again.
            hasDisplayUpdate = false;
            worker.execute(new Runnable() {
                public void run() {
                    try {
                        final HashMap<String, Object> answer = call("display", new HashMap<String, Object>());
                        handler.post(new Runnable() {
                            public void run() {
                                display(answer);
                                // With the display data applied, this second pass finds the flag
                                // clear and announces.
                                announceNotifications();
                            }
                        });
                    } catch (SdkException e) {
                        // On failure nothing is announced and the queues stay paused.
                        Logger.logError("Lorrovan", "Display update failed: " + e.errorMessage);
                    }
                }
            });
            return;
        }
        boolean toasts = false;
        boolean modals = false;
        // dType 1 marks a toast and 0 a modal. Each kind is announced once, however many of it are
        // queued.
        for (Map<String, Object> entry : toastPresenter.queue) {
            toasts |= (Integer) entry.get("dType") == 1;
            modals |= (Integer) entry.get("dType") == 0;
        }
        if (toasts) {
            delegate.lorrovanToastNotificationsPending();
        }
        if (modals) {
            delegate.lorrovanModalNotificationsPending();
        }
    }

    void disconnect() {
        // Goes straight to unavailable; only a later connect answer can make the service available
        // again.
        internetIsAvailable = false;
        setAvailability(Lorrovan.ServiceAvailability.SERVICE_UNAVAILABLE);
    }

    /**
     * A connection that was never configured has nothing to lose.
     */
    boolean shouldIgnoreConnectionLoss() {
        return apiKey == null;
    }

    private void setAvailability(Lorrovan.ServiceAvailability status) {
        // Repeated statuses are dropped, so the delegate hears only real changes.
        if (status != availability) {
            availability = status;
            Logger.logInfo("Lorrovan", "Service availability: " + status);
            delegate.lorrovanNotificationServiceAvailabilityChanged(status);
        }
    }

    Lorrovan.ServiceAvailability getServiceAvailability() {
        return availability;
    }

    boolean isServiceAvailable() {
        return availability == Lorrovan.ServiceAvailability.SERVICE_AVAILABLE;
    }

    boolean isReady() {
        // show needs both a live service and a resumed activity to start the catalog from.
        return isServiceAvailable() && activity != null;
    }

    // Lifecycle

    void handleOnStart() {
        foreground = true;
    }

    void handleOnResume(Context context) {
        // The context has to be an Activity; the cast fails otherwise. This activity is the one
        // show starts the catalog from.
        activity = (Activity) context;
        foreground = true;
        toastPresenter.resume();
        toastPresenter.scheduleNext();
    }

    void handleOnPause() {
        foreground = false;
        // Only a toast in the overlay window is put away; a modal is an activity of its own.
        if (toastPresenter.active && toastPresenter.toastData != null && (Integer) toastPresenter.toastData.get("dType") == 1) {
            toastPresenter.suspend();
        }
    }

    void handleOnStop() {
        foreground = false;
    }

    /**
     * Start and resume, which follow, do the work.
     */
    void handleOnRestart() {
    }

    /**
     * The back button closes a toast that is on screen; otherwise the activity handles it.
     */
    boolean handleOnBackPressed() {
        if (toastPresenter.active && toastPresenter.container != null) {
            // Set before the dismissal runs, so the dismiss task can record how the toast was
            // closed.
            toastPresenter.closeMethod = ToastPresenter.ClosedMethod.TOAST_CLOSED_METHOD_HARDWARE_BACK_BUTTON;
            // Dismissal is posted rather than run inline, and true tells the caller the press is
            // handled.
            toastPresenter.mainHandler.post(toastPresenter.dismissTask);
            return true;
        }
        return false;
    }

    Context getContext() {
        // Null until the first handleOnResume.
        return activity;
    }

    Activity getActivity() {
        return activity;
    }

    Context getAppContext() {
        // Null until setApiKey succeeds.
        return appContext;
    }

    // User, experiments, non-consumables

    LorrovanUserInformation getUserInformation() {
        // Wraps the live user map, not a copy. A wrapper sees later in-place changes but not a map
        // replaced by a later connect.
        return new LorrovanUserInformation(user);
    }

    Map<String, Object> getExperiments() {
        return experiments;
    }

    ArrayList<String> getNonConsumables() {
        return nonConsumables;
    }

    // Stats

    ArrayList<HashMap<String, Object>> getStats() {
        return stats;
    }

    HashMap<String, Object> getStat(String statName) {
        // Linear search by name; the first match wins, and the result is null when none matches.
        for (HashMap<String, Object> stat : stats) {
            if (statName.equals(stat.get("name"))) {
                return stat;
            }
        }
        return null;
    }

    int getStatValueInt(String statName) {
        HashMap<String, Object> stat = getStat(statName);
        // An unknown stat reads as 0. The value is read as a Number because decoding may produce
        // Integer, Long or Double.
        return stat == null ? 0 : ((Number) stat.get("value")).intValue();
    }

    boolean setStat(String statName, int value) {
        HashMap<String, Object> stat = getStat(statName);
        // Unknown stats and an unavailable service are refused before anything changes, so setting
        // or incrementing never creates a stat.
        if (stat == null || !isServiceAvailable()) {
            return false;
        }
        // The local value changes at once, before the server hears, so reads see it straight away.
        stat.put("value", value);
        // For example, the third set overall stores 3 under the name, and a connect sent when
        // statSets was 2 will keep this value.
        statSetAt.put(statName, ++statSets);
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("name", statName);
        request.put("value", value);
        // A failure reaches lorrovanStatsUpdateDidFail, but the local value keeps the new number.
        worker.execute(new StatsCall("stat", request));
        return true;
    }

    boolean incrementStat(String statName, int value) {
        // For example, a stored 5 incremented by 3 sets 8; overflow wraps as Java int arithmetic
        // does.
        return setStat(statName, getStatValueInt(statName) + value);
    }

    boolean decrementStat(String statName, int value) {
        return setStat(statName, getStatValueInt(statName) - value);
    }

    boolean clearStat(String statName) {
        return setStat(statName, 0);
    }

    void clearStats() {
        for (HashMap<String, Object> stat : stats) {
            // Each clear is its own server call. While the service is unavailable every clear
            // returns false and nothing changes.
            clearStat((String) stat.get("name"));
        }
    }

    void refreshStats() {
        // The empty map still gets the API key and session token added in call.
        worker.execute(new StatsCall("stats", new HashMap<String, Object>()));
    }

    /**
     * Takes the server's stats; a stat set here after the request was sent keeps its newer value.
     */
    private void takeStats(ArrayList<HashMap<String, Object>> answer, int sent) {
        for (HashMap<String, Object> stat : answer) {
            // setAt greater than sent means the set happened after the request left. For example,
            // with sent 2 and set at 3, the local value replaces the server's.
            Integer setAt = statSetAt.get(stat.get("name"));
            if (setAt != null && setAt > sent) {
                // Reads the old list before it is replaced below, which is why the swap comes
                // last.
                stat.put("value", getStatValueInt((String) stat.get("name")));
            }
        }
        // The answer list itself becomes stats, so a name the server omits is gone locally.
        stats = answer;
    }

    /**
     * A stats call. A refresh takes the server's stats and ends in lorrovanStatsRefreshed; any
     * refusal ends in lorrovanStatsUpdateDidFail.
     */
    private class StatsCall implements Runnable {

        private final String endpoint;
        private final Map<String, Object> request;
        /**
         * Captured when the call object is built on the main thread, not when it runs, so sets
         * made in between count as newer.
         */
        private final int sent = statSets;

        StatsCall(String endpoint, Map<String, Object> request) {
            this.endpoint = endpoint;
            this.request = request;
        }

        public void run() {
            try {
                final HashMap<String, Object> answer = call(endpoint, request);
                // Only a refresh applies its answer; the answer to a single stat set is not read.
                if (endpoint.equals("stats")) {
                    handler.post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        public void run() {
                            takeStats((ArrayList<HashMap<String, Object>>) answer.get("stats"), sent);
                            delegate.lorrovanStatsRefreshed();
                        }
                    });
                }
            } catch (final SdkException e) {
                handler.post(new Runnable() {
                    public void run() {
                        delegate.lorrovanStatsUpdateDidFail(e.errorMessage);
                    }
                });
            }
        }
    }

    // Rewards

    int getServerRewardCount() {
        return serverRewardCount;
    }

    boolean grantServerReward(String token, int userId, String userToken, Map<String, Object> additionalData) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("token", token);
        request.put("user_id", userId);
        request.put("user_token", userToken);
        request.put("data", additionalData);
        try {
            // Blocks the caller until every call queued earlier, and then this one, has finished.
            HashMap<String, Object> answer = callAndWait("reward", request);
            // Unlike the posted answers of other calls, this count is updated on the calling
            // thread.
            serverRewardCount = (Integer) answer.get("server_reward_count");
            return true;
        } catch (SdkException e) {
            Logger.logError("Lorrovan", "Server reward not granted: " + e.errorMessage);
            return false;
        }
    }

    void grantRewardFromInAppPurchaseGoogle(String orderId, String productId, String purchaseTime,
                                            String purchaseToken, long receipt, int quantity) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("store", "google");
        request.put("order_id", orderId);
        request.put("purchase_time", purchaseTime);
        request.put("purchase_token", purchaseToken);
        request.put("receipt", receipt);
        purchase(productId, quantity, request);
    }

    void grantRewardFromInAppPurchaseAmazon(String productId, String userId, String userToken,
                                            String purchaseToken, String receipt, int quantity) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("store", "amazon");
        request.put("user_id", userId);
        request.put("user_token", userToken);
        request.put("purchase_token", purchaseToken);
        request.put("receipt", receipt);
        purchase(productId, quantity, request);
    }

    /**
     * The server checks the receipt; the delegate hears whether the reward was granted.
     */
    private void purchase(final String productId, final int quantity, final Map<String, Object> request) {
        // Product and quantity are added to each store's own fields, so both stores share the
        // purchase endpoint.
        request.put("product_id", productId);
        request.put("quantity", quantity);
        worker.execute(new Runnable() {
            public void run() {
                try {
                    final HashMap<String, Object> answer = call("purchase", request);
                    handler.post(new Runnable() {
                        public void run() {
                            // Reports the quantity from the answer rather than the one requested.
                            delegate.lorrovanInAppPurchaseRewardSuccess(productId, (Integer) answer.get("quantity"));
                        }
                    });
                } catch (final SdkException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.lorrovanInAppPurchaseRewardDidFail(productId, e.errorMessage);
                        }
                    });
                }
            }
        });
    }

    // Events

    void logEvent(String eventName, Map<String, Object> additionalData) {
        sendEvent(eventName, additionalData);
    }

    void markStartRound() {
        sendEvent("start_round", new HashMap<String, Object>());
    }

    void markEndRound() {
        sendEvent("end_round", new HashMap<String, Object>());
        // The end of a round is a time to show what waited meanwhile.
        if (!toastPresenter.active && !toastPresenter.queue.isEmpty()) {
            announceNotifications();
        }
    }

    void sendEvent(String eventName, Map<String, Object> additionalData) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("name", eventName);
        request.put("data", additionalData);
        // The caller's data goes in whole under data, beside the event name.
        send("event", request);
    }

    void sendDismissal(String slug, boolean redeemed, boolean dismissed, int displayType, String sourceId) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("slug", slug);
        request.put("redeemed", redeemed);
        request.put("dismissed", dismissed);
        request.put("display_type", displayType);
        request.put("source_id", sourceId);
        send("dismissal", request);
    }

    void reportToast(Map<String, ?> toast) {
        Map<String, Object> request = new HashMap<String, Object>();
        // The toast's sourceId and name keys become the server's source_id and type.
        request.put("source_id", toast.get("sourceId"));
        request.put("type", toast.get("name"));
        send("report", request);
    }

    // Notifications

    void showToastNotifications() {
        // Undoes the pause that connected set when it queued toasts.
        toastQueue.setToastPaused(false);
        toastQueue.resumeToastQueue();
    }

    void showModalNotifications() {
        // Undoes the modal pause set alongside the toast pause in connected.
        toastQueue.setModalPaused(false);
        toastQueue.resumeModalQueue();
    }

    // Catalog

    boolean shouldShowCatalog() {
        return isServiceAvailable();
    }

    /**
     * Opens the catalog page at the slug over the resumed activity.
     */
    void show(String slug, boolean fromNotification, boolean fromModal) {
        // At most one catalog opens. Nothing happens while one is open, before an activity has
        // resumed, or while the service is not available.
        if (catalog == null && isReady()) {
            Intent intent = new Intent(activity, CatalogActivity.class);
            intent.putExtra("slug", slug);
            activity.startActivity(intent);
        }
    }

    void closeCatalog() {
        if (catalog != null) {
            catalog.finish();
        }
    }

    String catalogUrl(String slug) {
        // Both values are percent-encoded; a slug of a b is sent as a%20b.
        return serverUrl + "catalog?api_key=" + Uri.encode(apiKey) + "&slug=" + Uri.encode(slug);
    }

    /**
     * The catalog activity reports itself when it opens, and null when it closes.
     */
    void catalogShown(Activity page) {
        // Each open and close calls the delegate four times, a catalog and an overlay pair, all
        // with the same state.
        catalog = page;
        visible = page != null;
        delegate.lorrovanNotificationCatalogShownChanged(visible ? Lorrovan.CatalogStatus.OPEN : Lorrovan.CatalogStatus.CLOSED);
        delegate.lorrovanNotificationOverlayShownChanged(visible ? Lorrovan.OverlayStatus.OPEN : Lorrovan.OverlayStatus.CLOSED);
        delegate.lorrovanNotificationCatalogUpdated(visible);
        delegate.lorrovanNotificationOverlayUpdated(visible);
    }

    /**
     * A digital item the user redeems in the catalog: if the app can grant it, the server is
     * asked, and only its acceptance has the app grant it.
     */
    void redeem(final Map<String, Object> record) {
        final LorrovanDigitalItem item = new LorrovanDigitalItem(record);
        // The app is asked first, and a refusal fails without any server call.
        if (!delegate.lorrovanCanGrantDigitalProductItem(item)) {
            delegate.lorrovanDigitalProductRedemptionDidFail(item.productId(), "The app cannot grant this item");
            return;
        }
        final Map<String, Object> request = new HashMap<String, Object>();
        request.put("product_id", item.productId());
        request.put("quantity", item.quantity());
        worker.execute(new Runnable() {
            public void run() {
                try {
                    // The answer is not read; only a thrown failure stops the grant.
                    call("redeem", request);
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.lorrovanGrantDigitalProductItem(item);
                            // The second argument is true only when the record's type is item.
                            delegate.lorrovanDigitalProductRedemptionSuccess(item.productId(), "item".equals(record.get("type")));
                            // Either delegate answer is enough to close the catalog.
                            if (delegate.lorrovanShouldCloseCatalogAfterDigitalProductRedemption() || delegate.lorrovanShouldCloseOverlayAfterDigitalProductRedemption()) {
                                closeCatalog();
                            }
                        }
                    });
                } catch (final SdkException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            delegate.lorrovanDigitalProductRedemptionDidFail(item.productId(), e.errorMessage);
                        }
                    });
                }
            }
        });
    }

    void requestLogin() {
        delegate.lorrovanUserRequestingLogin();
    }

    void showPurchasePage() {
        if (delegate.lorrovanCanShowInAppPurchasePage()) {
            delegate.lorrovanShowInAppPurchasePage();
        }
    }

    // Server calls

    /**
     * Sends a record without waiting for the answer; a failure is only logged.
     */
    private void send(final String endpoint, final Map<String, Object> request) {
        worker.execute(new Runnable() {
            public void run() {
                try {
                    call(endpoint, request);
                } catch (SdkException e) {
                    // Failures are logged on the worker thread, and the caller never hears of
                    // them.
                    Logger.logError("Lorrovan", endpoint + " failed: " + e.errorMessage);
                }
            }
        });
    }

    /**
     * A call whose caller needs the answer now: it still runs on the background thread.
     */
    private HashMap<String, Object> callAndWait(final String endpoint, final Map<String, Object> request) throws SdkException {
        try {
            return worker.submit(new java.util.concurrent.Callable<HashMap<String, Object>>() {
                public HashMap<String, Object> call() throws SdkException {
                    return SdkCore.this.call(endpoint, request);
                }
            }).get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the executor's wrapper to rethrow the call's own SdkException.
            throw (SdkException) e.getCause();
        } catch (InterruptedException e) {
            // Code 0 marks failures raised here rather than reported by the server.
            throw new SdkException(0, "Interrupted");
        }
    }

    /**
     * POSTs the request as JSON with the API key and session token, and returns the JSON answer.
     * An error status raises the server's error_code and error_message.
     */
    HashMap<String, Object> call(String endpoint, Map<String, Object> request) throws SdkException {
        // The key and token are written into the caller's map itself, not a copy.
        request.put("api_key", apiKey);
        request.put("session_token", sessionToken);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + endpoint).openConnection();
            // 10000 ms, so each phase, connecting and reading, gives up after ten seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(JsonEncoder.encode(request).getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // For a status of 400 or more the body comes on the error stream; getInputStream would
            // throw there.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Error bodies are decoded too, since they carry error_code and error_message.
            HashMap<String, Object> answer = JsonEncoder.decodeMap(body.toString("UTF-8"));
            if (status >= 400) {
                throw new SdkException((Integer) answer.get("error_code"), (String) answer.get("error_message"));
            }
            return answer;
        } catch (IOException e) {
            // Network failures and timeouts become code 0 with the I/O message.
            throw new SdkException(0, "Request failed: " + e.getMessage());
        } catch (JSONException e) {
            // A body that is not JSON also becomes code 0, even when the status was an error.
            throw new SdkException(0, "Bad answer: " + e.getMessage());
        }
    }
}
