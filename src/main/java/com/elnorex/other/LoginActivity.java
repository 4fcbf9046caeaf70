package com.elnorex.other;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.elnorex.R;

/**
 * Logs in or signs up the Parse user. The user field takes a user name or an e-mail address: a
 * sign-up with an e-mail address uses it as the user name and as the e-mail, so the same text
 * logs in later. Errors show in login_error, and the screen finishes once a user is logged in.
 */
public class LoginActivity extends Activity {

	private EditText username;
	private EditText password;
	private TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		error = (TextView) findViewById(R.id.login_error);

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fieldsFilled()) {
					ParseUser.logInInBackground(getName(), password.getText().toString(), new LogInCallback() {
						public void done(ParseUser user, ParseException e) {
							loggedIn(e);
						}
					});
				}
			}
		});

		findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fieldsFilled()) {
					ParseUser user = new ParseUser();
					user.setUsername(getName());
					user.setPassword(password.getText().toString());
					if (getName().contains("@"))
						user.setEmail(getName());
					user.signUpInBackground(new SignUpCallback() {
						public void done(ParseException e) {
							loggedIn(e);
						}
					});
				}
			}
		});
	}

	private String getName() {
		return username.getText().toString().trim();
	}

	/**
	 * Refuses an empty user field or password before anything is sent.
	 */
	private boolean fieldsFilled() {
		if (getName().length() == 0 || password.getText().length() == 0) {
			error.setText(R.string.login_empty_fields);
			return false;
		}
		error.setText("");
		return true;
	}

	private void loggedIn(ParseException e) {
		if (e == null) {
			finish();
		} else {
			error.setText(e.getMessage());
		}
	}
}
