/*
 * Answers a source request by reading the operand argument as a String, upper-casing it, and
 * returning it as a plain-text response.
 */
package org.dorvitor.doc.content.examples;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ToUpperAccessor extends StandardAccessorImpl {
    @Override
    public void onSource(INKFRequestContext aContext) throws Exception {
        String operand = (String) aContext.source("arg:operand", String.class);
        // Upper-casing follows the JVM default locale.
        operand = operand.toUpperCase();
        INKFResponse response = aContext.createResponseFrom(operand);
        response.setMimeType("text/plain");
    }
}
