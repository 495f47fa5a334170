/*
 * Shows a frameless dialog that cannot be dismissed by back press or an outside tap, with a
 * message from its arguments and a button that tells the host to go home. onAttach takes the
 * host's home-navigation subject, onViewCreated fills in the text and wires the button to emit on
 * it, and onStart centres and lightly dims the window.
 */
package com.belvavik.android.subscription

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belvavik.android.R
import io.reactivex.subjects.PublishSubject

class ApplyCashVoucherCongratulationScreen: DialogFragment() {
    /**
     * Assigned only in onAttach, when the host implements PaymentPubSubProvider, and stays null
     * otherwise.
     */
    private var navToHomeScreenPubSub: PublishSubject<Unit>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is PaymentPubSubProvider){
            navToHomeScreenPubSub = context.navigationHomeScreen
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //setting style for dialog
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Base_ThemeOverlay_AppCompat_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_apply_cash_voucher_congratulation_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this false, the goToHome button's emission to the host is the only exit the dialog
        // offers.
        isCancelable = false

        //get the value of message string from bundle and set the message in the input dialog
        if(arguments != null){
            // The text is read from the "message" key, and if that key is missing, getString
            // yields null and the TextView shows no text.
            val message = arguments!!.getString("message")
            val messageTextView = view.findViewById<TextView>(R.id.messageTextView)
            messageTextView.text = message
        }

        val goToHome = view.findViewById<TextView>(R.id.goToHome)
        goToHome.setOnClickListener {
            navToHomeScreenPubSub!!.onNext(Unit) // navigate to home screen
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog and its window exist by onStart, so the window can be styled here.
        val window = dialog!!.window
        window!!.setGravity(Gravity.CENTER)
        // The attributes are changed on a local reference and then assigned back in the last step,
        // so the window applies them.
        val layoutParams = window.attributes
        layoutParams.x = 10
        layoutParams.y = 10
        // Dim ranges from 0 (none) to 1 (opaque), so 0.2 only slightly darkens the screen behind.
        layoutParams.dimAmount = 0.2f
        window.attributes = layoutParams
        // A transparent background removes the default dialog backdrop, leaving only the inflated
        // layout visible.
        window.setBackgroundDrawableResource(android.R.color.transparent)

    }
}
