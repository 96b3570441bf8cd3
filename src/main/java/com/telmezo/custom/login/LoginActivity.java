/*
 * Collects an e-mail and password and rejects empty fields with a toast, otherwise handing them to
 * UserManager.login. On success it sets RESULT_OK and finishes, which
 * BaseFragment.onActivityResult turns into a signed-in callback. On failure it shows the error
 * message and stays open.
 */
package com.telmezo.custom.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

/** Sign-in with e-mail and password; finishes with RESULT_OK once signed in. */
public class LoginActivity extends AppCompatActivity {
	private EditText _email;
	private EditText _password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		_email = findViewById(R.id.login_email);
		_password = findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(view -> _login());
	}

	private void _login() {
		String email = _email.getText().toString();
		String password = _password.getText().toString();
		// Checked here so that no request is sent with an empty field.
		if (StringUtil.isEmpty(email) || StringUtil.isEmpty(password)) {
			NotificationsHelper.showNotification(this, getString(R.string.login_empty));
			return;
		}
		Managers.getManager(UserManager.class).login(email, password, user -> {
			// Leaving any other way, for example by a back press, gives RESULT_CANCELED, which
			// BaseFragment reports as not signed in.
			setResult(RESULT_OK);
			finish();
		}, error -> NotificationsHelper.showNotification(this, error.getMessage()));
	}
}
