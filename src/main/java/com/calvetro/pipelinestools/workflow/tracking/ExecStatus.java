package com.calvetro.pipelinestools.workflow.tracking;

/**
 * The status of a submitted task, as its track file tells it: Running from its start, Paused and
 * Running again while paused and resumed, then the status its Ended record names. Unknown while no
 * record is known.
 */
public enum ExecStatus {
	Unknown, Running, Paused, Finished, Warning, Failed, Canceled
}
