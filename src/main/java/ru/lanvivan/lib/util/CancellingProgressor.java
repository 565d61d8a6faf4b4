package ru.lanvivan.lib.util;

/**
 * Прогрессор, который всегда сообщает об остановке, поэтому задачи, проверяющие его, прерываются сразу.
 * @see ru.lanvivan.lib.util.Progressor#isStopped()
 */
public class CancellingProgressor extends Progressor 
{
	
	/// {@inheritDoc}
	@Override
	public boolean isStopped()
	{
		return true;
	}

}
