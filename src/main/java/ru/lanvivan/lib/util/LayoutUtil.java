package ru.lanvivan.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class LayoutUtil 
{
	/**
	 * Сделать все дочерние виджеты и его самого доступными или недоступными в зависимости от значения параметра.
	 * @param viewGroup
	 */
	static public void setViewGroupAndChildrenEnabled(ViewGroup viewGroup, boolean enabled)
	{
        final int count = viewGroup.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            viewGroup.getChildAt(i).setEnabled(enabled);
        }
        
        viewGroup.setEnabled(enabled);
	}
	
	/**
	 * Устанавливает состояние чекбокса в соответствии с настройками и навешивает обработчик. Также
	 * делает чекбокс чувствительным к нажатиям на его контейнер (текстовую метку).
	 * @param cb
	 * @param container
	 * @param checked
	 * @param handler
	 */
	static public void setCheckBoxHandler(final CheckBox cb, View container, boolean checked, CompoundButton.OnCheckedChangeListener handler)
	{
		cb.setChecked(checked);
		if(handler != null)
			cb.setOnCheckedChangeListener(handler);
		
		if(container != null)
			container.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v)
				{
					cb.setChecked(!cb.isChecked());
				}
			});
	}
	
	/**
	 * Overload function
	 * @see LayoutUtil.setCheckBoxHandler
	 * @param act
	 * @param checkbox_id - индентификатор чекбокса (R.id.xxx)
	 * @param container_id - индетнфикатор метки, с помощью нажатия на которую можно менять состояние чекбокса
	 * @param checked - состояние чекбокса
	 * @param handler - обработчик для чекбокса
	 */
	static public void setCheckBoxHandler(Activity act, int checkbox_id, int container_id, boolean checked, CompoundButton.OnCheckedChangeListener handler)
	{
		CheckBox cb = (CheckBox)act.findViewById(checkbox_id);
		View container = act.findViewById(container_id);
		
		setCheckBoxHandler(cb, container, checked, handler);
	}
	
	/**
	 * Overload function
	 * @see LayoutUtil.setCheckBoxHandler
	 * @param dlg
	 * @param checkbox_id - индентификатор чекбокса (R.id.xxx)
	 * @param container_id - индетнфикатор метки, с помощью нажатия на которую можно менять состояние чекбокса
	 * @param checked - состояние чекбокса
	 * @param handler - обработчик для чекбокса
	 */
	static public void setCheckBoxHandler(Dialog dlg, int checkbox_id, int container_id, boolean checked, CompoundButton.OnCheckedChangeListener handler)
	{
		CheckBox cb = (CheckBox)dlg.findViewById(checkbox_id);
		View container = dlg.findViewById(container_id);
		
		setCheckBoxHandler(cb, container, checked, handler);
	}
}
