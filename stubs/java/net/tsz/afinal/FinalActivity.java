// Stand-in for the afinal library's FinalActivity: binds @ViewInject fields to views and wires their click handlers.
package net.tsz.afinal;

import android.view.View;

import net.tsz.afinal.annotation.view.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Unlike afinal's FinalActivity, which extends Activity, this stub is a plain class holding only
 * the static view-binding helper.
 */
public class FinalActivity {

	public static void initInjectedView(final Object target, View root) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				try {
					View view = root.findViewById(inject.id());
					field.setAccessible(true);
					field.set(target, view);
					if (view != null && inject.click().length() > 0) {
						final Method method = target.getClass().getMethod(inject.click(), View.class);
						method.setAccessible(true);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									method.invoke(target, v);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException("cannot inject " + field, e);
				}
			}
		}
	}
}
