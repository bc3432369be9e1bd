/*
 * Routes method calls from several platform channels into MainActivity, choosing a branch by the
 * channelId fixed at construction. The branches cover call control and incoming-call readiness,
 * app update status and installation, registration, opening a website, biometric login, message
 * notifications, invite links, file picking, and PIN key derivation. Each branch runs inside
 * with(activity), so it reads and writes the activity's pending-result fields directly. Those
 * fields act as single-slot locks: a result is parked there while a permission dialog, prompt,
 * picker or service stop is outstanding, and the activity's callbacks answer it later. Slow work
 * such as verification, installation, registration and key derivation runs on a new Thread that
 * receives the result to answer.
 */
package I2

import H.ApkInstaller
import N5.MethodCall
import N5.MethodCallHandler
import N5.q_2
import U0.BiometricPrompt
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.mirilio.privatechat.CallForegroundService
import app.mirilio.privatechat.MainActivity
import app.mirilio.privatechat.R
import d3.NotificationHelper
import java.util.regex.Pattern
import v3.U0_2
import v3.DeviceCredentialChecker
import w3.ContextCompat

/**
 * One instance serves one channel, and channelId picks its branch in onMethodCall. Ids 0 to 7 have
 * their own branches, and any other id falls through to the PBKDF2 branch.
 */
