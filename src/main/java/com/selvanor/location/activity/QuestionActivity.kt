/*
 * Opens the answer screen for whichever of seven question views is tapped, passing that question's
 * number.
 */
package com.selvanor.location.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selvanor.location.R
import kotlinx.android.synthetic.main.activity_question.*

class QuestionActivity : AppCompatActivity(R.layout.activity_question) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val items = arrayOf(
            question1 to 1,
            question2 to 2,
            question3 to 3,
            question4 to 4,
            question5 to 5,
            question6 to 6,
            question7 to 7
        )


        // Each view gets its own listener that captures its pair, so tapping question3 sends 3.
        items.forEach {
            it.first.setOnClickListener { _ ->
                startActivity(AnswerActivity.getIntent(this@QuestionActivity, it.second))
            }
        }
    }

}
