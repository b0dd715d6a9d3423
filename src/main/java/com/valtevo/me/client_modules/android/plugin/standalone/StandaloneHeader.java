/*
 * Builds and drives an app header view inflated from layout resources: a title or picture, a row
 * of status icons, a loading indicator and two collapsible warning rows, one for no position
 * source and one for no server connection. Status changes arrive through receiveStatusUpdate,
 * which posts one reusable updater to the view's queue, so every icon is refreshed on the UI
 * thread from the controller's current status. Warnings are throttled by static reappear times
 * shared by all instances, and the compass icon is shown through a CallPostponer only after
 * calibration has been reported for a while. Callers pair onResume with onPause and call cleanUp
 * last; after that, queued work does nothing because of null checks.
 */
package com.valtevo.me.client_modules.android.plugin.standalone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.LoadingIconView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * a simple default header.
 */
public class StandaloneHeader implements IHeader, IPluginStatusListener,
        IPictureChangedListener
{
    /** showing again {@link #noPosSourceRow} should not happen before this time.     */
    protected static long noPosSourceReappear    = 0;
    /** showing again {@link #noConnectionRow} should not happen before this time.     */
    protected static long noConnectionReappear   = 0;
    /** showing again the{@link #compassIcon} compass warning should not happen before this time.     */
    protected static long compassCalibrationReappear = System.currentTimeMillis()+StandaloneHeader.FIRST_COMPASS_WARNING_DELAY;

    /** updates the icons without having to create objects again and again.         Use {@link #post(Runnable)} to execute it.*/
    private Runnable updater = new Runnable()
    {
        // fakePosIcon doubles as a liveness flag: cleanUp sets it to null, so an updater still
        // queued after cleanup does nothing.
        public void run()
        {
            if (fakePosIcon!=null)
            {
                // The status is read again here instead of taken from receiveStatusUpdate's
                // argument, so a queued run always shows the newest state.
                IPluginStatus newStatus = PushPluginController.instance()
                        .getCurrentStatus();

                //Update warning about data availability
                if (System.currentTimeMillis()>noConnectionReappear
                        && !newStatus.isDataConnectionAvailable())
                {
                    // The row stays hidden until the user's dismissal time has passed, even while
                    // the connection is still missing.
                    noConnectionRowContainer.appear();
                }
                else noConnectionRowContainer.hide();

                //Update the fakePosIcon
                fakePosIcon.setImageResource(
                        ResourceTranslator.getDrawableId(
                                newStatus.isManuallyPositioning()?
                                        "aq_fakepos_on":"aq_fakepos_off"));

                //Update the positioning-active icon
                positioningIcon.setVisibility(newStatus.getPositionAvailable()?
                        View.INVISIBLE:View.VISIBLE);

                //Update the server-connection icon
                if (!newStatus.getConnected() && !newStatus.isSynching())
                {
                    // Not connected and not synching shows the connecting image, and synching
                    // shows the synching image whatever the connection state. Connected and idle
                    // hides the icon but keeps its space (INVISIBLE).
                    connectionIcon.setImageResource(ResourceTranslator.
                            getDrawableId("aq_status_connecting"));
                    connectionIcon.setVisibility(View.VISIBLE);
                }
                else if (newStatus.isSynching())
                {
                    connectionIcon.setImageResource(ResourceTranslator.
                            getDrawableId("aq_status_synching"));
                    connectionIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    connectionIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    //Icons
    /** showing the warning about a compass.     */
    private ImageView compassIcon;
    /** shows the picture requested by {@link #showImage(String)}. */
    private ImageView headerIcon;
    /** showing the current connection status (disconnected/synching).    */
    private ImageView connectionIcon;
    /** spacer for the {@link #loadingIcon}     */
    private FrameLayout loadingIconSpacer;
    /** row for all the warning-rows (currently {@link #noPosSourceRow} and {@link #noConnectionRow}).     */
    private LinearLayout warningRowSpacer;

    //Containers:
    /** spacer for the {@link #noPosSourceRow}.     */
    private HideRow noPosSourceRowContainer;
    /**
     * Wraps noConnectionRow so it can be collapsed and expanded; the updater shows or hides it,
     * and the row's own hide arrow collapses it.
     */
    private HideRow noConnectionRowContainer;

    //Rows
    /** row that informs that no GPS/network is available.     */
    private FrameLayout noPosSourceRow;
    /** row that informs that no connection is available.     */
    private FrameLayout noConnectionRow;

    /** the delayer for showing up the compass warning.*/
    private CallPostponer compassPostponer;

    /** time to wait before making the compass warning appear again*/
    private static final int COMPASS_WARNING_DELAY = 20000;
    /** time to wait before making the compass warning appear for the first time*/
    private static final long FIRST_COMPASS_WARNING_DELAY = 30000;
    /** time to wait before making any warnings appear again*/
    private static final long REAPPEAR_DELAY = 120000;
    /** time to wait before making the compass warning appear again after it is hidden*/
    private static final long COMPASS_REAPPEAR_DELAY = 180000;

    /** the view of the header.     */
    private RelativeLayout headerView;

    /** the icon that shows whether the position is set manually.     */
    private ImageView fakePosIcon;

    /** icon that shows that there is a positioning operation active.     */
    private ImageView positioningIcon;

    /** shows an animated image while pushes/messages are loading.      */
    private LoadingIconView loadingIcon;

    /** the URL of the requested picture.     */
    private String requestedPicUrl;

    /**
     * creates a standard header.
     * @param context the UI-thread's context, to create views.
     */
    public StandaloneHeader (Context context)
    {
        // The context must be an Activity, since its layout inflater is used; inflating with a
        // null parent leaves the layout params to whichever container later receives the view.
        headerView = (RelativeLayout)((Activity)context)
                .getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_header"), null);

        //Add the warning-icons
        fakePosIcon = (ImageView) headerView.findViewById(ResourceTranslator.getWidgetId("fake_pos_icon"));
        positioningIcon = (ImageView)headerView.findViewById(ResourceTranslator.getWidgetId("icon_position"));
        connectionIcon = (ImageView)headerView.findViewById(ResourceTranslator.getWidgetId("icon_connection"));
        compassIcon= (ImageView)headerView.findViewById(ResourceTranslator.getWidgetId("icon_compass"));
        headerIcon= (ImageView)headerView.findViewById(ResourceTranslator.getWidgetId("header_icon"));

        //add the loading icon
        loadingIcon = new LoadingIconView(context);
        // Starts inactive; showLoading and showLoadingDone toggle it together with its spacer.
        loadingIcon.setActive(false);

        loadingIconSpacer = (FrameLayout)headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
        loadingIconSpacer.addView(loadingIcon);

        warningRowSpacer = (LinearLayout)headerView.findViewById(ResourceTranslator.getWidgetId("header_warn_rows"));

        //create the noPosSourceRow
        noPosSourceRow = (FrameLayout)((Activity)context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_warning_row"), null);
        // Both warning rows inflate the same aq_warning_row layout and so share the
        // btn_pos_sources, hide and message widget ids; only the listeners and texts differ.
        noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener
                (new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openLocationSettingsScreen();
                    }
                });
        noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setBackgroundResource(android.R.drawable.btn_default_small);

        ImageView hide = (ImageView)noPosSourceRow.findViewById(ResourceTranslator.getWidgetId("hide"));
        hide.setImageResource(android.R.drawable.arrow_up_float);
        // Dismissing sets the static noPosSourceReappear, so updatePositionRow and setMsgTitle
        // keep the row hidden for 120000 ms in every header instance.
        hide.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //set the reappear-datetime
                noPosSourceReappear = System.currentTimeMillis()+REAPPEAR_DELAY;
                //hide the row
                noPosSourceRowContainer.hide();
            }
        });

        // Assigned after the hide listener above that uses it; this works because the listener
        // only runs on a later click.
        noPosSourceRowContainer = new HideRow(context);
        noPosSourceRowContainer.setContentView(noPosSourceRow);

        // Full width and content height, stacked in the warning column in creation order: the
        // position row sits above the connection row.
        warningRowSpacer.addView(noPosSourceRowContainer,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        //End: noPosSourceRow

        //create the noConnectionRow
        noConnectionRow = (FrameLayout)((Activity)context).getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_warning_row"), null);
        // Same button id as the position row, but here it opens the wireless settings and its
        // label is replaced by the settings string.
        noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setOnClickListener
                (new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        openConnectionSettingsScreen();
                    }
                });
        ((Button)noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources"))).setText(
                ResourceTranslator.getString(ValtevoApplication.getAppContext(), "settings"));

        noConnectionRow.findViewById(ResourceTranslator.getWidgetId("btn_pos_sources")).setBackgroundResource(android.R.drawable.btn_default_small);

        ImageView connectionHide = (ImageView)noConnectionRow.findViewById(ResourceTranslator.getWidgetId("hide"));
        connectionHide.setImageResource(android.R.drawable.arrow_up_float);
        connectionHide.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                //set the reappear-datetime
                compassPostponer.cancel();
                // Twice REAPPEAR_DELAY, so a dismissed connection warning stays away for 240000
                // ms; the updater checks this on every status update.
                noConnectionReappear = System.currentTimeMillis()+REAPPEAR_DELAY*2;
                //hide the row
                noConnectionRowContainer.hide();
            }
        });

        TextView noServerMsg = (TextView)noConnectionRow.findViewById(ResourceTranslator.getWidgetId("message"));
        noServerMsg.setText(context.getString(ResourceTranslator.getStringId("could_not_connect_to_server")));

        noConnectionRowContainer = new HideRow(context);
        noConnectionRowContainer.setContentView(noConnectionRow);

        warningRowSpacer.addView(noConnectionRowContainer,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        //End: noConnectionRow

        //Make the compass icon show only after a certain time of availability
        compassPostponer = new CallPostponer(new Handler(), new Runnable()
        {
            // Runs through the Handler created in the constructor, which binds to the constructing
            // thread's looper, so the icon change happens on that thread after
            // COMPASS_WARNING_DELAY (20000 ms).
            public void run()
            {
                if (compassIcon!=null)
                {
                    compassIcon.setVisibility(View.VISIBLE);
                }
            }
        }, COMPASS_WARNING_DELAY);

        //add the compassIcon's click listener
        setStatusIconClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The whole status row is the click target, so the calibration dialog opens only
                // while the compass warning icon is actually visible.
                if (compassIcon!=null&& compassIcon.getVisibility()==View.VISIBLE)
                {
                    //show the compass dialog if needed
                    openCompassCalibration();
                }
            }
        });

        //Show the app name by default
        showTitleSynch(ValtevoApplication.getAppName());
    }

    /**
     * Overridable hook that uses the hosting Activity's managed-dialog mechanism, so that Activity
     * must create the dialog for this id.
     */
    protected void openCompassCalibration()
    {
        ((Activity)headerView.getContext()).showDialog(ValtevoActivity.DIALOG_ID_COMPASS_CALIBRATION);
    }


    /**
     * Overridable hook behind the connection row's button; opens the system wireless settings from
     * the header's context.
     */
    protected void openConnectionSettingsScreen()
    {
        headerView.getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Overridable hook behind the position row's button; opens the system location-source
     * settings.
     */
    protected void openLocationSettingsScreen()
    {
        headerView.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** returns the header's view.     */
    public View getView()
    {        return headerView;    }

    /** hides a certain buttons.     */
    public void hideButton(byte id)
    {
        // Only id 2 is handled; any other id changes nothing.
        switch(id)
        {
        case BUTTON_SET_USER_POSITION:
            LinearLayout iconRow = (LinearLayout)headerView.findViewById(ResourceTranslator.getWidgetId("btn_fake_pos"));

            // Hides the children with INVISIBLE rather than the row itself, so the row keeps its
            // place and the header layout does not shift.
            for (int i=iconRow.getChildCount()-1;i>=0;--i)
            {
                iconRow.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            // Clicks are disabled as well, because the row itself stays visible and would
            // otherwise still react to taps.
            iconRow.setClickable(false);
            break;
        default: break;
        }
    }

    /** shows a certain button. Return true if it could be added.     */
    public boolean showButton(byte id, View.OnClickListener listener)
    {
        // Only id 2 returns true; ids 4 and 5 configure the favorite button and then reach the
        // final false, and unknown ids change nothing.
        switch(id)
        {
        case BUTTON_SET_USER_POSITION:
            LinearLayout iconRow = (LinearLayout)headerView.findViewById(
                    ResourceTranslator.getWidgetId("btn_fake_pos"));
            // The row itself is made visible too, whereas hideButton only hides its children.
            iconRow.setVisibility(View.VISIBLE);

            for (int i=iconRow.getChildCount()-1;i>=0;--i)
            {
                iconRow.getChildAt(i).setVisibility(View.VISIBLE);
            }
            iconRow.setClickable(true);
            iconRow.setOnClickListener(listener);
            return true;
        // Removes the btn_fake_pos row and fake_icon_row with GONE, freeing their space, and shows
        // btn_favorite with the unset image; case 5 does the same with the set image.
        case BUTTON_SET_FAVORITE:
            headerView.findViewById(ResourceTranslator.
                    getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
            headerView.findViewById(ResourceTranslator.
                    getWidgetId("fake_icon_row")).setVisibility(View.GONE);

            LinearLayout favoriteBtn = (LinearLayout)headerView.findViewById
                (ResourceTranslator.getWidgetId("btn_favorite"));
            favoriteBtn.setVisibility(View.VISIBLE);

            ((ImageView)favoriteBtn.findViewById(ResourceTranslator.
                    getWidgetId("icon"))).setImageResource(ResourceTranslator.
                            getDrawableId("aq_favorite_btn"));
            favoriteBtn.setOnClickListener(listener);
            break;
        case BUTTON_UNSET_FAVORITE:
            headerView.findViewById(ResourceTranslator.
                    getWidgetId("btn_fake_pos")).setVisibility(View.GONE);
            headerView.findViewById(ResourceTranslator.
                    getWidgetId("fake_icon_row")).setVisibility(View.GONE);

            LinearLayout favoriteBtnRemove = (LinearLayout)headerView.findViewById
                (ResourceTranslator.getWidgetId("btn_favorite"));
            favoriteBtnRemove.setVisibility(View.VISIBLE);

            ((ImageView)favoriteBtnRemove.findViewById(ResourceTranslator.
                    getWidgetId("icon"))).setImageResource(ResourceTranslator.
                            getDrawableId("aq_favorite_btn_set"));
            favoriteBtnRemove.setOnClickListener(listener);
            break;
        default: break;
        }
        return false;
    }

    /** shows that messages are loading.     */
    public boolean showLoading()
    {
        // Posted so it may be called from any thread; the spacer is looked up again by id rather
        // than taken from loadingIconSpacer.
        post(new Runnable()
        {
            public void run()
            {
                if (headerView == null) return; // cleaned up after the post
                View v = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
                //activate the loading icon
                loadingIcon.setActive(true);
                v.setVisibility(View.VISIBLE);
            }
        });
        // Always true, even when post drops the work because cleanUp already ran.
        return true;
    }

    private void post(Runnable runnable)
    {
        // Reads the field once into a local so the null check and the post use the same reference;
        // after cleanUp the runnable is silently dropped.
        RelativeLayout r = headerView;
        if (r!=null) r.post(runnable);
    }

    /** shows that message loading has finished.     */
    public void showLoadingDone()
    {
        post(new Runnable()
        {
            public void run()
            {
                if (headerView == null) return; // cleaned up after the post
                View v = headerView.findViewById(ResourceTranslator.getWidgetId("loading_icon_spacer"));
                //deactivate the loading icon
                loadingIcon.setActive(false);
                // GONE removes the spacer's space, and showLoading restores it with VISIBLE.
                v.setVisibility(View.GONE);
            }
        });
    }

    /**
     * sets the listener activated by clicking on the status area of the
     * header.
     */
    public void setStatusIconClickListener(View.OnClickListener l)
    {
        // A view holds only one click listener, so this replaces the constructor's listener that
        // opens compass calibration.
        headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setOnClickListener(l);
    }

    /**
     * it registers the ipluginstatuslisteners
     */
    public void onResume()
    {
        // Registers first and then pushes the current status once, so the icons are correct
        // without waiting for the next change.
        PushPluginController.instance().addPluginStatusListener(this);
        receiveStatusUpdate(
                PushPluginController.instance().getCurrentStatus());
        //show noPosSource-Row if there are no postion source available
        updatePositionRow();
    }

    /**
     * Shows the position warning when both entries of the available-source array are false and the
     * dismissal time has passed; otherwise collapses it.
     */
    private void updatePositionRow ()
    {
        boolean[] posSources = Utilities.getAvailablePositionSources(headerView.getContext());

        if (System.currentTimeMillis()>noPosSourceReappear
                && !posSources[0] && !posSources[1])
        {
            //Change text of the warning (as it is shared between GPS-fail and invalid position)
            TextView tv = (TextView)noPosSourceRow.findViewById(
                    ResourceTranslator.getWidgetId("message"));
            // setText with an int takes a string resource id, so the text comes from resources;
            // this also resets any custom text set by setMsgTitle.
            tv.setText(ResourceTranslator.getStringId("cannot_access_your_location"));

            noPosSourceRowContainer.appear();
            noPosSourceRowContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            noPosSourceRowContainer.hide();
        }
    }

    /**
     * sets a custom message in the position warning row and shows it, if no
     * position source is available.
     * @param sResource name of the string resource.
     */
    public void setMsgTitle (String sResource)
    {
        // Same check as updatePositionRow but with a caller-chosen string resource name; when the
        // check fails, the row is left as it is rather than hidden.
        boolean[] posSources = Utilities.getAvailablePositionSources(headerView.getContext());

        if (System.currentTimeMillis()>noPosSourceReappear
                && !posSources[0] && !posSources[1])
        {
            //Change text of the warning (as it is shared between GPS-fail and invalid position)
            TextView tv = (TextView)noPosSourceRow.findViewById(
                    ResourceTranslator.getWidgetId("message"));
            tv.setText(ResourceTranslator.getStringId(sResource));

            noPosSourceRowContainer.appear();
            noPosSourceRowContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * unregisters the status listener.
     */
    public void onPause()
    {
        // Only unregisters; the views are kept, so onResume can register again.
        PushPluginController.instance().removePluginStatusListener(this);
    }

    /**
     * Unregisters from status and picture updates and drops view references; post and the
     * updater's fakePosIcon check then make later calls do nothing.
     */
    public void cleanUp()
    {
        PushPluginController.instance().removePluginStatusListener(this);

        // requestedPicUrl is only set by showImage, so without an image request there is no
        // picture listener to remove.
        if (requestedPicUrl!=null)
            PushPluginController.instance().getPictureController().
                    getPicture(requestedPicUrl).removePictureChangedListener(this);

        connectionIcon = null;
        fakePosIcon = null;
        headerView = null;
        loadingIcon = null;
        loadingIconSpacer = null;
        positioningIcon = null;
        noPosSourceRow = null;
        noPosSourceRowContainer = null;
        noConnectionRow = null;
        noConnectionRowContainer = null;
        warningRowSpacer = null;
    }

    /** shows the titletext of a service.             */
    public boolean showService(IService activeService)
    {
        // A null service shows an empty title rather than the app name.
        return showTitle((activeService == null
                ? ""
                        : activeService.getName()));
    }

    /** shows the titletext.     */
    public boolean showTitle (String nuText)
    {
        // Compares with the main looper's thread: on the UI thread the title is set at once, and
        // on any other thread it is queued on the header view.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            showTitleSynch(nuText);
        }
        else
        {
            post(new TitleSetter(nuText));
        }
        // Always true, including when the post is dropped after cleanUp.
        return true;
    }

    /** may only be called in the UI-thread.     */
    private void showTitleSynch (String nuText)
    {
        //hide logo and show name
        View logo = headerView.findViewById(ResourceTranslator.getWidgetId("logo"));
        // GONE on the logo frees its space for the text view.
        logo.setVisibility(View.GONE);

        TextView txtView = (TextView)headerView.findViewById(ResourceTranslator.getWidgetId("text"));
        txtView.setVisibility(View.VISIBLE);
        txtView.setText(nuText);
    }

    /**
     * Carries the title text into the posted run, so the text is fixed at the moment another
     * thread requests it.
     */
    private class TitleSetter implements Runnable
    {
        private final String nuText;
        public TitleSetter (String nuText)
        {
            this.nuText = nuText;
        }
        public void run()
        {
            if (headerView != null) showTitleSynch(nuText); // not once cleaned up after the post
        }
    }

    /**
     * The argument is ignored: the updater rereads the controller's current status when it runs,
     * and the same Runnable instance is posted each time.
     */
    public void receiveStatusUpdate (IPluginStatus newStatus)
    {
        post(updater);
    }

    public void compassNeedsCalibration (boolean actually)
    {
        // Nothing happens when the compass option is off or compassIcon is null.
        if (compassIcon!=null && PluginOptions.ENABLE_COMPASS)
        {
            // A true report before compassCalibrationReappear is ignored. Otherwise activate
            // starts the 20000 ms wait, and repeated true reports do not restart it.
            if (System.currentTimeMillis()>compassCalibrationReappear
                    && actually)
            {
                compassPostponer.activate();
            }
            else if (!actually)
            {
                // A false report cancels any pending display and hides the icon at once, so the
                // warning needs a fresh full delay to return.
                compassPostponer.cancel();
                compassIcon.setVisibility(View.GONE);
            }
        }
    }

    /** hides the compass warning temporarily.     */
    public void hideCompassWarning()
    {
        //re-wait for the necessity of warning
        compassCalibrationReappear = System.currentTimeMillis() + COMPASS_REAPPEAR_DELAY;

        // compassCalibrationReappear is static, so the 180000 ms pause set above also applies to
        // other header instances.
        if (compassIcon!=null)
        {
            compassPostponer.cancel();
            compassIcon.setVisibility(View.GONE);
        }
    }

    public void showImage(String picUrl)
    {
        if (picUrl!=null)
        {
            // Stored so that pictureChanged and cleanUp can look up this picture; a later
            // showImage replaces it and stops listening to the earlier one.
            if (requestedPicUrl!=null)
                PushPluginController.instance().getPictureController().
                        getPicture(requestedPicUrl).removePictureChangedListener(this);
            requestedPicUrl = picUrl;
            // The picture takes the status row's place; INVISIBLE keeps the row's space.
            headerView.findViewById(ResourceTranslator.getWidgetId("status_row")).setVisibility(View.INVISIBLE);
            headerIcon.setVisibility(View.VISIBLE);
            // Passing this registers the header as change listener. If the picture has already
            // finished loading, pictureChanged is called directly so it appears without waiting
            // for a notification.
            ILoadedPicture p = PushPluginController.instance()
                    .getPictureController().getPicture(picUrl, this);
            if (p.hasFinishedLoading()) pictureChanged(p);
        }
    }

    public void pictureChanged(ILoadedPicture picture)
    {
        // The argument is ignored: the run looks up requestedPicUrl again, so only the most
        // recently requested picture is shown, and the image is set on the UI thread.
        post(new Runnable()
        {
            public void run()
            {
                if (headerView == null) return; // cleaned up after the post: listen no more
                ILoadedPicture p = PushPluginController.instance()
                        .getPictureController().getPicture(requestedPicUrl, StandaloneHeader.this);
                if (p.hasFinishedLoading())
                {
                    Bitmap bmp = (Bitmap)p.picture();
                    if (bmp!=null)
                    {
                        // The listener is removed only once a non-null bitmap is set, so a
                        // finished load without a bitmap keeps the header listening.
                        p.removePictureChangedListener(StandaloneHeader.this);
                        headerIcon.setImageBitmap(bmp);
                    }
                }
            }
        });
    }
}
