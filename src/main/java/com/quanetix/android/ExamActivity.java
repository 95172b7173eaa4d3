package com.quanetix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamPagerAdapter;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.exams.Question;
import com.quanetix.android.exams.ServerPolling;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.HashMap;

/**
 * An Activity for showing UBExams to users.
 */
public class ExamActivity extends AppCompatActivity {

    public static final String EXAM_LOG_TAG = "UB_EXAM";

    /**
     * These must match the hrefs written by getExamInfoHTML; reset and submit are compared with
     * equals, goToQuestion as a prefix followed by the index.
     */
    private static final String GO_TO_QUESTION_URL = "ap:goToQuestion";
    private static final String RESET_URL = "ap:reset";
    private static final String SUBMIT_URL = "ap:submit";

    private ViewFlipper vf = null; // Handles 3 views for exam: intro, take exam, summary view
    private int numRandQuestions = 0;
    private WebView examIntroWV = null; // First view info
    private IndexRecord examIntroIR = null;

    private ViewPager vp = null; // For when answering questions

    private WebView examInfoWV = null; // Third view shows the exam summary
    private WebViewClient examInfoWVC = null;
    private Handler updateExamUIHandler = null;
    /**
     * Static, so the most recent onCreate sets it for every instance, and the static
     * linkToRecActivity can read it without an activity reference.
     */
    private static boolean comingFromRecActivity = false; // set when launched with an exam link

    private ContentCategory cat = null;
    private Menu m_menu = null;
    private RelativeLayout examInfoRL = null;
    private Exam exam = null;
    private int sessionId = -1;
    private String mode = null;
    private String instId = null;
    private ExamPagerAdapter epa = null;
    private int previousPosition; // page swipe back action.
    private boolean buttonClicked; // click the button 'previous' or 'next' question.
    private boolean hitSubmitOnce = false;
    private RecordDBListModel favoritesModel = null;

    public ExamActivity()
    {
        // The handler is passed to every ExamPagerAdapter built in beginExam, and any message to
        // it reruns updateExamUI; returning false lets the Handler's own handleMessage run
        // afterwards too.
        updateExamUIHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                updateExamUI();
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // The portrait lock applies only outside tab mode.
        if(!UBActivity.getTabMode())
        {
            // Lock to portrait on mobile
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.exams_activity_vf);
        // Offset for the system bars (edge-to-edge)
        EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, findViewById(R.id.exams_vf), true, false);

