/*
 * Posts a notification from a scheduled job. Each start or stop callback copies the job's extras
 * into a new Bundle and hands it to NotificacaoAcompanharService with a fixed message text.
 */
package br.gov.miterio.receita.irpf.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;

import br.gov.miterio.receita.irpf.service.NotificacaoAcompanharService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Bundle bundle = new Bundle(jobParameters.getExtras());

        new NotificacaoAcompanharService().notificar(this, bundle, "Mensagem acompanhar");

        // Marks the job finished as soon as notificar returns. The false argument asks the
        // scheduler not to reschedule it.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        Bundle bundle = new Bundle(jobParameters.getExtras());

        new NotificacaoAcompanharService().notificar(this, bundle, "O Job parou!");

        // Returning false tells the scheduler not to retry the stopped job.
        return false;
    }
}
