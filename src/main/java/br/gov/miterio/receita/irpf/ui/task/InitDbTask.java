/*
 * Creates the local database tables on a background thread, then starts the next step of the
 * startup chain. onPostExecute passes the same time record and Deferred to MigrateTokensTask,
 * which passes them to CopyFilesTask. The activity is held only through a weak reference, so the
 * chain does not keep a closed screen in memory.
 */
package br.gov.miterio.receita.irpf.ui.task;

import android.app.Activity;
import android.os.AsyncTask;

import br.gov.miterio.receita.avaliacao.model.Avaliacao;
import br.gov.miterio.receita.irpf.model.DEC;
import br.gov.miterio.receita.irpf.model.REC;
import br.gov.miterio.receita.irpf.model.SituacaoDeclaracao;
import br.gov.miterio.receita.perguntas.model.Perguntas;

import com.alienlabz.activerecord.Model;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.jdeferred2.Deferred;

public class InitDbTask extends AsyncTask<Void, Void, SyncTaskTime> {

	/**
	 * Passed down the task chain unchanged; this class never resolves or rejects it.
	 */
	protected Deferred deferred;

	private WeakReference<Activity> activityRef;

	public InitDbTask() {
	}

	public InitDbTask(Activity activity) {
		if (activity != null)
			this.activityRef = new WeakReference<>(activity);
	}

	public InitDbTask(Activity activity, Deferred deferred) {
		this(activity);
		this.deferred = deferred;
	}

	@Override
	protected SyncTaskTime doInBackground(Void... params) {

		// Records the wall-clock start in milliseconds. The later tasks receive this same object,
		// with end still 0.
		SyncTaskTime syncTime = new SyncTaskTime() {
			{
				start = Calendar.getInstance().getTimeInMillis();
				end = 0L;
			}
		};

		// Each CREATE statement is generated from its model class and run in this fixed order, all
		// before the token migration starts.
		Model.executeSQL(Model.getSQLCreateTable(Avaliacao.class));
		Model.executeSQL(Model.getSQLCreateTable(Perguntas.class));
		Model.executeSQL(Model.getSQLCreateTable(SituacaoDeclaracao.class));
		Model.executeSQL(Model.getSQLCreateTable(DEC.class));
		Model.executeSQL(Model.getSQLCreateTable(REC.class));

		return syncTime;
	}

	@Override
	protected void onPostExecute(SyncTaskTime syncTime) {
		// If no activity was given, or it has been collected, null is passed on and the chain
		// still continues.
		Activity activity = null;
		if (activityRef != null)
			activity = activityRef.get();

		new MigrateTokensTask(activity, this.deferred).execute(syncTime);
	}

}
