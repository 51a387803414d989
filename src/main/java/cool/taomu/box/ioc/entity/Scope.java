/*
 * Scope choices for a Binder; only SINGLETON adds a Guice scope.
 */
package cool.taomu.box.ioc.entity;

public enum Scope {
  NO_SCOPE,
  
  SINGLETON;
}