class IncomingCallChannelHandler(
    private val activity: MainActivity,
    private val channelId: Int,
) : MethodCallHandler {
    /**
     * Each branch replies through result, and an early return ends onMethodCall right after an
     * error or success has been sent. Some branches reply later through a parked field or a
     * background thread.
     */
    override fun onMethodCall(call: MethodCall, result: q_2) {
        when (channelId) {
            // Channel 0 handles call state, the ringtone, incoming-call setup, settings screens,
            // and starting and stopping the call foreground service.
            0 -> { with(activity) {
                when (call.method) {
                "getState" -> {
                    // U0_2.a() gives a snapshot with runId, running and video, which
                    // buildCallState turns into the reply map.
                    val providerState = U0_2.a()
                    result.success(
                        MainActivity.buildCallState(providerState.runId, providerState.running, providerState.video),
                    )
                }
                "startIncomingRingtone" -> try {
                    // CallException supplies its own error code. A null callBridge makes
                    // requireNotNull throw IllegalArgumentException, which the RuntimeException
                    // branch turns into ringtone_start_failed.
                    requireNotNull(callBridge).startRingtone()
                    result.success(null)
                } catch (exception: CallException) {
                    result.error(exception.code, exception.message, null)
                } catch (_: RuntimeException) {
                    result.error(
                        "ringtone_start_failed",
                        "Не удалось включить сигнал входящего звонка.",
                        null,
                    )
                }
                "getIncomingCallReadiness" -> {
                    // The bridge's readiness map is the base. With no bridge, a fallback reports
                    // support but every notification flag false. The three background-delivery
                    // keys are then added on top of either map.
                    val values = mutableMapOf<String, Any>()
                    values.putAll(
                        callBridge?.readiness() ?: mapOf(
                            "supported" to true,
                            "notificationPermissionGranted" to false,
                            "notificationsEnabled" to false,
                            "incomingChannelEnabled" to false,
                        ),
                    )
                    // Push counts as configured only when DeviceCredentialChecker.isAvailable is
                    // true. In that case the NotificationHelper channel is also created as a side
                    // effect, so a readiness check can create it.
                    val pushActivated =
                        if (DeviceCredentialChecker.isAvailable(applicationContext)) {
                            NotificationHelper.ensureChannel(
                                applicationContext,
                                NotificationHelper.CHANNEL_ID,
                            )
                            true
                        } else {
                            false
                        }
                    // The token is read only when push is configured, under key push.fcm.token.v1,
                    // and is cached in PushTokenStore when present. A null or blank token counts
                    // as not ready, and any exception during the read yields false through
                    // getOrDefault.
                    val pushTokenReady = runCatching {
                        var token: String? = null
                        if (pushActivated) {
                            val storedToken = PushTokenStore.readValue(
                                applicationContext.applicationContext,
                                "push.fcm.token.v1",
                            )
                            if (storedToken != null) {
                                PushTokenStore.cacheToken(storedToken)
                                token = storedToken
                            }
                        }
                        !token.isNullOrBlank()
                    }.getOrDefault(false)
                    // This is true when the package is already exempt from battery optimizations.
                    val backgroundProtected = getSystemService(PowerManager::class.java)
                        .isIgnoringBatteryOptimizations(packageName)
                    values["backgroundPushConfigured"] = pushActivated
                    values["backgroundPushTokenReady"] = pushTokenReady
                    values["batteryOptimizationExempt"] = backgroundProtected
                    result.success(values)
                }
                "prepareIncomingCalls" -> {
                    // This may open a system permission dialog, so it runs only while the activity
                    // is resumed and not finishing or destroyed.
                    if (!resumed || isFinishing || isDestroyed) {
                        result.error(
                            "app_not_visible",
                            "Настройте входящие звонки на открытом экране MIRILIO.",
                            null,
                        )
                        return
                    }
                    // Any parked result from another flow blocks this request. Starting a second
                    // dialog would leave two results waiting on the same activity callbacks.
                    if (pendingNotificationPermission != null || pendingPermissionResult != null ||
                        pendingCall != null || pendingMediaPermission != null
                    ) {
                        result.error(
                            "permission_request_busy",
                            "Другой системный запрос уже выполняется.",
                            null,
                        )
                        return
                    }
                    // If incoming calls can already be shown, there is nothing to ask for and the
                    // call succeeds at once.
                    if (callBridge?.canShowIncomingCalls() == true) {
                        result.success(null)
                        return
                    }
                    // POST_NOTIFICATIONS is a runtime permission only from API 33. The result
                    // waits in pendingNotificationPermission until the permission callback for
                    // notificationRequestCode arrives.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                            this, Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // If requestPermissions throws, the parked result is cleared again so
                        // later requests are not rejected as busy.
                        pendingNotificationPermission = result
                        try {
                            requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                notificationRequestCode,
                            )
                        } catch (_: RuntimeException) {
                            pendingNotificationPermission = null
                            result.error(
                                "notification_permission_request_failed",
                                "Android не смог запросить разрешение на уведомления.",
                                null,
                            )
                        }
                        return
                    }
                    // This is reached when the permission is already held, or is not a runtime
                    // permission below API 33, but the bridge still cannot show calls. Only the
                    // user can change that in system settings, so the reply is an error asking
                    // them to.
                    result.error(
                        "notifications_unavailable",
                        "Включите уведомления о входящих звонках в настройках Android.",
                        null,
                    )
                }
                "openIncomingCallSettings" -> {
                    // This starts a settings activity, so it needs a visible, live activity.
                    if (!resumed || isFinishing || isDestroyed) {
                        result.error(
                            "app_not_visible",
                            "Откройте настройку звонков на видимом экране MIRILIO.",
                            null,
                        )
                        return
                    }
                    try {
                        // prepareChannel runs first so the incoming-call channel exists when its
                        // settings screen opens. A null bridge throws IllegalArgumentException,
                        // which the catch below handles.
                        val controller = requireNotNull(callBridge)
                        controller.prepareChannel()
                        startActivity(
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, controller.context.packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, "mirilio_incoming_calls_v2"),
                        )
                        result.success(null)
                    } catch (_: RuntimeException) {
                        result.error(
                            "notification_settings_unavailable",
                            "Android не смог открыть настройки уведомлений MIRILIO.",
                            null,
                        )
                    }
                }
                "openBackgroundDeliverySettings" -> {
                    if (!resumed || isFinishing || isDestroyed) {
                        result.error(
                            "activity_unavailable",
                            "Настройки фоновой работы сейчас недоступны.",
                            null,
                        )
                        return
                    }
                    // The battery-optimization list is tried first. If that screen cannot be
                    // started, the app details screen for this package is the fallback, and only a
                    // failure of both gives an error.
                    val systemSettings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    try {
                        startActivity(systemSettings)
                        result.success(null)
                        return
                    } catch (_: RuntimeException) {
                    }
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                        result.success(null)
                    } catch (_: RuntimeException) {
                        result.error(
                            "background_settings_unavailable",
                            "Android не смог открыть настройки фоновой работы MIRILIO.",
                            null,
                        )
                    }
                }
                "start" -> {
                    // The video flag is required. startCall receives result and is responsible for
                    // answering it.
                    val video = call.argument<Boolean>("video")
                    if (video == null) {
                        result.error("invalid_arguments", "Не указан тип звонка.", null)
                        return
                    }
                    startCall(result, video)
                }
                "stopIncomingRingtone" -> {
                    // With no bridge this still succeeds, because a missing ringtone needs no
                    // stopping.
                    callBridge?.stopRingtone()
                    result.success(null)
                }
                "reportMissedCall" -> try {
                    requireNotNull(callBridge).reportMissedCall()
                    result.success(null)
                } catch (exception: CallException) {
                    result.error(exception.code, exception.message, null)
                } catch (_: RuntimeException) {
                    result.error(
                        "missed_call_notification_failed",
                        "Не удалось показать уведомление о пропущенном звонке.",
                        null,
                    )
                }
                "stop" -> {
                    // Only one stop may be outstanding, since its result is parked in
                    // pendingStopCall until it is answered.
                    if (pendingStopCall != null) {
                        result.error(
                            "foreground_stop_busy",
                            "Остановка поддержки звонка уже выполняется.",
                            null,
                        )
                        return
                    }
                    callBridge?.stopRingtone()
                    val providerState = U0_2.a()
                    // The call id is chosen in priority order: pendingCallId, then activeCallId,
                    // then the provider's current id.
                    val stopCallId = pendingCallId ?: activeCallId ?: providerState.runId
                    // Unlike pendingCallId and activeCallId, which are cleared below, the chosen
                    // id is kept through rememberCallId.
                    rememberCallId(stopCallId)
                    // Any start still in progress is cancelled. Its parked media-permission and
                    // start results get cancellation errors before being cleared, and
                    // callTimeoutRunnable is removed so that start's timeout cannot fire after the
                    // stop.
                    pendingMediaPermission?.error(
                        "media_permission_cancelled",
                        "Запрос разрешений для звонка отменён.",
                        null,
                    )
                    pendingMediaPermission = null
                    cameraRequested = false
                    mainHandler.removeCallbacks(callTimeoutRunnable)
                    pendingCall?.error(
                        "foreground_start_cancelled",
                        "Запуск поддержки звонка отменён.",
                        null,
                    )
                    pendingCall = null
                    pendingCallId = null
                    activeCallId = null
                    // With no id there is nothing to wait for. The service is stopped, a stopped
                    // state is broadcast, and the same state is returned at once.
                    if (stopCallId.isNullOrBlank()) {
                        stopService(Intent(this, CallForegroundService::class.java))
                        val state = MainActivity.buildCallState(stopCallId, false, false)
                        sendStateChanged(state)
                        result.success(state)
                        return
                    }
                    // With an id, the result and run id are parked and stopCallRunnable is
                    // scheduled 4,000 ms later, before stopService is called. The parked result is
                    // answered later by other activity code, with the runnable as the timeout
                    // path.
                    pendingStopCall = result
                    this.pendingStopRunId = stopCallId
                    mainHandler.postDelayed(stopCallRunnable, 4_000)
                    try {
                        stopService(Intent(this, CallForegroundService::class.java))
                    } catch (_: RuntimeException) {
                        // If stopService throws, the timeout and parked state are undone so the
                        // next stop is not rejected with foreground_stop_busy.
                        mainHandler.removeCallbacks(stopCallRunnable)
                        pendingStopCall = null
                        this.pendingStopRunId = null
                        result.error(
                            "foreground_stop_failed",
                            "Android не смог остановить поддержку звонка.",
                            null,
                        )
                    }
                }
                else -> result.notImplemented()
            } } }
            // Channel 1 reports the installed version and verifies or installs downloaded updates.
            1 -> { with(activity) {
                val arguments = call.arguments
                // status reads the package info twice and returns the long version code, the
                // version name (empty when null) and whether this app may request package
                // installs.
                when (call.method) {
                    "status" -> result.success(
                        mapOf(
                            "versionCode" to packageManager.getPackageInfo(packageName, 0)
                                .longVersionCode,
                            "versionName" to (
                                packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
                            ),
                            "canRequestPackageInstalls" to
                                packageManager.canRequestPackageInstalls(),
                        ),
                    )

                    "verifyManifest" -> {
                        // All four fields are required. The version code accepts any Number and
                        // widens it to Long, so an Int 42 from the channel becomes 42L. A missing
                        // field or wrong type gives invalid_update.
                        val request = arguments as? Map<*, *>
                        val expectedSha256 = request?.get("expectedSha256") as? String
                        val expectedVersionCode = (request?.get("expectedVersionCode") as? Number)?.toLong()
                        val signedPayload = request?.get("signedPayload") as? String
                        val updateSignature = request?.get("signature") as? String
                        if (
                            expectedSha256 == null || expectedVersionCode == null ||
                            signedPayload == null || updateSignature == null
                        ) {
                            result.error("invalid_update", "Invalid update request", null)
                            return
                        }
                        // Verification runs on a new thread, and ApkVerifier receives result in
                        // order to answer it.
                        Thread(
                            ApkVerifier(
                                this,
                                signedPayload,
                                updateSignature,
                                expectedSha256,
                                expectedVersionCode,
                                result,
                                0,
                            ),
                        ).start()
                    }

                    "verifyAndInstall" -> {
                        // This needs the same fields as verifyManifest plus apkPath, all checked
                        // before any thread starts.
                        val request = arguments as? Map<*, *>
                        val apkPath = request?.get("apkPath") as? String
                        val expectedSha256 = request?.get("expectedSha256") as? String
                        val expectedVersionCode = (request?.get("expectedVersionCode") as? Number)?.toLong()
                        val signedPayload = request?.get("signedPayload") as? String
                        val updateSignature = request?.get("signature") as? String
                        if (
                            apkPath == null || expectedSha256 == null ||
                            expectedVersionCode == null
                            || signedPayload == null || updateSignature == null
                        ) {
                            result.error("invalid_update", "Invalid update request", null)
                            return
                        }
                        Thread(
                            ApkInstaller(
                                this,
                                apkPath,
                                expectedSha256,
                                expectedVersionCode,
                                signedPayload,
                                updateSignature,
                                result,
                            ),
                        ).start()
                    }

                    "openInstallPermissionSettings" -> {
                        // The reply is true once the settings screen has been launched, not once
                        // the user grants permission. This call has no catch, so a failed launch
                        // throws out of onMethodCall.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            } }
            // Both methods run RegistrationTask on a new thread. The only difference is the
            // integer passed: 1 for getRegistration and 0 for clearRegistration.
            2 -> { with(activity) {
                when (call.method) {
                    "getRegistration" -> Thread(RegistrationTask(this, result, 1)).start()
                    "clearRegistration" -> Thread(RegistrationTask(this, result, 0)).start()
                    else -> result.notImplemented()
                }
            } }
            3 -> { with(activity) {
                if (call.method != "open") {
                    result.notImplemented()
                    return
                }
                val url = "https://official-site.example/"
                // The target address is fixed. CATEGORY_BROWSABLE limits handlers to apps that
                // accept browsable links, and resolveActivity tells whether any exists before
                // launching.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                try {
                    if (intent.resolveActivity(packageManager) == null) {
                        result.error(
                            "browser_unavailable",
                            "На устройстве не найден браузер.",
                            null,
                        )
                    } else {
                        startActivity(intent)
                        result.success(true)
                    }
                } catch (_: RuntimeException) {
                    result.error(
                        "site_open_failed",
                        "Android не смог открыть официальный сайт MIRILIO.",
                        null,
                    )
                }
            } }
            // Channel 4 reports biometric availability and runs a single BIOMETRIC_STRONG prompt.
            4 -> { with(activity) {
                when (call.method) {
                "availability" -> result.success(biometricAvailability())
                "authenticate" -> {
                    // A second authenticate while one is parked gets the string busy as a success,
                    // not as an error.
                    if (pendingBiometric != null) {
                        result.success("busy")
                        return
                    }
                    // Any state other than available, such as a missing sensor, is returned as the
                    // reply string without showing a prompt.
                    val availability = biometricAvailability()
                    if (availability != "available") {
                        result.success(availability)
                        return
                    }
                    // The result is parked before the prompt starts. The callbacks answer it
                    // through finishBiometricAuth.
                    pendingBiometric = result
                    val executor = mainExecutor
                    val callback = object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            value: BiometricPrompt.AuthenticationResult,
                        ) {
                            finishBiometricAuth("success")
                        }

                        // A rejected attempt leaves the prompt open for another try. Only success
                        // or an error ends it, and an error, including the PIN button, gives
                        // failed.
                        override fun onAuthenticationFailed() {}

                        override fun onAuthenticationError(code: Int, message: CharSequence) {
                            finishBiometricAuth("failed")
                        }
                    }
                    val prompt = BiometricPrompt(
                        this,
                        executor,
                        callback,
                    )
                    // The prompt is held in biometricHelper, so it stays reachable after this
                    // method returns.
                    biometricHelper = prompt
                    // Only strong biometrics are allowed, and device credentials are not. Because
                    // of that, the builder needs negative-button text, which here leads the user
                    // to the app's own PIN.
                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Вход в MIRILIO")
                        .setNegativeButtonText("Ввести PIN MIRILIO")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build()
                    // If authenticate throws, finishBiometricAuth releases the parked result with
                    // failed so later calls do not get stuck on busy.
                    try {
                        prompt.authenticate(promptInfo)
                    } catch (_: Exception) {
                        finishBiometricAuth("failed")
                    }
                }
                else -> result.notImplemented()
            } } }
            // Channel 5 sets up, requests permission for, and posts message notifications.
            5 -> { with(activity) {
                when (call.method) {
                    "initialize" -> {
                        createMessageChannel()
                        result.success(true)
                    }

                    "checkPermission" -> result.success(canShowNotifications())

                    "requestPermission" -> {
                        // Below API 33, or when the permission is already granted, no dialog is
                        // needed, and the reply is whatever canShowNotifications reports.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            result.success(canShowNotifications())
                            return
                        }
                        // This shares the notification-permission dialog with
                        // prepareIncomingCalls, so a parked result from either flow blocks it.
                        // messageNotificationRequestCode lets the callback tell the two apart.
                        if (pendingPermissionResult != null || pendingNotificationPermission != null) {
                            result.error(
                                "permission_busy",
                                "Notification permission request is active",
                                null,
                            )
                            return
                        }
                        pendingPermissionResult = result
                        requestPermissions(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            messageNotificationRequestCode,
                        )
                    }

                    "show" -> {
                        // The id becomes the notification id, so showing id 7 twice replaces the
                        // first notification. A missing or negative id is rejected.
                        val messageId = call.argument<Number>("id")?.toInt()
                        if (messageId == null || messageId < 0) {
                            result.error("invalid_id", "Invalid notification ID", null)
                            return
                        }
                        var shown = false
                        // When notifications cannot be shown, the reply is false rather than an
                        // error.
                        if (canShowNotifications()) {
                            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                                ?.apply {
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                    )
                                }
                            // Request code 0 with FLAG_UPDATE_CURRENT makes every message
                            // notification share one PendingIntent that is refreshed each time. If
                            // the package has no launch intent, the notification has no tap
                            // action.
                            val pendingIntent = launchIntent?.let {
                                PendingIntent.getActivity(
                                    this,
                                    0,
                                    it,
                                    PendingIntent.FLAG_UPDATE_CURRENT or
                                        PendingIntent.FLAG_IMMUTABLE,
                                )
                            }
                            // The text is generic and never contains message content.
                            // VISIBILITY_PRIVATE hides details on a secure lock screen, and the
                            // group key bundles message notifications together.
                            val builder = Notification.Builder(this, notificationChannelId)
                                .setSmallIcon(R.drawable.ic_message)
                                .setContentTitle("MIRILIO")
                                .setContentText("Новое защищённое сообщение")
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setAutoCancel(true)
                                .setGroup("app.mirilio.privatechat.messages")
                                .setContentIntent(pendingIntent)
                            val notification = builder.build()
                            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                                .notify(messageId, notification)
                            shown = true
                        }
                        result.success(shown)
                    }

                    else -> result.notImplemented()
                }
            } }
            6 -> { with(activity) {
                // getInitialLink returns the same pendingLink on every call until an
                // acknowledgement clears it.
                when (call.method) {
                    "getInitialLink" -> result.success(pendingLink)
                    "acknowledgeLink" -> {
                        val inviteId = call.argument<String>("inviteId")
                        // The link is acknowledged only when inviteId equals its second path
                        // segment. For example, a path /invite/abc gives segments ["invite",
                        // "abc"], so inviteId "abc" matches. Only a match clears pendingLink, so
                        // getInitialLink returns null afterwards.
                        val acknowledged = inviteId != null && inviteId == pendingLink
                            ?.let { Uri.parse(it).pathSegments.getOrNull(1) }
                        if (acknowledged) pendingLink = null
                        result.success(acknowledged)
                    }

                    else -> result.notImplemented()
                }
            } }
            7 -> { with(activity) {
                if (call.method != "pickFile") {
                    result.notImplemented()
                    return
                }
                // One picker at a time, since the result is answered from the activity result for
                // FILE_PICK_REQUEST.
                if (pendingFilePicker != null) {
                    result.error(
                        "busy",
                        "Дождитесь завершения текущего выбора файла",
                        null,
                    )
                    return
                }
                // The limit must be positive, so 0 or a missing value gives bad_limit. It is
                // stored in maxAttachmentBytes on the activity next to the parked result.
                val maximum = call.argument<Number>("maxBytes")?.toLong()
                if (maximum == null || maximum <= 0L) {
                    result.error("bad_limit", "Некорректный лимит файла", null)
                    return
                }
                pendingFilePicker = result
                maxAttachmentBytes = maximum
                val mimeType = call.argument<String>("mimeType")
                // Only the exact value image/gif narrows the picker. Any other type, including
                // null, opens it for all files.
                val typeFilter = if (mimeType == "image/gif") {
                    mimeType
                } else {
                    "*/*"
                }
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = typeFilter
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // If the picker cannot start, the parked slot is cleared so a later pickFile is
                // not refused as busy.
                try {
                    startActivityForResult(intent, FILE_PICK_REQUEST)
                } catch (error: Exception) {
                    pendingFilePicker = null
                    result.error(
                        "picker_unavailable",
                        "Системный выбор файлов недоступен: ${error.message}",
                        null,
                    )
                }
            } }
            else -> { with(activity) {
                // Any channel id other than 0 to 7 handles only PBKDF2-SHA256 derivation of a PIN.
                if (call.method != "derivePbkdf2Sha256") {
                    result.notImplemented()
                    return
                }
                val pin = call.argument<String>("pin")
                val salt = call.argument<ByteArray>("salt")
                // The iteration bounds are inclusive, so 210000 and 420000 pass while 209999
                // fails. The pattern accepts a PIN like 0042 but not 042 or 12a4.
                val iterations = call.argument<Number>("iterations")?.toInt()
                // PIN of 4-6 digits, 16-byte salt, bounded iteration count
                if (pin == null || !Pattern.compile("^\\d{4,6}$").matcher(pin).matches() ||
                    salt == null ||
                    salt.size != 16 ||
                    iterations == null
                    || iterations < 210000 || iterations > 420000
                ) {
                    result.error("invalid_arguments", "Invalid PIN KDF request", null)
                    return
                }
                // Derivation runs on a new thread, and PinKdfTask answers result when it finishes.
                Thread(PinKdfTask(pin, salt, iterations, this, result)).start()
            } }
        }
    }
}
