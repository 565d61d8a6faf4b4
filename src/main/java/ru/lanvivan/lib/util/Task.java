package ru.lanvivan.lib.util;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import ru.lanvivan.reader.screens.ReadingScreen;

/**
 * Несколько функций для работы с частью кода В ПОТОКЕ, отличным от основного.
 * Все, что вам нужно сделать - это наследоваться от этого и написать функцию perform(). Для ее запуска используем 
 * launch() в том потоке, которых нам нужен.<br/>
 * Для того, чтобы следить за ходом выполнения кода из perform(), можно использовать <code>Progressor.onProgress</code>, 
 * который передает значение <code>Task.Progress</code> в <code>onProgressUpdate</code>, выполняющийся в основном 
 * потоке.
 * @see ru.lanvivan.lib.util.Task.Progress#Progress(float, String)
 *
 */
public abstract class Task
{
	private static final String TAG = "Task";
	
	private static int nextId = 0;
	private final int id;
	private String taskName;
	private String taskDeclaringClass;
	AsyncTask<Task, Progress, Boolean> worker;

	/**
	 * Функция, которая должна быть переопределена в прямых наследниках с выполнением действий, требующих нерабочего 
	 * потока
	 * Может делать все, что захочет, но в идеале все взаимодействие с UI должно идти через Progressor, а операции 
	 * в onPostExecute - то есть в основном потоке - должны быть короткими.<br/>
	 * @return boolean показатель, была ли задача выполнена успешно или нет (отмена или ошибка). Можно анализировать в
	 *  onFinish.
	 * @see ru.lanvivan.lib.util.Task#onFinish(boolean)
	 */
	public abstract boolean perform(Progressor progressor);

	/// Можно переопределить в наследнике, чтобы получить информацию о завершении работы.
	protected void onFinish(boolean isSucessFull) {}
	
	public Task()
	{
		this(null);
	}

	public Task(String taskName)
	{
		this.id = nextId++;
		this.taskName = taskName;
	}
		
	/**
	 * Простой запуск задачи
	 */
	public void launch()
	{
		launch((Progressor)null);
	}

	/**
	 * Находит каноническое имя самого верхнего класса в иерархии (перед Object)
	 * @return - возвращает полное имя класса-родителя
	 */
	private String getDeclaringClassName()
	{
		if (taskDeclaringClass == null)
		{
			String currentClass = Object.class.getName();
			Class<?> clazz = this.getClass();

			while (clazz != null)
			{
				String parentClass = clazz.getCanonicalName();
				if (currentClass.equals(clazz.getName()))
					break;
				else
					taskDeclaringClass = parentClass;

				clazz = clazz.getSuperclass();
			}
		}

		return taskDeclaringClass;
	}

	/**
	 * Удобная для пользователя функция для запуска длительной операции.<br/> Пример кода:
	 *  <pre><code>new Task() {
	 *  	&#64;Override public boolean perform(Progressor progress)
	 *  	{
	 *  		try 
	 *  		{
	 *  			Thread.currentThread().sleep(2000);
	 *  			progress.onProgress(.5f, "Just a pause");
	 *  			Thread.currentThread().sleep(2000);
	 *  		} 
	 *  		catch (InterruptedException e) 
	 *  		{
	 *  			return false;
	 *  		}
	 *  		return true;
	 *  	}
	 *  
	 *  	&#64;Override protected void onFinish(boolean isSucessFull)
	 *  	{
	 *  	}
	 *  } 
	 *   	.launch();</code></pre>
	 */
	public void launch(final Progressor progressor)
	{
		Thread thread = Thread.currentThread();
		assert Looper.getMainLooper().getThread().equals(thread);
		
		if (this.taskName == null)
		{
			// Имя задачи - место вызова launch() за пределами класса задачи
			String name = null;
			final String declaringClassName = getDeclaringClassName();
			final StackTraceElement[] stackTrace = thread.getStackTrace();
			
			for (int i = 2; i < stackTrace.length; ++i)
			{
				// The last frame of the task class before the caller, as launch() goes through
				// launch(Progressor).
				if (declaringClassName.equals(stackTrace[i].getClassName()) && i + 1 < stackTrace.length
						&& !declaringClassName.equals(stackTrace[i + 1].getClassName()))
				{
					StackTraceElement el = stackTrace[i + 1];
					name = el.getClassName();
					name += ".";
					name += el.getMethodName();
					name += "(";
					name += el.getFileName();
					name += ":";
					name += el.getLineNumber();
					name += ")";
					break;
				}
			}
			
			this.taskName = name;
		}	

		worker = new AsyncTask<Task, Progress, Boolean>() 
		{
			@Override
			protected void onPreExecute()
			{
				// Должен вызываться в основном потоке
				assert Looper.getMainLooper().getThread().equals(Thread.currentThread());
				
				if (progressor != null)
					progressor.onStart();
			}
			
			@Override
			protected void onPostExecute(Boolean isSucessFull)
			{
				if (progressor != null)
					progressor.onStop();
				
				Task.this.onFinish(isSucessFull);
			}
			
			@Override
			protected void onProgressUpdate(Progress... values)
			{
				if (progressor != null)
				{
					for (Progress progress : values)
						progressor.onProgress(progress.done, progress.message);
				}
			}
			
			@Override
			protected void onCancelled()
			{
				super.onCancelled();
				
				// Убрать задачу из списка задач пагинации ридинг скрина
				if (ReadingScreen.paginationTasks.contains(Task.this))
					ReadingScreen.paginationTasks.remove(Task.this);
			}

			@Override
			protected Boolean doInBackground(Task... tasks)
			{
				final Progressor wrappingProgressor = new Progressor()
				{
					@Override public void onStart()
					{
						assert false;
					}
					
					@Override public void onProgress(float doneFraction, String progressText)
					{
						Progress[] progresses = { new Progress(doneFraction, progressText) };
						publishProgress(progresses);
					}
			
					@Override public void onStop()
					{
						assert false;
					}
					
					/// Переопределяем, так как нужно свериться с более общим прогрессором
					@Override
					public boolean isStopped()
					{
						return progressor != null && progressor.isStopped();
					}
				};
								
				assert 1 == tasks.length;
				final Task task = tasks[0];
				final Thread thread = Thread.currentThread();
				thread.setName(task.getName());
				
				try
				{
					final boolean res = task.perform(wrappingProgressor); 
					thread.setName("[DONE]" + task.getName());
					return res;
				}
				catch (Exception e)
				{
					Log.e(TAG, "Exception: " + e.getLocalizedMessage());
					e.printStackTrace();
					thread.setName("[FAILED]" + task.getName());
					return false;
				}
			}
		};

		/**
		 * Run AsyncTasks in parallel
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		else worker.execute(this);
	}
	
	/**
	 * Получить имя текущей задачи
	 * @return  имя задачи в приемлемом для логов и отладки виде
	 */
	public String getName()
	{
		return "Task [" + (taskName == null ? "" : taskName) + "] - " + this.id;
	}
	
	public void cancelTask(boolean cancel)
	{
		worker.cancel(cancel);
	}
	
	public boolean isCancelled()
	{
		return worker.isCancelled();
	}
	
	@Override
	public String toString() {
		return getName() + getDeclaringClassName();
	}
	
	private static class Progress
	{
		public final float done;
		public final String message;
		
		/**
		 * 
		 * @param done - сколько работы выполнено, в процентах (от 0.0f до 1.0f)
		 * @param message - отображаемое сообщение о выполнении
		 */
		public Progress(float done, String message)
		{
			this.done = done;
			this.message = message;
		}
	};
}
