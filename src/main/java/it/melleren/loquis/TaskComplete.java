package it.melleren.loquis;

/**
 * Callback that receives a finished task's result as a string.
 */
public interface TaskComplete {
	void onTaskCompleted(String result);
}
