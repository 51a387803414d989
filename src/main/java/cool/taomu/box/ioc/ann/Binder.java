/*
 * Describes one binding read by BindersModule: type bind, target to, and scope in, unscoped unless
 * set.
 */
package cool.taomu.box.ioc.ann;

import cool.taomu.box.ioc.entity.Scope;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 绑定 bind 到 to（类或 javax.inject.Provider），in 为作用域
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Binder {
  public Class<?> bind();
  
  public Class<?> to();
  
  public Scope in() default Scope.NO_SCOPE;
}
