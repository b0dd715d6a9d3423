/*
 * Drives a modal start-up dialog that stays up until the application has a position and the plugin
 * status no longer asks it to wait. The owning activity creates it with a cancel callback.
 * onCreate builds the views and wires the cancel and CellID buttons. onStart registers the dialog
 * as a plugin status listener and starts a spinning busy icon, and onStop unregisters it. Each
 * status update first fills in a last known location if none is set, then maps the status error
 * bits and the location provider state onto one shared error row, then updates the activity text
 * or dismisses the dialog.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;

/** Dialog shown on the first start of the application while the initial position is being retrieved.
 *
 * The dialog provides means to enable CellID translated positioning and shows errors reported
 * by the plugin status.
 */
public class FirstStartDialog extends Dialog implements IPluginStatusListener {
    /** Text displaying current activity. */
    private TextView activityText;
    /** Busy icon to display activity. */
    private ImageView busyIcon;

    /** Error container. */
    private LinearLayout errorRow;

    /** Whether the dialog was cancelled. */
    private boolean canceled = false;
    /** Cancel listener. */
    private View.OnClickListener cancelListener;
    /** Owner context. To launch settings activity. */
    private Context ownerContext;

    /** Create a new dialog.
     *
     * @param context Owner activity.
     * @param cancelListener The cancel listener. Called when the user cancels the operation.
     */
    public FirstStartDialog(Activity context, View.OnClickListener cancelListener) {
        // The activity is stored both as owner activity and as ownerContext, which every error-row
        // button uses to launch a system settings screen.
        super(context);
        this.cancelListener = cancelListener;
        setOwnerActivity(context);
        // Title removal must be requested before onCreate calls setContentView, because Android
        // rejects window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ownerContext = context;
    }

    /**
     * Builds the layout by resource name through ResourceTranslator, seeds the shared string
     * provider and attaches the button handlers. The views looked up here are cached in fields
     * that onStart, processStatus and receiveStatusUpdate dereference, so those depend on onCreate
     * having run first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceTranslator.getLayoutId("aq_first_start_dialog"));

        // we want to stay here until initialised
        setCancelable(false);
        // With setCancelable(false), back presses and outside touches do nothing. The cancel
        // button or a dismissal once a position is known are the only ways the dialog goes away.
        setCanceledOnTouchOutside(false);
        IStringProvider sp = StringProvider.instance();
        // Slots 14 and 16 of the shared string provider receive localized start-up texts. The
        // second is a format string filled with the application name, the same text
        // receiveStatusUpdate shows for the init_pre_dashboard busy key.
        sp.setString((short) 14,
                     ResourceTranslator.getString(ValtevoApplication.getAppContext(), "init_pre_position"));
        sp.setString((short) 16,
                     String.format(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "init_pre_dashboard"),
                                   ValtevoApplication.getAppName()));

        ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_title_text")))
                .setText(String.format(ResourceTranslator.getString(getContext(), "dialog_title_first_start"),
                                       ValtevoApplication.getAppName()));
        ((ImageView) findViewById(ResourceTranslator.getWidgetId("first_start_icon")))
                .setBackgroundResource(android.R.drawable.ic_dialog_info);
        busyIcon = (ImageView) findViewById(ResourceTranslator.getWidgetId("first_start_busy_icon"));
        activityText = (TextView) findViewById(ResourceTranslator.getWidgetId("first_start_activity_text"));
        // The activity line starts with the positioning text until a busy status replaces it.
        activityText.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "init_pre_position"));

        // hide the error row for now
        errorRow = (LinearLayout) findViewById(ResourceTranslator.getWidgetId("first_start_error_line"));
        // GONE rather than INVISIBLE, so the row takes no space. processStatus tests exactly this
        // visibility to decide whether a new error may be shown.
        errorRow.setVisibility(View.GONE);

        Button cancelButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_cancel"));
        cancelButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "menu_off"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the callback runs, so any status update processed
                // afterwards returns early in processStatus.
                canceled = true;
                if (cancelListener != null)
                    cancelListener.onClick(v);
            }
        });

        final Button cellidButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_cellid"));
        cellidButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "enable_cellid_location"));
        cellidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of enableCellIDLocation picks the branch. On success, the first start
                // is recorded and the button is disabled so it cannot be pressed twice. On
                // failure, the button is re-enabled for another try. Either way the error row is
                // filled in through a posted runnable.
                if (ValtevoApplication.enableCellIDLocation()) {
                    PushPluginController.instance().saveFirstStart();
                    cellidButton.setEnabled(false);

                    // point the user to the position source settings
                    errorRow.post(new Runnable() {
                        // Repoints the shared error button at the location source settings screen.
                        // setOnClickListener keeps a single listener, so any action left over from
                        // an earlier error is replaced.
                        @Override
                        public void run() {
                            ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text")))
                                    .setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "use_cellid_location"));
                            Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                            errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "manage_position_sources"));
                            errorSolveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ownerContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                            errorSolveButton.setVisibility(View.VISIBLE);
                            errorRow.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // allow for re-try
                    cellidButton.setEnabled(true);
                    // let user know that the CellID location could not be retrieved
                    errorRow.post(new Runnable() {
                        // Same row layout as the success case with only the message changed, so
                        // the user can still reach the location source settings after a failed
                        // CellID attempt.
                        @Override
                        public void run() {
                            ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text")))
                                    .setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "cellid_failed"));
                            Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                            errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "manage_position_sources"));
                            errorSolveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ownerContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
                            errorSolveButton.setVisibility(View.VISIBLE);
                            errorRow.setVisibility(View.VISIBLE);

                        }
                    });
                }
            }
        });
    }

    /**
     * Adding the listener here is paired with removing it in onStop, so the dialog only receives
     * status while it is started.
     */
    @Override
    protected void onStart() {
        /* listen for status updates while the dialog is shown */
        PushPluginController.instance().addPluginStatusListener(this);
        super.onStart();
        ValtevoApplication.resetCoreStrings();

        Drawable progressDrawable = ownerContext.getResources().getDrawable(
                                           ResourceTranslator.getDrawableId("aq_progress_icon"));
        busyIcon.setBackgroundDrawable(progressDrawable);
        // The pivot is half the drawable's intrinsic size in pixels. A 48 by 48 icon spins about
        // (24, 24), its centre when the view is drawn at the drawable's size.
        RotateAnimation rotAnimation = new RotateAnimation(0, 360, progressDrawable.getIntrinsicWidth() / 2, progressDrawable.getIntrinsicHeight() / 2);
        rotAnimation.setInterpolator(new LinearInterpolator());
        // A linear interpolator, 2000 ms per turn and INFINITE repeats give a steady 180 degrees
        // per second until onStop clears the animation.
        rotAnimation.setDuration(2000);
        rotAnimation.setRepeatCount(Animation.INFINITE);
        busyIcon.startAnimation(rotAnimation);

        // Reset on every start, so a dialog shown again after a cancel processes status updates
        // once more.
        canceled = false;

        // swallow the search key
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the search key so it has no effect over the dialog.
                // Every other key returns false and keeps its default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
    }

