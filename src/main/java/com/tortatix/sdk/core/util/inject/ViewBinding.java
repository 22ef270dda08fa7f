package com.tortatix.sdk.core.util.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>View组件类注解，通过获取XML的ID进行映射</b>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface ViewBinding {

	/** ID名称 */
	public String resourceName();

	/** ID类型 */
	public String resourceType();
}
