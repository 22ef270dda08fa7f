/*
 * Inflates a layout named by the ViewBinding annotation on an object's class and fills that
 * object's ViewBinding fields with views found by resource name and type at runtime; inflate2
 * inflates and then calls injectViews on the new view.
 */
package com.tortatix.sdk.core.util.inject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * <b>View组件工具类</b>
 */
public final class ViewInjector {

	public static View inflate2(Object original, Context context, ViewGroup root) {
		Class<?> clazz = original.getClass();
		// The class must carry ViewBinding, or the next line fails on a null binding.
		ViewBinding binding = clazz.getAnnotation(ViewBinding.class);
		int resourceId = context.getResources().getIdentifier(binding.resourceName(),
				binding.resourceType(), context.getPackageName());
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing false means root only supplies layout parameters; the view is not attached.
		View view = inflater.inflate(resourceId, root, false);
		ViewInjector.injectViews(original, view);
		return view;
	}

	public static void injectViews(Object original, View view) {
		Class<?> clazz = original.getClass();
		Context context = view.getContext();
		// Only fields declared on the runtime class are scanned, not inherited ones.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			ViewBinding binding = field.getAnnotation(ViewBinding.class);
			if (binding != null) {
				try {
					String resourceName = binding.resourceName();
					String resourceType = binding.resourceType();
					int resourceId = context.getResources().getIdentifier(resourceName,
							resourceType, context.getPackageName());
					field.setAccessible(true);
					field.set(original, view.findViewById(resourceId));
				} catch (Exception e) {
					// The first failing field stops injection for all later fields.
					throw new RuntimeException(binding.resourceName() + " map error!");
				}
			}
		}
	}

}
