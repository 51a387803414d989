/*
 * Runs small JavaScript functions through Rhino. Construction enters a Context for the current
 * thread and builds a scope of standard objects. set binds Java values as globals, loaderScript
 * evaluates source that defines functions, and invoke calls a function by name with string
 * arguments and converts the result back to a Java object. close exits the Context; Rhino ties the
 * Context to the thread that entered it, so calls and close belong on that thread.
 */
package cool.taomu.box.storage.indexed.rhino;

import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class JsRhinoScript implements AutoCloseable {
  private final static Logger LOG = LoggerFactory.getLogger(JsRhinoScript.class);
  
  private final Context cx = Context.enter();
  
  private final ScriptableObject scope = this.cx.<ScriptableObject>initStandardObjects();
  
  private String json2 = "/META-INF/json2.min.js";
  
  public JsRhinoScript() {
  }
  
  public JsRhinoScript(final String path) {
  }
  
  public void set(final String name, final Object value) {
    final Object obj = Context.javaToJS(value, this.scope);
    ScriptableObject.putProperty(this.scope, name, obj);
  }
  
  /**
   * Each argument is copied with SerializationUtils.clone and wrapped for JavaScript. A name that
   * is missing or not a function is logged and yields null, and a null result also yields null.
   */
  public Object invoke(final String name, final String value) {
    final Object func = this.scope.get(name);
    if ((func instanceof Function)) {
      final Function jfunc = (Function) func;
      final String inValue = SerializationUtils.<String>clone(value);
      final Object jsValue = Context.javaToJS(inValue, this.scope);
      final Object result = jfunc.call(this.cx, this.scope, this.scope, new Object[] { jsValue });
      Object converted = null;
      if ((result != null)) {
        converted = Context.jsToJava(result, Object.class);
      } else {
        converted = null;
      }
      return converted;
    }
    JsRhinoScript.LOG.info(("unkown method : " + name));
    return null;
  }
  
  /**
   * Works like the single-argument form, but passes each element as a separate argument, in order.
   */
  public Object invoke(final String name, final String[] values) {
    final Object func = this.scope.get(name);
    if ((func instanceof Function)) {
      final Function jfunc = (Function) func;
      final ArrayList<Object> args = new ArrayList<Object>();
      for (final String value : values) {
        {
          final String inValue = SerializationUtils.<String>clone(value);
          args.add(Context.javaToJS(inValue, this.scope));
        }
      }
      final Object result = jfunc.call(this.cx, this.scope, this.scope, ((Object[])Conversions.unwrapArray(args, Object.class)));
      Object converted = null;
      if ((result != null)) {
        converted = Context.jsToJava(result, Object.class);
      } else {
        converted = null;
      }
      return converted;
    }
    JsRhinoScript.LOG.info(("unkown method : " + name));
    return null;
  }
  
  @Override
  public void close() throws Exception {
    Context.exit();
  }
  
  /**
   * # 加载脚本
   */
  public Object loaderScript(final String coding) {
    // Evaluated in the shared scope so that its function definitions stay available to invoke; 2
    // is the first line number used in error messages.
    return this.cx.evaluateString(this.scope, coding, null, 2, null);
  }
}
