/*
 * Draws the app's screens from one Workspace store, which every screen reads and writes: page,
 * error, showLogin, showPairing, pairCode and loginReturn. BrokenCodeApp composes the page named
 * by store.page with any error notice over it. The account sheet, pairing sheet and sign-in window
 * are composed after that, so each lies over the page. Work that reaches the network or takes time
 * goes through store.action, while simple switches write to the store directly. The sign-in window
 * hosts a WebView whose client sends provider authorize pages to the browser through
 * Account.beginOAuth, and tries to load the computers after each page finishes.
 */
package com.brivafen.mobile

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException

/**
 * The whole app: the page that store.page names, with the sheets and the sign-in screen over it.
 */
@Composable
fun BrokenCodeApp(store: Workspace) {
    // The account sheet opens from the Computers page and from the Tasks page's menu.
    var accountShown by remember { mutableStateOf(false) }
    // Built once per store, so BackHandler and the page content keep the same callback across
    // recompositions; a new store builds a new one.
    val back = remember(store) { backAction(store) }
    // On the Computers page system back leaves the app, as back() has nowhere further to go.
    BackHandler(enabled = store.page != Page.Computers, onBack = back)
    Surface(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps every page and the error notice clear of the system bars and
        // cutouts.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            // Only the branch for the current page is in composition, so a page's remembered
            // state, such as the Tasks menu or its search text, is dropped when store.page
            // changes.
            when (store.page) {
                Page.Computers -> ComputersScreen(store, onAccount = { accountShown = true })
                Page.Tasks -> TasksScreen(store, onAccount = { accountShown = true })
                Page.Conversation -> ConversationScreen(store)
                Page.Files -> FilesScreen(store)
                Page.Terminal -> TerminalScreen(store)
            }
            // store.error holds a single message, so a new error replaces the one shown, and
            // dismissing sets it to null, which removes the notice.
            store.error?.let { error ->
                ErrorNotice(error, onDismiss = { store.error = null }, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
    }
    // accountShown is local to this composable, so the sheet closes whenever BrokenCodeApp leaves
    // composition. showPairing and showLogin live in the store, so code outside these screens can
    // open those.
    if (accountShown) AccountSheet(store, onDismiss = { accountShown = false })
    if (store.showPairing) PairingSheet(store)
    // Declared last so the sign-in window lies over the sheets, as a pairing link may open both.
    if (store.showLogin) SignInScreen(store)
}

/**
 * One error at a time, shown until it is dismissed.
 */
@Composable
fun ErrorNotice(message: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The test tag lets UI tests find the notice without matching its text.
    Surface(
        modifier = modifier.fillMaxWidth().padding(12.dp).testTag("error-notice"),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
        shape = MaterialTheme.shapes.medium,
    ) {
        // Padding is on the start side only; the IconButton at the end already has its own touch
        // area.
        Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the message all the width the dismiss button does not use, so long
            // messages wrap instead of pushing the button off.
            Text(message, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
            IconButton(onClick = onDismiss, content = ScreensLambdas.dismissErrorIcon)
        }
    }
}

/**
 * Opens a portal page, or any address the app hands off, in the person's browser.
 */
fun openInBrowser(context: Context, address: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this work with any Context, not only an Activity. Uri.parse does
    // not check the address, and there is no catch, so startActivity can throw if nothing handles
    // it.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Lists the account's computers, online first, with actions to sign in, pair a new computer,
 * refresh the list and read how remote connections work.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComputersScreen(store: Workspace, onAccount: () -> Unit) {
    // Read in composition because openInBrowser needs a Context and the click lambdas cannot call
    // LocalContext.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = {},
            actions = { IconButton(onClick = onAccount, content = ScreensLambdas.accountIcon) },
        )
        // The 96dp bottom padding lets the last items scroll well above the bottom edge, where the
        // error notice sits.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item(content = ScreensLambdas.computersHeading)
            // While loading, only the "finding" item stands in for the results; the sign-in prompt
            // and the empty hint both wait for loading to end, so neither flashes during a load.
            if (store.loading) item(content = ScreensLambdas.findingComputersItem)
            if (!store.loading && !store.authenticated) {
                item { Button(onClick = { store.showLogin = true }, content = ScreensLambdas.signInButtonText) }
            }
            // Sorted into a new list on each recomposition, and keyed by host id so a row keeps
            // its identity when a computer moves between the online and offline groups. LazyColumn
            // throws on a duplicate key, so host ids must be unique.
            items(store.hosts.sortedWith(OnlineFirstComparator()), key = { it.id }) { host ->
                // Only an online computer can be reached through the relay.
                ListItem(
                    headlineContent = { Text(host.name) },
                    supportingContent = { Text(if (host.online) "Online" else "Offline") },
                    modifier = Modifier.clickable(enabled = host.online && !store.connecting) {
                        store.action { connect(store, host) }
                    },
                )
            }
            // Shown only once loading has ended with no hosts, alongside the pairing button below.
            if (!store.loading && store.hosts.isEmpty()) item(content = ScreensLambdas.connectFirstComputerItem)
            // Only sets the flag; BrokenCodeApp composes PairingSheet over the page while it stays
            // true.
            item { OutlinedButton(onClick = { store.showPairing = true }, content = ScreensLambdas.useCodeOrQrButtonContent) }
            item { TextButton(onClick = { store.action { refreshComputers(store) } }, content = ScreensLambdas.refreshComputersButtonContent) }
            item(content = ScreensLambdas.keepComputerAwakeNote)
            item {
                TextButton(
                    onClick = { openInBrowser(context, "${store.account.origin}/docs/remote") },
                    content = ScreensLambdas.howRemoteConnectionsWorkButtonText,
                )
            }
        }
    }
}

