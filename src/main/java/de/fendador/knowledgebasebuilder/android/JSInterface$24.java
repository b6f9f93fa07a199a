/*
 * Gson TypeToken that captures List<String> so the element type survives erasure during
 * deserialization.
 */
package de.fendador.knowledgebasebuilder.android;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class JSInterface$24 extends TypeToken<List<String>> {
    public JSInterface$24() {
    }
}
