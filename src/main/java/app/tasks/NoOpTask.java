/*
 * Runnable that does nothing, usable wherever a callback is required but no follow-up is wanted.
 */
package app.tasks;

public class NoOpTask implements Runnable
{
	@Override
	public void run()
	{
	}
}
