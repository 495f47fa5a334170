/*
 * A FrameLayout that inflates the age-picker layout and turns taps on its five age labels and its
 * back button into RxJava streams. Both observables are built in the constructors, but their
 * create blocks only run on subscription. Only then are the click listeners set. A later
 * subscription sets new listeners, which replace the earlier ones, so only the newest subscriber
 * gets clicks. The views bound with bindView are looked up on first use. By then setUpView has
 * already added the inflated layout.
 */
package com.belvavik.android.user

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.belvavik.android.R

import io.reactivex.Observable

import kotterknife.bindView

class SelectKidsAgeView : FrameLayout {
	internal val ageRange2: TextView by bindView(R.id.age_range_2)
	internal val ageRange3: TextView by bindView(R.id.age_range_3)
	internal val ageRange4: TextView by bindView(R.id.age_range_4)
	internal val ageRange5: TextView by bindView(R.id.age_range_5)
	internal val ageRange6: TextView by bindView(R.id.age_range_6)
	private val backButton: ImageView by bindView(R.id.backButton)
	private val selectAgeClickObservable: Observable<String>
	private val backButtonClickObservable: Observable<Unit>


	constructor(context: Context) : super(context) {
		setUpView()
		selectAgeClickObservable = getKidsAgeClickObservable()
		backButtonClickObservable = backButtonClickObservable()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		setUpView()
		selectAgeClickObservable = getKidsAgeClickObservable()
		backButtonClickObservable = backButtonClickObservable()
	}

	fun getSelectAgeClickObservable(): Observable<String> {
		return selectAgeClickObservable
	}

	fun getBackButtonClickObservable(): Observable<Unit> {
		return backButtonClickObservable
	}

	/**
	 * Every label behaves the same way. A tap marks it selected with age_drawable and white text,
	 * emits its text and then locks all labels. The first pick is therefore the only one emitted.
	 */
	private fun getKidsAgeClickObservable(): Observable<String> {
		return Observable.create { emitter ->

			ageRange2.setOnClickListener {
				ageRange2.background = resources.getDrawable(R.drawable.age_drawable)
				ageRange2.setTextColor(resources.getColor(R.color.white))
				// The emitted value is the label's displayed text, not a number, so the fragment
				// receives exactly what the layout shows.
				emitter.onNext(ageRange2.text.toString())
				disableAllViews()
			}
			ageRange3.setOnClickListener {
				ageRange3.background = resources.getDrawable(R.drawable.age_drawable)
				ageRange3.setTextColor(resources.getColor(R.color.white))
				emitter.onNext(ageRange3.text.toString())
				disableAllViews()
			}
			ageRange4.setOnClickListener {
				ageRange4.background = resources.getDrawable(R.drawable.age_drawable)
				ageRange4.setTextColor(resources.getColor(R.color.white))
				emitter.onNext(ageRange4.text.toString())
				disableAllViews()
			}
			ageRange5.setOnClickListener {
				ageRange5.background = resources.getDrawable(R.drawable.age_drawable)
				ageRange5.setTextColor(resources.getColor(R.color.white))
				emitter.onNext(ageRange5.text.toString())
				disableAllViews()
			}
			ageRange6.setOnClickListener {
				ageRange6.background = resources.getDrawable(R.drawable.age_drawable)
				ageRange6.setTextColor(resources.getColor(R.color.white))
				emitter.onNext(ageRange6.text.toString())
				disableAllViews()
			}

		}
	}

	/**
	 * Turns off clickability on every label so the user cannot pick a second age. The listeners
	 * stay attached.
	 */
	fun disableAllViews() {
		ageRange2.isClickable = false
		ageRange3.isClickable = false
		ageRange4.isClickable = false
		ageRange5.isClickable = false
		ageRange6.isClickable = false
	}

	/**
	 * Emits Unit on each back tap, with no locking, so repeated taps each go to the subscriber.
	 */
	private fun backButtonClickObservable(): Observable<Unit> {
		return Observable.create { emitter ->
			backButton.setOnClickListener {
				emitter.onNext(Unit)
			}
		}
	}

	/**
	 * The layout is inflated with attachToRoot false and then added by hand. The inflated root
	 * becomes the single child of this FrameLayout.
	 */
	private fun setUpView() {
		val view = LayoutInflater.from(context).inflate(R.layout.layout_select_age_view, this, false)
		addView(view)
	}
}
