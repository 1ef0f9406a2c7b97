/*
 * Fills the FAQ screen at creation with one inflated item per question, pairing each question with
 * the answer at the same index.
 */
package com.veltazo.secure.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;

/**
 * The FAQ: each question of R.array.faq_questions with its answer from R.array.faq_answers.
 */
public class FaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        ViewGroup container = findViewById(R.id.faq_container);
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        // answers needs at least as many entries as questions, or the index throws; any extra
        // answers are ignored.
        for (int i = 0; i < questions.length; i++) {
            // Passing the container with false gives the item its layout params without attaching
            // it, so the addView below attaches it once.
            View item = getLayoutInflater().inflate(R.layout.view_faq_item, container, false);
            ((TextView) item.findViewById(R.id.faq_question)).setText(questions[i]);
            ((TextView) item.findViewById(R.id.faq_answer)).setText(answers[i]);
            container.addView(item);
        }
    }
}
