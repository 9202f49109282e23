// Stand-in for Google+ sign-in: the signed-in player is a local person while the client is
// connected; clearing the default account forgets nothing else.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api();
	public static final Scope SCOPE_PLUS_LOGIN = new Scope();
	public static final PeopleApi PeopleApi = new PeopleApi();
	public static final AccountApi AccountApi = new AccountApi();

	public static final class PeopleApi {
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? new Person("local-player") : null;
		}
	}

	public static final class AccountApi {
		/**
		 * Does nothing here; the real call clears the account the client signs in with.
		 */
		public void clearDefaultAccount(GoogleApiClient client) {
		}
	}
}
