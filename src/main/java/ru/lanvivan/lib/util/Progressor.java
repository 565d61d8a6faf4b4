package ru.lanvivan.lib.util;

/**
 * Класс для связывания объектов, ответственных за выполнения длительных операций, с объектами, которые отвечают за
 * отображение прогресса ее выполнения
 *
 */
public abstract class Progressor 
{
	/**
	 * Удобная функция для начала работы
	 */
	public void onStart()
	{
		
	}
	
	/**
	 * Функция для вызова устанвки нового значения, вызывается каждый раз, когда для задачи установлен Progressor
	 * @param doneFraction - прогресс выполнения
	 * @param progressText - текстовое сообщение
	 */
	public void onProgress(float doneFraction, String progressText)
	{
		
	}
	
	/**
	 * Удобная ф-я для окончания работы
	 */
	public void onStop()
	{
		
	}

	/**
	 * Флаг, позволяющий прервать выполнение длительной операции. Опрашивается в тех же местах, что и onProgress, 
	 * то есть, например, после каждой обработанной строки, или после какого-нибудь общего шага выполнения. Если 
	 * true, то длительное выполнение должно быть прекращено для соответствующих блоков.
	 * @see ru.lanvivan.lib.util.CancellingProgressor
	 * @return boolean, если true - то выполнение должно быть прекращено, если false - то нет.
	 */
	public boolean isStopped()
	{
		return false;
	}
}
