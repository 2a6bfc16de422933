/*
 * Moves tokens saved in the database into secure storage, then starts CopyFilesTask with the same
 * time record and Deferred. Migration runs only when the activity is still reachable and the
 * secure store is empty, so a later run copies nothing once the store holds any item.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.irpf.model.Token;

import java.lang.ref.WeakReference;
import java.util.List;

import nl.afas.cordova.plugin.secureLocalStorage.SecureLocalStorage;

import org.jdeferred2.Deferred;

public class MigrateTokensTask extends AsyncTask<SyncTaskTime, Void, SyncTaskTime> {

	protected Deferred deferred;
	private WeakReference<Activity> activityRef;

	public MigrateTokensTask(Activity activity) {
		if (activity != null)
			this.activityRef = new WeakReference<Activity>(activity);
	}

	public MigrateTokensTask(Activity activity, Deferred deferred) {
		this(activity);
		this.deferred = deferred;
	}

	@Override
	protected SyncTaskTime doInBackground(SyncTaskTime... params) {
		// A call with no arguments yields null, and that null is passed on.
		SyncTaskTime time = null;
		if (params.length >= 1)
			time = params[0];

		Activity activity = null;
		if (this.activityRef != null)
			activity = this.activityRef.get();

		if (activity != null) {
			SecureLocalStorage store = Token.init(activity);
			try {
				// Each token is stored under its cpf and its database row is deleted right after.
				// If a write fails, the loop stops and the rows not yet reached stay in the
				// database.
				if (store.isEmpty()) {
					List<Token> tokens = Token.obterTokens();
					if (tokens.size() > 0) {
						for (Token token : tokens) {
							store.setItem(token.cpf, token);
							Token.deleteToken(token.cpf);
						}
					}
				}
			} catch (SecureLocalStorage.SecureLocalStorageException e) {
				e.printStackTrace();
			}
		}

		return time;
	}

	@Override
	protected void onPostExecute(SyncTaskTime time) {
		Activity activity = null;
		if (this.activityRef != null)
			activity = this.activityRef.get();

		new CopyFilesTask(activity, this.deferred).execute(time);
	}

}