        // Extract the category for this exam
        Bundle extras = getIntent().getExtras();
        // All view setup and listeners depend on the extras; without them nothing is wired.
        if(extras != null)
        {
            // Set up views
            vf = findViewById(R.id.exams_vf);
            vp = findViewById(R.id.exams_vp);

            examIntroWV = findViewById(R.id.exam_intro_wv);
            examIntroWV.getSettings().setJavaScriptEnabled(true);
            examIntroWV.getSettings().setDomStorageEnabled(true);
            examIntroWV.getSettings().setAllowFileAccess(true);
            examInfoWV = findViewById(R.id.exam_info_wv);
            examInfoWV.getSettings().setJavaScriptEnabled(true);
            examInfoWV.getSettings().setDomStorageEnabled(true);
            examInfoWV.getSettings().setAllowFileAccess(true);

            // Static UI inits, i.e., above this line are values that don't
            // change when the user takes the exam
            examIntroIR = (IndexRecord)extras.get(UBActivity.IntentExtraField.record.name());
            cat = examIntroIR.getCategory(this);
            examIntroIR.reset();  // don't optimize
            examIntroIR.processHTML(this);
            String examIntroHTML = examIntroIR.getHTML();
            // Determine if ExamActivity was launched with an exam link
            comingFromRecActivity = extras.getString(UBActivity.IntentExtraField.exam_link.name()) != null;
            // exam can be null here; the guess-link handler checks it before building pages.
            exam = cat.getExam(this, examIntroIR.getExamId(this)); // get Exam object from our category via examid found in IR
            updateActionBar();
            // intro screen
            examIntroWV.loadDataWithBaseURL("", examIntroHTML, "", "", "");
            WebViewClient examIntroWVC = new WebViewClient() 
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView pView, WebResourceRequest request)
                {
                    String url = request.getUrl().toString();
                    if(url.startsWith("guess://"))
                    {
                        boolean isInfoView = false;
                        int jumpToQ = 0;
                        Log.i(EXAM_LOG_TAG, "guess url: " + url);
                        // java.net.URL rejects the unknown guess scheme with
                        // MalformedURLException, so the scheme is swapped for http only to let URL
                        // split out the query.
                        String httpUrl = url.replace("guess://", "http://");
                        try
                        {
                            // Split the query into its params
                            URL parsedUrl = new URL(httpUrl);
                            String query = parsedUrl.getQuery();
                            String[] pairs = query.split("&");
                            HashMap<String, String> params = new HashMap<>();
                            for(String pair: pairs)
                            {
                                // Key and value are URL-decoded separately after splitting on the
                                // first '='; a repeated key keeps its last value. Example:
                                // "mode=test&random=10&isInfoView=NO" gives mode test, instId
                                // test, 10 random questions and the question pages.
                                int idx = pair.indexOf("=");
                                params.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                                           URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                            }
                            // mode wins over testMode; with neither present the field keeps the
                            // mode it already held.
                            if(params.containsKey("mode"))
                                mode = params.get("mode");
                            else if(params.containsKey("testMode"))
                                // Fall back to the testMode param
                                mode = params.get("testMode");

                            if(params.containsKey("instID"))
                            {
                                instId = params.get("instID");
                            }
                            else
                                // Default tied to mode, i.e., study and test kept separate
                                instId = mode;
                            
                            // Reset on each guess link so a count from an earlier link does not
                            // carry over; a non-numeric random value leaves it at 0.
                            numRandQuestions = 0;
                            if(params.containsKey("random"))
                            {
                                try
                                {
                                    String tmpNumQuests = params.get("random");
                                    // Set to the number of questions to take
                                    numRandQuestions = Integer.parseInt(tmpNumQuests);
                                }
                                catch(NumberFormatException pNfe)
                                {
                                    // Ignore, leave set to 0
                                    pNfe.toString();
                                }
                            }
                            String tmpIsInfoView = params.get("isInfoView");
                            // Only the exact, case-sensitive value YES opens the summary page;
                            // without the parameter the question pages open.
                            isInfoView = "YES".equals(tmpIsInfoView);
                           
                            // Claim a session and find the question to start on
                            if(exam != null)
                                jumpToQ = initExam(instId, numRandQuestions);
                        }
                        catch(MalformedURLException pMue)
                        {
                            Log.e(EXAM_LOG_TAG, pMue.toString());
                        }
                        catch (UnsupportedEncodingException pUee)
                        {
                            Log.e(EXAM_LOG_TAG, pUee.toString());
                        }
                        catch(NumberFormatException pNfe)
                        {
                            Log.e(EXAM_LOG_TAG, "ExamActivity.onCreate: " + pNfe.toString());
                        }
                        // Arguments known, just build the Exam and get ready to interact
                        if(exam != null)
                        {
                            // beginExam must run before the summary branch, since it creates epa
                            // and both showExamSummary and verify use it.
                            beginExam(exam, mode, jumpToQ);

                            if(isInfoView)
                            {
                                showExamSummary();
                                vf.setDisplayedChild(2); // show summary page.
                                int pos = vp.getCurrentItem();
                                epa.verify(pos,pos);
                            }
                            else
                                vf.setDisplayedChild(1); // show question pages.
                            invalidateOptionsMenu();
                            updateActionBar();
                        }
                    }
                    else
                        linkToRecActivity(url, ExamActivity.this, exam, pView);
                    // Every link is consumed here, so this WebView never navigates away from the
                    // intro HTML.
                    return true;
                }
            };
            examIntroWV.setWebViewClient(examIntroWVC);
            
            // When user swipes over to next/previous question
            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
                                        {
                                            public void onPageScrollStateChanged(int pState){ }
                                            public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels){ }
                                            // Swipes verify the page being left against the newly
                                            // selected page; previousPosition always holds the
                                            // last selected page so the next swipe knows which one
                                            // was left.
                                            public void onPageSelected(int position)
                                            {
                                                if(buttonClicked)
                                                {
                                                    // The button handler already called verify()
                                                    buttonClicked = false;
                                                    previousPosition = position;
                                                    return;
                                                }
                                                epa.verify(previousPosition, position);
                                                previousPosition = position;
                                            }
                                        });
            
            // Set up the flow involved with user answering each question
            ImageButton previousB = findViewById(R.id.previous_b);
            previousB.setOnClickListener(new Button.OnClickListener()
                    {
                        @Override
                        public void onClick(View pV)
                        {
                            if(vp != null)
                            {
                                int curItem = vp.getCurrentItem();
                                // On the first question Previous returns to the intro page instead
                                // of moving the pager.
                                if(curItem == 0)
                                {
                                    // If the current item is the first, first verify its answer
                                    // and then change state of ViewFlipper
                                    epa.verify(0, 0);
                                    vf.setDisplayedChild(0); // show exam intro page.
                                    invalidateOptionsMenu();
                                    updateActionBar();
                                }
                                else
                                {
                                    epa.verify(curItem, curItem - 1);
                                    // buttonClicked must be set before setCurrentItem, because
                                    // onPageSelected fires from inside that call and would
                                    // otherwise verify the same move a second time.
                                    buttonClicked = true;
                                    vp.setCurrentItem(curItem - 1);
                                }
                            }
                        }
                    });
            ImageButton nextB = findViewById(R.id.next_b);
            nextB.setOnClickListener(new Button.OnClickListener()
                    {
                        @Override
                        public void onClick(View pV)
                        {
                            if(vp != null)
                            {
                                int curItem = vp.getCurrentItem();
                                int numQuestions = exam.getNumQuestions();
                                // Next on the last question leads to the summary page (child 2)
                                // instead of moving the pager.
                                if(curItem == (numQuestions - 1))
                                {
                                    // If this was the last item, first score its answer
                                    // and then change state of ViewFlipper to summary page.
                                    epa.verify(curItem, curItem);
                                    vf.setDisplayedChild(2); // show summary page.
                                    invalidateOptionsMenu();
                                    updateActionBar();
                                }
                                else
                                {
                                    epa.verify(curItem, curItem + 1);
                                    buttonClicked = true;
                                    vp.setCurrentItem(curItem + 1);
                                }
                            }
                        }
                    });
                
            // Set up the summary page WebViewClient
            hitSubmitOnce = false;
            examInfoWVC = new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView pView, WebResourceRequest request)
                {
                    String url = request.getUrl().toString();
                    
                    if(url.equals(RESET_URL))  // user hits "Reset"
                    {
                        // Any mode other than study takes the test branch here.
                        if(mode.equals("study"))
                            // Complete the current session in study mode
                            ExamProgressDB.getDB(ExamActivity.this).completeExam(exam.getUTID()
                                    ,sessionId, instId, mode);
                        else
                        {
                            // Reset all user progress in test mode
                            ExamProgressDB.getDB(ExamActivity.this).resetExam(exam.getUTID(), sessionId, instId);
                        }

                        // A fresh session is claimed before updateExamUI renders the reset state;
                        // the pager adapter keeps the old sessionId until beginExam runs again
                        // from a guess or goToQuestion link.
                        initExam(instId, numRandQuestions);
                        updateExamUI(); // make sure user progress on UI updates correctly regardless!
                        
                        vf.setDisplayedChild(0); // go to the first entry page.
                        invalidateOptionsMenu();  // triggers update info and search menu items
                        updateActionBar();
                        return true;
                    }
                    else if(url.equals(SUBMIT_URL)) // user hits "Submit" in test mode
                    {
                        // Update the database with complete time for exam, which lets later
                        // code know that this should NOT be treated as an incomplete session 
                        ExamProgressDB.getDB(ExamActivity.this).completeExam(exam.getUTID(), sessionId, instId, mode);

                        // After completeExam, isExamCompleted reports true, so the summary
                        // reloaded here switches from the Submit view to the scored review view.
                        updateExamUI(); // make sure user progress on UI updates correctly regardless!
                        Log.i("jjj", "examInfoWVC submit: " + url);
                        return true;
                    }
                    else if(url.startsWith(GO_TO_QUESTION_URL))
                    {
                        // Going to a particular question page
                        String qNumStr = url.substring(GO_TO_QUESTION_URL.length());
                        int q = 0;
                        try
                        {
                            q = Integer.parseInt(qNumStr);
                        }
                        catch(NumberFormatException pNfe)
                        {
                            // q=0 is the reasonable default 
                            Log.e(EXAM_LOG_TAG, pNfe.toString());
                        }
                        beginExam(exam, mode, q); // set adapter and jump to the item.
                        vf.setDisplayedChild(1); // switch to question pages.
                        invalidateOptionsMenu();
                        updateActionBar();
                        return true;
                    }
                    // Links other than reset, submit and a question's number return false,
                    // leaving the load to the WebView.
                    return false;
                }
            };
            examInfoWV.setWebViewClient(examInfoWVC);
            
            favoritesModel = new RecordDBListModel(this, FavoritesDB.getInstance(this));
            
            Button tagB = findViewById(R.id.tag_b);
            Button favoriteB = findViewById(R.id.favorite_b);
            favoriteB.setBackgroundResource(favoritesModel.containsRecord(examIntroIR) ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
            favoriteB.setOnClickListener(new View.OnClickListener()
                                         {
                                             @Override
                                             public void onClick(View pV)
                                             {
                                                 Button tagB = findViewById(R.id.tag_b);
                                                 Button favoriteB = findViewById(R.id.favorite_b);
                
                                                 // Removing the favorite also switches the tag icon
                                                 // off; adding leaves the tag icon as it is.
                                                 if(!favoritesModel.containsRecord(examIntroIR))
                                                 {
                                                     favoritesModel.addRecord(examIntroIR);
                                                     favoriteB.setBackgroundResource(R.drawable.btn_favorite_normal_on);
                                                 }
                                                 else
                                                 {
                                                     favoritesModel.remove(examIntroIR);
                                                     favoriteB.setBackgroundResource(R.drawable.btn_favorite_normal_off);
                                                     tagB.setBackgroundResource(R.drawable.ic_tag_btn_off);
                                                 }
                                             }
                                         });
            tagB.setBackgroundResource(examIntroIR.isTagged(this) ? R.drawable.ic_tag_btn_on : R.drawable.ic_tag_btn_off);
            tagB.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View pV)
                                        {
                                            FavMedRecord fmr = new FavMedRecord(ExamActivity.this, examIntroIR);
                                            TagDialogView ftdv = new TagDialogView(ExamActivity.this, fmr);
                                            ftdv.show(ExamActivity.this, new Handler(new Handler.Callback()
                                                {
                                                    public boolean handleMessage(Message pMsg)
                                                    {
                                                        // Does this record need to be added to favorites?
                                                        Button tagB = findViewById(R.id.tag_b);
                                                        Button favoriteB = findViewById(R.id.favorite_b);
                                                        boolean isTagged = examIntroIR.isTagged(ExamActivity.this);
                                                        boolean isFavorite = favoritesModel.containsRecord(examIntroIR);
                                                        // Tagging a record that is not a favorite makes it
                                                        // one; the favorite icon is read back after that add
                                                        // so it shows the new state.
                                                        if(isTagged && !isFavorite)
                                                            favoritesModel.addRecord(examIntroIR);
                                                        // Update fav/tag buttons based on the tag and favorite state
                                                        tagB.setBackgroundResource(isTagged ? R.drawable.ic_tag_btn_on : R.drawable.ic_tag_btn_off);
                                                        favoriteB.setBackgroundResource(favoritesModel.containsRecord(examIntroIR) ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
                                                        return false;
                                                    }
                                                }));
                                        }
                                    });

            // Go home
            Button homeB = findViewById(R.id.home_b);
            homeB.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View pV)
                                         {
                                             UBActivity.goHome(ExamActivity.this);
                                         }
                                     });

            // Keep track of this in the history list
            RecordDBListModel histModel = new RecordDBListModel(this, HistoryDB.getInstance(this));
            // Every onCreate with extras records the exam intro in history.
            histModel.addRecord(examIntroIR);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Polling runs only while the activity is in the foreground; onPause stops it.
        ServerPolling.getInstance().startPolling(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        ServerPolling.getInstance().stopPolling();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.exams, pMenu);
        m_menu = pMenu;
        // Search shows only on the intro page (child 0), info only on the question pages (child
        // 1), neither on the summary (child 2); invalidateOptionsMenu after each page switch
        // reruns this.
        int curPg = vf.getDisplayedChild();
        pMenu.findItem(R.id.action_search).setVisible(curPg == 0);
        pMenu.findItem(R.id.action_info).setVisible(curPg == 1);
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        // Handle item selection
        int itemId = pItem.getItemId();
        if(itemId == android.R.id.home) // Stop this exam and go to category
        {
            // goBack steps one page toward the intro; the activity finishes only when already on
            // the intro.
            if(!goBack()) // on the intro page already
            {
                finish();
                return true;
            }
        }
        else if(itemId == R.id.action_search)
        {
            // Launch search
            Intent intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            startActivityForResult(intent, 0);
            return true;
        }
        else if(itemId == R.id.action_info)
        {
            showExamSummary();
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle the case where user is returning from search in Home mode!
        Bundle bundle = (data != null) ? data.getExtras() : null;
        // A search that ends with a go_home extra goes straight home instead of resuming the exam.
        if((bundle != null) && (bundle.getString(UBActivity.IntentExtraField.go_home.name()) != null))
        {
            UBActivity.continueHome(this);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int initExam(String pInstId, int pRandQuests)
    {
        // Order matters: the session id is claimed first, the questions are set for that session,
        // then their status is synced; the returned index becomes jumpToQ.
        sessionId = ExamProgressDB.getDB(this).getExamSession(exam.getUTID(), pInstId, true);
        // initialize the questions for this exam for the given session.
        exam.setQuestionsForCurSession(this, sessionId, pInstId, pRandQuests);
        // Sync the question status for this session
        return exam.updateQuestionStatus(this, sessionId, pInstId);
    }

    // Updates the title of this screen to be the user-given name for the
    // category
    private void updateActionBar()
    {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // A new header view is inflated and set on every call; icon and title are only filled when
        // cat is set.
        RelativeLayout headerRL = (RelativeLayout)getLayoutInflater().inflate(R.layout.exam_actionbar_title_rl, null);
        ab.setCustomView(headerRL);
        if(cat != null)
        {
            ImageView iv = headerRL.findViewById(R.id.iv);
            CatImageCache.getCatImageCache().getCatIcon(this, cat, iv, false);

            TextView tv = headerRL.findViewById(R.id.tv);
            // The intro shows the category name; question and summary pages show the exam title,
            // or nothing when exam is null.
            if(vf.getDisplayedChild() == 0)
            {
                // Intro
                tv.setText(cat.getName());
            }
            else
            {
                tv.setText(exam == null ? "" : exam.title);
            }
        }
    }

    /**
     * Creates all the question UIs, one per Question in a Exam and
     * inserts their views into the exam_vp
     * @param thisExam the Exam object related to this quiz 
     * @param pMode determine study or test
     * @param jumpToQ the question to show first
     */
    private void beginExam(Exam thisExam, String pMode, int jumpToQ)
    {
        // A new adapter starts a new page history, so swipe and button state from the earlier
        // adapter is cleared before setAdapter.
        this.previousPosition = 0;
        this.buttonClicked = false;
        FragmentManager fragMan = getSupportFragmentManager();
        this.epa = new ExamPagerAdapter(thisExam, fragMan, sessionId, pMode, instId, this.updateExamUIHandler);
        vp.setAdapter(this.epa);

        // A jumpToQ of 0 or less makes no setCurrentItem call.
        if(jumpToQ > 0) vp.setCurrentItem(jumpToQ);

        // init all UI pieces
        updateExamUI();
    }

    /**
     * show the info page having Submit or Reset menu
     */
    private void showExamSummary()
    {
        vf.setDisplayedChild(2);
        int pos = vp.getCurrentItem();
        epa.verify(pos, pos); 
        invalidateOptionsMenu();
        updateActionBar();
    }
    
    // Updates all the UI stuff that can change during an exam, e.g., new
    // questions and results
    private void updateExamUI()
    {
        examIntroIR.reset();  // don't optimize
        examIntroIR.processHTML(this);
        String examIntroHTML = examIntroIR.getHTML();
        // Intro and summary are rebuilt on every call so they follow the answers and session
        // state.
        examIntroWV.loadDataWithBaseURL("", examIntroHTML, "", "", "");
        
        examInfoWV.loadDataWithBaseURL("", getExamInfoHTML(), "", "", "");

        TextView qNumTV = findViewById(R.id.q_num_tv);
        // The counter is one-based: current item 4 in a 10-question exam shows "5 of 10".
        qNumTV.setText((vp.getCurrentItem() + 1) + " of " + exam.getNumQuestions());
    }

    /** 
     * Go backwards to the prior page of the ViewFlipper.
     * @return whether BACK was handled, or the super caller should be used
     */
    private boolean goBack()
    {
        boolean ret = false;
        if(vf.getDisplayedChild() > 0) // always except for intro view
        {
            vf.showPrevious();
            invalidateOptionsMenu();  // make sure the menu matches this page
            updateActionBar();

            // Update the state of the question, it may have changed or not be
            // recorded as answered before
            int i = vp.getCurrentItem();
            epa.verify(i, i);
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int pCode, KeyEvent pEvent)
    {
        if(pCode == KeyEvent.KEYCODE_BACK)
        {
            if(goBack()) return true;
            else // on the intro page, leave
            {
                // Verify the last shown question before leaving
                if(this.epa != null)
                {
                    // previousPosition is the last selected page, so its answer is recorded before
                    // the activity is left.
                    this.epa.verify(this.previousPosition, this.previousPosition);
                }
            }
        }
        return super.onKeyDown(pCode, pEvent);
    }

    /**
     * Generate html containing the entire result of an exam by
     * interrogating the questions about their states, e.g., if the user
     * answered them correctly or not.
     * @return an html-string of the exam result 
     */
    private String getExamInfoHTML()
    { 
        String ret = "";
        int numQuests = exam.getNumQuestions();
        // With no questions the page is a bare message with no head markup.
        if(numQuests <= 0)
            ret = "<html>Could not find any questions for this test.</html>";
        else
        {
            Question q = exam.getQuestion(0);
            // Head markup comes from the first question in the current mode and is placed before
            // the body in the final wrap.
            String head = q.getHead(this, mode);
            ret += ("<body><h1 class=\"test-summary-header\">" + exam.title + "</h1>\n");
            // Study mode reveals correctness and offers Reset; every other mode follows the test
            // path, which hides correctness until Submit.
            if(mode.equals("study"))
            {
                String scoreHTML = "<p class=\"progress-text\"><strong>" + Exam.formatInt(exam.getPercentComplete()) + "% complete</strong></p>\n" +
                                   "<div class=\"action-buttons\">\n" + 
                                   "<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">\u21ba</a>\n" + 
                                   "<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n" +
                                   "</div>\n" +
                                   "<p class=\"summary-description\">Review your answers by tapping on \n" +
                                   "any of the questions below.</p>\n";
                ret += scoreHTML;
                ret += "<div class=\"questions-box\">";
                for(int i = 0; i < numQuests; i++)
                {
                    q = exam.getQuestion(i);
                    String status = "unselected";
                    if(q.getIsAnswered())
                        status = (q.getIsCorrect() ? "correct" : "incorrect");
                    // The href index i is zero-based and the label one-based, e.g. i = 2 links
                    // "ap:goToQuestion2" labelled 3.
                    ret += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + status + "\">" + (i + 1) + "</a>\n";
                }
                ret += "</div>";
            }
            else
            {
                // Test mode has to check the status of the exam in the
                // database before determining what to show
                boolean examCompleted = ExamProgressDB.getDB(this).isExamCompleted(exam.getUTID(), sessionId, instId);
                if(!examCompleted)
                {
                    // Summary page before the exam is submitted. Note, no score in this case!
                    String scoreHTML = "<p class=\"progress-text\"><strong>" + Exam.formatInt(exam.getPercentComplete()) + "% complete</strong></p>\n" +
                                       "<div class=\"action-buttons\">\n" +
                                       "<a href=\"ap:submit\" class=\"round-button prefix-icon green\">\u2713</a>\n" +
                                       "<a href=\"ap:submit\" class=\"round-button green\">Submit</a>\n" +
                                       "</div>\n" +
                                       "<p class=\"summary-description\">Review your answers by tapping on \n" +
                                       "any of the questions below.</p>\n";  
                    ret += scoreHTML;
                    ret += "<div class=\"questions-box\">";
                    for(int i = 0; i < numQuests; i++)
                    {
                        q = exam.getQuestion(i);
                        String status = "unselected";
                        // Before submission only answered or unanswered is shown, so correctness
                        // stays hidden.
                        if(q.getIsAnswered()) status = "selected";
                        ret += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + status + "\">" + (i + 1) + "</a>\n";
                    }
                    // Close the questions-box div
                    ret += "</div>";
                }
                else // show the result page, purely for reviewing answers not updating completion data
                {
                    int numCorrect = exam.getNumCorrect();
                    String scoreHTML = "<p class=\"progress-text\"><strong>Score: " + numCorrect + "/" + exam.getNumQuestions() + "</strong></p>\n" +
                                       "<div class=\"action-buttons\">\n" +
                                       "<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">\u21ba</a>\n" +
                                       "<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n" +
                                       "</div>\n" +
                                       "<p class=\"summary-description\">Review your answers by tapping on \n" +
                                       "any of the questions below.</p>\n";
                    ret += scoreHTML;
                    ret += "<div class=\"questions-box\">";
                    for(int i = 0; i < numQuests; i++)
                    {
                        q = exam.getQuestion(i);
                        String status = "unselected";
                        if(q.getIsAnswered())
                            status = (q.getIsCorrect() ? "correct" : "incorrect");
                        ret += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + status + "\">" + (i + 1) + "</a>\n";
                    }
                    ret += "</div>";
                }
            }
        
            ret += "</body>";
            ret = "<html>" + head + ret + "</html>";
        }
        return ret;
    }

    public static int examModeStringToInt(String pMode)
    {
        // Case-insensitive: survey maps to 3, test to 2, anything else, study included, to 1.
        int ret = 1;
        if(pMode.equalsIgnoreCase("survey"))
            ret = 3;
        else if(pMode.equalsIgnoreCase("test"))
            ret = 2;
        return ret;
    }

    /** 
     * Handles a link clicked in an exam page by launching the matching activity,
     * by default a RecordActivity for the link.
     * @param pUrl the link to load
     * @param pActivity Activity required to launch an Intent 
     * @param pExam the exam the url belongs to
     * @param pView the WebView the link came from
     */
    public static void linkToRecActivity(String pUrl, Activity pActivity, Exam pExam, WebView pView)
    {
        // strip the ubandroidlink: prefix and fill in the customer key
        PropsLoader pl = PropsLoader.getProperties(pActivity);
        // Both cases of the placeholder are replaced with the customer key; replaceAll treats
        // these patterns as regular expressions, which match literally here.
        String link = pUrl.replaceAll("ubandroidlink:", "")
                          .replaceAll("%id%", pl.getCustomerKey())
                          .replaceAll("%ID%", pl.getCustomerKey());

        // Dish this off to launch a UBIntent if possible
        Intent ubIntent = NotifActivity.handleCustomUri(link, pActivity.getApplicationContext(), null, -1);
        // The check order decides the target: custom URI, then email, phone or web, then Medline,
        // then image, and only then a record; the first match returns.
        if(ubIntent != null)
        {
            pActivity.startActivityForResult(ubIntent, 0);
            return;
        }
        
        // Check for email, phone or general web link
        Bundle bundle = new Bundle();
        int hitResult = RecordViewClient.hitTest(pActivity, pView, link, bundle, false, false);
        // Only a result of 1 leads to the mailto, phone and web-link checks; any other result
        // moves on to Medline.
        if(hitResult == 1)
        {
            String tmpStr = null;
            if((tmpStr = bundle.getString(RecordView.BundleKey.MAILTO.name())) != null)
            {
                UBActivity.emailLaunch(tmpStr, pActivity);
                return;
            }
            if((tmpStr = bundle.getString(RecordView.BundleKey.PHONE.name())) != null)
            {
                UBActivity.phoneLaunch(tmpStr, pActivity);
                return;
            }
            if(bundle.getString(RecordView.BundleKey.WEB_LINK.name()) != null)
            {
                // The web launch uses the whole link, not the bundle's value.
                UBUrl.webLaunch(link, pActivity, null);
                return;
            }
        }

        // Check for a Medline link
        final MedlineCategory mc = new MedlineCategory(pActivity);
        if(mc.getMedlineEnabled() && MedlineCategory.isMedlineUrl(link))
        {
            final Bundle medlineBundle = new Bundle();
            // The citation opens from the handler callback, and this method returns without
            // waiting; an unparsable citation only prints a stack trace.
            MedlCitationFrag.handleViewdbMedlineLink(
                pActivity, link, mc, medlineBundle,  
                new Handler(new Handler.Callback()
                {
                    public boolean handleMessage(Message pMsg)
                    {
                        String citation = medlineBundle.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                        if(citation != null)
                        {
                            try
                            {
                                Citation c = new Citation(citation);
                                UBActivity.openMedlineActivity(pActivity, mc, c);
                            }
                            catch(ParseException pe)
                            {
                                pe.printStackTrace();
                            }
                        }
                        return false;
                    }
                }
            ));
            return;
        }
        
        // Check for an image link
        if(link.startsWith("img:") ||
           link.startsWith("cat:") || 
           BundleImage.isProperImageUrl(link))
        {
            String[] linkInfo = BundleImage.processImageUrl(link);
            // Only a three-part result opens ImageActivity; anything else falls through to be
            // opened as a record.
            if((linkInfo != null) && (linkInfo.length == 3))
            {
                Intent intent = new Intent();
                intent.setClass(pActivity, ImageActivity.class);
                intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), linkInfo);
                // Category and record info for the image
                intent.putExtra(UBActivity.IntentExtraField.cat_code.name(), pExam.catCode);
                intent.putExtra(UBActivity.IntentExtraField.cat_ver.name(), pExam.catVer);
                intent.putExtra(UBActivity.IntentExtraField.rec_id.name(), pExam.id);
                pActivity.startActivityForResult(intent, 0);
                return;
            }
            // Else have malformed img: url, flow to bottom
        }
        
        // Otherwise launch a RecordActivity for the index record 
        IndexRecord ir = new IndexRecord(new RecordUrl(link), null);
        Intent intent = new Intent();
        intent.putExtra(UBActivity.IntentExtraField.record.name(), ir);
        // When launched from an exam link, the record goes back to the caller with result code 1
        // and this activity finishes instead of stacking another record screen.
        if(comingFromRecActivity)
        {
            // Hand the record back to the launching activity and finish
            pActivity.setResult(Activity.RESULT_FIRST_USER, intent);
            pActivity.finish();
        }
        else
        {
            // Tab mode opens IndexAndRecActivity, otherwise RecordActivity.
            intent.setClass(pActivity, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
            pActivity.startActivityForResult(intent, 0);
        }
    }
}
