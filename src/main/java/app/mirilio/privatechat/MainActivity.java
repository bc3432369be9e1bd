package app.mirilio.privatechat;

import calls.CallController;

import C5.C_2;
import C5.o_2;
import C5.p_2;

import D5.k_2;

import ui.WindowStyle;

import bridge.AttachmentCopyTask;
import I2.CallState;
import I2.IncomingCallChannelHandler;
import I2.PendingResult;
import I2.StopTimeoutRunnable;

import N5.q_2;
import N5.r_2;

import U0.H_2;
import U0.N_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import b6.i_2;
import b6.v_2;

import d5.e_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import p6.h_2;

import t0.l_2;

import v3.U0_2;
import v3.X7;
import v3.k5_2;

import x6.c_2;
import x6.d_2;

public final class MainActivity extends p_2 {
    public static final int NONE = 0;

    public final int FILE_PICK_REQUEST = 7401;
    public final String attachmentsChannel = "app.mirilio.privatechat/attachments";
    public final String pinKdfChannel = "app.mirilio.privatechat/pin_kdf";
    public final String deepLinksChannel = "app.mirilio.privatechat/deep_links";
    public final String strongBiometricsChannel = "app.mirilio.privatechat/strong_biometrics";
    public final String localNotificationsChannel = "app.mirilio.privatechat/local_notifications";

    public final String backgroundPushChannel = "app.mirilio.privatechat/background_push";
    public final String officialSiteChannel = "app.mirilio.privatechat/official_site";
    public final String appUpdatesChannel = "app.mirilio.privatechat/app_updates";
    public final String callRuntimeChannel = "app.mirilio.privatechat/call_runtime";
    public final String notificationChannelId = "mirilio_private_messages_v2";
    public final int messageNotificationRequestCode = 7402;
    public final int mediaRequestCode = 7403;
    public final int notificationRequestCode = 7404;

    public q_2 pendingFilePicker;
    public r_2 eventChannel;
    public r_2 linkChannel;
    public q_2 pendingNotificationPermission;
    public q_2 pendingBiometric;
    public q_2 pendingPermissionResult;
    public q_2 pendingStopCall;
    public q_2 pendingCall;
    public q_2 pendingMediaPermission;
    public String pendingCallId;
    public String pendingStopRunId;
    public String activeCallId;
    public String lastCallId;
    public CallController callBridge;
    public H_2 biometricHelper;
    public String pendingLink;
    public boolean cameraRequested;
    public boolean resumed;
    public long maxAttachmentBytes = 50L * 1024L * 1024L;

    public final LinkedHashSet recentCallIds = new LinkedHashSet();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StopTimeoutRunnable callTimeoutRunnable =
            new StopTimeoutRunnable(this, 0);
    public final StopTimeoutRunnable stopCallRunnable =
            new StopTimeoutRunnable(this, 1);
    public final k_2 callServiceListener = new k_2(this, 14);
    public final Set blockedExtensions = i_2.p(new String[]{"apk", "dex", "so", "exe", "msi", "bat", "cmd", "ps1", "js", "html", "htm", "svg"});
    public final c_2 uuidPattern = new c_2("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$");

    public final c_2 tokenPattern = new c_2("^[A-Za-z0-9_-]{43,64}$");

    public final void createMessageChannel() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationChannel notificationChannel = new NotificationChannel(
                this.notificationChannelId,
                "Защищённые сообщения",
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Уведомления о сообщениях без раскрытия их содержимого");
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        notificationChannel.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
    }

    public final void sendFailure(String code, String message) {
        r_2 methodChannel = this.eventChannel;
        if (methodChannel != null) {
            methodChannel.a(
                    "failure",
                    v_2.a(
                            new a6.h_2("code", code),
                            new a6.h_2("message", message)),
                    null);
        }
    }

    public final void sendStateChanged(
            HashMap state) {
        r_2 methodChannel = this.eventChannel;
        if (methodChannel != null) {
            methodChannel.a("stateChanged", state, null);
        }
    }

