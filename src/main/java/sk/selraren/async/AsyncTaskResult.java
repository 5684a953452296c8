/*
 * Callback that receives a finished request's response text.
 */
package sk.selraren.async;

public interface AsyncTaskResult {
	public void onTaskExecuted(String response);
}
