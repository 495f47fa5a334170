/*
 * Drives a side menu that greets the current child, switches the app language between English and
 * Hindi, toggles background music, and opens subscription, referral, curriculum, help, profile,
 * child progress and WhatsApp chat screens. onViewCreated finds every view, checks the saved
 * language's radio button, fills the labels through loadData and setDetails, then wires the click
 * listeners. onAttach must run first: it takes the host's PublishSubject and
 * LanguageChangeProvider, which the language listener later uses to tell the host to refresh. The
 * language, child profile and music status all live in the shared preference manager.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.belvavik.android.R
import com.belvavik.android.appevent.EventsLoggerFactory
import com.belvavik.android.auth.RequestOtpDialogFragment
import com.belvavik.android.config.App
import com.belvavik.android.media.HomeNewActivity
import com.belvavik.android.media.LanguageChangeProvider
import com.belvavik.android.media.ParentSectionActivity
import com.belvavik.android.report.KidsProgressFragment
import com.belvavik.android.subscription.ReferAndEarnActivity
import com.belvavik.android.subscription.SubscriptionActivity
import com.belvavik.android.user.AddChangeProfileFragment
import com.belvavik.android.user.ChildModel
import com.belvavik.android.utils.CommonUtils

import io.reactivex.subjects.PublishSubject

import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

class SideBarFragment : Fragment() {

    private var childNameGreetTv: TextView? = null
    private var myLanguageText: TextView? = null
    private var childProgressText: TextView? = null
    private var learningCurriculumText: TextView? = null
    private var mySubscriptionText: TextView? = null
    private var helpText: TextView? = null
    private var addDeleteChildText: TextView? = null


    private var referAndEarnTextView: TextView? = null

    private var englishSelected: RadioButton? = null
    private var hindiSelected: RadioButton? = null
    /**
     * Assigned only in onAttach when the host is a HomeNewActivity; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var languageChange: LanguageChangeProvider
    /**
     * Starts as a private subject with no subscribers; onAttach swaps in the host's subject so
     * that emissions reach the activity.
     */
    private var recreateActivityPublishSubject = PublishSubject.create<Unit>()
    private var thisContext: Context? = null


    private var mySubscriptionRow: LinearLayout? = null
    private var learningCurriculumRow: LinearLayout? = null
    private var helpRow: LinearLayout? = null
    private var addDeleteChildRow: LinearLayout? = null
    private var childProgressRow: LinearLayout? = null

    private var requestOtpDialogFragment: RequestOtpDialogFragment? = null

    private var changeSound: ImageView? = null
    private var initiateWhatsapp: ImageView? = null

    companion object {
        fun newInstance() = SideBarFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sidebar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment must be hosted by HomeNewActivity; any other host makes this cast throw
        // ClassCastException.
        val context = activity as HomeNewActivity

        childNameGreetTv = view.findViewById(R.id.child_name_greet)
        myLanguageText = view.findViewById(R.id.my_langauge_text)
        childProgressText = view.findViewById(R.id.child_progress)
        learningCurriculumText = view.findViewById(R.id.learning_curriculum)
        mySubscriptionText = view.findViewById(R.id.my_subscription)
        helpText = view.findViewById(R.id.help)
        addDeleteChildText = view.findViewById(R.id.add_delete_child)

        englishSelected = view.findViewById(R.id.englishSelected)
        hindiSelected = view.findViewById(R.id.hindiSelected)

        referAndEarnTextView = view.findViewById(R.id.refer_and_earn)

        // This runs before the RadioGroup listener is attached, so setting the initial check does
        // not save the language again or trigger a refresh. Any value other than "en" or "hi"
        // leaves both buttons unchecked.
        when (context.lattuPreferenceManager.selectedLanguage) {
            "en" -> {
                englishSelected!!.isChecked = true
            }
            "hi" -> {
                hindiSelected!!.isChecked = true
            }
        }


        // Labels and the greeting are filled only after the radio buttons are found, because
        // setDetails writes to them.
        loadData()

        val radioGroup: RadioGroup? = view.findViewById(R.id.languageSelectSwitch)
        radioGroup?.setOnCheckedChangeListener(object :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Saves the new language code first, so the delayed refresh below reads the
                // updated value.
                when (checkedId) {
                    R.id.englishSelected -> {
                        context.lattuPreferenceManager.setSelectedLanguage("en")

                    }
                    R.id.hindiSelected -> {
                        context.lattuPreferenceManager.setSelectedLanguage("hi")
                    }
                }

                // Waits 100 ms on a background Timer thread, and the task cancels its own Timer so
                // the thread ends after this single run. The UI work is then posted back to the
                // main thread, because views may only be changed there.
                val t = Timer()
                t.schedule(object : TimerTask() {
                    override fun run() {
                        t.cancel()
                        context.runOnUiThread {
                            // Relabels this menu, then asks the host to apply the language change
                            // and sends one event on the shared subject to signal an activity
                            // recreate.
                            loadData()
                            languageChange.getProfileChange()
                            recreateActivityPublishSubject.onNext(Unit)
                        }
                    }
                }, 100)

            }

        })


        mySubscriptionRow = view.findViewById(R.id.my_subscription_row)
        mySubscriptionRow!!.setOnClickListener {
            val intent = Intent(context, SubscriptionActivity::class.java)
            startActivity(intent)
        }

        referAndEarnTextView!!.setOnClickListener {
            startActivity(Intent(context, ReferAndEarnActivity::class.java))
        }

        learningCurriculumRow = view.findViewById(R.id.learning_curriculum_row)
        learningCurriculumRow!!.setOnClickListener {
            val intent = Intent(context, ParentSectionActivity::class.java)
            // Each ParentSectionActivity row sends a different fragment_type value:
            // learning_curriculum here, about_us for help, and child_report for progress.
            intent.putExtra("fragment_type", "learning_curriculum")
            startActivity(intent)
        }

        helpRow = view.findViewById(R.id.help_row)
        helpRow!!.setOnClickListener {
            val intent = Intent(context, ParentSectionActivity::class.java)
            intent.putExtra("fragment_type", "about_us")
            startActivity(intent)
        }

        addDeleteChildRow = view.findViewById(R.id.add_delete_child_row)
        addDeleteChildRow!!.setOnClickListener {
            // Logs the event before the profile fragment replaces the sidebar container.
            EventsLoggerFactory.getLogger().logEvent("Add_Edit_profile")
            val addChangeProfileFragment = AddChangeProfileFragment(context)
            openFragment(addChangeProfileFragment)
        }

        //button opens the screen for kids report
        childProgressRow = view.findViewById(R.id.child_progress_row)
        childProgressRow!!.setOnClickListener {
            val intent = Intent(context, ParentSectionActivity::class.java)
            intent.putExtra("fragment_type", "child_report")
            startActivity(intent)
        }

        changeSound = view.findViewById(R.id.change_sound)
        initiateWhatsapp = view.findViewById(R.id.intiate_whatsapp)

        initiateWhatsapp!!.setOnClickListener {
            whatsAppchat()
        }

        // Sets the icon from the stored music status so the first image matches the current state.
        if (App.lattuPreferenceManager.musicStatus) {
            changeSound!!.setImageResource(R.drawable.sidebar_sound_on)
        } else {
            changeSound!!.setImageResource(R.drawable.sidebar_sound_off)
        }

        // Flips the stored state. For example, if the status is true, the icon becomes sound_off,
        // the music stops and false is saved; the next tap plays R.raw.sound again with the third
        // argument true and saves true.
        changeSound!!.setOnClickListener {
            if (App.lattuPreferenceManager.musicStatus) {
                //change image to music off and stop sound
                changeSound!!.setImageResource(R.drawable.sidebar_sound_off)
                CommonUtils.stopMusic()
                App.lattuPreferenceManager.musicStatus = false
            } else {
                changeSound!!.setImageResource(R.drawable.sidebar_sound_on)
                CommonUtils.playMusic(App.getAppContext(), R.raw.sound, true)
                App.lattuPreferenceManager.musicStatus = true
            }
        }

    }

    private fun whatsAppchat() {
        // The event is logged only when an App-level logger exists; otherwise the chat still
        // opens.
        if (App.eventLogger != null) {
            App.eventLogger!!.logEvent("WhatsApp_hamburger")
        }
        // The phone number comes from remote config and is added to the URL without encoding,
        // while the message text is URL-encoded as UTF-8.
        val phoneNumber = App.remoteConfig.getWhatsappNo()


        val url = "https://api.whatsapp.com/send" + "?phone=" + phoneNumber + "&text=" + URLEncoder.encode(
            "Hi, I’m a Brightsteps app user and want to enquire about choose \n1) Syllabus \n2) Subscription\n3) Technical issues I’m facing\n4) My child progress", "utf-8"
        )

        // Opens the URL with ACTION_VIEW. If no app can handle it, startActivity throws
        // ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Public so callers can refresh the labels. If the stored profile JSON is null or empty,
     * nothing changes; otherwise Gson parses it into a ChildModel.
     */
    fun loadData() {
        val currentChildProfile = App.lattuPreferenceManager.currentChildProfile
        if (currentChildProfile != null && currentChildProfile.isNotEmpty()) {
            setDetails(Gson().fromJson(currentChildProfile, ChildModel::class.java))
        }
    }



    private fun setDetails(childProfile: ChildModel?) {

        // Skips the update when the fragment is detached or its activity is destroyed, because the
        // delayed timer callback can arrive after either happens.
        if (activity != null) {
            val activity = activity!!
            if (!activity.isDestroyed) {
                val context = activity as HomeNewActivity

                // Only "hi" and "en" relabel the views; any other stored language leaves the
                // current text as it is.
                when (context.lattuPreferenceManager.selectedLanguage) {
                    "hi" -> {
                        // The child's name is split on spaces and the first letter of each word is
                        // capitalized, so "riya sharma" becomes "Riya Sharma".
                        childNameGreetTv!!.text = "नमस्ते ${childProfile!!.name.split(" ")
                            .joinToString(" ") { it.capitalize() }}"
                        myLanguageText!!.text = "मेरी भाषा"
                        englishSelected!!.text = ""
                        hindiSelected!!.text = ""
                        childProgressText!!.text = "बाल प्रगति"
                        learningCurriculumText!!.text = ""
                        mySubscriptionText!!.text = ""
                        helpText!!.text = ""
                        addDeleteChildText!!.text = "\u092c\u091a\u094d\u091a\u0947 \u091c\u094b\u0921\u093c\u0947\u0902"
                        addDeleteChildText!!.text = "\u092c\u091a\u094d\u091a\u0947 \u091c\u094b\u0921\u093c\u0947\u0902"

                        referAndEarnTextView!!.text = "रेफर करें और जीते"
                    }
                    "en" -> {
                        childNameGreetTv!!.text = "Hello there , ${childProfile!!.name.split(" ")
                            .joinToString(" ") { it.capitalize() }}"
                        myLanguageText!!.text = "My Language"
                        englishSelected!!.text = "English"
                        hindiSelected!!.text = "Hindi"
                        childProgressText!!.text = "Child's Progress"
                        learningCurriculumText!!.text = "Learning Curriculum"
                        mySubscriptionText!!.text = "My Subscription"
                        helpText!!.text = "Help"
                        addDeleteChildText!!.text = "Add Child"




                        referAndEarnTextView!!.text = "Refer and Win"
                    }
                }


            }
        }

    }



    override fun onAttach(context: Context) {
        super.onAttach(context)
        // All three fields are bound only for a HomeNewActivity host. That host must also
        // implement LanguageChangeProvider, or the cast on the next line throws.
        if (context is HomeNewActivity) {
            recreateActivityPublishSubject = context.recreateActivity()
            languageChange = activity as LanguageChangeProvider
            thisContext = context
        }
    }


    /**
     * Replaces the contents of the activity's sidebar_container and adds the change to the back
     * stack, so Back returns to the sidebar. Any RuntimeException from building or committing the
     * transaction is caught, and the tap then has no effect.
     */
    private fun openFragment(fragment: Fragment) {
        try {
            val ft = activity!!.supportFragmentManager.beginTransaction()
            ft.replace(R.id.sidebar_container, fragment).addToBackStack(null).setCustomAnimations(
                R.animator.fade_in_custom,
                R.animator.fade_out_custom,
                R.animator.fade_in_custom,
                R.animator.fade_out_custom
            ).commit()
        } catch (ex: RuntimeException) {
        }
    }

    private fun showKidsProgressFragment() {
        // A stored mobile number greater than zero counts as registered and opens the progress
        // screen. A value of 0 or less shows the OTP request dialog instead.
        if (App.lattuPreferenceManager.registeredMobileNumber > 0) {
            EventsLoggerFactory.getLogger().logEvent("Child_Reports_Screen")
            openFragment(KidsProgressFragment())
        } else {
            requestOtpDialogFragment = RequestOtpDialogFragment()
            requestOtpDialogFragment!!.show(fragmentManager!!, "RequestOtpDialogFragment")

        }
    }

}
