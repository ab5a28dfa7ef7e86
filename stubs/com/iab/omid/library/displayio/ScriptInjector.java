// Stand-in for the Open Measurement SDK: puts the OM script at the start of the ad's HTML.
package com.iab.omid.library.displayio;

public final class ScriptInjector {
    public static String injectScriptContentIntoHtml(String script, String html) {
        if (script == null || script.isEmpty()) return html;
        return "<script type=\"text/javascript\">" + script + "</script>" + html;
    }
}
