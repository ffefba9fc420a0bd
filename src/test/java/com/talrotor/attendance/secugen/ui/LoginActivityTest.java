/*
 * Checks the login screen: a good login opens home with the welcome text, an empty field or a
 * wrong password is refused with an alert, and a saved login leads straight to home on the next
 * start.
 */
package com.talrotor.attendance.secugen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.talrotor.attendance.secugen.AppTest;
import com.talrotor.attendance.secugen.R;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void logsInAndOpensHome() {
        LoggedInActivity home = logIn();
        String welcome = ((TextView) home.findViewById(R.id.user_name)).getText().toString();
        assertTrue(welcome, welcome.startsWith("Welcome \nGovt. Sr. Sec. School"));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        typeLogin("school01", "");
        assertEquals("Please Enter Both Username and Password to Login", alertMessage());
        typeLogin("school01", "wrong");
        // The empty-field alert is read at once, but the wrong-password alert comes only after the
        // service answers, so it is polled.
        waitUntil(() -> "Invalid Login Credentials".equals(alertMessage()));
    }

    @Test
    public void savedLoginIsVerifiedAgainOnTheNextStart() {
        logIn();
        // The login saved by logIn is checked again when LoginActivity starts, and the test passes
        // only if home follows.
        next(start(LoginActivity.class), LoggedInActivity.class);
    }
}
