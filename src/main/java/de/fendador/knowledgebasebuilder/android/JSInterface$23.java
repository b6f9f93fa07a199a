/*
 * Gson TypeToken that captures List<Map<String, String>> so the type survives erasure during
 * deserialization.
 */
package de.fendador.knowledgebasebuilder.android;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class JSInterface$23 extends TypeToken<List<Map<String, String>>> {
    public JSInterface$23() {
    }
}
