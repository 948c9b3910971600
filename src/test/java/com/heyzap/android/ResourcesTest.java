package com.heyzap.android;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest extends TestSupport {
    @Test
    public void idsInInflatedLayoutsKeepTheirNumbersFromRJava() {
        View form = LayoutInflater.from(HeyzapApplication.getContext()).inflate(R.layout.login_form, null);
        assertTrue(form.findViewById(R.id.usernameOrEmail) instanceof EditText);
    }
}
