/*
 * Shows a two-step app rating prompt as an interstitial. loadAd succeeds only if the prompt has
 * not been turned off for this app version and enough total session time has passed since the last
 * prompt. Showing pauses the Director and opens a five-choice dialog. Love it and Like it lead to
 * a second dialog that asks for a rating, the two negative choices go to feedback, and Cancel
 * closes the prompt. Every path ends with the hide callbacks and Director.resume, sent either
 * directly or, for the email path, from a resume listener. Shared preferences keep the last prompt
 * time and the version for which the prompt was turned off.
 */
package com.welronix.marketingsauron.ads.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welronix.marketingsauron.MarketingService;
import com.welronix.marketingsauron.ads.AdPoint;
import com.welronix.marketingsauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Preferences;
import com.welronix.system.PropertyListFetcher;
import com.welronix.ui.Director;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RateMePromptAdapter extends InterstitialAdAdapter {
    /**
     * The declaration order must match the choices array in showFirstPrompt, because a clicked
     * index is mapped back with values()[which].
     */
    private enum FirstPromptChoice {
        LoveIt("Love it!"),
        LikeIt("Like it"),
        NotCrazyAboutIt("Not crazy about it"),
        HateIt("Hate it"),
        Cancelled("Cancel");
        
        public final String displayString;
        
        FirstPromptChoice(String displayString) {
            this.displayString = displayString;
        }
    }
    
    /**
     * Later is also used when the second dialog is cancelled; it is the only choice that leaves
     * the prompt enabled.
     */
    private enum SecondPromptChoice {
        No,
        OK,
        Later;
    }
    
    private static final String LAST_RATED_VERSION_KEY = "CSMarketing:CSRatemePopup:lastRatedVersion";
    private static final String LAST_PROMPTED_TIME_KEY = "CSMarketing:CSRatemePopup:lastPromptedTime";
    
    FirstPromptChoice firstPromptChoice;
    
    /**
     * In milliseconds, taken from the config's sessionTime in seconds. The default of 20*60 = 1200
     * s gives 1,200,000.
     */
    long requiredSessionTime;
    /**
     * The total session time recorded at the last show; it is loaded from preferences and
     * refreshed on each show.
     */
    long lastSessionTime;
    /**
     * Computed once at construction and cleared when the prompt is turned off; loadAd fails while
     * it is false.
     */
    boolean popupCanBeShown;
    String rateURL;
    
    protected RateMePromptAdapter(Map<?, ?> config, AdPoint adPoint) {
        super(config, adPoint, false);
        lastSessionTime = Preferences.getSharedPreferences().getLong(LAST_PROMPTED_TIME_KEY);
        // Example: a sessionTime of 600 gives 600,000.
        requiredSessionTime = (long)(1000.0 * PropertyListFetcher.convertToDouble(config.get("sessionTime"), 20 * 60));
        popupCanBeShown = canShowPopupForThisVersion();
        rateURL = PropertyListFetcher.convertToString(config.get("rateURL"), null);
    }

    private boolean canShowPopupForThisVersion() {
        String lastVersion = Preferences.getSharedPreferences().getString(LAST_RATED_VERSION_KEY);
        // Allowed when no version is stored or the stored version differs from the running one, so
        // a new app version brings the prompt back.
        return lastVersion == null || !lastVersion.equals(ConcreteApplication.getConcreteApplication().getVersionName());
    }
    
    /**
     * Returns whether an email chooser was started. If it was, the hide calls and Director.resume
     * are left to the resume listener.
     */
    private boolean composeFeedback() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        String feedbackEmail = "support@vendor.example";
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        String packageName = ConcreteApplication.getConcreteApplication().getPackage();
        // The subject uses the last package segment: com.example.game gives game. With no dot (-1)
        // or only a leading dot (0), the whole name is used.
        int lastDot = packageName.lastIndexOf('.');
        String appName;
        if(lastDot > 0) {
            appName = packageName.substring(lastDot+1);
        } else {
            appName = packageName;
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Needs improvement! [%s]", appName));
        if(isIntentAvailable(ConcreteApplication.getConcreteApplication(), emailIntent)) {
            final Runnable resumeListener = new Runnable() {
                public void run() {
                    // The listener removes itself first, so it runs only once.
                    ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
                    Director.resume();
                    willHideModalView();
                    didHideModalView();
                }
            };

            // Registered before the chooser starts, so it is in place when the app resumes.
            ConcreteApplication.getConcreteApplication().runBeforeResume(resumeListener);
            ConcreteApplication.getConcreteApplication().startActivity(Intent.createChooser(emailIntent, "Let us know"));
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Persisting the version makes canShowPopupForThisVersion return false in later instances too.
     */
    private void disallowPopupInThisVersion() {
        popupCanBeShown = false;
        String currentVersion = ConcreteApplication.getConcreteApplication().getVersionName();
        Preferences.getSharedPreferences().set(LAST_RATED_VERSION_KEY, currentVersion);
    }
    
    /**
     * Only Cancel hides here. Love it and Like it hand off to the second dialog, and the negative
     * choices hand off to doFeedback, which does its own hiding.
     */
    private void dismissedFirstPrompt(FirstPromptChoice choice) {
        firstPromptChoice = choice;
        boolean shouldHideInterstitial = false;
        switch(firstPromptChoice) {
        case LoveIt:
            MarketingService.logV("CSRatemePopup: Love it! selected; displaying next prompt");
            displayRatePopup();
            break;
        case LikeIt:
            MarketingService.logV("CSRatemePopup: Like it selected; displaying next prompt");
            displayRatePopup();
            break;
        case NotCrazyAboutIt:
            MarketingService.logV("CSRatemePopup: Not crazy about it selected; disabling popup for this version.");
            disallowPopupInThisVersion();
            doFeedback();
            break;
        case HateIt:
            MarketingService.logV("CSRatemePopup: Hate it selected; disabling popup for this version.");
            disallowPopupInThisVersion();
            doFeedback();
            break;
        case Cancelled:
            MarketingService.logV("CSRatemePopup: Cancel selected; disabling popup for this version.");
            disallowPopupInThisVersion();
            shouldHideInterstitial = true;
            // Cancel is logged here; the other choices are logged later in dismissedSecondPrompt
            // or doFeedback.
            FlurryInterface.logFlurryEvent("Marketing Service: Rate Prompt", new Hashtable<String, String>(Collections.singletonMap("firstPromptChoice", "Cancel")));
            break;
        }
        
        if(shouldHideInterstitial) {
            willHideModalView();
            didHideModalView();
            Director.resume();
        }
    }
    
    /**
     * No and OK turn the prompt off for this version, and OK also opens the rating page. Later
     * keeps it enabled, so the prompt can return after another full session interval.
     */
    private void dismissedSecondPrompt(SecondPromptChoice choice) {
        Hashtable<String, String> logParams = new Hashtable<String,String>();
        // This event logs enum names, while doFeedback logs display strings.
        logParams.put("firstPromptChoice", firstPromptChoice.name());
        logParams.put("secondPromptChoice", choice.name());
        FlurryInterface.logFlurryEvent("Marketing Service: Rate Prompt", logParams);
        switch(choice) {
        case No:
            disallowPopupInThisVersion();
            break;
        case OK:
            MarketingService.gotoRateApp(rateURL);
            disallowPopupInThisVersion();
            break;
        default:
            break;
        }
        willHideModalView();
        didHideModalView();
        Director.resume();
    }
    
    private void displayRatePopup() {
        // Each button gets its own listener carrying the choice it reports.
        class MyListener implements DialogInterface.OnClickListener {
            private SecondPromptChoice choice;

            public MyListener(SecondPromptChoice choice) {
                this.choice = choice;
            }
            public void onClick(DialogInterface dialog, int which) {
                dismissedSecondPrompt(choice);
            }
        }
        new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
        .setTitle("Would you be so kind as to rate our app in the store?")
        .setPositiveButton("OK", new MyListener(SecondPromptChoice.OK))
        .setNeutralButton("Later", new MyListener(SecondPromptChoice.Later))
        .setNegativeButton("Never", new MyListener(SecondPromptChoice.No))
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without a button counts as Later.
            public void onCancel(DialogInterface dialog) {
                dismissedSecondPrompt(SecondPromptChoice.Later);
            }
        })
        .show();
    }
    
    private void doFeedback() {
        final boolean shouldResumeImmediately;
        String mailResult;
        // Feedback options are tried in order: feedback interface with true, then the email
        // composer, then feedback interface with false. Only the email path defers Director.resume
        // and the hide calls to its resume listener.
        if(MarketingService.openUserFeedback(true)) {
            mailResult = "Opened user feedback interface";
            shouldResumeImmediately = true;
        } else if(composeFeedback()) {
            mailResult = "Opened email client";
            shouldResumeImmediately = false;
        } else if(MarketingService.openUserFeedback(false)) {
            mailResult = "No email available.  Opened user feedback interface.";
            shouldResumeImmediately = true;
        } else {
            mailResult = "Couldn't find any feedback options";
            shouldResumeImmediately = true;
        }
        
        // The log records the display string of the first choice and which feedback path opened.
        Hashtable<String, String> logParams = new Hashtable<String,String>();
        logParams.put("firstPromptChoice", firstPromptChoice.displayString);
        logParams.put("mailResult", mailResult);
        FlurryInterface.logFlurryEvent("Marketing Service: Rate Prompt", logParams);
        
        if(shouldResumeImmediately) {
            willHideModalView();
            didHideModalView();
            Director.resume();
        }
    }
    
    /**
     * True when at least one activity can handle the intent under the default category.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    private void showFirstPrompt() {
        // willShowModalView is sent at once on the calling thread; didShowModalView follows only
        // after the dialog is shown on the UI thread.
        willShowModalView();
        String[] choices = new String[] {
            FirstPromptChoice.LoveIt.displayString,
            FirstPromptChoice.LikeIt.displayString,
            FirstPromptChoice.NotCrazyAboutIt.displayString,
            FirstPromptChoice.HateIt.displayString,
            FirstPromptChoice.Cancelled.displayString,
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication())
        .setTitle("What do you think of our app?")
        .setCancelable(true)
        .setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the choices array, which follows the enum order, so
                // values()[which] gives the clicked choice.
                dismissedFirstPrompt(FirstPromptChoice.values()[which]);
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dismissedFirstPrompt(FirstPromptChoice.Cancelled);
            }
        });
        
        // Show the dialog on the UI thread
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
                didShowModalView();
            }
        });

    }
    
    /**
     * Needs strictly more than requiredSessionTime: with a required time of 1,200,000 and a last
     * time of 0, a total of 1,200,001 passes and a total of exactly 1,200,000 does not.
     */
    private boolean sufficientSessionTimeElapsed() {
        long total = MarketingService.getTotalSessionTime();
        return total - lastSessionTime > requiredSessionTime;
    }
    
    @Override
    protected String getType() {
        return "SystemRatePrompt";
    }

    @Override
    protected void loadAd() {
        // Nothing is fetched, so the result is decided and reported at once.
        if(popupCanBeShown && sufficientSessionTimeElapsed()) {
            loadedAd();
        } else {
            failedToLoadAd(null);
        }
    }

    @Override
    protected void showInterstitial() {
        // If this version is already rated, an empty modal cycle is sent, and the stored prompt
        // time is not updated.
        if(MarketingService.hasRatedThisVersion()) {
            willShowModalView();
            didShowModalView();
            willHideModalView();
            didHideModalView();
        } else {
            // The Director is paused before the dialog opens; every path through the dialogs
            // resumes it.
            Director.pause();
            showFirstPrompt();
            // The time is recorded when the prompt is shown, not when a choice is made, so Later
            // or Cancel still waits a full interval before the next load.
            lastSessionTime = MarketingService.getTotalSessionTime();
            Preferences.getSharedPreferences().set(LAST_PROMPTED_TIME_KEY, lastSessionTime);
        }
    }

}
