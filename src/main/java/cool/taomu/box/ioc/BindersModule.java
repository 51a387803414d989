/*
 * Turns the @Binders annotation on a given class into Guice bindings: configure first binds every
 * property as a @Named constant, then for each @Binder binds the bind type to the to type, as a
 * provider when that type is a javax.inject.Provider, and marks it singleton when asked.
 */
package cool.taomu.box.ioc;

import com.google.inject.AbstractModule;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.name.Names;
import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.entity.Scope;

import java.util.Objects;
import java.util.Properties;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * 读取一个类的 @Binders 交给 Guice，配置绑定为 @Named 值
 */
@SuppressWarnings("all")
public class BindersModule extends AbstractModule {
  private final Class<?> clazz;
  
  private final Properties properties;
  
  public BindersModule(final Class<?> clazz, final Properties properties) {
    this.clazz = clazz;
    this.properties = properties;
  }
  
  @Override
  protected void configure() {
    Names.bindProperties(this.binder(), this.properties);
    // A class without @Binders fails here with a NullPointerException, after the property bindings
    // are already recorded.
    final Binders binders = Objects.<Binders>requireNonNull(this.clazz.getAnnotation(Binders.class));
    for (final Binder binder : binders.value()) {
      ScopedBindingBuilder builder = null;
      // Provider types go through toProvider so Guice calls their get() for instances; any other
      // type is bound as the implementation class.
      if (Provider.class.isAssignableFrom(binder.to())) {
        builder = this.bind((Class) binder.bind()).toProvider((Class) binder.to());
      } else {
        builder = this.bind((Class) binder.bind()).to((Class) binder.to());
      }
      // NO_SCOPE leaves the binding unscoped, so Guice builds a new instance per injection.
      if ((binder.in() == Scope.SINGLETON)) {
        builder.in(Singleton.class);
      }
    }
  }
}
