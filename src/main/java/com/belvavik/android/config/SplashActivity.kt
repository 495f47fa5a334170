/*
 * Runs the launch screen: it logs a campaign event from any Firebase dynamic link, opens an
 * install referrer connection and clears stored credentials when no child is selected. It then
 * hands control to ForceUpdateChecker. Only the checker's callbacks move the launch forward:
 * onUpdateNeeded shows a blocking update dialog, and noUpdateNeeded shows the version and starts
 * showNextActivity. That path waits two seconds, fetches remote data and stores it on App. It then
 * routes to HomeNewActivity or SelectLanguageActivity depending on the stored token and profiles,
 * and finishes. The timer subscription and a cancel action for the network call share
 * disposableList, which onDestroy disposes.
 */
package com.belvavik.android.config

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.TextView

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.belvavik.android.R
import com.belvavik.android.common.BaseActivity
import com.belvavik.android.common.VerizonData
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.network.HttpResponseHandler

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.util.concurrent.TimeUnit

import kotterknife.bindView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : BaseActivity(), ForceUpdateChecker.OnUpdateNeededListener {

    /**
     * bindView resolves the view lazily on first access, so it must not be read before
     * setContentView.
     */
    private val tv_version_name by bindView<TextView>(R.id.tv_version_name)

    /**
     * Holds the two-second timer subscription and a cancel action for each data request, all
     * disposed in onDestroy.
     */
    private val disposableList = arrayListOf<Disposable>()
    var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setupDynamicLinking()
        setupReferrer()

        // A current child id of 0 clears the token and profiles. The routing after the fetch then
        // sees empty values and sends the user to language selection.
        if (lattuPreferenceManager.currentChildId == 0) {
            lattuPreferenceManager.storeAuthToken("")
            lattuPreferenceManager.setChildProfiles("")
        }

        // onCreate itself never navigates; the launch continues only from onUpdateNeeded or
        // noUpdateNeeded.
        ForceUpdateChecker.with(this)
            .onUpdateNeeded(this)
            .check()
    }


    /**
     * Logs one event named from the link's type and campaign query parameters joined by an
     * underscore. For example, ?type=promo&campaign=spring gives "promo_spring". A missing
     * parameter is appended by StringBuilder as the text "null".
     */
    fun setupDynamicLinking() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData != null) {
                    val deepLink = pendingDynamicLinkData.link!!
                    val builder = StringBuilder()

                    val queryType = deepLink.getQueryParameter("type")

                    builder.append(queryType)

                    builder.append("_")

                    val campaignType =
                        deepLink.getQueryParameter("campaign")

                    builder.append(campaignType)

                    logEvent(
                        builder.toString()
                    )

                }
            }
            .addOnFailureListener(this) { e -> Log.w("TAG", "getDynamicLink:onFailure", e) }
    }

    /**
     * The dialog cannot be cancelled and has only an Update button, so the user cannot continue
     * past it. If the activity is already destroyed, no dialog is shown and the normal launch path
     * runs instead.
     */
    override fun onUpdateNeeded(updateUrl: String) {
        if (!isDestroyed) {
            AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setCancelable(false)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue.")
                .setPositiveButton(
                    "Update"
                ) { _, _ -> redirectStore(updateUrl) }.create().show()
        } else {
            noUpdateNeeded()
        }
    }

    /**
     * A failure to read the version name only prints the stack trace; the launch event and
     * navigation still happen.
     */
    override fun noUpdateNeeded() {
        try {
            val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
            tv_version_name.text = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        logEvent("App Launched")
        showNextActivity()
    }

    /**
     * Opens the update URL with ACTION_VIEW, so the system chooses which app handles it.
     */
    private fun redirectStore(updateUrl: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(updateUrl)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * setIntent replaces the stored intent, so later reads of intent return the newest one rather
     * than the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

    }

    /**
     * Waits two seconds, then fetches the data on the main thread's observer. Routing happens only
     * after a successful response with a body.
     */
    private fun showNextActivity(authTokenItem: String = "") {

        val showNextActivityDisposable =
            Observable.timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val call = lattuApiRepository.fetchVerizonData()
                    // The cancel action is registered before enqueueing, so onDestroy can stop a
                    // request still in flight.
                    disposableList.add(Disposables.fromAction { call.cancel() })
                    call
                        .enqueue(object : Callback<VerizonData> {
                            override fun onFailure(call: Call<VerizonData>, t: Throwable) {
                                HttpResponseHandler.handleClientNetworkException(t, this@SplashActivity)
                            }

                            override fun onResponse(
                                call: Call<VerizonData>,
                                response: Response<VerizonData>
                            ) {
                                when {

                                    response.isSuccessful -> {
                                        // A successful response with a null body skips both
                                        // storing and navigation.
                                        response.body()?.let {
                                            (application as App).verizonData = it

                                            // Both values must be non-empty to go home. For
                                            // example, a stored token with empty profiles still
                                            // routes to SelectLanguageActivity.
                                            if (lattuPreferenceManager.authToken!!.isNotEmpty() && lattuPreferenceManager.childProfiles!!.isNotEmpty()) {

                                                startActivity(
                                                    Intent(
                                                        this@SplashActivity,
                                                        HomeNewActivity::class.java
                                                    )
                                                )
                                            } else {
                                                startActivity(
                                                    Intent(
                                                        this@SplashActivity,
                                                        SelectLanguageActivity::class.java
                                                    )
                                                )
                                            }

                                            // finish removes the splash, so Back from the next
                                            // screen does not return to it.
                                            finish()
                                        }
                                    }

                                    else -> {
                                        // Unsuccessful HTTP responses go to HttpResponseHandler,
                                        // and no navigation happens from here.
                                        HttpResponseHandler.handleHttpNetworkResponse(
                                            response,
                                            false,
                                            this@SplashActivity,
                                            null
                                        )
                                    }
                                }
                            }
                        })
                }

        // Keeping the timer and the fetch lets onDestroy cancel them so no callback starts an
        // activity after the splash is gone.
        disposableList.add(showNextActivityDisposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        tts?.let {
            it.shutdown()
        }
        // Disposing the timer stops a pending navigation, and disposing the fetch entry cancels
        // its call. The isDisposed check skips entries already disposed.
        disposableList.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Starts a connection to the install referrer service with a listener whose callbacks take no
     * action.
     */
    fun setupReferrer() {
        var referrerClient = InstallReferrerClient.newBuilder(this).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }
}
