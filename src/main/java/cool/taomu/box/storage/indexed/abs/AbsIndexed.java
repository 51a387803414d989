package cool.taomu.box.storage.indexed.abs;

import cool.taomu.box.storage.indexed.inter.IIndexed;
import cool.taomu.box.storage.indexed.rhino.JsRhinoScript;

@SuppressWarnings("all")
public abstract class AbsIndexed implements IIndexed {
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
}
