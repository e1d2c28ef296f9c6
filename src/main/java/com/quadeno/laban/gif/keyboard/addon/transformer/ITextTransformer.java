/*
 * Turns one input string into a transformed output string.
 */
package com.quadeno.laban.gif.keyboard.addon.transformer;

public interface ITextTransformer {
    String transform(String src);
}
