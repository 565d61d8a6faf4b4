/*
 * Forwards progress calls to a replaceable inner progressor and remembers the latest value and
 * text. When a new inner progressor is attached during a run, it gets a start call and the last
 * progress, so a display switched in later still shows where the work stands.
 */
package ru.lanvivan.lib.util;

/**
 * Класс made for composite task. Обертывает другой прогрессор, помнит последнее значение, передавает будущие
 */
public class WrappingProgressor extends Progressor 
{
	private Progressor chainedProgressor = null;
	private float lastProgress = 0.0f;
	private String lastProgressText = null;
	
	public WrappingProgressor(Progressor chainedProgressor)
	{
		super();
		this.chainedProgressor = chainedProgressor;
	}

	@Override
	public void onStart()
	{
		// A new run begins with nothing remembered.
		this.lastProgress = 0.0f;
		this.lastProgressText = null;
		
		if (chainedProgressor != null)
			chainedProgressor.onStart();
	}

	@Override
	public void onProgress(float progress, String text)
	{
		this.lastProgress = progress;
		this.lastProgressText = text;
		
		if (chainedProgressor != null)
			chainedProgressor.onProgress(progress, text);
	}

	@Override
	public void onStop()
	{
		this.lastProgress = 0.0f;
		this.lastProgressText = null;	
		
		if (chainedProgressor != null)
			chainedProgressor.onStop();
	}

	@Override
	public boolean isStopped()
	{
		// With no inner progressor, the work never reports a stop.
		return (this.chainedProgressor == null) 
				? false 
						: this.chainedProgressor.isStopped();
	}

	public Progressor getChainedProgressor()
	{
		return chainedProgressor;
	}
	
	public void setChainedProgressor(Progressor chainedProgressor)
	{
		this.chainedProgressor = chainedProgressor;
		
		// The replay happens only once progress with non-null text has been reported, so text
		// alone decides it, even at fraction 0.
		if (this.chainedProgressor != null
				&& this.lastProgressText != null)
		{
			this.chainedProgressor.onStart();
			this.chainedProgressor.onProgress(lastProgress, lastProgressText);
		}
	}

}
