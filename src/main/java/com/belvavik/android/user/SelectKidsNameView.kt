/*
 * Compound view for entering a child's name. It inflates its own layout, keeps the next button
 * enabled only while the name field holds text, and exposes next and back clicks as Observables.
 * Both constructors do the same setup in the same order: inflate, build the observables, then
 * attach the text watcher.
 */
package com.belvavik.android.user

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.belvavik.android.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import kotlin.Unit
import kotterknife.bindView

class SelectKidsNameView: FrameLayout {

    /**
     * These are bound lazily by kotterknife. Resolving them needs the children added by setUpView,
     * which is why setUpView runs first in each constructor.
     */
    private val backButton: ImageView by bindView(R.id.backButton)
    internal val kidsName: EditText by bindView(R.id.kids_name)
    internal val nextButton: Button by bindView(R.id.next_button)

    val nextButtonClickObservable: Observable<String>
    val backButtonClickObservable: Observable<Unit>

    constructor(context: Context) : super(context) {
        setUpView()
        nextButtonClickObservable = getTextNextButtonClickObservable()
        backButtonClickObservable = backButtonClickObservable()
        kidsName.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // This runs on every edit. Typing "a" enables the button, and deleting back to an
            // empty field disables it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s!= null)
                    nextButton.isEnabled = s.isNotEmpty()

            }
        })
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        setUpView()
        nextButtonClickObservable = getTextNextButtonClickObservable()
        backButtonClickObservable = backButtonClickObservable()
        kidsName.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s!= null)
                    nextButton.isEnabled = s.isNotEmpty()

            }
        })
    }

    /**
     * Nothing is hooked until subscription. Each subscribe sets a new click listener on nextButton
     * and replaces any earlier one, so only the latest subscriber receives clicks. The emitted
     * value is the field's text at the moment of the click.
     */
    private fun getTextNextButtonClickObservable(): Observable<String> {
        return Observable.create({emitter: ObservableEmitter<String> ->
            nextButton.setOnClickListener {
                emitter.onNext(kidsName.text.toString())
            }
        })
    }

    /**
     * Same pattern as the next button, emitting Unit once per back click; a later subscription
     * likewise replaces the earlier listener.
     */
    private fun backButtonClickObservable(): Observable<Unit> {
        return Observable.create(object: ObservableOnSubscribe<Unit> {
            override fun subscribe(emitter: ObservableEmitter<Unit>) {
                backButton.setOnClickListener {
                    emitter.onNext(Unit)
                }
            }

        })
    }

    /**
     * attachToRoot is false, so the inflated root is added explicitly as this FrameLayout's child.
     */
    private fun setUpView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_select_kids_name_view, this, false))
    }
}
