/*
 * Collects tasks in the order they are added and hands them back as one combined task.
 */
package ru.lanvivan.lib.util;

import java.util.Vector;

public class LongOperationException extends Exception 
{
	private static final long serialVersionUID = 1L;
	private final Vector<Task> tasks = new Vector<Task>(); 
	
	public LongOperationException(Task task)
	{
		tasks.add(task);
	}

	public LongOperationException chainTask(Task task)
	{
		tasks.add(task);
		return this;
	}
	
	public Task getTask()
	{
		return new Task()
		{
			@Override
			public boolean perform(Progressor progress)
			{
				for(Task task : tasks)
				{
					// The first task that returns false ends the run, and the later tasks are not
					// performed.
					if(!task.perform(progress))
						return false;
				}
				
				return true;
			}
		};
	}
}
