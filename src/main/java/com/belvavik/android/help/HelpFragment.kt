/*
 * Shows a help screen whose four text entries open web pages or a prefilled chat, plus a back
 * button that finishes the host activity. onViewCreated registers the fragment itself as the click
 * listener for the four entries, and onClick picks the action by view id. Web pages open through
 * showBrowser, which turns a missing browser into a toast; the chat goes through whatsAppchat.
 * onAttach swaps in the host's back-navigation subject when the host is a ParentZoneMenuProvider.
 */
package com.belvavik.android.help

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.user.ParentZoneMenuProvider
import io.reactivex.subjects.PublishSubject
import java.net.URLEncoder
import kotlin.Unit

class HelpFragment : Fragment(), View.OnClickListener {
    /**
     * Starts as the fragment's own subject and is replaced in onAttach only when the host
     * implements ParentZoneMenuProvider.
     */
    private var navPubSub: PublishSubject<Unit> = PublishSubject.create()

    override fun onClick(view: View) {
        // Ids other than the four handled here fall through and do nothing.
        when (view.id) {
            R.id.faq -> showBrowser("https://learnplay.example/faq/")

            R.id.privacy_policy -> showBrowser("https://learnplay.example/privacypolicy/")

            R.id.parental_guide -> showBrowser("https://learnplay.example/parental-guide/")

            R.id.whatsAppChat -> whatsAppchat()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ParentZoneMenuProvider) {
            navPubSub = context.getBackNavigationPublishSubject()
        }
    }

    /**
     * Builds a chat link from the remote-config phone number and a fixed message, then opens it
     * with ACTION_VIEW.
     */
    private fun whatsAppchat() {
        var mobileNo = App.remoteConfig.whatsappNo
        var msg = "Hi, I’m a Learnplay app user and want to enquire about choose \n1) Syllabus \n2) Subscription\n3) Technical issues I’m facing\n4) My child progress"
        // The message is URL-encoded as UTF-8, so its spaces, newlines and apostrophe are escaped
        // inside the query string.
        val url =
            "https://api.whatsapp.com/send?phone=" + mobileNo + "&text=" + URLEncoder.encode(
                msg,
                "utf-8"
            )
        val i = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        startActivity(i)
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW.
     */
    private fun showBrowser(url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "No application can handle this request."
                        + " Please install a webbrowser",
                Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All four entries share this fragment as listener, so adding an entry needs both a line
        // here and a branch in onClick.
        view.findViewById<TextView>(R.id.faq).setOnClickListener(this)
        view.findViewById<TextView>(R.id.privacy_policy).setOnClickListener(this)
        view.findViewById<TextView>(R.id.parental_guide).setOnClickListener(this)
        view.findViewById<TextView>(R.id.whatsAppChat).setOnClickListener(this)
        // Back finishes the whole host activity rather than popping this fragment.
        view.findViewById<ImageView>(R.id.backButton).setOnClickListener {
            activity!!.finish()
        }
    }
}
