package torsalor.noza;

import torsalor.up.sns.user.MySettingsChangeAccount;
import torsalor.up.util.UpLayout;

/**
 * Log-in for an existing account, from Register's "login" button: the account form of
 * MySettingsChangeAccount (changeAccount.php with username and md5 password, then restart).
 */
public class Login {
	
	private final UpLayout upLayout;
	
	public Login(UpLayout upLayout) {
		this.upLayout = upLayout;
	}
	
	public void showLogin() {
		new MySettingsChangeAccount(upLayout);
	}
	
}
