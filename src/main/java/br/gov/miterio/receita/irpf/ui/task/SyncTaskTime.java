/*
 * Start and end times, in milliseconds, shared along the startup task chain.
 */
package br.gov.miterio.receita.irpf.ui.task;

public abstract class SyncTaskTime {
    long start;
    long end = 0;
}
