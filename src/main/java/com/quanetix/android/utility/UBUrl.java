/*
 * Turns link strings into actions: reading query parameters, opening a link in an internal web
 * screen or the device browser, starting an in-app purchase, opening citation and search screens,
 * and downloading PDFs to local storage. Most entry points take the link and an Activity.
 * getUrlParams supplies the id for pmidLaunch, and fixWebColonLink strips the prefix for
 * webLaunch. Both browser launchers put the stored customer key in place of %id%. Steps that wait
 * on the network or on billing setup report back through Handler callbacks, which run on the
 * looper of the thread that built them, and the screens are opened from there.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.sync.HttpConn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class UBUrl
{
    public static final String GOOGLE_DRIVE_PREFIX = "http://drive.google.com/viewerng/viewer?embedded=true&url=";

    /**
     *
     * @param urlString
     * @return String
     */
    private static String getDomainName(String urlString)
    {
        // Gives the host part as java.net.URL parses it. A string that URL rejects leaves the
        // default empty value.
        String domain = "";
        try
        {
            URL url = new URL(urlString);
            domain = url.getHost();
        }
        catch (MalformedURLException mue)
        {
            // unable to parse, return empty string which will not match anything
        }
        return domain;
    }

    /**
     * parse a list of tokens beginning with ?
     */
    public static HashMap<String, String> getUrlParams(String url)
    {
        HashMap<String, String> params = new HashMap<>();

        // Android's Uri.getQuery returns the text after '?' and before any '#', or null when there
        // is none.
        Uri uri = Uri.parse(url);
        String paramString = uri.getQuery();

        // A link with no query makes StringTokenizer throw NullPointerException on the null
        // string. That is caught below, so the result is an empty map.
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(paramString, "&");
            while(tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                StringTokenizer paramTokenizer = new StringTokenizer(token, "=");

                // Only name=value pieces that split into exactly two tokens are kept. For example,
                // 'id=123' stores id as 123, while 'flag', 'a=' and 'a=b=c' are skipped, because
                // StringTokenizer drops empty pieces. A repeated name keeps its last value.
                if(paramTokenizer.countTokens() == 2)
                {
                    String paramName = null;
                    String value = null;
                    try
                    {
                        paramName = URLDecoder.decode(paramTokenizer.nextToken(), "UTF-8");
                        value = URLDecoder.decode(paramTokenizer.nextToken(), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }

                    // If decoding the name fails, it stays null and the pair is dropped. A failure
                    // on the value alone stores the name with a null value.
                    if(paramName != null)
                        params.put(paramName, value);
                }
            }
        }
        catch(NullPointerException npe)
        {
            Log.e("ub-UBActivity", "UBUrl.getUrlParams: " + npe);
        }
        return params;
    }

    /**
     * launch in-app purchase activity to allow user to purchase products int he given customerKey
     * @param url
     * @param activity
     */
    public static void iapLaunch(String url, final Activity activity, final Handler postHandler, final String errorMessage)
    {
        // Only a MainActivity that is currently active can start a purchase; in every other case
        // the call returns at once.
        if(!(activity instanceof MainActivity) || !MainActivity.activityIsActive)
            return;

        // pull product id out of url
        String productIdTemp = Billing.getProductIdFromCatalogButton(url);
        final String productId;
        // An empty id is folded into null, so the check later on has one case for no id, which
        // means the first offered action is used.
        if(productIdTemp != null && !productIdTemp.isEmpty())
            productId = productIdTemp;
        else
            productId = null;

        final MainActivity ma = (MainActivity) activity;
        // set up billing, it gets cancelled or shut down when the app closes
        Billing.init(ma, false, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                Billing billing = Billing.getInstance();
                if(billing == null)
                    return false;

                billing.getInAppActions(ma, new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        // called from InAppBilling.getInAppActions
                        Bundle bundle = msg.getData();
                        ArrayList<InAppAction> actionList = bundle.getParcelableArrayList("ACTION_LIST");
                        if(actionList != null && actionList.size() > 0)
                        {
                            // With an id, the first action whose product id equals it is
                            // processed. If none matches, nothing is processed and no error
                            // message is sent.
                            if(productId != null && !productId.isEmpty())
                            {
                                // go with whichever inAppAction the customer uses to link
                                for (InAppAction inAppAction : actionList)
                                {
                                    if (inAppAction.getProductId().equals(productId))
                                    {
                                        ma.processInAppAction(inAppAction);
                                        return false;
                                    }
                                }
                            }
                            else
                                // just do the first product
                                ma.processInAppAction(actionList.get(0));
                        }
                        else
                        {
                            // process error callback
                            if (postHandler != null)
                            {
                                Message errorMsg = new Message();
                                errorMsg.obj = errorMessage;
                                postHandler.sendMessage(errorMsg);
                            }
                        }
                        return false;
                    }
                }));
                return false;
            }
        }));
    }

    public static void pmidLaunch(String url, final Activity activity, final MedlineCategory category)
    {
        final HashMap<String, String> urlParams = getUrlParams(url);
        // The citation id comes from the id query parameter; for example, a link ending in
        // '?id=123' gives '123'. Without that parameter nothing opens.
        final String pmid = urlParams.get("id");

        if(pmid == null)
            return;

        // Receives the looked-up title as msg.obj, then opens the citation view using the caller's
        // category.
        Handler citationLookupHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                String title = (String ) msg.obj;

                // pull up MedlineActivity from pmid
                Citation citation = new Citation(pmid, title);
                UBActivity.openMedlineActivity(activity, category, citation, false, false, null, MedlCitationFrag.UIMode.citation_view, null);
                return false;
            }
        });
        // The title lookup gets a freshly built category; the caller's category is used only when
        // the screen opens.
        MedlineCategory nonDraggableCategory = new MedlineCategory(activity);
        MedlCitationFrag.getCitationTitleFromJSONGivenPMID(activity, nonDraggableCategory, pmid, citationLookupHandler);
    }

    /**
     * parse the query of a searchDB link and open or pass on the search
     *
     * @param url
     * @param activity
     * @param handler
     * @return boolean
     */
    public static boolean searchDBLaunch(String url, Activity activity, MedlineCategory category, Handler handler)
    {
        // Returns true exactly when SearchData accepts the query. A ParseException is logged and
        // leaves the result false with nothing opened.
        boolean isSearchDBUrl = false;
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();

        SearchData data = null;
        try
        {
            data = new SearchData(query);
            isSearchDBUrl = true;
        }
        catch(ParseException pe)
        {
            Log.e("jjj", "searchDBLaunch: " + pe.toString());
        }

        if(data != null)
        {
            // When a handler is given, it receives the parsed SearchData as msg.obj, and no screen
            // is opened here.
            if(handler != null)
            {

                Message m = new Message();
                m.obj = data;
                handler.sendMessage(m);
            }
            else
                UBActivity.openMedlineActivity(activity, category, data);
        }

        return isSearchDBUrl;
    }

    public static String fixWebColonLink(String link)
    {
        // Strips one leading 'web:', so 'web:abc' becomes 'abc'. A null link or any other string
        // is returned unchanged.
        if((link != null) && link.startsWith("web:"))
            return link.substring("web:".length());
        else
            return link;
    }

    /**
     * fix links that begin with web: or svc: 
     * web: links open in the device browser, others in the internal browser
     * @param url
     * @param activity
     * @param doneButtonText
     */
    public static void webLaunch(String url, Activity activity, String doneButtonText)
    {
        if(url == null || activity == null)
            return;

        // The order matters: 'web:' is tested and stripped first, then 'svc:'. So 'web:svc:abc'
        // opens 'abc' in the device browser, while 'svc:abc' opens 'abc' in the internal browser.
        boolean launchInDeviceBrowser = false;
        if(url.startsWith("web:"))
        {
            launchInDeviceBrowser = true;
            url = fixWebColonLink(url);
        }

        // trim off svc: from beginning
        if(url.startsWith("svc:"))
            url = url.substring("svc:".length());

        if(!launchInDeviceBrowser)
            launchInInternalBrowser(activity, url, doneButtonText);
        else
            launchInDeviceBrowser(activity, url);
    }

    public static void launchInInternalBrowser(Activity activity, String url, String doneButtonText)
    {
        // launch WebAcitivity
        Intent webIntent = new Intent();
        webIntent.setClass(activity, WebActivity.class);

        // replace %id% with customer key
        PropsLoader properties = PropsLoader.getProperties(activity);
        // String.replace swaps every occurrence of %id% for the stored customer key.
        url = url.replace("%id%", properties.getCustomerKey());
        webIntent.putExtra(UBActivity.IntentExtraField.url.name(), url);
        webIntent.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true);
        webIntent.putExtra(UBActivity.IntentExtraField.app_bar_title.name(), activity.getResources().getString(R.string.app_title));
        webIntent.putExtra(UBActivity.IntentExtraField.use_back_arrow.name(), true);
        webIntent.putExtra(UBActivity.IntentExtraField.use_done_button.name(), true);
        if(doneButtonText != null)
            webIntent.putExtra(UBActivity.IntentExtraField.done_button_text.name(), doneButtonText);
        // The web screen is started with request code 0, so its result comes back to the calling
        // activity.
        activity.startActivityForResult(webIntent, 0);
    }

    public static void launchInDeviceBrowser(Activity activity, String url)
    {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW);
        PropsLoader properties = PropsLoader.getProperties(activity);
        url = url.replace("%id%", properties.getCustomerKey());
        // If parsing throws NullPointerException, the intent is pointed at a fixed not-found page
        // instead, so it still carries data.
        try
        {
            intent.setData(Uri.parse(url));             // try external browser
        }
        catch(NullPointerException npe) {
            Log.e("ub", "webLaunch error: " + npe.toString());

            // try to redirect to a 404 page
            intent.setData(Uri.parse("https://www.app-vendor.example/404"));
        }
        finally                                         // launch intent in every case
        {
            // The finally block starts the intent on both paths. If no app can view it,
            // ActivityNotFoundException is logged together with the class name of each stack
            // frame, and nothing else happens.
            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException ane)       // looks like no browser loaded
            {
                Log.e("ub", "webLaunch error: " + ane.toString());
                StackTraceElement[] stackTrace =  ane.getStackTrace();
                for(StackTraceElement elem: stackTrace)
                    Log.e("ub", elem.getClassName());
            }
        }
    }

    public static boolean launchIfPDF(final Activity activity, String url, boolean alwaysLaunch)
    {
        // The lowercased copy is used only for the path test; the original url is what gets
        // launched. For example, a path ending in 'Guide.PDF' matches '.pdf', and a query after it
        // does not count, because it is not part of the path.
        Uri uri = Uri.parse(url.toLowerCase());
        String path = uri.getPath();

        // When alwaysLaunch is true, the path test is skipped and the link always goes to the
        // device browser.
        if(alwaysLaunch || (path != null && (path.endsWith(".pdf") || path.endsWith("_pdf") || path.endsWith("/pdf/"))))
        {
            launchInDeviceBrowser(activity, url);
            return true;
        }
        return false;
    }

    private static void downloadAndLaunchPDF(final Activity activity, final String urlString)
    {
        // This Handler is built on the calling thread, so the PDF opens there once the worker
        // posts the file name. A null name opens nothing.
        final Handler postDownloadHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                String docName = (String)msg.obj;
                if(docName != null)
                {
                    File imagesdir = new File(UBActivity.getDataDir(activity), "images/");
                    File pdfFile = new File(imagesdir, docName);
                    RecordActivity.launchPDF(activity, pdfFile, null);
                }
                return false;
            }
        });

        if(urlString != null && !urlString.isEmpty())
        {
            final String pdfFileName;

            // The file name is the text after the last slash; for example, 'a/b/c.pdf' gives
            // 'c.pdf'. With no slash, the name is null and the worker downloads nothing.
            int lastSlashIndex = urlString.lastIndexOf("/");
            if(lastSlashIndex != -1)
                pdfFileName = urlString.substring(lastSlashIndex + 1);
            else
                pdfFileName = null;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(pdfFileName != null)
                        {
                            File imagesdir = new File(UBActivity.getDataDir(activity), "images/");
                            // Creates the images folder under the data directory if it is not
                            // there yet, so the FileOutputStream can be opened.
                            imagesdir.mkdirs();
                            File pdfFile = new File(imagesdir, pdfFileName);

                            // replace any earlier download
                            if (pdfFile.exists())
                                pdfFile.delete();

                            FileOutputStream fos = null;
                            try
                            {
                                fos = new FileOutputStream(pdfFile);

                                // make sure we successfully downloaded
                                if(HttpConn.readBinaryUrlToFileOrArray(fos, null, urlString,
                                        null, -1, false, null, null, null, null, null) > 0)
                                {
                                    // pass file name to postDownloadHandler
                                    Message downloadedMsg = new Message();
                                    downloadedMsg.obj = pdfFileName;
                                    postDownloadHandler.sendMessage(downloadedMsg);
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                // The stream is closed in finally. An IOException from close or
                                // from the download reaches the outer catch and is only logged.
                                if(fos != null)
                                    fos.close();
                            }
                        }
                    }
                    catch (IOException ioe)
                    {
                        Log.e("ub-pdf", "PDFActivity onCreate(), ioe: " + ioe);
                    }
                }
            }).start();
        }
    }
}
