/*
 * Runs a multiple-choice quiz whose questions are JSON text held in the app's preferences, showing
 * one question at a time. onCreate parses that text, and loadQuestionData fills the options list,
 * sets the prompt text and audio, and moves the progress bar. Both the Next button and an option
 * tap reach openNextQuestion. It scores the adapter's current selection against correctAns, then
 * either loads the next index after one second or, after the last question, opens QuizResult with
 * the correct and total counts as strings. currentCount is the one cursor read by the scoring, the
 * delayed load and the end check.
 */
package com.belvavik.android.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvavik.android.R
import com.belvavik.android.config.App
import com.belvavik.android.utils.CommonUtils
import com.belvavik.android.utils.applyLanguage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QuizActivity : AppCompatActivity(), QuestionsAdapter.OnItemClickListener {

    private var tvCurrentCount: TextView? = null
    private var tvTotalCount: TextView? = null
    private var tvQuestionTitle: TextView? = null
    private var currentCount: Int = 0
    private var totalCount: Int = 0
    private var progressBar: ProgressBar? = null
    /**
     * Running progress value carried from one question to the next. Each load moves it by one step
     * of 100 / totalCount.
     */
    private var progressCount: Int = 0
    private var rvQuestionOptions: RecyclerView? = null
    private var questionsOptions: ArrayList<HashMap<String, String>>? = null
    private var questionsAdapter: QuestionsAdapter? = null
    private var questionsArray: JSONArray? = null
    private var context: Context? = null
    /**
     * Text of the option flagged as correct in the current question, set while that question's
     * options are parsed.
     */
    private var correctAns: String? = null
    private var isBackButtonClicked: Boolean = false
    /** True from an answer until the next question loads; taps on the old options meanwhile are not scored. */
    private var nextQuestionPending: Boolean = false
    /**
     * Maps each question index, taken from currentCount, to whether the chosen answer matched.
     * Because the index grows after every answer, each question gets one entry.
     */
    var correctedAnswers: MutableMap<Int, Boolean> = mutableMapOf()
    private var correctAnsCount: Int = 0
    private var btnNext: Button? = null
    private var ivQuestionSound: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        var selectedLanguage =
                App.lattuPreferenceManager.selectedLanguage
        applyLanguage(selectedLanguage, baseContext)
        initialize()
        val quizQuestions = App.lattuPreferenceManager.quizQuestions
        storeQuestions(quizQuestions!!)
        btnNext!!.setOnClickListener { openNextQuestion() }
    }

    private fun openNextQuestion() {
        // Does nothing until an option is selected, and also while a delayed load is pending.
        if (questionsAdapter!!.selected != null && !nextQuestionPending) {
            // Correctness is a text comparison between the selection and the correct option's
            // text.
            correctedAnswers.put(currentCount, questionsAdapter!!.selected.equals(correctAns))
            ++currentCount
            questionsAdapter!!.clear()
            if (currentCount < totalCount) {
                // The next question loads one second later, while the old options stay on
                // screen; a selection made on them in between is dropped.
                nextQuestionPending = true
                Handler().postDelayed({
                    nextQuestionPending = false
                    questionsAdapter!!.clear()
                    loadQuestionData(currentCount)
                }, 1000)
            } else {
                // Counts the true entries. For example, answers true, false, true send 2 correct
                // out of 3.
                for ((key, value) in correctedAnswers) {
                    if (value)
                        correctAnsCount += 1
                }
                val intent = Intent(this, QuizResult::class.java)
                intent.putExtra("correct_quiz_answers_count", correctAnsCount.toString())
                intent.putExtra("total_quiz_count", totalCount.toString())
                startActivity(intent)
                // Finishing here keeps the completed quiz out of the back stack once the result
                // screen opens.
                finish()
            }
        }
    }

    private fun initialize() {
        context = this
        btnNext = findViewById(R.id.btn_next)
        tvCurrentCount = findViewById(R.id.tv_current_question_count)
        tvTotalCount = findViewById(R.id.tv_total_question_count)
        tvQuestionTitle = findViewById(R.id.tv_question_title)
        progressBar = findViewById(R.id.progressBar)
        rvQuestionOptions = findViewById(R.id.rv_questions_options)
        ivQuestionSound = findViewById(R.id.iv_question_sound)
        questionsOptions = ArrayList()
        rvQuestionOptions!!.setHasFixedSize(true)
        rvQuestionOptions!!.itemAnimator = DefaultItemAnimator()
        rvQuestionOptions!!.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        questionsAdapter = QuestionsAdapter(context!!, questionsOptions!!, this@QuizActivity)
    }

    private fun loadQuestionData(position: Int) {
        // The shown count is 1-based, so position 0 displays as 1.
        tvCurrentCount!!.text = (position + 1).toString()
        progressBar!!.progress = 0
        progressBar!!.max = 100
        // Integer division sets the step. With 3 questions the step is 33, so progress reads 33,
        // 66, 99 and never reaches max. With more than 100 questions the step is 0.
        progressBar!!.progress = progressCount + progressBar!!.max / totalCount
        // When isBackButtonClicked is set, the bar moves back one step instead of forward, and the
        // flag is cleared so only this load is affected.
        if (!isBackButtonClicked) {
            progressBar!!.progress =
                    progressCount + progressBar!!.max / totalCount
        } else {
            progressBar!!.progress =
                    progressCount - progressBar!!.max / totalCount
            isBackButtonClicked = false
        }
        // Stores the new value so the next load steps from here.
        progressCount = progressBar!!.progress
        // Emptied before parsing so options from the previous question do not remain.
        questionsOptions!!.clear()

        try {
            val questionObject = questionsArray!!.getJSONObject(position)
            setTextPrompt(questionObject)
            playAudioPrompt(questionObject)

            ivQuestionSound!!.setOnClickListener {
                playAudioPrompt(questionObject)
            }

            val options = questionObject.getJSONArray("options")
            // Each field is read with getString, which throws for a missing key and sends control
            // to the catch below.
            for (i in 0..(options.length() - 1)) {
                val optionsMap = HashMap<String, String>()
                val optionObject = options.get(i) as JSONObject
                optionsMap["text"] = optionObject.getString("text")
                optionsMap["image"] = optionObject.getString("image")
                optionsMap["audio_en"] = optionObject.getString("audio_en")
                optionsMap["audio_hi"] = optionObject.getString("audio_hi")
                val isCorrectAnswer = optionObject.getString("is_correct_answer")
                // toBoolean accepts "true" in any letter case. If several options are flagged, the
                // last one sets correctAns.
                if (isCorrectAnswer!!.toBoolean()) {
                    correctAns = optionObject.getString("text")
                }
                questionsOptions!!.add(optionsMap)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The first load attaches the adapter, which was built on questionsOptions. Later loads
        // refill that list and only notify.
        if (position == 0) {
            setAdapter()
        } else {
            questionsAdapter!!.notifyDataSetChanged()
        }
    }

    private fun playAudioPrompt(questionObject: JSONObject) {
        // The language code "hi" selects the Hindi prompt keys, and any other value selects the
        // English ones.
        if (App.lattuPreferenceManager.selectedLanguage == "hi") {
            CommonUtils.playSound(this, questionObject.getString("audio_prompt_hi"))
        } else {
            CommonUtils.playSound(this, questionObject.getString("audio_promt_en"))
        }
    }

    private fun setTextPrompt(questionObject: JSONObject) {
        if (App.lattuPreferenceManager.selectedLanguage == "hi") {
            tvQuestionTitle!!.text = questionObject.getString("text_prompt_hi")
        } else {
            tvQuestionTitle!!.text = questionObject.getString("text_prompt")
        }
    }

    private fun storeQuestions(questions: String) {
        val jsonObject = JSONObject(questions)
        if (jsonObject.has("questions")) {
            questionsArray = jsonObject.getJSONArray("questions")
            totalCount = questionsArray!!.length()
            tvTotalCount!!.text = totalCount.toString()
        }
        // Shows question 0, which also attaches the adapter.
        loadQuestionData(currentCount)
    }

    private fun setAdapter() {
        rvQuestionOptions!!.adapter = questionsAdapter
    }

    override fun onItemClicked() {
        openNextQuestion()
    }
}