/**
 * The portal's own sign-in page. Its cookies stay in the WebView's store, which is where
 * Account.request reads them.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SignInScreen(store: Workspace) {
    // Captured once by the remembered WebView and its client below.
    val context = LocalContext.current
    // Set by main-frame load errors and cleared when a page starts, so the retry button shows only
    // while the last page load failed.
    var failed by remember { mutableStateOf(false) }
    // Clearing loginReturn as well makes the next opening start at the portal origin and not at an
    // old return address.
    val close = { store.showLogin = false; store.loginReturn = null }
    // remember has no keys, so one WebView serves this screen for as long as it stays in
    // composition, and its client keeps the store and context it captured first.
    val web = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Per the account tests, beginOAuth returns null for anything but an https
                // supabase.co authorize address with a code_challenge and the portal's
                // /auth/callback. Returning false lets the WebView load such addresses itself.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // A provider's authorize page opens in the browser, which returns to the app.
                    val authorize = store.account.beginOAuth(request.url.toString()) ?: return false
                    // Returning true stops the WebView from loading the provider page, since the
                    // browser now has it.
                    openInBrowser(context, authorize)
                    return true
                }

                // Each new load clears the failure, so a successful reload hides the retry button
                // without any tap.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { failed = false }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of images, scripts or frames leave the page usable, so only a
                    // main-frame error counts as a failed load.
                    if (request.isForMainFrame) failed = true
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Each finished page may be the signed-in one; while the person is still
                    // signing in the hosts request fails, and that is no error to show. It runs in
                    // the store's scope, as closing this screen must not stop the computers loading.
                    store.action {
                        // CancellationException is rethrown so the store scope's cancellation
                        // still ends the coroutine; every other failure is dropped because it is
                        // expected before sign-in completes.
                        try { loadHostsAfterLogin(store) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) {}
                    }
                }
            }
        }
    }
    // WebViewDisposer is the effect's result, run when this screen leaves composition or the
    // WebView instance changes.
    DisposableEffect(web) { WebViewDisposer(web) }
    // Keyed on loginReturn, so setting a new return address while the window is open loads it at
    // once. When loginReturn is null the portal origin loads.
    LaunchedEffect(web, store.loginReturn) { web.loadUrl(store.loginReturn ?: store.account.origin) }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen rather than the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = close, content = ScreensLambdas.closeSignInIcon)
                    // An empty weighted box pushes the reload button to the far end of the row.
                    Box(modifier = Modifier.weight(1f))
                    IconButton(onClick = { web.reload() }, content = ScreensLambdas.reloadSignInIcon)
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The factory hands over the remembered WebView, so recomposition never
                    // replaces it and its page and history stay.
                    AndroidView(factory = { web }, modifier = Modifier.fillMaxSize().testTag("sign-in"))
                    if (failed) {
                        // Clears failed at once so the button disappears while the reload runs;
                        // onReceivedError sets it again if the reload fails too.
                        Button(
                            onClick = { failed = false; web.reload() },
                            modifier = Modifier.align(Alignment.Center),
                            content = ScreensLambdas.tryAgainButtonText,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A code typed in, scanned from the computer's QR code, or brought by a brokencode://remote link.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairingSheet(store: Workspace) {
    // The scanning itself is left to a scanner app; what it read comes back as SCAN_RESULT.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("SCAN_RESULT")?.let(::pairingCode)?.let { store.pairCode = it }
    }
    // skipPartiallyExpanded opens the sheet at full height. Dismissing clears only showPairing, so
    // a half-typed code is still there when the sheet opens again.
    ModalBottomSheet(onDismissRequest = { store.showPairing = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field edits store.pairCode directly, which is the same value a scan or a link
            // fills in, so they all end in one place.
            OutlinedTextField(
                value = store.pairCode,
                onValueChange = { store.pairCode = it },
                modifier = Modifier.fillMaxWidth(),
                label = ScreensLambdas.connectionCodeLabel,
                placeholder = ScreensLambdas.connectionCodePlaceholder,
                singleLine = true,
            )
            OutlinedButton(
                onClick = {
                    try {
                        // Starts a scanner app by its intent action; launch throws
                        // ActivityNotFoundException when no installed app handles that action.
                        scanner.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
                    } catch (_: ActivityNotFoundException) {
                        // Reported through store.error, the single message that BrokenCodeApp
                        // shows as ErrorNotice.
                        store.error = "Install a QR code scanner app, or type the connection code."
                    }
                },
                content = ScreensLambdas.scanQrCodeButtonContent,
            )
            // approvePairing ignores a code that pairingCode refuses, so the button waits for one.
            Button(
                onClick = { store.action { store.approvePairing() } },
                enabled = pairingCode(store.pairCode) != null,
                content = ScreensLambdas.connectComputerButtonText,
            )
        }
    }
}

/**
 * Shows the signed-in email and the task notification controls, with links to system notification
 * settings, the Android download page and sign-out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(store: Workspace, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Dismissing by swipe or by tapping outside calls the same onDismiss as the Done button.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ProvideTextStyle gives the title lambda the titleLarge style without the lambda
            // naming a style itself.
            ProvideTextStyle(MaterialTheme.typography.titleLarge, ScreensLambdas.accountTitle)
            Text(store.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            ProvideTextStyle(MaterialTheme.typography.titleMedium, ScreensLambdas.taskNotificationsText)
            // The tag lets UI tests read the status text whatever it says.
            Text(store.notificationStatus, modifier = Modifier.testTag("notification-status"))
            // notificationStatus changes with every enable or disable, so this is read again then.
            if (store.notifications.enabled) {
                // Exactly one of the two buttons shows, chosen by notifications.enabled, so each
                // tap offers the opposite action.
                OutlinedButton(onClick = { store.action { store.disableNotifications() } }, content = ScreensLambdas.turnOffNotificationsButtonText)
            } else {
                Button(onClick = { store.action { store.enableNotifications() } }, content = ScreensLambdas.enableTaskUpdatesButtonText)
            }
            // Opens the system's notification page for this package. The explicit package extra
            // selects this app's own settings rather than the general notification list.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                content = ScreensLambdas.notificationSettingsButtonText,
            )
            // The download page is under the account's origin, like the other portal links.
            TextButton(onClick = { openInBrowser(context, "${store.account.origin}/download") }, content = ScreensLambdas.latestAndroidUpdateButtonText)
            // The sheet is dismissed before sign-out starts, so it never shows the email of an
            // account that is being signed out.
            OutlinedButton(onClick = { onDismiss(); store.action { signOut(store) } }, content = ScreensLambdas.signOutButtonText)
            // Done only closes the sheet; nothing on it needs saving.
            Button(onClick = onDismiss, content = ScreensLambdas.doneButtonText)
        }
    }
}