    public final void finishWithError(String code, String message) {
        this.mainHandler.removeCallbacks(this.callTimeoutRunnable);
        q_2 methodResult = this.pendingCall;
        rememberCallId(this.pendingCallId);
        this.pendingCall = null;
        this.pendingCallId = null;
        this.activeCallId = null;
        if (methodResult != null) {
            methodResult.error(code, message, null);
        } else {
            sendFailure(code, message);
        }
    }

    public final boolean canShowNotifications() {
        createMessageChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (!notificationManager.areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(this.notificationChannelId);
        return notificationChannel != null && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public final a6.h_2 queryAttachmentInfo(Uri uri) throws IOException {
        Cursor query = getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
        String name = "attachment";
        Long size = null;
        if (query != null) {
            try {
                Cursor cursor = query;
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("_display_name");
                    int sizeIndex = cursor.getColumnIndex("_size");
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex);
                        h_2.d(name, "getString(...)");
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = Long.valueOf(cursor.getLong(sizeIndex));
                    }
                }
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    X7.a(query, t);
                }
            }
            query.close();
        }
        return new a6.h_2(name, size);
    }

    // Keeps only the eight most recently finished call ids.
    public final void rememberCallId(String callId) {
        if (callId == null || d_2.l(callId)) {
            return;
        }
        this.recentCallIds.add(callId);
        while (this.recentCallIds.size() > 8) {
            LinkedHashSet<String> linkedHashSet = this.recentCallIds;
            linkedHashSet.remove(b6.k_2.q(linkedHashSet));
        }
    }

    public final void resumeCallIfReady() {
        boolean cameraGranted;
        q_2 result = this.pendingMediaPermission;
        if (result != null && this.resumed && !isFinishing() && !isDestroyed()) {
            boolean video = this.cameraRequested;
            boolean microphoneGranted = w3.ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
            if (!video || w3.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                cameraGranted = true;
            } else {
                cameraGranted = false;
            }
            if (!microphoneGranted || !cameraGranted) {
                return;
            }
            this.pendingMediaPermission = null;
            this.cameraRequested = false;
            startCall(result, video);
        }
    }

    public final void startCall(q_2 result, boolean video) {
        if (!this.resumed || isFinishing() || isDestroyed()) {
            result.error("app_not_visible",
                    "Начать или принять звонок можно только на открытом экране MESSENGER.",
                    null);
            return;
        }
        if (this.pendingCall != null || this.pendingStopCall != null || this.pendingMediaPermission != null
                || this.pendingNotificationPermission != null) {
            result.error("foreground_start_busy",
                    "Запуск поддержки звонка уже выполняется.",
                    null);
            return;
        }
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (w3.ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add("android.permission.RECORD_AUDIO");
        }
        if (video && w3.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add("android.permission.CAMERA");
        }
        if (!missingPermissions.isEmpty()) {
            this.pendingMediaPermission = result;
            this.cameraRequested = video;
            try {
                requestPermissions(missingPermissions.toArray(new String[0]), this.mediaRequestCode);
                return;
            } catch (RuntimeException unused) {
                this.pendingMediaPermission = null;
                this.cameraRequested = false;
                result.error("media_permission_request_failed", "Android не смог открыть запрос разрешений для звонка.", null);
                return;
            }
        }
        CallController callController = this.callBridge;
        if (callController != null) {
            callController.dismiss();
        }
        CallState callState = U0_2.a();
        boolean hasVideo = callState.video;
        String runId = callState.runId;
        if (callState.running && runId != null && !d_2.l(runId) && !this.recentCallIds.contains(runId) && (!video || hasVideo)) {
            this.activeCallId = runId;
            result.success(buildCallState(runId, true, hasVideo));
            return;
        }
        String newRunId = UUID.randomUUID().toString();
        h_2.d(newRunId, "toString(...)");
        this.activeCallId = newRunId;
        this.pendingCall = result;
        this.pendingCallId = newRunId;
        this.mainHandler.postDelayed(this.callTimeoutRunnable, 4000L);
        try {
            startForegroundService(U0_2.b(this, video, newRunId));
        } catch (SecurityException unused) {
            finishWithError("foreground_security", "Android не разрешил запустить поддержку звонка.");
        } catch (IllegalStateException unused) {
            finishWithError("foreground_not_allowed", "Android запретил запуск звонка из фонового режима.");
        } catch (RuntimeException unused) {
            finishWithError("foreground_start_failed", "Не удалось запустить системную поддержку звонка.");
        }
    }

    public final String biometricAvailability() {
        int status = new e_2(new P2.j(this, 4)).u(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        if (status == BiometricManager.BIOMETRIC_SUCCESS) {
            return "available";
        }
        if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
            return "temporary_unavailable";
        }
        if (status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            return "unavailable";
        }
        return "not_enrolled";
    }

    @Override
    public final void i(
            D5.c_2 flutterEngine) {
        h_2.e(flutterEngine, "flutterEngine");
        o_2 flutterFragment = this.w;
        if (flutterFragment == null) {
            flutterFragment = (o_2) p().D("flutter_fragment");
        }
        if (flutterFragment == null || !flutterFragment.j0.g) {
            k5_2.a(flutterEngine);
        }
        Context applicationContext = getApplicationContext();
        h_2.d(applicationContext, "getApplicationContext(...)");
        new r_2(flutterEngine.c.f,
                "app.mirilio.privatechat/durable_media_outbox").b(new C_2(applicationContext.getApplicationContext(), 5));
        this.callBridge = new CallController(applicationContext);
        k_2 listener = this.callServiceListener;
        h_2.e(listener,
                "value");
        CallForegroundService.stateListener = listener;
        r_2 callChannel = new r_2(flutterEngine.c.f, this.callRuntimeChannel);
        callChannel.b(new IncomingCallChannelHandler(this, 0));
        this.eventChannel = callChannel;
        new r_2(flutterEngine.c.f, this.appUpdatesChannel).b(new IncomingCallChannelHandler(this, 1));
        new r_2(flutterEngine.c.f, this.backgroundPushChannel).b(new IncomingCallChannelHandler(this, 2));
        new r_2(flutterEngine.c.f, this.officialSiteChannel).b(new IncomingCallChannelHandler(this, 3));
        new r_2(flutterEngine.c.f, this.strongBiometricsChannel).b(new IncomingCallChannelHandler(this, 4));
        new r_2(flutterEngine.c.f, this.localNotificationsChannel).b(new IncomingCallChannelHandler(this, 5));
        r_2 deepLinkChannel = new r_2(flutterEngine.c.f, this.deepLinksChannel);
        deepLinkChannel.b(new IncomingCallChannelHandler(this, 6));
        this.linkChannel = deepLinkChannel;
        String link = this.pendingLink;
        if (link != null) {
            deepLinkChannel.a("onLink", link,
                    new PendingResult(this, link));
        }
        new r_2(flutterEngine.c.f, this.attachmentsChannel).b(new IncomingCallChannelHandler(this, 7));
        new r_2(flutterEngine.c.f, this.pinKdfChannel).b(new IncomingCallChannelHandler(this, 8));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != this.FILE_PICK_REQUEST) {
            return;
        }
        q_2 filePickerResult = this.pendingFilePicker;
        this.pendingFilePicker = null;
        if (filePickerResult == null) {
            return;
        }
        Uri uri = intent != null ? intent.getData() : null;
        if (resultCode != RESULT_OK || uri == null) {
            filePickerResult.error("cancelled", "Выбор файла отменён", null);
            return;
        }
        long limit = this.maxAttachmentBytes;
        // The picked file is copied off the main thread.
        new Thread(new AttachmentCopyTask(this, uri, limit, filePickerResult, 0)).start();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        handleDeepLink(getIntent());
        super.onCreate(bundle);
        File[] cachedAttachments = new File(getCacheDir(), "attachments").listFiles();
        if (cachedAttachments != null) {
            for (File file : cachedAttachments) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        if (bundle == null) {
            Context applicationContext = getApplicationContext();
            h_2.d(applicationContext, "getApplicationContext(...)");
            new l_2(applicationContext.getApplicationContext()).b.cancel(null, 49102);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WindowStyle.protectWindow(getWindow());
        }
        findViewById(android.R.id.content).setFilterTouchesWhenObscured(true);
    }

    @Override
    public final void onDestroy() {
        this.resumed = false;
        this.mainHandler.removeCallbacks(this.callTimeoutRunnable);
        this.mainHandler.removeCallbacks(this.stopCallRunnable);
        CallController callController = this.callBridge;
        if (callController != null) {
            callController.dismiss();
        }
        this.callBridge = null;
        if (!isChangingConfigurations()) {
            stopService(new Intent(this, CallForegroundService.class));
        }
        k_2 listener = this.callServiceListener;
        h_2.e(listener,
                "value");
        if (CallForegroundService.stateListener == listener) {
            CallForegroundService.stateListener = null;
        }
        q_2 methodResult = this.pendingCall;
        if (methodResult != null) {
            methodResult.error("activity_destroyed",
                    "Экран MESSENGER был закрыт до запуска звонка.",
                    null);
        }
        this.pendingCall = null;
        this.pendingCallId = null;
        q_2 stopCallResult = this.pendingStopCall;
        if (stopCallResult != null) {
            stopCallResult.error("activity_destroyed",
                    "Экран MESSENGER был закрыт до остановки поддержки звонка.",
                    null);
        }
        this.pendingStopCall = null;
        this.lastCallId = null;
        this.activeCallId = null;
        q_2 mediaPermissionResult = this.pendingMediaPermission;
        if (mediaPermissionResult != null) {
            mediaPermissionResult.error("activity_destroyed",
                    "Экран MESSENGER был закрыт до выдачи разрешений звонка.",
                    null);
        }
        this.pendingMediaPermission = null;
        this.cameraRequested = false;
        q_2 incomingSetupResult = this.pendingNotificationPermission;
        if (incomingSetupResult != null) {
            incomingSetupResult.error("activity_destroyed",
                    "Экран MESSENGER был закрыт до настройки входящих звонков.",
                    null);
        }
        this.pendingNotificationPermission = null;
        q_2 permissionResult = this.pendingPermissionResult;
        if (permissionResult != null) {
            permissionResult.error("activity_destroyed",
                    "Экран MESSENGER был закрыт до выдачи разрешения на уведомления.",
                    null);
        }
        this.pendingPermissionResult = null;
        r_2 methodChannel = this.eventChannel;
        if (methodChannel != null) {
            methodChannel.b(null);
        }
        this.eventChannel = null;
        q_2 pendingResult = this.pendingBiometric;
        this.pendingBiometric = null;
        H_2 biometricPrompt = this.biometricHelper;
        if (biometricPrompt != null) {
            N_2 fragmentManager = biometricPrompt.a;
            if (fragmentManager == null) {
                Log.e("BiometricPromptCompat", "Unable to start authentication. Client fragment manager was null.");
            } else {
                q.m_2 biometricFragment = (q.m_2) fragmentManager.D("androidx.biometric.BiometricFragment");
                if (biometricFragment == null) {
                    Log.e("BiometricPromptCompat", "Unable to cancel authentication. BiometricFragment not found.");
                } else {
                    biometricFragment.R(3);
                }
            }
        }
        this.biometricHelper = null;
        if (pendingResult != null) {
            pendingResult.success("cancelled");
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(
            Intent intent) {
        h_2.e(intent, "intent");
        handleDeepLink(intent);
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        resumeCallIfReady();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        h_2.e(permissions,
                "permissions");
        h_2.e(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.mediaRequestCode) {
            q_2 result = this.pendingMediaPermission;
            if (result == null) {
                return;
            }
            boolean video = this.cameraRequested;
            boolean microphoneGranted = w3.ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
            boolean cameraGranted = !(video && w3.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED);
            if (microphoneGranted && cameraGranted) {
                if (this.resumed) {
                    resumeCallIfReady();
                    return;
                }
                return;
            }
            this.pendingMediaPermission = null;
            this.cameraRequested = false;
            if (!microphoneGranted) {
                result.error("microphone_permission_denied", "Для звонка разрешите MESSENGER доступ к микрофону.", null);
                return;
            } else {
                result.error("camera_permission_denied", "Камера не разрешена. Можно ответить без видео.", null);
                return;
            }
        }
        if (requestCode == this.notificationRequestCode) {
            q_2 incomingSetupResult = this.pendingNotificationPermission;
            if (incomingSetupResult == null) {
                return;
            }
            this.pendingNotificationPermission = null;
            CallController callController = this.callBridge;
            if (callController == null || !callController.canShowIncomingCalls()) {
                incomingSetupResult.error("notification_permission_denied", "Без уведомлений MESSENGER не подаст сигнал, когда приложение свёрнуто.", null);
                return;
            } else {
                incomingSetupResult.success(null);
                return;
            }
        }
        if (requestCode == this.messageNotificationRequestCode) {
            q_2 pendingPermissionResult = this.pendingPermissionResult;
            if (pendingPermissionResult != null) {
                this.pendingPermissionResult = null;
                boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                pendingPermissionResult.success(granted);
            }
        }
    }

    // Accepts only https invite links of the form /i/<uuid>#<token> on the known hosts.
    public final void handleDeepLink(Intent intent) {
        Uri data;
        if (intent == null || (data = intent.getData()) == null) {
            return;
        }
        List<String> pathSegments = data.getPathSegments();
        boolean knownHost = x6.l_2.d(data.getHost(), "invite.messenger.example") || x6.l_2.d(data.getHost(), "invite.messenger-alt.example");
        String fragment = "";
        if (x6.l_2.d(data.getScheme(), "https") && knownHost && data.getUserInfo() == null && data.getPort() == -1 && data.getQuery() == null && pathSegments.size() == 2 && h_2.a(pathSegments.get(0), "i") && this.uuidPattern.a.matcher(pathSegments.get(1)).matches()) {
            String linkFragment = data.getFragment();
            if (linkFragment != null) {
                fragment = linkFragment;
            }
            if (this.tokenPattern.a.matcher(fragment).matches()) {
                String linkText = data.toString();
                h_2.d(linkText, "toString(...)");
                this.pendingLink = linkText;
                intent.setData(null);
                final String link = this.pendingLink;
                if (link != null) {
                    r_2 channel = this.linkChannel;
                    if (channel != null) {
                        channel.a("onLink", link,
                                new PendingResult(this, link));
                    }
                }
            }
        }
    }

    public final void finishBiometricAuth(String status) {
        q_2 pendingResult = this.pendingBiometric;
        if (pendingResult == null) {
            return;
        }
        this.pendingBiometric = null;
        this.biometricHelper = null;
        pendingResult.success(status);
    }

    public static String sanitizeFileName(String input) {
        Pattern controlChars = Pattern.compile("[\\\\/\\u0000-\\u001F\\u007F]");
        h_2.d(controlChars, "compile(...)");
        h_2.e(input, "input");
        String withoutControls = controlChars.matcher(input).replaceAll("_");
        h_2.d(
                withoutControls,
                "replaceAll(...)");
        Pattern directionMarks = Pattern.compile("[\\u202A-\\u202E\\u2066-\\u2069]");
        h_2.d(directionMarks, "compile(...)");
        String withoutMarks = directionMarks.matcher(withoutControls).replaceAll(
                "");
        h_2.d(
                withoutMarks,
                "replaceAll(...)");
        String trimmed = d_2.s(120, d_2.t(withoutMarks).toString());
        if (trimmed.length() == 0) {
            return "attachment";
        }
        return trimmed;
    }

    public static HashMap buildCallState(String runId, boolean running, boolean video) {
        boolean videoOn = running && video;
        return v_2.a(new a6.h_2("state", running ? "running" : "stopped"),
                new a6.h_2("video", videoOn),
                new a6.h_2("runId", runId));
    }
}