    /** Present the errors of a status in the dialog.
     *
     * @param status The status to present
     */
    synchronized private void processStatus(IPluginStatus status) {
        // After a cancel, no error-row changes are made. The method is synchronized on the dialog,
        // so concurrent status deliveries evaluate the branches one at a time. The view changes
        // themselves are queued to the UI thread through View.post.
        if (wasCanceled()) {
            return;
        }

        // Branch order sets priority: only the first matching bit among 0x10, 1, 2 and 4 is
        // handled, and only while the row is hidden, so an error already shown is not replaced by
        // this chain. For example, 0x11 with a hidden row shows server_overload and ignores bit 1.
        final byte errorCode = status.getErrorCode();
        // A zero code clears the row only when it is currently visible. Posting through busyIcon
        // reaches the same UI thread queue as errorRow.post.
        if ((errorCode == 0) && (errorRow.getVisibility() == View.VISIBLE)) {
            // no more errors, hide warning
            busyIcon.post(new Runnable() {
                @Override
                public void run() {
                    errorRow.setVisibility(View.GONE);
                }
            });
        } else if ((errorRow.getVisibility() != View.VISIBLE)
                   && ((errorCode & 0x10) != 0)) {
            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text")))
                            .setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "server_overload"));
                    ((Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"))).setVisibility(View.GONE);
                    // The overload message hides the action button, so no settings screen is
                    // offered for it.
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        } else if ((errorRow.getVisibility() != View.VISIBLE)
                   && ((errorCode & 1) != 0)) {
            // tell the user that no position is available and offer the position source settings
            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    String sMsg = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "cannot_access_your_location");
                    // When CellID location is enabled, the message switches to
                    // use_cellid_location. The button still opens the location source settings.
                    if (ValtevoApplication.getCellEnabled())
                        sMsg = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "use_cellid_location");
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"))).setText(sMsg);
                    Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "manage_position_sources"));
                    errorSolveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    errorSolveButton.setVisibility(View.VISIBLE);
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        }  else if ((errorRow.getVisibility() != View.VISIBLE)
                    && ((errorCode & 2) != 0)) {
            // This return leaves the whole method, so without a current location the bit 8
            // handling and the provider check below are also skipped for this update. For example,
            // 0x02 with no location changes nothing on screen.
            if (ValtevoApplication.getCurrentLocation() == null) {
                // skip HTTP errors until valid location available.
                return;
            }

            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"))).setText(
                            ResourceTranslator.getString(ValtevoApplication.getAppContext(), "error_possible_http_problem"));
                    Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "settings"));
                    errorSolveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
                    errorSolveButton.setVisibility(View.VISIBLE);
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        } else if ((errorRow.getVisibility() != View.VISIBLE)
                   && ((errorCode & 4) != 0)) {
            // Same early exit as for bit 2: the socket message only appears once a current
            // location exists.
            if (ValtevoApplication.getCurrentLocation() == null) {
                return;
            }
            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"))).setText(
                            ResourceTranslator.getString(ValtevoApplication.getAppContext(), "error_possible_socket_problem"));

                    Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "settings"));
                    errorSolveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
                    errorSolveButton.setVisibility(View.VISIBLE);
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        }

        // Bit 8 is tested outside the chain above and regardless of row visibility, so its
        // runnable can overwrite a message posted earlier in the same call. The text is read again
        // from the controller's current status when the runnable runs, not from the status passed
        // in.
        if (((errorCode & 8) != 0) && (status.getErrorMessage((byte) 8) != null)) {
            if (ValtevoApplication.getCurrentLocation() == null) {
                return;
            }
            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text")))
                            .setText(PushPluginController.instance().getCurrentStatus().getErrorMessage((byte) 8));
                    Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "check_connection_settings"));
                    errorSolveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    });
                    // The button is configured but then hidden, so only the message text is
                    // visible for this error.
                    errorSolveButton.setVisibility(View.GONE);
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        }

        // detect that either GPS or network provider is unavailable, allowing for modification of settings
        LocationManager lm = (LocationManager) ValtevoApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // This check ignores the row's visibility and runs whenever the method gets this far. If
        // GPS or the network provider is disabled, this runnable is posted last and its message is
        // what the row finally shows. For example, GPS off with network on still triggers it.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // inform user about the unavailable position sources
            errorRow.post(new Runnable() {
                @Override
                public void run() {
                    String sMsg = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "cannot_access_your_location");
                    if (ValtevoApplication.getCellEnabled())
                        sMsg = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "use_cellid_location");
                    ((TextView) findViewById(ResourceTranslator.getWidgetId("first_start_error_text"))).setText(sMsg);
                    Button errorSolveButton = (Button) findViewById(ResourceTranslator.getWidgetId("first_start_error_button"));
                    errorSolveButton.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "manage_position_sources"));
                    errorSolveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ownerContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    errorSolveButton.setVisibility(View.VISIBLE);
                    errorRow.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Called by the plugin controller for each status change while the dialog is registered. It
     * first tries to get a position quickly, then updates the error row, then acts on the busy
     * state.
     */
    @Override
    public void receiveStatusUpdate(IPluginStatus newStatus) {
        if (ValtevoApplication.getCurrentLocation() == null) {
            /* fetch last known network/gps location (as fast as possible) */
            LocationManager locationManager = (LocationManager) ValtevoApplication.getAppContext().getSystemService(
                                                  Context.LOCATION_SERVICE);
            /* gps location first, a network location takes precedence */
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The GPS fix is stored first and a network fix, if present, overwrites it. When both
            // exist, the network location is the one kept, whatever their ages.
            if (gpsLocation != null) {
                ValtevoApplication.setCurrentLocation(gpsLocation);
            }

            Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (netLocation != null) {
                ValtevoApplication.setCurrentLocation(netLocation);
            }
        }

        // Runs after the location fallback, so the location-dependent branches in processStatus
        // already see a fix just taken from the providers.
        processStatus(newStatus);

        // Busy state 3 leaves the dialog as it is. Any state other than 1 and 3 dismisses it, but
        // only once a current location exists. State 1 refreshes the activity text.
        if (newStatus.getBusyState() == 3) {
            /* nothing to do in this busy state */
        } else if (newStatus.getBusyState() != 1) {
            // shutdown dialog as soon as a position has been retrieved
            if (ValtevoApplication.getCurrentLocation() != null)
                dismiss();
        } else {
            // just provide the text
            activityText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The busy key is read from the controller's current status after a 50 ms
                    // delay, so it may be newer than the update that scheduled the runnable. Only
                    // the four listed keys change the text; any other key leaves the previous text
                    // in place.
                    String sResId = PushPluginController.instance().getCurrentStatus().getBusyString();
                    // init_pre_dashboard is a format string that needs the application name,
                    // matching slot 16 set in onCreate. The other three keys are shown as plain
                    // strings.
                    if (sResId.equals("init_pre_dashboard")) {
                        activityText.setText(String.format(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "init_pre_dashboard"), ValtevoApplication.getAppName()));
                    } else if (sResId.equals("init_pre_position") ||
                               sResId.equals("init_pre_credentials") ||
                               sResId.equals("init_pre_content"))
                        activityText.setText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), sResId));

                    activityText.invalidate();
                }
            }, 50L);
        }
    }

    @Override
    protected void onStop() {
        // The null check guards against clearing the animation when busyIcon was never assigned.
        if (busyIcon != null)
            busyIcon.clearAnimation();
        // Removing the listener ends status delivery. After this, a stopped dialog is no longer
        // updated or dismissed by receiveStatusUpdate.
        PushPluginController.instance().removePluginStatusListener(this);
        super.onStop();
    }

    /** Whether this dialog has been cancelled.
     *
     * @return true, if this dialog has been cancelled.
     */
    public boolean wasCanceled() {
        // Reports the flag set by the cancel button. It becomes false again on each onStart.
        return canceled;
    }
}
