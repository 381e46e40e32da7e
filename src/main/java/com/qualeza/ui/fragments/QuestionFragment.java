package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.Feedback;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;

/**
 * The Class QuestionFragment.
 */
public class QuestionFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {
	
	/** The question. */
	private Feedback.FeedbackQuestion question;

	/** The question text view. */
	private TextView questionTextView;

	/** The answer r g. */
	private RadioGroup answerRG;

	/** The ans a rb. */
	private RadioButton ansARB;

	/** The ans b rb. */
	private RadioButton ansBRB;
	
	/** The communication interface. */
	private QuestionFragmentCommunicationInterface communicationInterface;
	
	/**
	 * Interface QuestionFragmentCommunicationInterface to  communicate back to Parent
	 */
	public interface QuestionFragmentCommunicationInterface {
		
		/**
		 * Shows the next question after the current one has been answered
		 */
		public void showNextQuestion();

	}
	
	/**
	 * Instantiates QuestionFragment for each question.
	 *
	 * @param question the question
	 * @return the question fragment
	 */
	public static QuestionFragment newInstance(Feedback.FeedbackQuestion question) {
		// The question travels in the arguments bundle under "EXTRA_QUESTION", the same key
		// onCreateView reads it back from.
		QuestionFragment fragment = new QuestionFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("EXTRA_QUESTION", question);
		fragment.setArguments(bundle);
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.question_layout, container,
				false);

		question = (Feedback.FeedbackQuestion) getArguments().getSerializable(
				"EXTRA_QUESTION");
		answerRG = (RadioGroup) view.findViewById(R.id.answer_radio_group);
		ansARB = (RadioButton) view.findViewById(R.id.ans_a);
		ansBRB = (RadioButton) view.findViewById(R.id.ans_b);

		questionTextView = (TextView) view.findViewById(R.id.question_text);

		questionTextView.setText(question.getQuestionText());
		// Expects at least two answer options. Option 0 fills ans_a and option 1 fills ans_b,
		// which matches the index sent on submit.
		ansARB.setText(question.getAnswerOptions()[0].getText());
		ansBRB.setText(question.getAnswerOptions()[1].getText());
		
		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The listener is set after the texts are filled and a saved check is restored, so
		// neither filling nor restoring the view counts as an answer.
		answerRG.setOnCheckedChangeListener(this);
	}

	

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The callback is the home fragment of a HomeActivity host. Under any other host it stays
		// unset.
		if(activity instanceof HomeActivity)
			communicationInterface = ((HomeActivity)activity).getHomeFragment();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the host's fragment after it leaves.
		communicationInterface = null;
	}

	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// RadioGroup reports -1 when the check is cleared. Only a real choice counts as an answer.
		if (checkedId != -1) {
			// The answered key joins type and identifier with "_". A question of type "A" with
			// identifier 7 is recorded as "A_7".
			AppUtils.addQuestionToAnsweredList(question.getType() + "_" + question.getIdentifier());
			int selectedIndex = 0;
			// The index follows answer option order: 0 for ans_a, 1 for ans_b.
			if (radioGroup.getCheckedRadioButtonId() == R.id.ans_b)
				selectedIndex = 1;
			communicationInterface.showNextQuestion();
			AppUtils.sendEventAnalytics(getActivity(), getString(R.string.normal_question_answered));
			AppUtils.submitQuestionResponse(getActivity(),question,selectedIndex);
		}
	}
}
