/*
 * Shows a counting question as a fragment: a grid of the question's object images and a list of
 * answer texts that the user taps. onActivityCreated stores the question payload in
 * interactionData. It then builds the choice list (setDragView) and the image grid (setDropView),
 * and publishes the question text. The two builders dereference interactionData with !!, so it
 * must be set before they run. The choice adapter appends every bound text view to the shared
 * mutableListOfTextViews, and validateTextViewClick uses that list to lock all choices once the
 * right one is tapped.
 */
package com.belvavik.android.course.maths

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.common.MathChoiceObject
import com.belvavik.android.common.MathQuestion
import com.belvavik.android.common.MathQuestionObject
import com.belvavik.android.utils.dpToPixel
import kotterknife.bindView

class CountObjectEndVideoMathActivity() : MathQuestionParent() {


    /**
     * Grid that receives CountObjectDropAdapter, showing one cell per entry of the drop list built
     * in setDropView.
     */
    private val rlDragParent: GridView by bindView(R.id.rl_drag_parent)
    /**
     * List of answer choices, filled by CountObjectDragAdapter in setDragView.
     */
    private val recyclerView: RecyclerView  by bindView(R.id.recyclerView)

    /**
     * Taken from mathQuestionData's questionResponse in onActivityCreated; stays null until then.
     */
    var interactionData: MathQuestion? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_count_object_end_video, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If mathQuestionData or its questionResponse is null, nothing is logged, built or
        // published.
        mathQuestionData?.let { question ->
            question?.questionResponse?.let {
                eventLogger!!.logEvent("Practice_Questions_Word_Select")
                interactionData = it
                // interactionData is assigned just above because both builders read it with !! and
                // would throw on null.
                setDragView()
                setDropView()
                // Runs after both views exist; a null question object or text throws here.
                getspeakSentenceRecordingPublisher()
                    .onNext(interactionData?.questionObj?.text!!)
            }
        }
    }

    override fun setDragView() {
        // Does nothing when the fragment has no activity or the activity is destroyed, because the
        // adapter needs a live context.
        activity?.let { mContext ->
            if (!mContext.isDestroyed) {
                // shuffled returns a new list, so the choices appear in random order while the
                // question's own list keeps its order; a null choiceObject throws.
                val newOptionList = interactionData?.choiceObject!!.shuffled()
                // The fragment's list is passed in so the adapter can record each bound text view
                // for disableAllTextViews.
                val countObjectDragAdapter = CountObjectDragAdapter(mContext, newOptionList, mutableListOfTextViews)
                countObjectDragAdapter.setClickAction { textView, choice -> validateTextViewClick(textView, choice) }
                recyclerView.adapter = countObjectDragAdapter
            }
        }

    }

    override fun setDropView() {
        // Throws if interactionData, questionObj or objects is null.
        val questionObjects = interactionData!!.questionObj!!.objects

        // Non-grouped objects are shown once each, grouped objects are added as they are
        val dropOptionList = arrayListOf<MathQuestionObject>()
        // Every entry of questionObj.objects is used. A null group throws.
        for (i in questionObjects!!.indices) {
            val questionObject =  questionObjects!!.get(i)
            if (!questionObject.group!!) {
                questionObject.repeat = 1
                for (j in 0 until questionObject.repeat!!) {
                    dropOptionList.add(questionObject)
                }
            } else {
                dropOptionList.add(questionObject)
            }
        }

        // Cell sizes shrink with the square root of the number of items in the grid
        val dropOptionCount = dropOptionList.size
        // Rows are the ceiling of the square root of the item count, e.g. 5 items give sqrt 2.24,
        // rounded up to 3 rows.
        val rowCount = Math.ceil(Math.sqrt(dropOptionCount.toDouble()))
        val cellWidth = dpToPixel(activity, 200, activity)
        // The 300dp height is split across rows: with 3 rows each image is 100dp tall in pixels,
        // truncated to Int below.
        val cellHeight = dpToPixel(activity, 300, activity) / rowCount
        // More than two items halves the 200dp width to 100dp; one or two items keep the full
        // 200dp.
        val adjustedImageWidth = if(dropOptionCount > 2) { cellWidth / 2 } else cellWidth
        val mDragDropAdapter = CountObjectDropAdapter(this, dropOptionList, this,
                activity, imageWidth = adjustedImageWidth, imageHeight = cellHeight.toInt())
        rlDragParent.adapter = mDragDropAdapter
    }



    /**
     * Filled only by CountObjectDragAdapter binding rows; nothing here removes entries.
     */
    var mutableListOfTextViews: MutableList<TextView> = mutableListOf<TextView>()
    /**
     * Every tap increments attemptCount. A correct choice locks all choices and records "CORRECT".
     * A wrong one disables only the tapped text, so it can't be picked again while the others stay
     * open. A null isCorrect throws.
     */
    fun validateTextViewClick(textView: TextView, mathChoiceObject: MathChoiceObject) {
        attemptCount++
        if (mathChoiceObject.isCorrect!!) {
            disableAllTextViews()
            interactionStatus.add("CORRECT")
            correctAnswerAnimation(textView)
         } else {
            textView.isEnabled = false
            wrongAnswerAnimation(textView)
        }
    }

    private fun disableAllTextViews() {
        for (i in mutableListOfTextViews) {
            i.isEnabled = false
        }
    }


    /**
     * Grid adapter that inflates one cell per optionList entry and sizes the cell's image view to
     * imageWidth by imageHeight pixels.
     */
    class CountObjectDropAdapter(
        private val activity: CountObjectEndVideoMathActivity,
        var optionList: ArrayList<MathQuestionObject>,
        var countObjectEndVideoActivity: CountObjectEndVideoMathActivity,
        var context: Context?,
        var imageWidth: Int,
        var imageHeight: Int
    ) : BaseAdapter() {

        override fun getCount(): Int {
            return optionList.size
        }

        override fun getItem(position: Int): Any {
            return optionList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val obj = optionList[position]
            val dragTextView = getDragTextView()
            val gridView = dragTextView.getChildAt(0) as GridView
            return dragTextView
        }


        private fun getDragTextView(): ConstraintLayout {
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With a null parent the layout root gets no parent LayoutParams; only the image
            // view's size is set below.
            val retView = inflater.inflate(R.layout.item_count_object_recyclerview, null) as ConstraintLayout
            val imageGridView = retView.findViewById<ImageView>(R.id.gridView)
            // New ConstraintLayout params carry no constraints, so this fixes the image's pixel
            // size and replaces any constraints from the layout file.
            val params = ConstraintLayout.LayoutParams(imageWidth, imageHeight)
            imageGridView.layoutParams = params
            return retView
        }
    }


    /**
     * RecyclerView adapter that shows each choice as a 150dp-wide, centred 24sp black text and
     * reports taps through clickAction.
     */
    class CountObjectDragAdapter(
        var context: Context?,
        private val topics: List<MathChoiceObject>,
        private val textViews: MutableList<TextView>
    ) : RecyclerView.Adapter<CountObjectDragAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.textView)

            fun setClick(choice: MathChoiceObject) {
                // The listener is attached only if an action was set before binding. Calling
                // setClickAction later does not affect rows already bound. It sits on the choice's
                // text, so disabling that text stops further taps on it.
                clickAction?.let { textView.setOnClickListener { _ -> it(textView, choice) } }
            }
        }

        /**
         * Stays null until setClickAction; rows bound while it is null get no click listener.
         */
        private var clickAction: ((TextView, MathChoiceObject) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_word_select_end_video_activity, parent, false) as ConstraintLayout
            val textView = view.findViewById<TextView>(R.id.textView)
            // Uses the constructor context, so a null context throws here.
            val textViewWidth = dpToPixel(context!!, 150, context!!)
            val params = ConstraintLayout.LayoutParams(textViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.layoutParams = params
            textView.setPadding(5, 10, 5, 10)
            textView.setTextColor(context!!.resources.getColor(R.color.black))
            textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            textView.textSize = 24f
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return topics.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            with(holder) {
                // Stopping recycling keeps each holder tied to the one choice it was bound to, so
                // its stored text view and listener match that choice.
                holder.setIsRecyclable(false)
                val data = topics[position]
                textView.text = data.choice
                // Appends on every bind; if the same view is added again, disableAllTextViews just
                // disables it twice.
                textViews.add(textView)
                holder.setClick(data)
            }
        }

        /**
         * setDragView calls this before assigning the adapter, so the action is in place before
         * any row binds.
         */
        fun setClickAction(action: (TextView, MathChoiceObject) -> Unit) {
            clickAction = action
        }
    }


}
