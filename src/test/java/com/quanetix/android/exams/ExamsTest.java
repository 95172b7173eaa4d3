package com.quanetix.android.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.quanetix.android.ContentFixture;
import com.quanetix.android.ExamActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExamsTest {

	/**
	 * Shared by every helper; ContentFixture, the databases and the activities are all given this
	 * one context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open() and read by every helper, so each helper works on the activity that was opened
	 * last.
	 */
	private ActivityController<ExamActivity> controller;
	private ExamActivity ea;
	private StandInServer server;

	@After
	public void stopPollingAndServer() {
		// ServerPolling is a singleton, so it would keep running into the next test unless stopped
		// here; the server exists only in tests that start one.
		ServerPolling.getInstance().stopPolling();
		if (server != null)
			server.stop();
	}

	/** Category 7 with exam 5 (intro record 20, 3 questions, the right choice B each), exam 6 (record 21, 4 questions, 2 at random) and intro record 22 with no exam. */
	@Before
	public void installExams() {
		// The records table comes from the fixture, and rows 20 to 22 are added to it below.
		SQLiteDatabase db = ContentFixture.install(app);
		// The random column is a question count: 0 for exam 5 means all questions, and 2 for exam
		// 6 means two are drawn per session.
		db.execSQL("CREATE TABLE exams (id INTEGER PRIMARY KEY, rec_id INTEGER, title TEXT, random INTEGER)");
		db.execSQL("CREATE TABLE questions (id INTEGER PRIMARY KEY, exam_id INTEGER, num INTEGER, html TEXT, answer INTEGER)");
		db.execSQL("CREATE TABLE choices (question_id INTEGER, num INTEGER, html TEXT)");
		// Record 22 has no row in exams, which is what the missing-exam case in
		// guessLinkParameters needs.
		db.execSQL("INSERT INTO records VALUES (20, 'Heart quiz', '<p>Quiz intro</p>', 2), (21, 'Big quiz', '<p>Big</p>', 2), (22, 'Lost quiz', '<p>Lost</p>', 2)");
		db.execSQL("INSERT INTO exams VALUES (5, 20, 'Heart quiz', 0), (6, 21, 'Big quiz', 2)");
		for (int q = 1; q <= 7; q++) {
			// Questions 1 to 3 belong to exam 5 and 4 to 7 to exam 6, and each has answer 1. With
			// choices numbered 0 to 2 as A to C, the right choice is always B.
			db.execSQL("INSERT INTO questions VALUES (?, ?, ?, ?, 1)", new Object[] { q, q <= 3 ? 5 : 6, q, "<p>Question " + q + "</p>" });
			for (int c = 0; c < 3; c++)
				db.execSQL("INSERT INTO choices VALUES (?, ?, ?)", new Object[] { q, c, "Choice " + (char) ('A' + c) });
		}
		// Closed so that the app's own database helpers open the file fresh.
		db.close();
	}


	/** Opens the exam of intro record recId as the app does, through its record link. */
	private void open(int recId) {
		// The intent is built by the same URI handler that notification and record links use, so
		// the routing to ExamActivity is also under test.
		Intent intent = NotifActivity.handleCustomUri("quanetix://record?cat=7&id=" + recId, app, null, -1);
		assertEquals(ExamActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, resume and visible, so the intro page is loaded before any
		// assertion.
		controller = Robolectric.buildActivity(ExamActivity.class, intent).setup();
		ea = controller.get();
	}

	private void click(int wvId, String url) {
		WebView wv = ea.findViewById(wvId);
		// This has the effect of a user tapping the link. Idling the main looper then runs
		// whatever the handler posted, such as page flips.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, ContentFixture.tap(url));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shown(int wvId) {
		// Returns the HTML last given to loadDataWithBaseURL, not the current DOM, so it shows
		// what the activity most recently rendered.
		return shadowOf((WebView) ea.findViewById(wvId)).getLastLoadDataWithBaseURL().data;
	}

	private int page() {
		// Child 0 is the intro, 1 the question pager and 2 the info page, as the assertions below
		// rely on.
		return ((ViewFlipper) ea.findViewById(R.id.exams_vf)).getDisplayedChild();
	}

	/** The choices of the question page shown. */
	private RadioGroup choices() {
		// The pager keeps neighbouring question fragments alive, so the resumed one is taken as
		// the question on screen; null means no question page is showing.
		for (Fragment f : ea.getSupportFragmentManager().getFragments())
			if (f instanceof ExamPagerAdapter.QuestionFrag && f.isResumed())
				return f.getView().findViewById(R.id.choices_rg);
		return null;
	}

	/** Picks a choice on the question page shown, then Next. */
	private void answer(int choice) {
		// RadioGroup.check takes a view id, so this expects the choice buttons to have ids equal
		// to their choice number plus one. For example, answer(1) checks id 2, which is choice B.
		choices().check(choice + 1);
		ea.findViewById(R.id.next_b).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void testAnsweredAndSubmittedShowsTheScore() throws Exception {
		// The server serves the app's temp data directory, and polling later posts the answers
		// here.
		server = ContentFixture.startServer(app, new File(UBActivity.getDataTempDir(app)));
		open(20);
		assertEquals(0, page());
		IndexRecord intro = new IndexRecord(new RecordUrl("quanetix://record?cat=7&id=20"), null);
		// Opening the intro already wrote it to history.
		assertTrue(HistoryDB.getInstance(app).containsSavable(intro));
		ea.findViewById(R.id.favorite_b).performClick();
		assertTrue(FavoritesDB.getInstance(app).containsSavable(intro));
		// The favorite opens the exam again from the favorites list.
		SavedItemActivity favs = Robolectric.buildActivity(SavedItemActivity.class, new Intent(app, SavedItemActivity.class)
				.putExtra(SavedItemActivity.SAVED_ITEM_TYPE_ARG, SavedItemActivity.SavedItemType.favorites)).setup().get();
		// Tapping the saved favorite should start ExamActivity again, not a plain record screen.
		favs.onSavedItemClick(FavoritesDB.getInstance(app).getSavedItems().get(0));
		Intent again = shadowOf(favs).getNextStartedActivity();
		assertEquals(ExamActivity.class.getName(), again.getComponent().getClassName());
		Robolectric.buildActivity(ExamActivity.class, again).setup();
		assertTrue(shown(R.id.exam_intro_wv).contains("Quiz intro"));
		// The intro HTML carries the link that starts a test-mode session.
		assertTrue(shown(R.id.exam_intro_wv).contains("href=\"guess://exam?mode=test&isInfoView=NO\""));
		// a study answer not sent yet when the test starts
		click(R.id.exam_intro_wv, "guess://exam?mode=study&isInfoView=NO");
		// Choice 2 (C) is wrong, and it is stored under a study session that has not been sent
		// yet.
		answer(2);

		click(R.id.exam_intro_wv, "guess://exam?mode=test&isInfoView=NO");
		assertEquals(1, page());
		assertEquals("1 of 3", ((TextView) ea.findViewById(R.id.q_num_tv)).getText().toString());
		// The three answers B, A, B give two right out of three, hence the 2/3 score and question
		// 2 marked incorrect below.
		answer(1);
		assertEquals("2 of 3", ((TextView) ea.findViewById(R.id.q_num_tv)).getText().toString());
		answer(0);
		answer(1);
		// Next on the last question moves to the info page, not a fourth question.
		assertEquals(2, page());
		assertTrue(shown(R.id.exam_info_wv).contains("100% complete"));
		assertTrue(shown(R.id.exam_info_wv).contains("ap:submit"));

		click(R.id.exam_info_wv, "ap:submit");
		assertTrue(shown(R.id.exam_info_wv).contains("Score: 2/3"));
		assertTrue(shown(R.id.exam_info_wv).contains("class=\"incorrect\">2</a>"));

		// Back in front, polling sends the answers, each with its session's mode, to the server.
		controller.pause().resume();
		// The upload runs off the main thread, so the test waits for the server to record both
		// posts.
		ContentFixture.waitFor(() -> server.examAnswers().size() >= 2);
		assertEquals(2, server.examAnswers().size());
		assertTrue(server.examAnswers().get(0).startsWith(" 1 [{"));
		assertTrue(server.examAnswers().get(0).contains("\"question\":1,\"choice\":2,\"correct\":false"));
		assertTrue(server.examAnswers().get(1).startsWith(" 2 [{"));
		assertTrue(server.examAnswers().get(1).contains("\"question\":2,\"choice\":0,\"correct\":false"));
	}

	@Test
	public void randomQuestionsAreKeptForTheSession() {
		ContentCategory cat = new ContentCategory(CategoriesDB.getCategoriesDB(app).getSQLiteRec(7));
		ExamProgressDB db = ExamProgressDB.getDB(app);
		// With true a session is returned even when none exists, unlike the false lookups
		// elsewhere, which give -1 when missing.
		int session = db.getExamSession("7-6", "study", true);
		ArrayList<Integer> first = new ArrayList<>();
		Exam exam = cat.getExam(app, 6);
		// The last argument 2 is the question count to draw for this session.
		exam.setQuestionsForCurSession(app, session, "study", 2);
		for (int i = 0; i < exam.getNumQuestions(); i++)
			first.add(exam.getQuestion(i).id);
		assertEquals(2, first.size());
		// Rebuilding the exam five times and getting the same two ids shows that the pick is
		// stored per session, not drawn again on each load.
		for (int round = 0; round < 5; round++) {
			Exam again = cat.getExam(app, 6);
			again.setQuestionsForCurSession(app, session, "study", 2);
			assertEquals(first.get(0).intValue(), again.getQuestion(0).id);
			assertEquals(first.get(1).intValue(), again.getQuestion(1).id);
		}
		// A new session takes its own pick; all questions when the count covers them.
		db.completeExam("7-6", session, "study", "study");
		int next = db.getExamSession("7-6", "study", true);
		assertNotEquals(session, next);
		// A count of 0 means no sampling, so all four questions of exam 6 are loaded.
		exam.setQuestionsForCurSession(app, next, "study", 0);
		assertEquals(4, exam.getNumQuestions());
	}

	@Test
	public void resetCompletesAStudySessionAndClearsATestSession() {
		open(20);
		ExamProgressDB db = ExamProgressDB.getDB(app);
		click(R.id.exam_intro_wv, "guess://exam?mode=study&isInfoView=NO");
		// Read after the study link is clicked, because that click is what creates the session.
		int study = db.getExamSession("7-5", "study", false);
		// Choice A is wrong, which is why the result line below reads Incorrect.
		answer(0);
		// Back on the answered page: its choice, and (study mode) right or wrong.
		ea.findViewById(R.id.previous_b).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) choices().getChildAt(0)).isChecked());
		// In study mode the result of an answered question shows when you return to it.
		assertTrue(((TextView) ea.findViewById(R.id.result_tv)).getText().toString().startsWith("Incorrect"));
		click(R.id.exam_intro_wv, "guess://exam?mode=study&isInfoView=YES");
		assertEquals(2, page());
		// One of three questions answered rounds to 33%.
		assertTrue(shown(R.id.exam_info_wv).contains("33% complete"));
		click(R.id.exam_info_wv, "ap:reset");
		assertEquals(0, page());
		// In study mode, reset marks the old session completed and starts a new one, so the next
		// lookup gives a different number.
		assertTrue(db.isExamCompleted("7-5", study, "study"));
		assertNotEquals(study, db.getExamSession("7-5", "study", false));
		assertTrue(shown(R.id.exam_info_wv).contains("0% complete"));

		click(R.id.exam_intro_wv, "guess://exam?mode=test&isInfoView=NO");
		int test = db.getExamSession("7-5", "test", false);
		answer(1);
		click(R.id.exam_intro_wv, "guess://exam?mode=test&isInfoView=YES");
		click(R.id.exam_info_wv, "ap:submit");
		assertTrue(shown(R.id.exam_info_wv).contains("Score: 1/3"));
		click(R.id.exam_info_wv, "ap:reset");
		// In test mode, reset leaves the session not completed and clears its answers, so progress
		// is 0% and the submit link comes back.
		assertFalse(db.isExamCompleted("7-5", test, "test"));
		assertTrue(shown(R.id.exam_info_wv).contains("0% complete"));
		assertTrue(shown(R.id.exam_info_wv).contains("ap:submit"));
	}

	@Test
	public void guessLinkParameters() {
		open(21);
		ExamProgressDB db = ExamProgressDB.getDB(app);
		// testMode stands in for mode; instID keys the session; a bad random count takes all questions.
		click(R.id.exam_intro_wv, "guess://exam?testMode=test&instID=inst%209&random=x&isInfoView=YES");
		assertEquals(2, page());
		int session = db.getExamSession("7-6", "inst 9", false);
		assertNotEquals(-1, session);
		// No session is stored under the mode name, because instID took its place as the key.
		assertEquals(-1, db.getExamSession("7-6", "test", false));
		assertTrue(shown(R.id.exam_info_wv).contains("ap:submit"));
		// A link for question 4 exists, so every question of exam 6 was loaded rather than a
		// random two.
		assertTrue(shown(R.id.exam_info_wv).contains(">4</a>"));

		// Without instID the mode keys the session; random=2 takes two questions.
		click(R.id.exam_intro_wv, "guess://exam?mode=study&random=2&isInfoView=NO");
		assertEquals(1, page());
		assertNotEquals(-1, db.getExamSession("7-6", "study", false));
		// The count shown is 2 because random=2 limits this session.
		assertEquals("1 of 2", ((TextView) ea.findViewById(R.id.q_num_tv)).getText().toString());
		// Without isInfoView the question pages open.
		click(R.id.exam_intro_wv, "guess://exam?mode=test");
		assertEquals(1, page());
		// An intro whose exam is missing stays on the intro.
		open(22);
		click(R.id.exam_intro_wv, "guess://exam?mode=test&isInfoView=NO");
		assertEquals(0, page());

		// The mode name is matched without regard to case, and quiz maps to the same value as
		// study.
		assertEquals(3, ExamActivity.examModeStringToInt("Survey"));
		assertEquals(2, ExamActivity.examModeStringToInt("TEST"));
		assertEquals(1, ExamActivity.examModeStringToInt("study"));
		assertEquals(1, ExamActivity.examModeStringToInt("quiz"));
	}
}
