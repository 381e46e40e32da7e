/*
 * Follows the terms link from the sign-up screen into WebviewActivity, then checks the toolbar
 * title, the URL the WebView loaded and that Up finishes the screen. It also resolves the
 * legal-info action to the same activity.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.qualeza.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Job 6: the terms of service from the sign-up screen. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    // Job 6: the sign-up screen's terms link shows the page under its title; Up closes it; VIEW_LEGAL_INFO opens it.
    @Test
    public void termsLinkShowsPageAndUpCloses() {
        Activity entry = Robolectric.buildActivity(UserEntryActivity.class,
                new Intent(ctx, UserEntryActivity.class).putExtra("GO_TO_SIGNUP", true)).setup().get();
        entry.findViewById(R.id.onboarding_signup_tos_text).performClick();
        // The page address travels in the URL extra, and the WebView must load it unchanged.
        Intent terms = shadowOf(entry).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), terms.getComponent().getClassName());

        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, terms).setup().get();
        assertEquals(ctx.getString(R.string.qualeza_t_c), page.getSupportActionBar().getTitle().toString());
        // The WebView is expected to be the first child of the content frame, meaning it is set
        // directly as the content view.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(terms.getStringExtra("URL"), shadowOf(web).getLastLoadedUrl());

        // A RoboMenuItem with android.R.id.home simulates the Up press without going through a
        // real toolbar.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());

        // The app action for legal info opens the same screen.
        assertEquals(WebviewActivity.class.getName(), ctx.getPackageManager()
                .resolveActivity(new Intent("com.qualeza.action.VIEW_LEGAL_INFO"), 0).activityInfo.name);
    }
}
