/*
 * Reads a 1-based question number from the intent and shows the matching entries of two parallel
 * string arrays as title and answer. For example, question_no 3 reads index 2 of both arrays.
 */
package com.selvanor.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selvanor.location.R

/**
 * 常见问题的答案: question number 1 to 7, as QuestionActivity lists them.
 */
class AnswerActivity : AppCompatActivity(R.layout.activity_answer) {

    companion object {
        private const val QUESTION_NO = "question_no"

        fun getIntent(context: Context, questionNo: Int) =
            Intent(context, AnswerActivity::class.java).putExtra(QUESTION_NO, questionNo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra defaults to 1, the first question. The number must lie within both
        // arrays, or the lookups throw.
        val index = intent.getIntExtra(QUESTION_NO, 1) - 1
        val titles = resources.getStringArray(R.array.question_titles)
        val answers = resources.getStringArray(R.array.question_answers)
        // The same title is used for the window title and for the heading on screen.
        title = titles[index]
        findViewById<TextView>(R.id.answerTitle).text = titles[index]
        findViewById<TextView>(R.id.answerContent).text = answers[index]
    }
}
