package com.qualeza.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rule of BaseActivity the onboarding screens rest on: Back does nothing while disabled (the bank intro disables it). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void backKeyDoesNothingWhileDisabled() {
        BankStuffActivity activity = Robolectric.buildActivity(BankStuffActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.enableBackButton();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
