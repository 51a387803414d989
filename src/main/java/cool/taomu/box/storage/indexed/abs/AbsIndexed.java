package cool.taomu.box.storage.indexed.abs;

import cool.taomu.box.storage.indexed.inter.IIndexed;
import cool.taomu.box.storage.indexed.rhino.JsRhinoScript;

import java.util.Collections;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public abstract class AbsIndexed implements IIndexed {
  /**
   * Reads the named field of the JSON record as a string, so a missing field comes back as
   * "undefined". Each call builds a fresh script context.
   */
  protected Object getKeyPath(final String key, final String result) {
    final JsRhinoScript js = new JsRhinoScript();
    // the record text is handed over as a variable, so it is never run as script code
    js.set("source", result);
    js.loaderScript("function getKeyPath(key) { return String(JSON.parse(source)[key]);}");
    return js.invoke("getKeyPath", key);
  }
  
  protected Object getIndexValue(final String index, final String result) {
    final JsRhinoScript js = new JsRhinoScript();
    // the record text is handed over as a variable, so it is never run as script code
    js.set("source", result);
    js.loaderScript("function getIndexValue(index) { return String(JSON.parse(source)[index]);}");
    return js.invoke("getIndexValue", new String[] { index });
  }
  
  /**
   * 索引键 field@value
   */
  protected String getIndexKey(final String field, final String result) {
    // For field "name" and record {"name":"Bob"} the key is "name@Bob".
    return IterableExtensions.<String>join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(field, this.getIndexValue(field, result))), "@");
  }
}
