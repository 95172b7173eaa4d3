/*
 * Builds a profile and settings screen as a vertical RecyclerView whose rows come entirely from
 * the ListItem enum. Each constant's position is its row position, its name picks the row type,
 * and the text after its first underscore becomes the row label. onCreateView first loads the
 * version, base URL, platform and customer key into fields, then builds the list. ItemViewHolder's
 * click handler later reads those fields to open web dialogs or hand off to shared drawer actions,
 * so reordering or adding enum constants changes the screen directly.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;

public class MedlProfileFrag extends Fragment {

    /**
     * These four fields are filled in onCreateView and read only by ItemViewHolder.onClick, so a
     * click works only after onCreateView has run.
     */
    private String baseURL;
    /**
     * Composed as creator id, platform and version name joined by underscores; for example creator
     * "C", platform "P" and version "2.1" give "C_P_2.1".
     */
    private String appIdStr;
    private String platform;
    private String customerKey;

    /**
     * Declaration order is display order, since the adapter indexes values() by row position.
     * top_banner becomes view type 3, verck type 2, names starting with "hdr_" type 1, and every
     * other name type 0. A label is the text after the first underscore with the remaining
     * underscores turned to spaces, so item_Rate_this_App shows "Rate this App" and
     * hdr_APPLICATION_SUPPORT shows "APPLICATION SUPPORT".
     */
    private enum ListItem {
        top_banner,
        hdr_APPLICATION_SUPPORT,
        item_Your_Account,
        item_Your_Institution,
        item_Your_Interests,
        item_Get_Support,
        item_Give_Feedback,
        item_Rate_this_App,
        item_Sign_Out,
        hdr_UNBOUND_MEDICINE,
        item_View_All_Unbound_Apps,
        item_Learn_About_Us,
        /**
         * The last row shows the build string and customer key; its name holds no underscore, but
         * its label is never used.
         */
        verck
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity is dereferenced right below, so this assumes the fragment is attached when
        // its view is created.
        final Activity srcActivity = getActivity();

        String versionStr;
        // If the package lookup fails, "NA" stands in for the version name so appIdStr can still
        // be built.
        try {
            PackageInfo pInfo = srcActivity.getPackageManager().getPackageInfo(
                    srcActivity.getPackageName(), 0);
            versionStr = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionStr = "NA";
        }
        final PropsLoader props = PropsLoader.getProperties(srcActivity);
        baseURL = props.getBaseUrl(srcActivity);
        platform = UBActivity.getPlatform(srcActivity);
        // Must run after versionStr and platform are set, because it joins them.
        appIdStr = PropsLoader.getCreatorId(srcActivity) + "_" + platform + "_" + versionStr;
        customerKey = props.getCustomerKey();


        final ViewGroup rlMainRv = (ViewGroup) srcActivity.getLayoutInflater().inflate(
                R.layout.medl_profile_frag, null);

        RecyclerView mRecyclerView = rlMainRv.findViewById(R.id.rv);
        // The row count is fixed by the enum, so adapter changes never resize the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(srcActivity);
        (mRecyclerView).setLayoutManager(mLayoutManager);

        // The adapter takes no data; it reads rows straight from ListItem.
        RecyclerView.Adapter mAdapter = new ProfileItemsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        return rlMainRv;
    }

    private class ProfileItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ProfileItemsAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // Position equals enum ordinal; getItemCount bounds positions to the enum's length, so
            // the index stays in range.
            ListItem lItem = ListItem.values()[position];
            if (lItem == ListItem.top_banner) {
                return 3;
            } else {
                if (lItem == ListItem.verck) {
                    return 2;
                }
                // Any name without the "hdr_" prefix, meaning each item_ constant, falls to type
                // 0.
                return (lItem.name().startsWith("hdr_") ? 1 : 0);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            RecyclerView.ViewHolder theHolder = null;
            // The case values must match the numbers getItemViewType returns; theHolder stays null
            // for any other type, but only 0 to 3 are produced.
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            RelativeLayout viewRL;
            switch (viewType) {
                case 0:
                    // The row is inflated against the parent for its layout params but not
                    // attached, since RecyclerView attaches it itself.
                    viewRL = (RelativeLayout) inflater.inflate(R.layout.medl_profile_list_item_rl,
                            viewGroup, false);
                    theHolder = new ItemViewHolder(viewRL);
                    break;

                case 1:
                    viewRL = (RelativeLayout) inflater.inflate(R.layout.medl_profile_list_header_rl,
                            viewGroup, false);
                    theHolder = new HeaderViewHolder(viewRL);
                    break;

                case 2:
                    viewRL = (RelativeLayout) inflater.inflate(R.layout.medl_profile_list_verck_rl,
                            viewGroup, false);
                    theHolder = new VerckViewHolder(viewRL);
                    break;

                case 3:
                    viewRL = (RelativeLayout) inflater.inflate(R.layout.medl_profile_list_top_banner_rl,
                            viewGroup, false);
                    theHolder = new TopBannerHolder(viewRL);
                    break;
            }
            return theHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPos) {
            // Example: item_Your_Account has its first underscore at index 4, so substring gives
            // "Your_Account" and replace gives "Your Account".
            ListItem lItem = ListItem.values()[listPos];
            String lItemStr = lItem.name();
            int uscorIx = lItemStr.indexOf('_');
            final String itemTxt = lItemStr.substring(uscorIx+1).replace("_"," ");
            // The view type is recomputed from the position, so each cast matches the holder
            // onCreateViewHolder built for the same type.
            if (getItemViewType(listPos) == 0) {
                final ItemViewHolder aHolder = (ItemViewHolder) holder;

                // Only item_ constants reach this switch, and each has a case, so the default of
                // -1 is not hit with the current enum.
                int imgResId;
                switch (lItem) {
                    case item_Your_Account:
                        imgResId = R.drawable.ic_profile_account;
                        break;
                    case item_Your_Institution:
                        imgResId = R.drawable.ic_profile_institution;
                        break;
                    case item_Your_Interests:
                        imgResId = R.drawable.ic_profile_interests;
                        break;
                    case item_View_All_Unbound_Apps:
                        imgResId = R.drawable.ic_profile_unbound_apps;
                        break;
                    case item_Get_Support:
                        imgResId = R.drawable.ic_profile_support;
                        break;
                    case item_Give_Feedback:
                        imgResId = R.drawable.ic_profile_give_feedback;
                        break;
                    case item_Rate_this_App:
                        imgResId = R.drawable.ic_profile_rate_this_app;
                        break;
                    case item_Learn_About_Us:
                        imgResId = R.drawable.ic_profile_swoosh;
                        break;
                    case item_Sign_Out:
                        imgResId = R.drawable.ic_profile_sign_out;
                        break;
                    default:
                        imgResId = -1;
                        break;
                }
                // The enum constant is stored on the holder so a later click knows which action to
                // run, even after the holder is recycled for another row.
                aHolder.setIconAndText(imgResId, itemTxt, lItem);

           } else {
                if (getItemViewType(listPos) == 1) {
                    final HeaderViewHolder aHolder = (HeaderViewHolder) holder;
                    aHolder.setText(itemTxt);

                } else {
                    // The top banner needs no binding, so only the verck row is handled here.
                    if (getItemViewType(listPos) == 2) {
                        final VerckViewHolder aHolder = (VerckViewHolder) holder;
                        aHolder.setText();
                    }
                    // nothing to bind for the top banner item
                }
            }
        }
        // Return the size of your list (invoked by the layout manager)
        @Override
        public int getItemCount() {return ListItem.values().length;}

        // Provide a reference to the views for each menu item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        private class TopBannerHolder extends RecyclerView.ViewHolder {

            /**
             * The banner's layout is static, so this holder only wraps the view.
             */
            public TopBannerHolder(RelativeLayout itemView) {
                super(itemView);
            }
        }

        private class VerckViewHolder extends RecyclerView.ViewHolder {

            private TextView tv;

            public VerckViewHolder(RelativeLayout itemView) {
                super(itemView);
                this.tv = itemView.findViewById(R.id.tv);
            }

            /**
             * Reads the build string and customer key from the context at bind time rather than
             * from the fragment fields; the output looks like "ver <build>,  <key>", with two
             * spaces after the comma.
             */
            public void setText() {
                final Context ctx = MedlProfileFrag.this.getContext();
                final String ver = UBActivity.getDisplayBuildString(ctx);
                final String cust = PropsLoader.getProperties(ctx).getCustomerKey();
                final String resultText = "ver " + ver + ",  " + cust;
                this.tv.setText(resultText);
            }
        }

        /**
         * The whole row is the click target; onClick dispatches on listItem, which setIconAndText
         * assigns on each bind.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private ImageView iv;
            private TextView tv;
            private ListItem listItem;

            public ItemViewHolder(RelativeLayout itemView) {
                super(itemView);

                this.iv = itemView.findViewById(R.id.iv);
                this.tv = itemView.findViewById(R.id.tv);

                itemView.setOnClickListener(this);

            }

            public void setIconAndText(int imgResId, String text, ListItem lItem) {
                // The drawable is looked up through the fragment's resources with no theme.
                iv.setImageDrawable(ResourcesCompat.getDrawable
                        (MedlProfileFrag.this.getResources(),imgResId,null));
                tv.setText(text);
                this.listItem = lItem;
            }
            @Override
            public void onClick(View v) {
                /* Execute each item's corresponding request from the same method here. */
                final UBActivity act = (UBActivity) getActivity();
                // Casts assume the host activity is a UBActivity and its application a UBAndroid.
                final UBAndroid app = ((UBAndroid) act.getApplication());

                // Headers, banner and verck rows never get an ItemViewHolder, so only item_
                // constants need cases. The account, institution and interests rows open web
                // dialogs on servlet paths under baseURL. Sign out shows a delete-content dialog,
                // and the rest pass a drawer type plus the cached fields to
                // performGeneralAppDrawerTasks.
                switch (listItem) {
                    case item_Your_Account:
                        // The path ends with '?' before appendUnboundParams adds its parameters.
                        final String acctURL = UBActivity.appendUnboundParams(act,
                                baseURL + UBActivity.getMainServletName() + "/account?");
                        UBActivity.showWebDialog(act, acctURL,null,true,null,false,
                                true, null);
                        break;

                    case item_Your_Institution:
                        final String instsURL = UBActivity.appendUnboundParams(act,
                                baseURL + UBActivity.getMainServletName() + "/select-insts?");
                        UBActivity.showWebDialog(act, instsURL,null,true,null,false,
                                true, null);
                        break;

                    case item_Your_Interests:
                        final String topicsURL = UBActivity.appendUnboundParams(act,
                                baseURL + UBActivity.getMainServletName() + "/select-topics?");
                        final String yourInterests =
                                act.getString(R.string.settings_title_your_interests);
                        // Interests is the only web dialog here given a title string; the other
                        // two pass null in that slot.
                        UBActivity.showWebDialog(act, topicsURL,null,true,yourInterests,
                                false,true, null);
                        break;

                    case item_Get_Support:
                        // Support, feedback, rating, apps list and about rows all share this call
                        // and differ only in the drawer type.
                        UBActivity.performGeneralAppDrawerTasks(app,act,NavDrawerItem.DrawerType.GET_SUPPORT,
                                baseURL,appIdStr,platform,customerKey,null);
                        break;

                    case item_Give_Feedback:
                        UBActivity.performGeneralAppDrawerTasks(app,act,NavDrawerItem.DrawerType.GIVE_FEEDBACK,
                                baseURL,appIdStr,platform,customerKey,null);
                        break;

                    case item_Rate_this_App:
                        UBActivity.performGeneralAppDrawerTasks(app,act,NavDrawerItem.DrawerType.RATE_THIS_APP,
                                baseURL,appIdStr,platform,customerKey,null);
                        break;

                    case item_Sign_Out:
                        // Sign out does not act at once; it shows a dialog first.
                        UBActivity.showDeleteContentDialog(act);
                        break;

                    case item_View_All_Unbound_Apps:
                        UBActivity.performGeneralAppDrawerTasks(app,act,NavDrawerItem.DrawerType.UNBOUND_APPS,
                                baseURL,appIdStr,platform,customerKey,null);
                        break;

                    case item_Learn_About_Us:
                        UBActivity.performGeneralAppDrawerTasks(app,act,NavDrawerItem.DrawerType.ABOUT_US,
                                baseURL,appIdStr,platform,customerKey,null);
                        break;
                }
            }
        }
        /**
         * Section headers only show their derived label text and take no clicks.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView tv;

            public HeaderViewHolder(RelativeLayout itemView) {
                super(itemView);
                this.tv = itemView.findViewById(R.id.tv);
            }

            /**
             * The text arrives already derived from the hdr_ constant's name, such as "APPLICATION
             * SUPPORT".
             */
            public void setText(String text) {
                this.tv.setText(text);
            }
        }
    }
}
