/*
 * Runnable that asks the footprint library to reload its libraries from the held item list,
 * passing the callback on to that load.
 */
package app.tasks;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ListRefreshTask implements Runnable
{
	public final FootprintLibrary owner;
	public final List items;
	public final Runnable callback;

	@Override
	public void run()
	{
		owner.loadLibraries(items, null, false, true, callback);
	}
}
